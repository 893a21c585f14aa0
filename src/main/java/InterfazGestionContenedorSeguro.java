/*
 * Runs a console menu system over a certificate keystore container. Each menu clears the screen,
 * shows any pending error, reads a one-character choice through pedirDatos and calls the next menu
 * or action directly, so moving between screens nests calls rather than returning. Actions get a
 * GestionContenedorSeguro from getInstance with a path and password, and treat a non-zero int
 * result as an error. controlError stores the message in resultado and sets operacion, and the
 * next menu prints it once to standard error. pathCS and passCS hold the session: log sets them,
 * and desconectar or salir clears them.
 */
import com.belvadex.Version;
import com.belvadex.cargacrl.CargaCRL;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.belvadex.miscelanea.Miscelanea;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.Vector;

/*
 *
 * Esta clase es la interfaz de consola con el usuario.
 * 
 */

public class InterfazGestionContenedorSeguro {

	

	//Error almacenado cuando salta un fallo
	static String resultado = "";
	//Indica si hay un error pendiente de mostrar
	static boolean operacion = false;
	
	
	//Path al Contenedor seguro
	static String pathCS=null;

	
	//Clave del Contenedor
	static String passCS=null;
	
	//Path a los elementos que se van a insertar
	static String pathElementos=null;

	/**
	 * Entry menu, reached from main and from desconectar. It offers administration of container
	 * files, login to a container, or exit. Any other answer stores a message and redisplays this
	 * menu, which then shows the message above the prompt.
	 */
	public static void menuPrincipal () {
		
		borrarPantalla();
		System.out.println("-----------------------------------------------");
		System.out.println("Menï¿½ Contenedor Seguro - Versiï¿½n: " + Version.getVersion());
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Administrar Contenedor Seguro");
		System.out.println("2 - Logearse a un Contenedor Seguro");
		System.out.println("x - Salir");
		System.out.println("");
		
		// A pending error from the previous step is printed to standard error below the menu. The
		// flag is then cleared so the same message is not shown again on the next redraw.
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		
		// pedirDatos returns the typed line trimmed, so " 1 " counts as the one-character answer
		// "1".
		String teclado=pedirDatos ("Elige una opcion: ");
		
		// This length test must come before charAt(0), because an empty answer would make charAt
		// throw StringIndexOutOfBoundsException. An answer such as "12" is rejected here with the
		// message ending "Pulsado: 12" instead of being read as option 1.
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			// The redisplay is a recursive call. The return right after it keeps this invocation
			// from also running the switch with the rejected answer.
			menuPrincipal ();
			return;
		}
		
		// The match is case-sensitive: only lowercase 'x' exits, and an uppercase 'X' falls to the
		// default branch.
		switch (teclado.charAt(0)){			
			case '1':
		        menuAdmin ();
		        break;
		    case '2':
		    	// log asks for the container path and password and, when the container opens,
		    	// moves into the logged-in menus.
		    	log ();
		    	break; 
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	// controlError(String) sets resultado and operacion exactly as the length check
		    	// above does by hand, so the redisplayed menu shows the message.
		    	controlError("No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado);
		    	menuPrincipal ();
		    	break;
		  } 		
		return;
	}
	
	/**
	 * Administration menu for container files. Unlike the logged-in menus, each of its actions
	 * asks for its own path and password and leaves pathCS and passCS untouched, so no login is
	 * needed first.
	 */
	private static void menuAdmin () {
		borrarPantalla();
		System.out.println("-----------------------------------------------");
		System.out.println("Admininistraciï¿½n Contenedor Seguro");
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Nuevo Contenedor Seguro");		
		System.out.println("2 - Eliminar Contenedor Seguro");
		System.out.println("3 - Cambiar Password Contenedor Seguro");
		System.out.println("v - Volver al Menï¿½ Principal");
		System.out.println("x - Salir");
		System.out.println("");
		
		// Same pending-error display as in menuPrincipal: printed once, then cleared.
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		
		String teclado=pedirDatos ("Elige una opcion: ");
		
		// Rejects empty and multi-character answers before the switch, which reads only the first
		// character.
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuAdmin ();
			return;
		}
		
		
		// Options 1 to 3 run an action that comes back here by calling menuAdmin; 'v' goes back by
		// calling menuPrincipal.
		switch (teclado.charAt(0)){			
			case '1':
		        nuevoCS ();
		        break;	
		    case '2':
		    	eliminarCS ();
		    	break;
		    case '3':
		    	passwordCS ();		    	
		    	break;    
		    case 'v':
		    	menuPrincipal ();
		    	break;	    	
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	controlError ("No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado);
		    	menuAdmin ();
		    	break;
		  } 		
		
		return;
	}
	
	/**
	 * Creates a new container. The typed path and password go to getInstance, then newKeyStore
	 * does the creation. A non-zero code is passed to controlError(int), which turns it into a
	 * message for the admin menu shown next.
	 */
	private static void nuevoCS () {
		String path = pedirDatos ("Introduce el path donde quieres crear un Contenedor Seguro: ");
		// pedirPassword reads the answer with the input hidden, on runtimes whose version string
		// compares above "1.1.8".
		String pass = pedirPassword ("Introduce el password que desea que tenga el Contenedor Seguro: ");
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path,pass);
		
		// As with every container call in this class, 0 means success and any other value is an
		// error code.
		int error = cs.newKeyStore();
		
		if (error!=0) {
			controlError (error);
		}
		
		// The admin menu is redrawn in every case; it is what displays any error stored just
		// above.
		menuAdmin ();
		return;
	}
	
	
	/**
	 * Deletes a container file after an explicit confirmation. Path and password are asked first,
	 * then the s/n question. Only the confirmed branch calls getInstance and deleteKeyStore.
	 */
	private static void eliminarCS () {
		
		String path = pedirDatos ("Introduce el path del Contenedor Seguro a eliminar: ");
		String pass = pedirPassword ("Introduce la contraseï¿½a del Contenedor Seguro a eliminar: ");
		
		String confirma = pedirDatos ("ï¿½Desea eliminar el contenedor seguro? (s/n): ");
		
		// equalsIgnoreCase accepts "s" or "S". Anything else, including an empty answer, counts as
		// cancelling.
		if (confirma.equalsIgnoreCase("s")) {
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path,pass);
			
			int error = cs.deleteKeyStore();
			
			if (error!=0) {
				controlError (error);
			}
		}
		else {
			// A cancellation is reported through the same error channel, so the admin menu shows
			// it as "ERROR: ..." on standard error.
			controlError ("Operaciï¿½n cancelada");
		}
		
		menuAdmin ();
		return;
	}
	
	/**
	 * Changes a container password. The current password is used both to open the container
	 * through getInstance and as the first argument of changePasswordCS. The new password must be
	 * typed twice identically.
	 */
	private static void passwordCS () {
		String path = pedirDatos ("Introduce el path del Contenedor Seguro para cambiar su contraseï¿½a: ");
		String pass = pedirPassword ("Introduce la contraseï¿½a del Contenedor Seguro: ");
		
		boolean repetir=true;
		
		String newPass=null;
		String newPass2;
		// The loop has no other exit than two matching entries. For example, "abc" then "abd"
		// prints the mismatch message and asks for both again.
		while (repetir) {
			newPass = pedirPassword ("Introduce la nueva contraseï¿½a: ");
			newPass2 = pedirPassword ("Repita la nueva contraseï¿½a: ");
			// newPass cannot be null here, because pedirPassword returns the trimmed text read, so
			// equals is called on a real String.
			if (newPass.equals(newPass2)) {
				repetir=false;
			}
			else {
				System.out.println("Error: La contraseï¿½a no ha coincidido.");
			}
		}
		
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path,pass);
		
		// The previous password is passed explicitly, even though the same value went into
		// getInstance just above.
		int error = cs.changePasswordCS(pass,newPass);
		
		if (error!=0) {
			controlError (error);	
		}
		
		menuAdmin ();
		return;
	}
	
	/**
	 * Logs into a container. The typed path and password are stored in pathCS and passCS before
	 * the container is opened, and every logged-in action reuses these two fields instead of
	 * asking again.
	 */
	private static void log () {
		borrarPantalla();		
		System.out.println("-------------------------------------");
		System.out.println("Logearse Contenedor Seguro");
		System.out.println("-------------------------------------");
		pathCS=pedirDatos ("Introduce el path donde se encuentra el Contenedor Seguro: ");
		passCS=pedirPassword ("Introduce la contraseï¿½a del Contenedor Seguro: ");
		
		// Whether the container opened is read from the error_keystore field of the returned
		// object, not from a return value.
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		
		// A non-zero value is translated by controlError and the main menu is shown. pathCS and
		// passCS keep the typed values until desconectar or salir clears them.
		if (cs.error_keystore!=0) {
			controlError (cs.error_keystore);
			menuPrincipal ();
			return;
		}
		else {
			menuLog ();
		}
		
		
		menuLog ();
		
		return;
	}
	
	/**
	 * Main menu of a logged-in session; its header shows pathCS. It offers seven groups of
	 * container actions, plus 'v', which runs desconectar to clear the session before returning to
	 * the main menu, and 'x' to exit.
	 */
	private static void menuLog () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Contenedor Seguro en "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Inicializar Contenedor Seguro");
		System.out.println("2 - Insertar / Eliminar Elementos");
		System.out.println("3 - Consultar Contenedor Seguro");
		System.out.println("4 - Carga CRL");
		System.out.println("5 - Importar / Exportar PKCS#12");
		System.out.println("6 - Operaciones sobre PKCS#10");
		System.out.println("7 - Time Stamping");
		System.out.println("v - Desconectarse del Contenedor - MenuPrincipal");
		System.out.println("x - Salir");
		System.out.println("");		
		// Errors stored by the submenus and actions that return here are printed at this point.
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuPrincipal ();
			return;
		}
		
		// Options map one-to-one onto the submenus, and each submenu's 'v' option calls menuLog
		// again to come back.
		switch (teclado.charAt(0)){			
			case '1':
		        iniciarCS ();
		        break;
		    case '2':
		    	menuInsertaElementos ();
		    	break;	
		    case '3':
		    	menuConsultarCS ();
		    	break;
		    case '4':
		    	menuCargaCRL ();
		    	break;
		    case '5':
		    	menuPKCS12 ();
		    	break;
		    case '6':
		    	menuPKCS10 ();
		    	break;
		    case '7':
		    	menuTSA ();
		    	break;
		    case 'v':
		    	// desconectar sets pathCS, passCS and pathElementos to null and then calls
		    	// menuPrincipal, so a new login is needed before any container action.
		    	desconectar();
		    	break;
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuLog ();
		    	break;
		  } 		
		return;
	}
	
	/**
	 * Submenu for adding and removing certificates in the logged-in container. CA and root
	 * certificates and end certificates each have their own input menu, and option 3 lists the
	 * container and removes one entry.
	 */
	private static void menuInsertaElementos () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Insertar elementos en "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Insertar Certificado Raï¿½z / CA");
		System.out.println("2 - Insertar Cetificado Final");
		System.out.println("3 - Eliminar Certificado");
		System.out.println("v - Volver al Menu Anterior");
		System.out.println("x - Salir");
		System.out.println("");		
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuInsertaElementos ();
			return;
		}
		
		
		// Each option calls its target directly; 'v' returns by calling menuLog.
		switch (teclado.charAt(0)){			
			case '1':
		        menuInsertaCertificadoCA ();
		        break;
		    case '2':
		    	menuInsertaCertificado ();
		    	break;	  
		    case '3':
		    	eliminaCertificado ();
		    	break;		    	
		    case 'v':
		    	menuLog ();
		    	break;	    	
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuInsertaElementos ();
		    	break;
		  } 		
		return;
	}
	
	/**
	 * Chooses the source of a root or CA certificate: a plain file, an LDAP directory entry, or a
	 * PKCS#7 file. Each action redisplays this menu when it finishes.
	 */
	private static void menuInsertaCertificadoCA () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Inserta Certificado Raï¿½z / CA en "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Insertar Certificado desde Fichero");
		System.out.println("2 - Insertar Certificado desde LDAP");
		System.out.println("3 - Insertar Certificado desde Fichero PKCS#7");
		System.out.println("v - Volver al Menu Anterior");
		System.out.println("x - Salir");
		System.out.println("");		
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuInsertaCertificadoCA ();
			return;
		}
		
		
		switch (teclado.charAt(0)){			
			case '1':
		        insertaCertificadoCA ();
		        break;
		    case '2':
		    	insertaCertificadoCALDAP ();
		    	break;	
		    case '3':
		    	insertaCertificadoCAP7 ();;
		    	break;	
		    case 'v':
		    	menuInsertaElementos ();;
		    	break;	
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuInsertaCertificadoCA ();
		    	break;
		  } 		
		return;
	}
	
	/**
	 * Chooses the source of an end certificate: a plain file or a PKCS#7 file. Unlike the CA menu,
	 * there is no LDAP option here.
	 */
	private static void menuInsertaCertificado () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Inserta Certificado Final en "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Insertar Certificado desde Fichero");
		System.out.println("2 - Insertar Certificado desde Fichero PKCS#7");
		System.out.println("v - Volver al Menu Anterior");
		System.out.println("x - Salir");
		System.out.println("");		
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuInsertaCertificado ();
			return;
		}
		
		
		switch (teclado.charAt(0)){			
			case '1':
		        insertaCertificado ();
		        break;
		    case '2':
		    	insertaCertificadoP7 ();;
		    	break;	
		    case 'v':
		    	menuInsertaElementos ();;
		    	break;	
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuInsertaCertificado ();
		    	break;
		  } 		
		return;
	}
	
	/**
	 * Adds a CA or root certificate from a file. The directory and file name are asked separately
	 * and passed separately to insertCACertificateFile, which works on the logged-in container.
	 */
	private static void insertaCertificadoCA () {
		String pathfichero = pedirDatos ("Inserte el directorio donde se encuentre el fichero que contiene el certificado de CA: ");
		// Makes the directory end with the platform separator, so "/tmp/certs" becomes
		// "/tmp/certs/" on Unix while "/tmp/certs/" is left unchanged.
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}		
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero que contiene el certificado de CA: ");
		
		// getInstance is called with the session values from log, not with anything typed here.
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		
		int error = cs.insertCACertificateFile(pathfichero,nombrefichero);
		
		if (error!=0) {
			controlError (error);
		}
		
		// The CA menu is redrawn whether or not an error was stored, and it shows that error.
		menuInsertaCertificadoCA ();
		
		return;
	}
	
	/**
	 * Adds a root certificate from a PKCS#7 file. The whole file is read into memory here, and the
	 * raw bytes are handed to insertRoot_PKCS7, which does the parsing and storing.
	 */
	private static void insertaCertificadoCAP7 () {
		
		int error = 0;
		
		String pathfichero = pedirDatos ("Inserte el directorio donde se encuentre el fichero que contiene el certificado de CA: ");
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}		
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero que contiene el certificado de CA: ");
		
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		try{		
			// The path is the normalised directory plus the file name, for example "/tmp/certs/" +
			// "ca.p7b".
			File fcertificado = new File (pathfichero+nombrefichero);
			FileInputStream file=new FileInputStream (fcertificado);
			// The buffer is sized from File.length(), cast to int, so its length matches the file
			// size as reported before reading.
			byte[] pkcs7 = new byte[(int) fcertificado.length()];
			file.read(pkcs7);
			file.close();		
			
			error = cs.insertRoot_PKCS7(pkcs7);
		}
    	catch (FileNotFoundException fnfe) {
    		controlError ("El fichero no existe");
    		menuInsertaCertificadoCA ();
    	}
    	catch (IOException ioe) {
    		// -1 is the generic failure code. controlError(int) handles it by printing a fixed
    		// message to standard error instead of looking up a text.
    		error =-1;
    	}
		
		// error stays 0 when the PKCS#7 call succeeded or the file was not found, so only an IO
		// failure or a failed insert is reported here.
		if (error!=0) {
			controlError (error);
		}
		
		menuInsertaCertificadoCA ();
		
		return;
	}
	
	/**
	 * Fetches a CA certificate from an LDAP directory and stores it as a root certificate. Seven
	 * connection and search values are read, and extractCert_LDAP writes the certificate bytes
	 * into an in-memory stream. The bytes are parsed into an X509Certificate, and its encoding is
	 * passed to insertRootCertificate.
	 */
	private static void insertaCertificadoCALDAP () {
		int error=0;
		try {
			//Leo los parametros de conexion con el LDAP
			String direccion = pedirDatos ("Inserte la direcciï¿½n del LDAP: ");
			
			// The port is read as text and converted only inside the extract call. A non-numeric
			// answer therefore surfaces as the NumberFormatException caught below.
			String puerto = pedirDatos ("Inserte el puerto del LDAP: ");
			
			String login = pedirDatos ("Inserte el login del LDAP: ");
			
			// Read with pedirPassword so the directory password is not echoed where hiding is
			// active.
			String passldap = pedirPassword ("Inserte el password del LDAP: ");
	
			String rama = pedirDatos ("Inserte la rama del LDAP donde se encuentre el certificado (ej. CN): ");
			
			String nombreatributo = pedirDatos ("Inserte el nombre del atributo que contiene el certificado (ej. Nombre): ");
			
			String atributo = pedirDatos ("Inserte el valor del atributo que contiene el certificado (ej. ou=Autoridades Certificadoras,dc=intranet,dc=empresa): ");
			
			//Creo el objeto GestionContenedorSeguro
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
			
			
			//Recojo el certificado en un OutputStream
			ByteArrayOutputStream certOut  = new ByteArrayOutputStream();
			
			//Extraigo el certificado
			error = cs.extractCert_LDAP(direccion,new Integer(puerto),login,passldap,rama,nombreatributo,atributo,certOut);
			
			// A failed extract is reported and the CA menu is redrawn.
			if (error!=0) {
				controlError (error);
				menuInsertaCertificadoCA ();
			}
			
			// Parsing the fetched bytes into an X509Certificate checks that they form a
			// certificate. A CertificateException from here is reported below as the generic -1
			// error.
			X509Certificate x509cert = new X509Certificate (certOut.toByteArray());
			
			// Closing a ByteArrayOutputStream has no effect, so the bytes taken just before stay
			// valid.
			certOut.close();
			
			
			// The certificate is passed on as the encoding produced by toByteArray, not as the raw
			// bytes fetched from the directory.
			int errorinsertar = cs.insertRootCertificate(x509cert.toByteArray());
			if (errorinsertar!=0) {
				controlError (errorinsertar);
			}
			
			menuInsertaCertificadoCA ();
		
		}
		catch (IOException ioe) {
			error = -1;
		}
		catch (CertificateException ce) {
			error = -1;
		}
		catch (NumberFormatException nfe) {
			// For example, a port typed as "ldap" instead of "389" lands here with the number
			// message.
			controlError ("Debe introducir un nï¿½mero.");
			menuInsertaCertificadoCA ();
		}
		// Only the IOException and CertificateException branches set error here; a failed extract
		// or insert was already reported inside the try.
		if (error!=0) {
			controlError (error);
			menuInsertaCertificadoCA ();
		}
		
		return;
	}
	
	
	/**
	 * Adds an end certificate from a file through insertCertificateFile, with the same directory
	 * and file-name handling as insertaCertificadoCA, then redisplays the end-certificate menu.
	 */
	private static void insertaCertificado () {
		String pathfichero = pedirDatos ("Inserte el directorio donde se encuentre el fichero que contiene el certificado: ");
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}		
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero que contiene el certificado: ");
		
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		
		int error = cs.insertCertificateFile(pathfichero,nombrefichero);
		
		if (error!=0) {
			controlError (error);
		}
		
		menuInsertaCertificado ();
		
		return;
	}

	
	/**
	 * Adds an end certificate from a PKCS#7 file. The file is read whole into a byte array sized
	 * from File.length() and given to insertCert_PKCS7. Missing files get a text message; IO
	 * failures get the generic -1 code.
	 */
	private static void insertaCertificadoP7 () {
		
		int error = 0;
		
		String pathfichero = pedirDatos ("Inserte el directorio donde se encuentre el fichero que contiene el certificado final: ");
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}		
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero que contiene el certificado final: ");
		
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		try{		
			File fcertificado = new File (pathfichero+nombrefichero);
			FileInputStream file=new FileInputStream (fcertificado);
			byte[] pkcs7 = new byte[(int) fcertificado.length()];
			file.read(pkcs7);
			file.close();		
			
			error = cs.insertCert_PKCS7(pkcs7);
		}
    	catch (FileNotFoundException fnfe) {
    		controlError ("El fichero no existe");
    		menuInsertaCertificado ();
    	}
    	catch (IOException ioe) {
    		error =-1;
    	}
		
		if (error!=0) {
			controlError (error);
		}
		
		menuInsertaCertificado ();
		
		return;
	}
	
	/**
	 * Lists every certificate in the container with a 1-based number and marks each as root,
	 * subordinate CA or end certificate. It then removes the one the user picks, or none when the
	 * answer is 0.
	 */
	private static void eliminaCertificado () {
		
		Vector issuer = new Vector();
 		Vector sn = new Vector();
 		
 		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
 		
 		// enumCertsCS fills issuer and sn as parallel lists, so issuer.elementAt(k) and
 		// sn.elementAt(k) together name entry k.
 		int error = cs.enumCertsCS(issuer,sn);
 		
 		if (error!=0) {
 			controlError (error);
 			menuInsertaElementos ();
 		}
 		
 		
 		//Obtengo todos los certificados
 		System.out.println("--------------------------------------------------------------------------------");
 		// i is declared outside the loop so that, once the loop ends, it holds sn.size(), the
 		// number of entries listed. That count later bounds the number the user may choose.
 		int i;
 		for (i=0;i<sn.size();i++) {
 			// A fresh stream for each entry keeps the bytes of one certificate from being appended
 			// to those of the previous one.
 			ByteArrayOutputStream certOut  = new ByteArrayOutputStream();
 			
 			String is = issuer.elementAt(i).toString();
 			String se = sn.elementAt(i).toString();
 			

 			
 			// getCertCS looks the certificate up by its issuer and serial number strings and
 			// writes its encoded form into certOut.
 			error = cs.getCertCS(is,se,certOut);
 				
 			// The displayed number is the loop index plus one, so entry 0 is shown as "CERTIFICADO
 			// 1".
 			System.out.println("CERTIFICADO "+(i+1)+":");
 			System.out.println("\tIssuer DN: "+issuer.elementAt(i));
 			System.out.println("\tSerial Number: "+sn.elementAt(i));
 			
 			X509Certificate x509cert = null;
 			
 			
 			
 			
 			try{
 			
 			x509cert = new X509Certificate (certOut.toByteArray());
 			System.out.println("\tSubject DN: "+x509cert.getSubjectDN().toString());
 			
 			
 				//Compruebo si es certificado raiz mirando el subject
				if (is.equals(x509cert.getSubjectDN().toString())) {
					System.out.println("\tCertificado Raï¿½z");
				}
				else {
					// getExtension returns null when the certificate has no BasicConstraints, and
					// the check below then treats it as an end certificate.
					BasicConstraints BC = (BasicConstraints) x509cert.getExtension(BasicConstraints.oid);
					
					// Only a BasicConstraints extension with the CA flag set marks a subordinate
					// CA. A certificate with cA false, or with no such extension, is labelled as
					// an end certificate.
					if (BC!=null && BC.ca()) {
						System.out.println("\tCertificado CA subordinada");
					}
					else {
						System.out.println("\tCertificado Final");
					}
				}
			
				
			certOut.close();
			System.out.println("--------------------------------------------------------------------------------");			
 			}
 			catch (java.security.cert.CertificateException ce) {error=-1;}
 			catch (iaik.x509.X509ExtensionInitException xeie) {error=-1;}
 			catch (IOException ioe) {error =-1;}
 			
 			
 		}
 		
 		//Pido se seleccione un certificado o no
 		
		//Pido el nï¿½mero del certificado
 		String numero = pedirDatos ("Indique el nï¿½mero del certificado a eliminar (0 - Ninguno): ");
 		// sel starts at -1 so that an unparseable answer fails the range test below.
 		int sel=-1;
 		Integer num=null;
 		
 		// Only the exact text "0" skips the removal. "00" parses to 0 and is then rejected by the
 		// range test as an unknown number.
 		if (!numero.equals("0")) {	 		
 			
 			
 			try {
 				// new Integer(String) parses a decimal number and throws NumberFormatException for
 				// text such as "a".
 				num = new Integer (numero);
 				sel = num.intValue();
 			}
 			
 			catch (NumberFormatException nfe) {
 				controlError ("Debe introducir un nï¿½mero.");			
 				menuInsertaElementos ();
 			}
 			// Valid choices run from 1 to the number listed. With three certificates, i is 3: "2"
 			// selects index 1 of both Vectors, while "4" or "-1" gives the no-such-certificate
 			// message.
 			if (sel > 0 && i>=sel) { //se ha seleccionado un nï¿½mero vï¿½lido
 				String is = issuer.elementAt(num.intValue()-1).toString();
 				String se = sn.elementAt(num.intValue()-1).toString();
 				
 				// Entries whose issuer is the fixed text the code uses for pending PKCS#10
 				// requests are not removed; only other entries go to removeCertCS.
 				if (!is.equals("caIssuers=Peticiï¿½n de PKCS10")) {
 					
 					// Removal is keyed by issuer and serial number strings, the same key used for
 					// the lookup in the listing loop.
 					error = cs.removeCertCS(is,se);
 					
 					if (error!=0) {
 						controlError (error);
 					}		
 						
 				}
 				else {
 					controlError ("No se puede eliminar el certificado, es una peticiï¿½n PKCS#10");
 				}
 			}
 			else {
 				controlError ("No existe un certificado con ese nï¿½mero");
 			}
 			
 		}

 		menuInsertaElementos ();
		return;
	}
	
	/**
	 * Submenu for reading the container. Option 1 lists certificates and shows the details of one;
	 * option 2 lists the CAs that have a CRL and shows one.
	 */
	private static void menuConsultarCS () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Consultar Contenedor Seguro "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Consultar Certificados");
		System.out.println("2 - Consultar CRLs");
		System.out.println("v - Volver al Menu Anterior");
		System.out.println("x - Salir");
		System.out.println("");		
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuConsultarCS ();
			return;
		}
		
		
		switch (teclado.charAt(0)){			
			case '1':
		        consultarCS ();
		        break;
		    case '2':
		    	consultarCSCRL ();
		    	break;
		    case 'v':
		    	menuLog ();
		    	break;	    	
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuConsultarCS ();
		    	break;
		  } 		
		return;
	}

	
	/**
	 * Lists the container the same way as eliminaCertificado, adding the Subject Alternative Name
	 * and whether a private key is stored for each entry. It then shows the full fields of one
	 * chosen certificate through mostrarCertificado.
	 */
	private static void consultarCS () {
		
		Vector issuer = new Vector();
 		Vector sn = new Vector();
 		
 		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
 		
 		int error = cs.enumCertsCS(issuer,sn);
 		
 		if (error!=0) {
 			controlError (error);
 			menuConsultarCS ();
 		}
 		
 		
 		//Obtengo todos los certificados
 		System.out.println("--------------------------------------------------------------------------------");
 		int i;
 		for (i=0;i<sn.size();i++) {
 			ByteArrayOutputStream certOut  = new ByteArrayOutputStream();
 			
 			String is = issuer.elementAt(i).toString();
 			String se = sn.elementAt(i).toString();
 			
 			error = cs.getCertCS(is,se,certOut);
 			
 			// Unlike in the removal listing, a failed lookup here stores the error and redraws the
 			// query menu.
 			if (error!=0) {
     			controlError (error);
     			menuConsultarCS ();
     		}
 				
 			System.out.println("CERTIFICADO "+(i+1)+":");
 			System.out.println("\tIssuer DN: "+issuer.elementAt(i));
 			System.out.println("\tSerial Number: "+sn.elementAt(i));
 			
 			
 			X509Certificate x509cert = null;
 			
 			
 			
 			
 			try{
 			
 			x509cert = new X509Certificate (certOut.toByteArray());
 			System.out.println("\tSubject DN: "+x509cert.getSubjectDN().toString());
 			
 			
 			// The extension is null when absent, and string concatenation then prints the word
 			// "null".
 			SubjectAltName san = (SubjectAltName)x509cert.getExtension(SubjectAltName.oid);
			
 			System.out.println("\tSubject Alternative Name: "+san);
 				//Compruebo si es certificado raiz mirando el subject
				if (is.equals(x509cert.getSubjectDN().toString())) {
					System.out.println("\tCertificado Raï¿½z");
				}
				else {
					BasicConstraints BC = (BasicConstraints) x509cert.getExtension(BasicConstraints.oid);
					
					if (BC!=null && BC.ca()) {
						System.out.println("\tCertificado CA subordinada");
					}
					else {
						System.out.println("\tCertificado Final");
					}
				}
			
					
				// A non-null key from getPrivateKeyFromKeyStore, looked up with the same issuer
				// and serial, marks the entry as having a private key.
				PrivateKey pk = cs.getPrivateKeyFromKeyStore(is, se);			
					
				if (pk!=null) {
					System.out.println("\tTiene clave privada asociada");
				}
			
				
			certOut.close();
			System.out.println("--------------------------------------------------------------------------------");			
 			}
 			catch (java.security.cert.CertificateException ce) {error=-1;}
 			catch (iaik.x509.X509ExtensionInitException xeie) {error=-1;}
 			catch (IOException ioe) {error =-1;}
 			
 			
 		}
 		
 		//Pido se seleccione un certificado o no
 		
		//Pido el nï¿½mero del certificado
 		String numero = pedirDatos ("Indique el nï¿½mero del certificado a consultar (0 - Ninguno): ");
 		int sel=-1;
 		Integer num=null;
 		
 		if (!numero.equals("0")) {	 		
 			
 			
 			try {
 				num = new Integer (numero);
 				sel = num.intValue();
 			}
 			
 			catch (NumberFormatException nfe) {
 				controlError ("Debe introducir un nï¿½mero.");			
 				menuConsultarCS ();
 			}
 			// Same range rule as in eliminaCertificado: with i entries listed, only 1 to i are
 			// accepted, and number n maps to index n-1.
 			if (sel > 0 && i>=sel) { //se ha seleccionado un nï¿½mero vï¿½lido
 				String is = issuer.elementAt(num.intValue()-1).toString();
 				String se = sn.elementAt(num.intValue()-1).toString();
 				
 				// The chosen certificate is fetched again by issuer and serial rather than kept
 				// from the listing loop.
 				ByteArrayOutputStream certOut  = new ByteArrayOutputStream();
 				error = cs.getCertCS(is,se,certOut);
 				
 				if (error!=0) {
 	    			controlError (error);
 	    			menuConsultarCS ();
 	    		}
 				
 				
 				try{ 				
 					// mostrarCertificado writes each field as text into its own stream: issuer,
 					// serial, subject, key usage and the two validity dates.
 					ByteArrayOutputStream byteissuer = new ByteArrayOutputStream();
 					ByteArrayOutputStream byteserial = new ByteArrayOutputStream();
 					ByteArrayOutputStream bytesubject = new ByteArrayOutputStream();
 					ByteArrayOutputStream bytekey = new ByteArrayOutputStream();
 					ByteArrayOutputStream bytefrom = new ByteArrayOutputStream();
 					ByteArrayOutputStream byteuntil = new ByteArrayOutputStream();

 					
 					
 					int errorm = cs.mostrarCertificado(certOut.toByteArray(),byteissuer,byteserial,bytesubject,bytekey,bytefrom,byteuntil);
 					
 					
 					if (errorm!=0) {
 		    			controlError (errorm);
 		    			menuConsultarCS ();
 		    		}
 					
 					// Closing a ByteArrayOutputStream has no effect, so the toString calls below
 					// still read the collected text.
 					certOut.close();
 					byteissuer.close();
 					byteserial.close();
 					bytesubject.close();
 					bytekey.close();
 					bytefrom.close();
 					byteuntil.close();
 					
 					
 					//Saco por pantalla toda la informaciï¿½n
 					System.out.println("--------------------------------------------------------------------------------");			
 					
 					// Each field is decoded from bytes with ISO-8859-1, the charset used for all
 					// the stream text in this method.
 					System.out.println("\tIssuer: "+byteissuer.toString("ISO8859_1"));
 					System.out.println("\tSerial Number: "+byteserial.toString("ISO8859_1"));
 					System.out.println("\tSubject: "+bytesubject.toString("ISO8859_1"));
 					System.out.println("\tKey Usage: "+bytekey.toString("ISO8859_1"));
 					System.out.println("\tVï¿½lido Desde: "+bytefrom.toString("ISO8859_1"));
 					System.out.println("\tVï¿½lida Hasta: "+byteuntil.toString("ISO8859_1"));
 					
 					
 					System.out.println("--------------------------------------------------------------------------------");			
 					
 					// The answer is ignored; the prompt only pauses so the details stay on screen
 					// until the menu clears it.
 					pedirDatos("Pulse una RETURN para continuar ...");
 					
 					
 				}
	 			catch (IOException ioe) {error =-1;}
 			}
 			else {
 				controlError ("No existe un certificado con ese nï¿½mero");
 			}
 			
 		}
 		
 		menuConsultarCS ();
 				 		
 		return;
		
		
	}

	
	/**
	 * Lists the CRLs held for the container's CAs and shows one in detail. listarCAs returns the
	 * CAs as parallel issuer and serial Vectors. Each CA is probed with extractCrl, and only those
	 * with a CRL are numbered and shown.
	 */
	private static void consultarCSCRL () {
		
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
		
		
		Vector issuer = new Vector();
 		Vector sn = new Vector();
  		
  		//Obtengo todas las CRLs de todas las CA del Contenedor Seguro
  		int error=0;
  		
  		error = cs.listarCAs(issuer, sn);
  		
  		if (error!=0) {
 			controlError (error);
 			menuConsultarCS ();
 		}
  		
  		int numero=0;
  		
  		// arrayint maps a displayed CRL number to the CA's position in the Vectors. It is sized
  		// for the case where every CA has a CRL.
  		int[] arrayint = new int [sn.size()];
  		
  		for (int i =0 ; i<sn.size(); i++) {
  			
  			String ist = issuer.elementAt(i).toString();
  			String snt = sn.elementAt(i).toString();
  			
  			ByteArrayOutputStream byteCRL = new ByteArrayOutputStream ();
  			
  			// The extract serves here only as a presence test: a 0 result means the CA has a CRL,
  			// and the bytes in byteCRL are not used.
  			error = cs.extractCrl(ist, snt, byteCRL);
  			
  			if (error==0) {		
  				// Worked example: with three CAs where only those at positions 0 and 2 have CRLs,
  				// arrayint starts {0, 2}, numero ends at 2, and the list shows "CRL 1" and "CRL
  				// 2".
  				arrayint[numero]=i;
  				numero++;
  				System.out.println("--------------------------------------------------------------------------------");
  				System.out.println("CRL "+numero+":");
  				System.out.println("\tIssuer: "+ist);			
  				System.out.println("\tSerial Number: "+snt);
  			}
  		}
  		
  		System.out.println("--------------------------------------------------------------------------------");
  		
  		
  		//Pido el nï¿½mero de la CRL
 		String numeros = pedirDatos ("Indique el nï¿½mero de la CRL a consultar (0 - Ninguno): ");
 		int sel=-1;
 		Integer num=null;
 		
 		if (!numeros.equals("0")) {	 		
 			
 			
 			try {
 				num = new Integer (numeros);
 				sel = num.intValue();
 			}
 			
 			catch (NumberFormatException nfe) {
 				controlError ("Debe introducir un nï¿½mero.");			
 				menuConsultarCS ();
 			}
 			// The bound is numero, the count of CRLs shown, not the number of CAs. In the example
 			// above, "2" maps through arrayint[1] to the CA at position 2.
 			if (sel > 0 && numero>=sel) { //se ha seleccionado un nï¿½mero vï¿½lido
 				String is = issuer.elementAt(arrayint[sel-1]).toString();
 				String sn2 = sn.elementAt(arrayint[sel-1]).toString();
 				
 				ByteArrayOutputStream crlOut  = new ByteArrayOutputStream();
 				// The chosen CRL is extracted a second time, now into crlOut to be decoded.
 				error = cs.extractCrl(is,sn2,crlOut);
 				
 				if (error!=0) {
 	    			controlError (error);
 	    			menuConsultarCS ();
 	    		}
 				
 				
 				try{ 				
 					ByteArrayOutputStream byteissuer = new ByteArrayOutputStream();
 					ByteArrayOutputStream bytenext = new ByteArrayOutputStream();
 					ByteArrayOutputStream bytethis = new ByteArrayOutputStream();
 					
 					Vector setrevoked = new Vector();
 					
 					
 					// mostrarCrl fills setrevoked with RevokedCertificate objects and writes the
 					// issuer and both update times as text.
 					cs.mostrarCrl (crlOut.toByteArray(), byteissuer, setrevoked, bytenext, bytethis);
 					
 					crlOut.close();
 					byteissuer.close();
 					bytenext.close();
 					bytethis.close();
 					 					
 					//Saco por pantalla toda la informaciï¿½n
 					System.out.println("--------------------------------------------------------------------------------");			
 					
 					System.out.println("\tIssuer: "+byteissuer.toString("ISO8859_1"));
 					System.out.println("\tNext Update: "+bytenext.toString("ISO8859_1"));
 					System.out.println("\tThis Update: "+bytethis.toString("ISO8859_1"));
 					if (setrevoked.size()>0) {
 						System.out.println("\tRevoked Number: "+setrevoked.size());
 						for (int j =0; j< setrevoked.size();j++) {
 							// Each Vector element is cast back to RevokedCertificate to read its
 							// serial number and revocation date.
 							RevokedCertificate rev = (RevokedCertificate) setrevoked.elementAt(j);
 							System.out.println("\t\t*************************");
 							System.out.println("\t\tSerial Number: "+rev.getSerialNumber().toString());
 							System.out.println("\t\tRevocation Date: "+rev.getRevocationDate().toString());
 						}
 						System.out.println("\t\t*************************");
 					}
 					else {
 						// An empty setrevoked means the CRL lists no revoked certificates.
 						System.out.println("\tRevoked: Esta CRL no contiene certificados revocados");
 					}
 					
 					
 					System.out.println("--------------------------------------------------------------------------------");			
 					
 					pedirDatos("Pulse una RETURN para continuar ...");
 					
 				}
	 			catch (IOException ioe) {error =-1;}
 			}
 			else {
 				controlError ("No existe una CRL con ese nï¿½mero");
 			}
 			
 		}
 		
 		
 		menuConsultarCS ();
 				 		
 		return;
		
		
	}

	
	/**
	 * Submenu for loading CRLs and ARLs into the logged-in container from a URL, an LDAP directory
	 * or a file. URL and file loading go through CargaCRL; LDAP loading goes through the container
	 * object.
	 */
	private static void menuCargaCRL () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Carga de CRLs en "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Insertar ARL / CRL desde URL");
		System.out.println("2 - Insertar CRL desde LDAP");
		System.out.println("3 - Insertar ARL desde LDAP");
		System.out.println("4 - Insertar ARL / CRL desde Fichero");
		System.out.println("v - Volver al Menu Anterior");
		System.out.println("x - Salir");
		System.out.println("");		
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuCargaCRL ();
			return;
		}
		
		
		switch (teclado.charAt(0)){			
			case '1':
		        insertaCrlUrl ();
		        break;
		    case '2':
		    	insertaCrlLDAP ();
		    	break;	
		    case '3':
		    	insertaArlLDAP ();
		    	break;	
		    case '4':
		    	insertaCRLFile ();
		    	break;	
		    case 'v':
		    	menuLog ();
		    	break;	    
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuCargaCRL ();
		    	break;
		  } 		
		return;
	}
	
	/**
	 * Downloads a CRL from a URL through CargaCRL.loadCRL, which receives the container path and
	 * password from the session.
	 */
	private static void insertaCrlUrl() {
		
		String url = pedirDatos ("Inserte la URL donde se encuentre la CRL: ");
		
		CargaCRL carga = new CargaCRL();
		
		String proxy = pedirDatos ("ï¿½Se encuentra destrï¿½s de un proxy? (s/n): ");
		int error=0;
		
		// Any answer other than "s" or "S" means no proxy, and the four proxy arguments are passed
		// as null.
		if (!proxy.equalsIgnoreCase("s")) {
			error = carga.loadCRL(url,null,null,null,null,pathCS,passCS);
			if (error!=0) {
				controlError (error);
			}
		}
		else {
			String proxyhost = pedirDatos ("Introduce la direcciï¿½n del proxy: ");
			String proxyport = pedirDatos ("Introduce el puerto del proxy: ");
			
			String proxylogin = pedirDatos ("Introduce el login: ");
			String proxypass = pedirPassword ("Introduce la password: ");
			
			// The proxy port is passed as the text typed, without the number check used for LDAP
			// ports.
			error = carga.loadCRL (url,proxyhost,proxyport,proxylogin,proxypass,pathCS,passCS);
			if (error!=0) {
				controlError (error);
			}
		}
		
		menuCargaCRL ();
		
		return;
	}

	
	/**
	 * Fetches a CRL from an LDAP directory and writes it into the container. extractCrl_LDAP fills
	 * crlOut, and writeCRL then stores those bytes, receiving the session path and password again
	 * as arguments.
	 */
	private static void insertaCrlLDAP () {
		
		//Leo los parametros de conexion con el LDAP
		String direccion = pedirDatos ("Inserte la direcciï¿½n del LDAP: ");
		
		String puerto = pedirDatos ("Inserte el puerto del LDAP: ");
		
		String login = pedirDatos ("Inserte el login del LDAP: ");
		
		String passldap = pedirPassword ("Inserte el password del LDAP: ");

		String rama = pedirDatos ("Inserte la rama del LDAP donde se encuentre la CRL (ej. CN): ");
		
		String nombreatributo = pedirDatos ("Inserte el nombre del atributo que contiene la CRL (ej. Nombre): ");
		
		String atributo = pedirDatos ("Inserte el valor del atributo que contiene la CRL (ej. ou=Autoridades Certificadoras,dc=intranet,dc=empresa): ");
		
		//Creo el objeto GestionContenedorSeguro
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		
		
		//Recojo la CRL en un OutputStream
		ByteArrayOutputStream crlOut  = new ByteArrayOutputStream();
		
		//Extraigo la CRL
		int error;
		try {
			// The port is converted with new Integer inside the try, so a non-numeric port returns
			// to the CRL menu before the extract call runs.
			error = cs.extractCrl_LDAP(direccion,new Integer(puerto),login,passldap,rama,nombreatributo,atributo,crlOut);
		}
		catch (NumberFormatException nfe) {
			controlError ("Debe introducir un nï¿½mero.");
			menuCargaCRL ();
			return;
		}
		
		if (error!=0) {
			controlError (error);
			menuCargaCRL ();
		}
		
		try {
			// Closing a ByteArrayOutputStream has no effect; the bytes are still read from crlOut
			// afterwards.
			crlOut.close();
		}
		catch (IOException ioe) {
			controlError (-1);
			menuCargaCRL ();
		}
		
		
		//Inserto la CRL en el KeyStore
		
		error = cs.writeCRL(crlOut.toByteArray(),pathCS,passCS);
		
		if (error!=0) {
			controlError (error);
		}
		menuCargaCRL ();
		
		return;
	}
	
	
	/**
	 * Same flow as insertaCrlLDAP, but the directory lookup uses extractArl_LDAP. The result is
	 * stored through the same writeCRL call used for CRLs.
	 */
	private static void insertaArlLDAP () {
		
		//Leo los parametros de conexion con el LDAP
		String direccion = pedirDatos ("Inserte la direcciï¿½n del LDAP: ");
		
		String puerto = pedirDatos ("Inserte el puerto del LDAP: ");
		
		String login = pedirDatos ("Inserte el login del LDAP: ");
		
		String passldap = pedirPassword ("Inserte el password del LDAP: ");
	
		String rama = pedirDatos ("Inserte la rama del LDAP donde se encuentre la ARL (ej. CN): ");
		
		String nombreatributo = pedirDatos ("Inserte el nombre del atributo que contiene la ARL (ej. Nombre): ");
		
		String atributo = pedirDatos ("Inserte el valor del atributo que contiene la ARL (ej. ou=Autoridades Certificadoras,dc=intranet,dc=empresa): ");
		
		//Creo el objeto GestionContenedorSeguro
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		
		
		//Recojo la ARL en un OutputStream
		ByteArrayOutputStream crlOut  = new ByteArrayOutputStream();
		
		//Extraigo la ARL
		int error;
		try {
			error = cs.extractArl_LDAP(direccion,new Integer(puerto),login,passldap,rama,nombreatributo,atributo,crlOut);
		}
		catch (NumberFormatException nfe) {
			controlError ("Debe introducir un nï¿½mero.");
			menuCargaCRL ();
			return;
		}
		
		if (error!=0) {
			controlError (error);
			menuCargaCRL ();
		}
		
		try {
			crlOut.close();
		}
		catch (IOException ioe) {
			controlError (-1);
			menuCargaCRL ();
		}
		
		
		//Inserto la ARL en el KeyStore
		
		error = cs.writeCRL(crlOut.toByteArray(),pathCS,passCS);
		
		if (error!=0) {
			controlError (error);
		}
		menuCargaCRL ();
		
		return;
	}

	/**
	 * Loads a CRL or ARL from a file through CargaCRL.loadCRLFile, passing the normalised
	 * directory, the file name and the session path and password.
	 */
	private static void insertaCRLFile () {
		String pathfichero = pedirDatos ("Inserte el directorio donde se encuentre la CRL: ");
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}		
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero que contiene la CRL: ");
		
		CargaCRL carga = new CargaCRL();
		
		int error = carga.loadCRLFile(pathfichero,nombrefichero,pathCS,passCS);
		
		if (error!=0) {
			controlError (error);
		}
		
		menuCargaCRL ();
		
		return;
	}
	
	/**
	 * Submenu for moving a certificate together with its private key in and out of the container
	 * in PKCS#12 form.
	 */
	private static void menuPKCS12 () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Importar / Exportar PKCS#12 de "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Importar PKCS#12");
		System.out.println("2 - Exportar PKCS#12");
		System.out.println("v - Volver al Menu Anterior");
		System.out.println("x - Salir");
		System.out.println("");		
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuPKCS12 ();
			return;
		}
		
		
		switch (teclado.charAt(0)){			
			case '1':
		        importarPKCS12 ();
		        break;
		    case '2':
		    	exportarPKCS12 ();
		    	break;	
		    case 'v':
		    	menuLog ();
		    	break;	    	
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuPKCS12 ();
		    	break;
		  } 		
		return;
	}
	
	/**
	 * Exports one certificate and its key as PKCS#12 to a file. The certificate is named by its
	 * issuer and serial number, typed as text. exportPKCS12 writes the bundle into memory under
	 * the new password, and the bytes are then written to the chosen file.
	 */
	private static void exportarPKCS12 () {
		
		String pathfichero = pedirDatos ("Inserte el directorio donde quiere guardar el fichero que contenga el PKCS#12: ");
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}		
		
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero que contendrï¿½ el PKCS#12: ");
		
		String p12 = pedirPassword ("Inserte el password del PKCS#12: ");
		
		// Issuer and serial must match the strings the container uses as keys, such as those
		// printed by the query listing.
		String issuer = pedirDatos ("Inserte el issuer del certificado que se guardarï¿½ en el PKCS#12: ");
		
		String sn = pedirDatos ("Inserte el serial number del certificado que se guardarï¿½ en el PKCS#12: ");
		
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		
		try{
			
			ByteArrayOutputStream pfx = new ByteArrayOutputStream();
			
			// The third argument is the password for the exported PKCS#12, not the container
			// password.
			int error = cs.exportPKCS12(issuer,sn,p12,pfx);
			
			if (error!=0) {
				controlError (error);
				menuPKCS12 ();			
			}
		
			//Ahora guardo el PKCS#12 en un fichero
		
		
			File fp12=new File (pathfichero+nombrefichero);
		
			// FileOutputStream creates the file or truncates an existing one. It throws
			// FileNotFoundException when the directory does not exist or cannot be written.
			FileOutputStream ff = new FileOutputStream (fp12);
		
			ff.write(pfx.toByteArray());
		
			ff.close();
		
			pfx.close();
		
		}
		catch (FileNotFoundException fnfe) {
    		controlError ("No se ha encontrado el fichero");
    		menuPKCS12 ();
    	}
    	catch (IOException ioe) {
    		controlError (-1);
    	}
		
		menuPKCS12 ();
		
		return;
		
	}
	
	
	/**
	 * Imports a PKCS#12 file. The file must exist; its bytes are read whole into memory, and
	 * insertKeyEntry takes them together with the PKCS#12 password.
	 */
	private static void importarPKCS12 () {
					
		String pathfichero = pedirDatos ("Inserte el directorio donde se encuentre el fichero que contiene el PKCS#12: ");
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}		
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero que contiene el PKCS#12: ");
		
		String passP12 = pedirPassword ("Inserte el password del PKCS#12: ");
		
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		
		try{
	    
	    	//Leo el fichero con el PKCS#12			
			File fp12=new File (pathfichero+nombrefichero);
			// The existence check gives a clear message before opening. The FileNotFoundException
			// handler below covers files that exist but cannot be opened.
			if (!fp12.exists()) {
				controlError ("El fichero con el PKCS#12 no existe");
				menuPKCS12 ();
			}
			else {
			
				FileInputStream ff=new FileInputStream (fp12);
			
				// The array is sized from File.length(), cast to int.
				byte[] pkcs12 = new byte[(int) fp12.length()];
			     
				ff.read(pkcs12);
			
				ff.close();
				
				
				//Ahora importo el PKCS#12
				int error = cs.insertKeyEntry(pkcs12,passP12);
				
				if (error!=0) {
					controlError (error);
				}
			}
		}
    	catch (FileNotFoundException fnfe) {
    		controlError ("El fichero con el PKCS#12 no existe");
    		menuPKCS12 ();
    	}
    	catch (IOException ioe) {
    		controlError (-1);
    	}
		
		menuPKCS12 ();
		
		return;
		
	}
	
	
	
	/**
	 * Submenu for certificate requests: build a PKCS#10 request from values typed at the keyboard
	 * or read from a properties file, or store the certificate issued for an earlier request.
	 */
	private static void menuPKCS10 () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Operaciones de PKCS#10 sobre "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Generar PKCS#10 desde teclado");
		System.out.println("2 - Generar PKCS#10 desde fichero");
		System.out.println("3 - Recoger Certificado de Peticiï¿½n PKCS#10");
		System.out.println("v - Volver al Menu Anterior");
		System.out.println("x - Salir");
		System.out.println("");		
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuPKCS10 ();
			return;
		}
		
		
		switch (teclado.charAt(0)){			
			case '1':
				menuPKCS10_teclado ();
		        break;
		    case '2':
		    	menuPKCS10_fichero ();
		    	break;	
		    case '3':
		    	recogerPKCS10 ();
		    	break;	
		    case 'v':
		    	menuLog ();
		    	break;	    	
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuPKCS10 ();
		    	break;
		  } 		
		return;
	}
	
	/**
	 * Chooses one of four subject types for a typed request. Each generator builds a DN template
	 * and passes it to generarPKCS10 with a type number from 1 to 4, in the order of this menu.
	 */
	private static void menuPKCS10_teclado () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Operaciones de PKCS#10 sobre "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Generar peticiï¿½n PKCS#10 para certificado de Aplicaciï¿½n");
		System.out.println("2 - Generar peticiï¿½n PKCS#10 para certificado de ï¿½rgano Administrativo");
		System.out.println("3 - Generar peticiï¿½n PKCS#10 para certificado de Entidad Servidor");
		System.out.println("4 - Generar peticiï¿½n PKCS#10 para certificado de Sello");
		System.out.println("v - Volver al Menu Anterior");
		System.out.println("x - Salir");
		System.out.println("");		
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		// Wrong-length answers here go to the PKCS#10 menu one level up rather than redisplaying
		// this one.
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuPKCS10 ();
			return;
		}
		
		
		switch (teclado.charAt(0)){			
			case '1':
				generarPKCS10_teclado_aplicacion ();
		        break;
		    case '2':
		    	generarPKCS10_teclado_org_admin();
		    	break;	
		    case '3':
		    	generarPKCS10_teclado_ent_serv();
		    	break;	
		    case '4':
		    	generarPKCS10_teclado_sello();
		    	break;	
		    case 'v':
		    	menuPKCS10 ();
		    	break;	    	
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuPKCS10 ();
		    	break;
		  } 		
		return;
	}
	
	
	/**
	 * Same four subject types as menuPKCS10_teclado, but the values come from a properties file.
	 * The type numbers passed to generarPKCS10 are the same.
	 */
	private static void menuPKCS10_fichero () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Operaciones de PKCS#10 sobre "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Recoger peticiï¿½n PKCS#10 para certificado de Aplicaciï¿½n");
		System.out.println("2 - Recoger peticiï¿½n PKCS#10 para certificado de ï¿½rgano Administrativo");
		System.out.println("3 - Recoger peticiï¿½n PKCS#10 para certificado de Entidad Servidor");
		System.out.println("4 - Recoger peticiï¿½n PKCS#10 para certificado de Sello");
		System.out.println("v - Volver al Menu Anterior");
		System.out.println("x - Salir");
		System.out.println("");		
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuPKCS10 ();
			return;
		}
		
		
		switch (teclado.charAt(0)){			
			case '1':
				generarPKCS10_fichero_aplicacion ();
		        break;
		    case '2':
		    	generarPKCS10_fichero_org_admin();
		    	break;	
		    case '3':
		    	generarPKCS10_fichero_ent_serv();
		    	break;	
		    case '4':
		    	generarPKCS10_fichero_sello();
		    	break;	
		    case 'v':
		    	menuPKCS10 ();
		    	break;	    	
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuPKCS10 ();
		    	break;
		  } 		
		return;
	}	
	
	/**
	 * Builds the subject template for an application certificate from the keyboard. The template
	 * starts with "C=ES", and each accepted field is appended as ", KEY=value". With O "Ayto", OU
	 * "IT" and CN "App" it begins "C=ES, O=Ayto, OU=IT, CN=App"; email, locality and province
	 * follow.
	 */
	private static void generarPKCS10_teclado_aplicacion () {
		String valorTemporal="";
		System.out.println("");
		System.out.println("Vaya insertando los valores que se van solicitando:");		
		//Compruebo el campo C-ES
		String plantilla = "C=ES";
		
		//Compruebo el campo O
		valorTemporal = pedirDatos ("Adminstraciï¿½n (O) (mï¿½x 64): ");
		// Each field loop repeats until the value is non-empty and within its limit. An empty
		// answer prints the mandatory message; a 65-character one prints the size message.
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("Adminstraciï¿½n (O) (mï¿½x 64): ");											
		}
		
		plantilla+=", O="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo OU
		valorTemporal = pedirDatos ("Departamento (OU) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("Departamento (OU) (mï¿½x 64): ");											
		}
		
		plantilla+=", OU="+valorTemporal;
		
		
		valorTemporal="";
		//Compruebo el campo CN
		valorTemporal = pedirDatos ("ï¿½rgano / Entidad (CN) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("ï¿½rgano / Entidad(CN) (mï¿½x 64): ");											
		}
		
		plantilla+=", CN="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo EA
		valorTemporal = pedirDatos ("Email (EA) (mï¿½x 128): ");
		// The email is accepted only when it is 1 to 128 characters long, contains '@' and
		// contains neither of the two excluded characters.
		while (valorTemporal.length()>128 || valorTemporal.equals("") || valorTemporal.indexOf("ï¿½")!=-1 || valorTemporal.indexOf("ï¿½")!=-1 || valorTemporal.indexOf("@")==-1) {
			// The character test is checked first, and an empty answer also lacks '@', so empty
			// input gets the '@' message rather than the mandatory one.
			if (valorTemporal.indexOf("ï¿½")!=-1 || valorTemporal.indexOf("ï¿½")!=-1 || valorTemporal.indexOf("@")==-1) {
				System.out.println("No se permite el valor 'ï¿½' o falta el caracter '@' en el campo Email (EA)");
			}
			else {				
				if (valorTemporal.equals("")) {
					System.out.println("Este campo es obligatorio");
				}
				else {
					System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");
				}
			}
			valorTemporal = pedirDatos ("Email (EA) (mï¿½x 128): ");											
		}
		
		plantilla+=", EA="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo L
		valorTemporal = pedirDatos ("Localidad (L) (mï¿½x 128): ");
		while (valorTemporal.length()>128 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");
			}
			valorTemporal = pedirDatos ("Localidad (mï¿½x 128): ");											
		}
		
		plantilla+=", L="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo ST
		valorTemporal = pedirDatos ("Provincia (ST) (mï¿½x 128): ");
		while (valorTemporal.length()>128 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");
			}
			valorTemporal = pedirDatos ("Provincia (mï¿½x 128): ");											
		}
		
		plantilla+=", ST="+valorTemporal;
		
		valorTemporal="";
		
		System.out.println("");
		System.out.println("La plantilla generada es la siguiente: ");
		// The user sees the complete template before confirming; nothing has been generated yet.
		System.out.println(plantilla);
		
		valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
		
		// Only "s" or "S" passes the template on with type 1. Any other answer cancels and returns
		// to the keyboard menu with a message.
		if (valorTemporal.equalsIgnoreCase("s")) {
			//Genero la peticiï¿½n PKCS#10 de una aplicacion
			generarPKCS10(plantilla,1);
		}
		else {
			//Se anula la operaciï¿½n
			controlError ("Se ha anulado la operaciï¿½n");
			menuPKCS10_teclado ();
		}
		
		return;
	}
	
	/**
	 * Builds the template for an administrative-body certificate from the keyboard. After O it
	 * appends three fixed OU values, then the typed department OU, CN, DNQ, GivenName, SurName,
	 * Serialnumber, email, a dotted-OID attribute, L and ST, in that order.
	 */
	private static void generarPKCS10_teclado_org_admin () {
		String valorTemporal="";
		System.out.println("");
		System.out.println("Vaya insertando los valores que se van solicitando:");		
		//Compruebo el campo C-ES
		String plantilla = "C=ES";
		
		//Compruebo el campo O
		valorTemporal = pedirDatos ("Adminstraciï¿½n (O) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("Adminstraciï¿½n (O) (mï¿½x 64): ");											
		}
		
		plantilla+=", O="+valorTemporal;
		
		valorTemporal="";
		
		//Compruebo el campo OU
		String orgaUnit = "Condiciones de uso en www.proveedor-ca.example nola erabili jakiteko";
		// The three fixed OU values are appended without prompting and come before the OU the user
		// types.
		plantilla+=", OU="+orgaUnit;
		
		orgaUnit = "Administrazio-organo ziurtagiria Certificado de organo administrativo";
		plantilla+=", OU="+orgaUnit;
		
		orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
		plantilla+=", OU="+orgaUnit;
		
		//Compruebo el campo OU
		valorTemporal = pedirDatos ("Departamento (OU) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("Departamento (OU) (mï¿½x 64): ");											
		}
		
		plantilla+=", OU="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo CN
		valorTemporal = pedirDatos ("Nombre Org. Adm. (CN) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("Nombre Org. Adm. (CN) (mï¿½x 64): ");											
		}
		
		plantilla+=", CN="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo DNQ
		valorTemporal = pedirDatos ("CIF Organizaciï¿½n (dnQualifier -CIF) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("CIF Organizaciï¿½n (dnQualifier -CIF) (mï¿½x 64): ");											
		}
		
		// The typed value follows a fixed "-CIF " prefix: input "A1" becomes ", DNQ=-CIF A1".
		plantilla+=", DNQ=-CIF "+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo GIVENNAME
		valorTemporal = pedirDatos ("Nombre responsable (GivenName) (mï¿½x 16): ");
		// GivenName is limited to 16 characters and SurName below to 40, tighter than the 64 used
		// for the other name fields.
		while (valorTemporal.length()>16 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 16 caracteres");
			}
			valorTemporal = pedirDatos ("Nombre responsable (GivenName) (mï¿½x 16): ");											
		}
		
		plantilla+=", GivenName="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo SURNAME
		valorTemporal = pedirDatos ("Apellido responsable (SurName) (mï¿½x 40): ");
		while (valorTemporal.length()>40 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 40 caracteres");
			}
			valorTemporal = pedirDatos ("Apellido responsable (SurName) (mï¿½x 40): ");											
		}
		
		plantilla+=", SurName="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo SERIALNUMBER
		valorTemporal = pedirDatos ("NIF / CIF ï¿½rgano (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 40 caracteres");
			}
			valorTemporal = pedirDatos ("NIF / CIF ï¿½rgano (mï¿½x 64): ");											
		}
		
		plantilla+=", Serialnumber="+valorTemporal;
		
		valorTemporal="";
		
		//Compruebo el campo EA
		valorTemporal = pedirDatos ("Email (EA) (mï¿½x 128): ");
		while (valorTemporal.length()>128 || valorTemporal.equals("") || valorTemporal.indexOf("ï¿½")!=-1 || valorTemporal.indexOf("ï¿½")!=-1 || valorTemporal.indexOf("@")==-1) {
			
			if (valorTemporal.indexOf("ï¿½")!=-1 || valorTemporal.indexOf("ï¿½")!=-1 || valorTemporal.indexOf("@")==-1) {
				System.out.println("No se permite el valor 'ï¿½' o falta el caracter '@' en el campo Email (EA)");
			}
			else {				
				if (valorTemporal.equals("")) {
					System.out.println("Este campo es obligatorio");
				}
				else {
					System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");
				}
			}
			valorTemporal = pedirDatos ("Email (EA) (mï¿½x 128): ");											
		}
		
		plantilla+=", EA="+valorTemporal;
		
		valorTemporal="";
		//1.3.6.1.4.1.18838.1.1
		valorTemporal = pedirDatos ("NIF / NIE responsable (OID.1.3.6.x AEAT) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("NIF / NIE responsable (OID.1.3.6.x AEAT) (mï¿½x 64): ");											
		}
		
		// The attribute type is written as its dotted OID, so the key in the template is the
		// number itself.
		plantilla+=", 1.3.6.1.4.1.18838.1.1="+valorTemporal;
		
		valorTemporal="";
		
		//Compruebo el campo L
		valorTemporal = pedirDatos ("Localidad (L) (mï¿½x 128): ");
		while (valorTemporal.length()>128 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");
			}
			valorTemporal = pedirDatos ("Localidad (L) (mï¿½x 128): ");											
		}
		
		plantilla+=", L="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo ST
		valorTemporal = pedirDatos ("Provincia (ST) (mï¿½x 128): ");
		while (valorTemporal.length()>128 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");
			}
			valorTemporal = pedirDatos ("Provincia (ST) (mï¿½x 128): ");											
		}
		
		plantilla+=", ST="+valorTemporal;
		
		valorTemporal="";
		
		System.out.println("");
		System.out.println("La plantilla generada es la siguiente: ");
		System.out.println(plantilla);
		
		valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
		
		// Type 2 tells generarPKCS10 that the template is for an administrative body.
		if (valorTemporal.equalsIgnoreCase("s")) {
			//Genero la peticiï¿½n PKCS#10 de un ï¿½rgano administrativo
			generarPKCS10(plantilla,2);
		}
		else {
			//Se anula la operaciï¿½n
			controlError ("Se ha anulado la operaciï¿½n");
			menuPKCS10_teclado ();
		}
		
		return;
	}
	
	/**
	 * Builds the template for an entity certificate from the keyboard: O, three fixed OU values,
	 * CN, DNQ, GivenName, SurName, Serialnumber and the dotted-OID attribute. Unlike the
	 * administrative-body form, it asks for no department, email, locality or province, and it
	 * passes type 3.
	 */
	private static void generarPKCS10_teclado_ent_serv () {
		String valorTemporal="";
		System.out.println("");
		System.out.println("Vaya insertando los valores que se van solicitando:");		
		//Compruebo el campo C-ES
		String plantilla = "C=ES";
		
		//Compruebo el campo O
		valorTemporal = pedirDatos ("Razï¿½n social (O) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("Razï¿½n social (O) (mï¿½x 64): ");											
		}
		
		plantilla+=", O="+valorTemporal;
		
		valorTemporal="";
		
		//Compruebo el campo OU
		String orgaUnit = "Condiciones de uso en www.proveedor-ca.example nola erabili jakiteko";
		// These fixed OU values differ from the administrative-body form only in the second one,
		// which names an entity certificate.
		plantilla+=", OU="+orgaUnit;
		
		orgaUnit = "Entitatearen ziurtagiria - Certificado de entidad";
		plantilla+=", OU="+orgaUnit;
		
		orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
		plantilla+=", OU="+orgaUnit;
		
		
		valorTemporal="";
		//Compruebo el campo CN
		valorTemporal = pedirDatos ("Razï¿½n social (CN) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("Razï¿½n social (CN) (mï¿½x 64): ");											
		}
		
		plantilla+=", CN="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo DNQ
		valorTemporal = pedirDatos ("CIF Organizaciï¿½n (dnQualifier -CIF) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("CIF Organizaciï¿½n (dnQualifier -CIF) (mï¿½x 64): ");											
		}
		
		plantilla+=", DNQ=-CIF "+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo GIVENNAME
		valorTemporal = pedirDatos ("Nombre responsable (GivenName) (mï¿½x 16): ");
		while (valorTemporal.length()>16 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 16 caracteres");
			}
			valorTemporal = pedirDatos ("Nombre responsable (GivenName) (mï¿½x 16): ");											
		}
		
		plantilla+=", GivenName="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo SURNAME
		valorTemporal = pedirDatos ("Apellido responsable (SurName) (mï¿½x 40): ");
		while (valorTemporal.length()>40 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 40 caracteres");
			}
			valorTemporal = pedirDatos ("Apellido responsable (SurName) (mï¿½x 40): ");											
		}
		
		plantilla+=", SurName="+valorTemporal;
		
		valorTemporal="";
		//Compruebo el campo SERIALNUMBER
		valorTemporal = pedirDatos ("NIF / CIF entidad (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 40 caracteres");
			}
			valorTemporal = pedirDatos ("NIF / CIF entidad (mï¿½x 64): ");											
		}
		
		plantilla+=", Serialnumber="+valorTemporal;
		
		valorTemporal="";
		//1.3.6.1.4.1.18838.1.1
		valorTemporal = pedirDatos ("NIF / NIE responsable (OID.1.3.6.x AEAT) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("NIF / NIE responsable (OID.1.3.6.x AEAT) (mï¿½x 64): ");											
		}
		
		plantilla+=", 1.3.6.1.4.1.18838.1.1="+valorTemporal;
		
		valorTemporal="";
		
		System.out.println("");
		System.out.println("La plantilla generada es la siguiente: ");
		System.out.println(plantilla);
		
		valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
		
		if (valorTemporal.equalsIgnoreCase("s")) {
			//Genero la peticiï¿½n PKCS#10
			generarPKCS10(plantilla,3);
		}
		else {
			//Se anula la operaciï¿½n
			controlError ("Se ha anulado la operaciï¿½n");
			menuPKCS10_teclado ();
		}
		
		return;
	}
	
	/**
	 * Builds the template for a seal certificate from the keyboard. Only O and CN are asked, both
	 * are stored in upper case, and type 4 is passed on.
	 */
	private static void generarPKCS10_teclado_sello () {
		String valorTemporal="";
		System.out.println("");
		System.out.println("Vaya insertando los valores que se van solicitando:");		
		//Compruebo el campo C-ES
		String plantilla = "C=ES";
		
		//Compruebo el campo O
		valorTemporal = pedirDatos ("Nombre Oficial de la Organizacion (O) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("Nombre Oficial de la Organizacion (O) (mï¿½x 64): ");											
		}
		
		// toUpperCase uses the default locale, so for example "org central" is stored as "ORG
		// CENTRAL".
		plantilla+=", O="+valorTemporal.toUpperCase();
		
		valorTemporal="";
		//Compruebo el campo CN
		valorTemporal = pedirDatos ("ï¿½rgano / Entidad (CN) (mï¿½x 64): ");
		while (valorTemporal.length()>64 || valorTemporal.equals("")) {
			if (valorTemporal.equals("")) {
				System.out.println("Este campo es obligatorio");
			}
			else {
				System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");
			}
			valorTemporal = pedirDatos ("ï¿½rgano / Entidad(CN) (mï¿½x 64): ");											
		}
		
		plantilla+=", CN="+valorTemporal.toUpperCase();
		
		valorTemporal="";
		
		System.out.println("");
		System.out.println("La plantilla generada es la siguiente: ");
		System.out.println(plantilla);
		
		valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
		
		if (valorTemporal.equalsIgnoreCase("s")) {
			//Genero la peticiï¿½n PKCS#10
			generarPKCS10(plantilla,4);
		}
		else {
			//Se anula la operaciï¿½n
			controlError ("Se ha anulado la operaciï¿½n");
			menuPKCS10_teclado ();
		}
		
		return;
	}
	
	/**
	 * Builds the application-certificate template from a properties file instead of the keyboard.
	 * The keys O, OU, CN, EA, L and ST are read in turn. Each is checked for presence, non-empty
	 * text and maximum length, and its trimmed value is appended to a template that starts with
	 * "C=ES".
	 */
	private static void generarPKCS10_fichero_aplicacion () {
		
		String ficPlantilla = pedirDatos ("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
		
		String plantilla="";
		boolean existeFichero=false;
		
		try{
			Properties prop = new Properties();
			
			
			//Leo el fichero con la plantilla
			File ficheroPlantilla = new File (ficPlantilla);
			
			FileInputStream fplantilla = null;
			
			
			// exists() is checked before opening, so a missing file gets a text message and the
			// method returns early.
			existeFichero = ficheroPlantilla.exists(); 
	        
			
			if (existeFichero) {
				fplantilla = new FileInputStream (ficheroPlantilla);
			}
			else {
				controlError ("El fichero con la plantilla no existe");
				menuPKCS10_fichero();
				return;
			}
	        
	        
			// Properties.load reads "key=value" lines, decoding the stream as ISO-8859-1. Keys are
			// case-sensitive, so a line "o=..." does not supply O.
			prop.load(fplantilla);
			
			plantilla = "C=ES";
			
			//Compruebo el campo O
			
			String valorTemporal = prop.getProperty("O");
			// getProperty returns null for an absent key, so the null test must come first. The
			// length is measured before trim, so trailing spaces count toward the 64.
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", O="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo O y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			//Compruebo el campo OU
			valorTemporal = prop.getProperty("OU");
			
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", OU="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo OU y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo CN
			valorTemporal = prop.getProperty("CN");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", CN="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo CN y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			//Compruebo el campo EA
			valorTemporal = prop.getProperty("EA");
			// The email check is split in two: this test covers absence, emptiness and length, and
			// the next one covers '@' and the excluded characters.
			if (valorTemporal== null || valorTemporal.equals("") || valorTemporal.length()>128) {				
				controlError ("No se ha encontrado el campo EA y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
				menuPKCS10_fichero();				
			}
			
			if (valorTemporal.indexOf("ï¿½")==-1 && valorTemporal.indexOf("ï¿½")==-1 && valorTemporal.indexOf("@")!=-1) {
				plantilla+=", EA="+valorTemporal.trim();
			}
			else {
				controlError ("No se permite el valor 'ï¿½' o falta el caracter '@' en el campo Email (EA)");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo L
			valorTemporal = prop.getProperty("L");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=128) {
				plantilla+=", L="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo L y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo ST
			valorTemporal = prop.getProperty("ST");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=128) {
				plantilla+=", ST="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo ST y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
				menuPKCS10_fichero();				
			}
			
			// Properties holds the parsed values, so nothing reads the stream after load.
			fplantilla.close();
			
			System.out.println("");
			System.out.println("La plantilla generada es la siguiente: ");
			System.out.println(plantilla);
			
			valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
			
			// As in the keyboard form, only "s" or "S" generates the request, here with type 1.
			if (valorTemporal.equalsIgnoreCase("s")) {
				//Genero la peticiï¿½n PKCS#10 de una aplicacion
				generarPKCS10(plantilla,1);
			}
			else {
				//Se anula la operaciï¿½n
				controlError ("Se ha anulado la operaciï¿½n");
				menuPKCS10_fichero ();
			}
			
		}
	    catch (IOException ioe) {
	    	controlError ("Problemas con la carga del fichero que contiene la plantilla");
	    	menuPKCS10_fichero ();
	    }
		
		
		return;
	}
	
	/**
	 * Builds the administrative-body template from a properties file. It reads the keys O, OU, CN,
	 * DNQ, GIVENNAME, SURNAME, SERIALNUMBER, EA, the dotted OID, L and ST. The same three fixed OU
	 * values as in the keyboard form are inserted after O.
	 */
	private static void generarPKCS10_fichero_org_admin () {
		
		String ficPlantilla = pedirDatos ("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
		
		String plantilla="";
		boolean existeFichero=false;
		
		try{
			Properties prop = new Properties();
			
			
			//Leo el fichero con la plantilla
			File ficheroPlantilla = new File (ficPlantilla);
			
			FileInputStream fplantilla = null;
			
			
			existeFichero = ficheroPlantilla.exists(); 
	        
			
			if (existeFichero) {
				fplantilla = new FileInputStream (ficheroPlantilla);
			}
			else {
				controlError ("El fichero con la plantilla no existe");
				menuPKCS10_fichero();
				return;
			}
	        
	        
			prop.load(fplantilla);
			
			plantilla = "C=ES";
			
			//Compruebo el campo O
			
			String valorTemporal = prop.getProperty("O");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", O="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo O y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo OU
			String orgaUnit = "Condiciones de uso en www.proveedor-ca.example nola erabili jakiteko";
			// The fixed OU values go in before the OU read from the file, giving the same field
			// order as generarPKCS10_teclado_org_admin.
			plantilla+=", OU="+orgaUnit;
			
			orgaUnit = "Administrazio-organo ziurtagiria Certificado de organo administrativo";
			plantilla+=", OU="+orgaUnit;
			
			orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
			plantilla+=", OU="+orgaUnit;
			
			//Compruebo el campo OU
			valorTemporal = prop.getProperty("OU");
			
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", OU="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo OU y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo CN
			valorTemporal = prop.getProperty("CN");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", CN="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo CN y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			//Compruebo el campo DNQ
			valorTemporal = prop.getProperty("DNQ");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				// As in the keyboard form, the DNQ value gets the "-CIF " prefix, here after
				// trimming.
				plantilla+=", DNQ=-CIF "+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo DNQ y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo GIVENNAME
			valorTemporal = prop.getProperty("GIVENNAME");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=16) {
				plantilla+=", GivenName="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo GIVENNAME y es obligatorio o su tamaï¿½o es superior a 16 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo SURNAME
			valorTemporal = prop.getProperty("SURNAME");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=40) {
				plantilla+=", SurName="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo SURNAME y es obligatorio o su tamaï¿½o es superior a 40 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo SERIALNUMBER
			valorTemporal = prop.getProperty("SERIALNUMBER");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", SerialNumber="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo SERIALNUMBER y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			//Compruebo el campo EA
			valorTemporal = prop.getProperty("EA");
			if (valorTemporal== null || valorTemporal.equals("") || valorTemporal.length()>128) {				
				controlError ("No se ha encontrado el campo EA y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
				menuPKCS10_fichero();				
			}
			
			if (valorTemporal.indexOf("ï¿½")==-1 && valorTemporal.indexOf("ï¿½")==-1 && valorTemporal.indexOf("@")!=-1) {
				plantilla+=", EA="+valorTemporal.trim();
			}
			else {
				controlError ("No se permite el valor 'ï¿½' o falta el caracter '@' en el campo Email (EA)");
				menuPKCS10_fichero();				
			}
			
			//Compruebo el campo 1.3.6.1.4.1.18838.1.1
			valorTemporal = prop.getProperty("1.3.6.1.4.1.18838.1.1");
			// The properties key is the dotted OID itself, so the file needs a line beginning with
			// those digits followed by '='.
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", 1.3.6.1.4.1.18838.1.1="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo 1.3.6.1.4.1.18838.1.1 y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo L
			valorTemporal = prop.getProperty("L");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=128) {
				plantilla+=", L="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo L y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo ST
			valorTemporal = prop.getProperty("ST");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=128) {
				plantilla+=", ST="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo ST y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
				menuPKCS10_fichero();				
			}
			
			fplantilla.close();
			
			System.out.println("");
			System.out.println("La plantilla generada es la siguiente: ");
			System.out.println(plantilla);
			
			valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
			
			if (valorTemporal.equalsIgnoreCase("s")) {
				//Genero la peticiï¿½n PKCS#10 de un ï¿½rgano administrativo
				generarPKCS10(plantilla,2);
			}
			else {
				//Se anula la operaciï¿½n
				controlError ("Se ha anulado la operaciï¿½n");
				menuPKCS10_fichero ();
			}
			
		}
	    catch (IOException ioe) {
	    	controlError ("Problemas con la carga del fichero que contiene la plantilla");
	    	menuPKCS10_fichero ();
	    }
		
		
		return;
	}
	
	
	/**
	 * Same key set as the administrative-body template but without OU, EA, L and ST. The fixed OU
	 * texts identify an entity certificate.
	 */
	private static void generarPKCS10_fichero_ent_serv () {
		
		// The request is passed on as type 3. The presence, length and trimming checks work as in
		// generarPKCS10_fichero_org_admin.
		String ficPlantilla = pedirDatos ("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
		
		String plantilla="";
		boolean existeFichero=false;
		
		try{
			Properties prop = new Properties();
			
			
			//Leo el fichero con la plantilla
			File ficheroPlantilla = new File (ficPlantilla);
			
			FileInputStream fplantilla = null;
			
			
			existeFichero = ficheroPlantilla.exists(); 
	        
			
			if (existeFichero) {
				fplantilla = new FileInputStream (ficheroPlantilla);
			}
			else {
				controlError ("El fichero con la plantilla no existe");
				menuPKCS10_fichero();
				return;
			}
	        
	        
			prop.load(fplantilla);
			
			plantilla = "C=ES";
			
			//Compruebo el campo O
			
			String valorTemporal = prop.getProperty("O");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", O="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo O y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo OU
			String orgaUnit = "Condiciones de uso en www.proveedor-ca.example nola erabili jakiteko";
			plantilla+=", OU="+orgaUnit;
			
			// Second fixed OU, naming an entity certificate; the first and third are shared with
			// the administrative-body form.
			orgaUnit = "Entitatearen ziurtagiria Certificado de entidad";
			plantilla+=", OU="+orgaUnit;
			
			orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
			plantilla+=", OU="+orgaUnit;
			
			
			//Compruebo el campo CN
			valorTemporal = prop.getProperty("CN");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", CN="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo CN y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			//Compruebo el campo DNQ
			valorTemporal = prop.getProperty("DNQ");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", DNQ=-CIF "+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo DNQ y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo GIVENNAME
			valorTemporal = prop.getProperty("GIVENNAME");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=16) {
				plantilla+=", GivenName="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo GIVENNAME y es obligatorio o su tamaï¿½o es superior a 16 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo SURNAME
			valorTemporal = prop.getProperty("SURNAME");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=40) {
				plantilla+=", SurName="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo SURNAME y es obligatorio o su tamaï¿½o es superior a 40 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo SERIALNUMBER
			valorTemporal = prop.getProperty("SERIALNUMBER");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", SerialNumber="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo SERIALNUMBER y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo 1.3.6.1.4.1.18838.1.1
			valorTemporal = prop.getProperty("1.3.6.1.4.1.18838.1.1");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", 1.3.6.1.4.1.18838.1.1="+valorTemporal.trim();
			}
			else {
				controlError ("No se ha encontrado el campo 1.3.6.1.4.1.18838.1.1 y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			
			fplantilla.close();
			
			System.out.println("");
			System.out.println("La plantilla generada es la siguiente: ");
			System.out.println(plantilla);
			
			valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
			
			if (valorTemporal.equalsIgnoreCase("s")) {
				//Genero la peticiï¿½n PKCS#10 de una entidad
				generarPKCS10(plantilla,3);
			}
			else {
				//Se anula la operaciï¿½n
				controlError ("Se ha anulado la operaciï¿½n");
				menuPKCS10_fichero ();
			}
			
		}
	    catch (IOException ioe) {
	    	controlError ("Problemas con la carga del fichero que contiene la plantilla");
	    	menuPKCS10_fichero ();
	    }
		
		
		return;
	}
	
	/**
	 * Builds the seal template from a properties file. Only O and CN are read, trimmed and
	 * upper-cased, and the request is passed on as type 4.
	 */
	private static void generarPKCS10_fichero_sello () {
		
		String ficPlantilla = pedirDatos ("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
		
		String plantilla="";
		boolean existeFichero=false;
		
		try{
			Properties prop = new Properties();
			
			
			//Leo el fichero con la plantilla
			File ficheroPlantilla = new File (ficPlantilla);
			
			FileInputStream fplantilla = null;
			
			
			existeFichero = ficheroPlantilla.exists(); 
	        
			
			if (existeFichero) {
				fplantilla = new FileInputStream (ficheroPlantilla);
			}
			else {
				controlError ("El fichero con la plantilla no existe");
				menuPKCS10_fichero();
				return;
			}
	        
	        
			prop.load(fplantilla);
			
			plantilla = "C=ES";
			
			//Compruebo el campo O
			
			String valorTemporal = prop.getProperty("O");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				// trim runs before toUpperCase, so " org " becomes "ORG".
				plantilla+=", O="+valorTemporal.trim().toUpperCase();
			}
			else {
				controlError ("No se ha encontrado el campo O y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			//Compruebo el campo CN
			valorTemporal = prop.getProperty("CN");
			if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64) {
				plantilla+=", CN="+valorTemporal.trim().toUpperCase();
			}
			else {
				controlError ("No se ha encontrado el campo CN y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
				menuPKCS10_fichero();				
			}
			
			
			fplantilla.close();
			
			System.out.println("");
			System.out.println("La plantilla generada es la siguiente: ");
			System.out.println(plantilla);
			
			valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
			
			if (valorTemporal.equalsIgnoreCase("s")) {
				//Genero la peticiï¿½n PKCS#10 de sello
				generarPKCS10(plantilla,4);
			}
			else {
				//Se anula la operaciï¿½n
				controlError ("Se ha anulado la operaciï¿½n");
				menuPKCS10_fichero ();
			}
			
		}
	    catch (IOException ioe) {
	    	controlError ("Problemas con la carga del fichero que contiene la plantilla");
	    	menuPKCS10_fichero ();
	    }
		
		
		return;
	}
	
	
	
	
	/**
	 * Creates the key pair and request for a finished template and writes it to a file.
	 * requestPKCS10_gestor receives the template, key size and subject type and writes the binary
	 * request into p102. binBase64 encodes it into p10, which is framed by BEGIN and END NEW
	 * CERTIFICATE REQUEST lines.
	 */
	private static void generarPKCS10 (String plantilla, int tipo) {		
		String pathfichero = pedirDatos ("Inserte el directorio donde quiere guardar el PKCS10: ");
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero  donde quiere guardar el PKCS10: ");
		// The key size is typed in bits, for example "2048", and parsed as a decimal integer.
		String tamano = pedirDatos ("Inserte el tamaï¿½o de las claves en bits: ");
		Integer num=null;
 		// sel keeps -1 when the size does not parse.
 		int sel=-1;
		try {
 			num = new Integer (tamano);
 			sel = num.intValue();
 		}	 			
 		catch (NumberFormatException nfe) {
 			controlError ("Debe introducir un nï¿½mero.");			
 			menuPKCS10 ();
 		}
		
		try{ 				
			ByteArrayOutputStream p10 = new ByteArrayOutputStream();
			ByteArrayOutputStream p102 = new ByteArrayOutputStream();
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
			
			// tipo is the subject type chosen in the menu, 1 to 4.
			int error = cs.requestPKCS10_gestor(plantilla,sel,tipo,p102);
			
			if (error!=0) {
				controlError (error);
				menuPKCS10 ();			
			}
			
			Miscelanea fun = new Miscelanea();
			// binBase64 reads the request bytes and writes their Base64 text to p10.
			fun.binBase64(p102.toByteArray(),p10);
			
			//Ahora guardo la peticiï¿½n en un fichero
			if (error==0) {
				// The file is written only when the request call returned 0.
				File salida = new File (pathfichero+nombrefichero);
				FileOutputStream fsalida = new FileOutputStream (salida);
				// The header ends with CRLF and the footer starts with CRLF, so the Base64 text
				// sits between them on its own lines.
				String cabeza = "-----BEGIN NEW CERTIFICATE REQUEST-----\r\n";
				String pie = "\r\n-----END NEW CERTIFICATE REQUEST-----";
				// ISO-8859-1 turns each ASCII character of the header into exactly one byte.
				fsalida.write(cabeza.getBytes("ISO8859_1"));
				fsalida.write(p10.toByteArray());
				fsalida.write(pie.getBytes("ISO8859_1"));
				fsalida.close();
			}
			p10.close();
			p102.close();
		}
 		catch (IOException ioe) {
 			controlError (-1);
 		}
		
		
		menuPKCS10 ();
		return;
	}
	
	
	/**
	 * Builds a request from a raw template file. The file's text, trimmed, is used as the whole
	 * subject string and passed to requestPKCS10 without a subject type. Output is written in the
	 * same framed Base64 form as in generarPKCS10.
	 */
	private static void generarPKCS10_fichero () {
		
		String pathfichero = pedirDatos ("Inserte el directorio donde quiere guardar el PKCS10: ");
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero  donde quiere guardar el PKCS10: ");
		
		String plantilla = pedirDatos ("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
		String plantillaDefinitiva="";
		boolean existeFichero=false;
		try{
			//Leo el fichero con la plantilla
			File ficheroPlantilla = new File (plantilla);
			
			existeFichero = ficheroPlantilla.exists(); 
	        
			
			if (existeFichero) {
				FileInputStream fplantilla = new FileInputStream (ficheroPlantilla);
				// available() on the freshly opened file stream gives the byte count used here as
				// the file size.
				int tamanoPlantilla = fplantilla.available();
				byte datosPlantilla[] = new byte[tamanoPlantilla];
				fplantilla.read(datosPlantilla);
				ByteArrayOutputStream salidaPlantilla = new ByteArrayOutputStream();
				salidaPlantilla.write(datosPlantilla);
				// toString decodes the bytes with the platform default charset, and trim drops a
				// final newline from the file.
				plantillaDefinitiva=salidaPlantilla.toString().trim();
			}
			else {
				controlError ("El fichero con la plantilla no existe");
			}
		}
		catch (IOException ioe) {
			controlError (-1);
		}
		
		
		String tamano = pedirDatos ("Inserte el tamaï¿½o de las claves en bits: ");		
		Integer num=null;
 		int sel=-1;
		try {
 			num = new Integer (tamano);
 			sel = num.intValue();
 		}	 			
 		catch (NumberFormatException nfe) {
 			controlError ("Debe introducir un nï¿½mero.");			
 			menuPKCS10 ();
 		}
		
		
		try{ 				
			ByteArrayOutputStream p10 = new ByteArrayOutputStream();
			ByteArrayOutputStream p102 = new ByteArrayOutputStream();
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
			
			int error = cs.requestPKCS10(plantillaDefinitiva,sel,p102);
			
			if (error!=0) {
				controlError (error);
				menuPKCS10 ();			
			}
			
			Miscelanea fun = new Miscelanea();
			fun.binBase64(p102.toByteArray(),p10);
			
			//Ahora guardo la peticiï¿½n en un fichero
			if (error==0) {
				File salida = new File (pathfichero+nombrefichero);
				FileOutputStream fsalida = new FileOutputStream (salida);
				String cabeza = "-----BEGIN NEW CERTIFICATE REQUEST-----\r\n";
				String pie = "\r\n-----END NEW CERTIFICATE REQUEST-----";
				fsalida.write(cabeza.getBytes("ISO8859_1"));
				fsalida.write(p10.toByteArray());
				fsalida.write(pie.getBytes("ISO8859_1"));
				fsalida.close();
			}
			p10.close();
			p102.close();
		}
 		catch (IOException ioe) {
 			controlError (-1);
 		}

		
		
		menuPKCS10 ();
		return;
	}
	
	
	/**
	 * Stores the certificate issued for an earlier PKCS#10 request. The file is read whole, parsed
	 * into an X509Certificate and passed to insertPKCS10.
	 */
	private static void recogerPKCS10 () {
		
		String pathfichero = pedirDatos ("Inserte el directorio donde estï¿½ el nuevo certificado: ");
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}		
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero donde estï¿½ el nuevo certificado: ");
		
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		
		try{
			
			File fcertificado = new File (pathfichero+nombrefichero);
			
			FileInputStream ff = new FileInputStream (fcertificado);
			
			byte[] temp = new byte[(int) fcertificado.length()];

			ff.read(temp);
			
			ff.close();
			
			// Bytes that do not form a valid certificate raise CertificateException, which gets
			// the text message below instead of a numeric code.
			X509Certificate x509cert = new X509Certificate (temp);
			
			int error = cs.insertPKCS10 (x509cert);
			
			if (error!=0) {
				controlError (error);			
			}
		}
		catch (CertificateException ce) {
			controlError ("No se ha podido cargar el certificado, el certificado no es correcto");
    	}
    	catch (IOException ioe) {
    		controlError (-1);
    	}
		
		
		menuPKCS10 ();
		return;
	}
	
	
	/**
	 * Loads a complete chain into the logged-in container from one directory. After the directory
	 * check it runs five steps in a fixed order, each asking for one file name: root CA, ARL,
	 * subordinate CA, CRL and end certificate. The logged-in menu is shown at the end.
	 */
	private static void iniciarCS () {
		
		// The elements directory is asked for only once per session. Later runs reuse it until
		// desconectar or salir sets it back to null, or until it is found not to be a directory.
		if (pathElementos==null) {
			pathElementos = pedirDatos("Introduce el path donde se encuentran los elementos a introducir: ");
		}
		
		// The separator is added so that pathElementos can be passed as the directory to every
		// step below.
		if (!pathElementos.endsWith(File.separator)) {
			pathElementos+=File.separator;
		}
		
		File pathFile = new File (pathElementos);
		
		// isDirectory returns false both for a missing path and for a path to a plain file.
		if (!pathFile.isDirectory()) {
			resultado = "No existe el directorio indicado";
			operacion = true;
			// Clearing pathElementos makes the next run ask for the directory again.
			pathElementos = null;
			menuLog ();
		}
		
		iniciarCARAIZ ();
		
		iniciarARL ();
		
		iniciarCA ();
		
		iniciarCRL ();
		
		iniciarCERT ();
		
		menuLog ();

		return;
	}

	
	/**
	 * Inserts the root CA file from pathElementos with insertCACertificateFile, the same call the
	 * CA insertion menu uses.
	 */
	private static void iniciarCARAIZ () {
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		String caRaiz = pedirDatos ("CARaï¿½z - Introduce el nombre del fichero que contiene la CA raï¿½z: ");
		int error = cs.insertCACertificateFile(pathElementos,caRaiz);
		
		if (error!=0) {
			controlError (error);
			menuLog ();
		}
		
		return;
	}
	
	/**
	 * Loads the ARL file from pathElementos into the session container through
	 * CargaCRL.loadCRLFile.
	 */
	private static void iniciarARL () {
		CargaCRL cargaCRL = new CargaCRL();
		String arl = pedirDatos ("ARL - Introduce el nombre del fichero que contiene la ARL: ");
		int error = cargaCRL.loadCRLFile(pathElementos,arl,pathCS,passCS);
		
		// A result of 201 is not reported; every other non-zero code is.
		if (error!=0 && error!=201) {
			controlError (error);
			menuLog ();
		}
		
		return ;
	}
	
	/**
	 * Inserts the subordinate CA with insertCACertificateFile, the same call as for the root.
	 */
	private static void iniciarCA () {
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		String ca = pedirDatos ("CA Subordinada - Introduce el nombre del fichero que contiene la CA Subordinada: ");
		int error = cs.insertCACertificateFile(pathElementos,ca);
		
		if (error!=0) {
			controlError (error);
			menuLog ();
		}
		
		return;
	}
	
	/**
	 * Loads the CRL file the same way as iniciarARL, with the same tolerance of code 201.
	 */
	private static void iniciarCRL () {
		CargaCRL cargaCRL = new CargaCRL();
		String crl = pedirDatos ("CRL - Introduce el nombre del fichero que contiene la CRL: ");
		int error = cargaCRL.loadCRLFile(pathElementos,crl,pathCS,passCS);
		
		if (error!=0 && error!=201) {
			controlError (error);
			menuLog ();
		}
		
		return;
	}
	
	/**
	 * Inserts the end certificate from pathElementos with insertCertificateFile.
	 */
	private static void iniciarCERT () {
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		String cert = pedirDatos ("Certificado Final - Introduce el nombre del fichero que contiene el Certificado Final: ");
		int error = cs.insertCertificateFile(pathElementos,cert);
		
		if (error!=0) {
			controlError (error);
			menuLog ();
		}
		
		
		return;
	}
	
	
	/**
	 * Submenu for the TSA certificate of the logged-in container: insert one from a file, or
	 * remove it.
	 */
	private static void menuTSA () {
		borrarPantalla();		
		System.out.println("-----------------------------------------------");
		System.out.println("Time Stamping en "+pathCS);
		System.out.println("-----------------------------------------------");
		System.out.println("");
		System.out.println("1 - Insertar Certificado TSA");
		System.out.println("2 - Eliminar Certificado TSA");
		System.out.println("v - Volver al Menu Anterior");
		System.out.println("x - Salir");
		System.out.println("");		
		if (operacion) {
			System.err.println("ERROR: "+resultado);
			operacion=false;
		}
		String teclado=pedirDatos ("Elige una opcion: ");
		
		if (teclado.length()==0 || teclado.length()>1) {
			resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
			operacion=true;
			menuTSA ();
			return;
		}
		
		
		switch (teclado.charAt(0)){			
			case '1':
		        insertarTSA ();
		        break;
		    case '2':
		    	eliminarTSA ();
		    	break;
		    case 'v':
		    	menuLog ();
		    	break;	    	
		    case 'x':
		    	salir ();
		    	break; 
		    default :			    	
		    	resultado="No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
				operacion=true;
		    	menuTSA ();
		    	break;
		  } 		
		
		return;
	}

	/**
	 * Reads a TSA certificate file whole into a byte array sized from File.length() and passes the
	 * bytes to insertTSACertificate.
	 */
	private static void insertarTSA () {
		String pathfichero = pedirDatos ("Inserte el directorio donde se encuentra el certificado de TSA: ");
		if (!pathfichero.endsWith(File.separator)) {
			pathfichero+=File.separator;
		}		
		String nombrefichero = pedirDatos ("Inserte el nombre del fichero que contiene el certificado TSA: ");
		
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
		
		int error= 0;
			
		try{		
			File fcertificado = new File (pathfichero+nombrefichero);
			FileInputStream file=new FileInputStream (fcertificado);
			byte[] cert = new byte[(int) fcertificado.length()];
			file.read(cert);
			file.close();
			
			error = cs.insertTSACertificate(cert);
		}
    	catch (FileNotFoundException fnfe) {
    		controlError ("No se ha encontrado el fichero");
    		menuTSA ();
    	}
    	catch (IOException ioe) {
    		error =-1;
    	}
		
		if (error!=0) {
			controlError (error);
		}
		
		menuTSA ();
		
		return;
	}
	
	/**
	 * Removes the TSA certificate after confirmation; removeTSACertificate takes no argument
	 * naming which one.
	 */
	private static void eliminarTSA () {
		String confirma = pedirDatos ("ï¿½Desea eliminar el certificado de TSA? (s/n): ");
		
		// Only "s" or "S" confirms; any other answer is reported as a cancellation.
		if (confirma.equalsIgnoreCase("s")) {
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
			
			int error = cs.removeTSACertificate();
			
			if (error!=0) {
				controlError (error);
			}
		}
		else {
			controlError ("Operaciï¿½n cancelada");
		}
		
		menuTSA ();
		return;
	}
	
	
	
	/**
	 * Records an error code for display by the next menu. Codes other than -1 are turned into text
	 * by the getError method of the package's Error class. -1 is printed at once to standard error
	 * as an unexpected failure.
	 */
	private static void controlError (int queerror) {
		operacion = true;
		
		if (queerror!=-1) {		
			// The class is qualified with its package because an unqualified Error would resolve
			// to java.lang.Error.
			com.belvadex.Error e = new com.belvadex.Error();
			resultado = e.getError(queerror);
		}
		else {
			System.err.println("Error: Ha ocurrido un error inexperado. Reinicie la aplicaciï¿½n");
		}
		return;
	}
	
	/**
	 * Records a ready-made message; the next menu prints it once on standard error.
	 */
	private static void controlError (String queerror) {
		operacion = true;
				
		resultado = queerror;
	
		return;
	}
	
	/**
	 * Clears the session fields and ends the process with System.exit(-1). On Unix-like systems
	 * that status is reported as 255.
	 */
	private static void salir () {		
		System.out.println("Saliendo...");
		System.out.println("");
		pathCS=null;
		passCS=null; 
		pathElementos=null; 
		System.exit(-1);
	}
	/**
	 * Clears the session fields before redrawing the main menu, so the next container action needs
	 * a new login.
	 */
	private static void desconectar () {
		System.out.println("Desconectando...");
		System.out.println("");
		pathCS=null;
		passCS=null; 
		pathElementos=null;
		menuPrincipal ();
	}
	/**
	 * Prints 50 empty lines instead of using terminal control codes. This works on any console but
	 * only scrolls old output out of view.
	 */
	private static void borrarPantalla () {
		int lineCounter = 0;
		while(lineCounter<50){
		System.out.println();
		lineCounter++;
		}
	}
	
	/**
	 * Reads one line from standard input a byte at a time up to '\n' and returns it trimmed. Each
	 * byte becomes one char, so "abc\r\n" typed on Windows comes back as "abc" after trim. A
	 * character encoded in several bytes becomes several chars.
	 */
	private static String pedirDatos (String pregunta) {
		StringBuffer sb = new StringBuffer();
		try	{
			System.out.println("");
			System.out.print(pregunta);
			char letra;
			// System.in.read returns 0 to 255, or -1 at the end of the input. The cast maps each
			// byte to the char with the same value.
			while((letra=(char)System.in.read())!='\n') {
				// read() returns -1 at the end of the input, which the cast turns into (char)-1.
				// With nothing read no answer can come any more, so the program ends.
				if (letra==(char)-1) {
					if (sb.length()==0) {
						salir ();
					}
					break;
				}
				sb.append(letra);
			}
		}
		catch(IOException ioe){
			// An IOException prints its stack trace, and the text read so far is returned.
			ioe.printStackTrace();
		}
		
		return sb.toString().trim();
	}
	
	/**
	 * Reads a password, hiding the typed text on runtimes whose java.version compares above
	 * "1.1.8"; older ones fall back to pedirDatos, which echoes. The hiding uses a
	 * HidePasswordFromCommandLine running in a second thread, steered through its flags.
	 */
	private static String pedirPassword (String pregunta) {
		String password="";
		// compareTo is a lexicographic string comparison. "1.8.0_202" is greater than "1.1.8"
		// because '8' follows '1' at the third character, and "11.0.2" is greater because '1'
		// follows '.' at the second.
		if (System.getProperty("java.version").compareTo("1.1.8") > 0) {			
			HidePasswordFromCommandLine hideThread = new HidePasswordFromCommandLine ();
			Thread thread = new Thread (hideThread);	  
			thread.start();	  
			//Give the other thread a moment to get started
			while ( ! hideThread.shortMomentGone ) {
				// Prints nothing; the loop only waits until the helper thread sets
				// shortMomentGone.
				System.out.print ("");
			}      
			System.out.println("");
			System.out.print(pregunta);
			System.out.print(" ");
			// The flag is set only after the prompt is printed.
			hideThread.hideInput = true;
			StringBuffer sb = new StringBuffer();
			try	{
				char letra;
				while((letra=(char)System.in.read())!='\n') {
					// End of the input: as in pedirDatos.
					if (letra==(char)-1) {
						if (sb.length()==0) {
							salir ();
						}
						break;
					}
					sb.append(letra);     
				}
			}
			catch(java.io.IOException ioe){
				ioe.printStackTrace();
			}
			password = sb.toString().trim();      
			hideThread.stopThread = true;
			// Backspace, space, backspace blanks the last character position on the line before
			// the thread is stopped.
			System.out.print("\b \b");
			thread.interrupt ();
		}
		else {
			password = pedirDatos (pregunta);
		}
		
		return password;
		
	}
	
	/**
	 * Starts the main menu. The program ends through salir, which calls System.exit, or when the
	 * chain of menu calls returns.
	 */
	public static void main(String[] args) {
		
		menuPrincipal ();

	}

}
