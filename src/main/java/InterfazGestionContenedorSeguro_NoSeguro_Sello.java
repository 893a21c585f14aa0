/*
 * Runs a console tool that manages a secure certificate and key store through nested text menus.
 * An administration menu creates, deletes and re-passwords stores. After login, a store menu loads
 * root, CA and end-entity certificates, CRLs and ARLs, PKCS#7 and PKCS#12 files, builds PKCS#10
 * requests and handles a TSA certificate. Each action reads its input with pedirDatos or
 * pedirPassword, gets a GestionContenedorSeguro from getInstance with a path and password, and
 * passes any non-zero return code to controlError. Menu actions do not return to their menu: each
 * ends by calling the next menu itself, so the session is a chain of nested calls whose normal way
 * out is salir and its System.exit. The static fields are shared state: log sets pathCS and
 * passCS, iniciarCS sets pathElementos, desconectar and salir clear all three, and resultado with
 * operacion carry one pending message that the next menu prints once.
 */
import com.belvadex.Version;
import com.belvadex.cargacrl.CargaCRL;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.belvadex.miscelanea.Miscelanea;

import iaik.x509.X509Certificate;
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

/**
 *
 * <b>Descripción:</b><br>
 * Implementación de un menú para gestionar un Contenedor Seguro.<br>
 * <br>
 * Existen 3 niveles de menu para utilizar toda la funcionalidad sobre el Contenedor Seguro:<br>
 * 1) Menu Principal: Gestión del Contenedor Seguro y login del Contenedor Seguro.<br>
 * 2) Menu Administración: Creación, cambio de password y borrado del Contenedor Seguro.<br>
 * 3) Menu Contenedor Seguro: Gestión sobre el Contenedor Seguro tales como inclusion de certificado raíz / CA,
 *  eliminación de certificado, carga de ARL / CRL, exportar / importar PKCS#12, consulta de Contenedor Seguro,
 *  carga de certificados finales y peticiones PKCS#10.<br>
 */
public class InterfazGestionContenedorSeguro_NoSeguro_Sello {

    /**
     * variable donde se almacenará el error cuando se produce a consecuencia de una operación errónea.
     */
    static String resultado = "";

    /**
     * Si el error se ha producido a consecuencia de una operación errónea, el valor devuelto por este atributo es 'true'.
     */
    static boolean operacion = false;

    /**
     * Almacena el path del Contenedor Seguro actual y se mostrará en las cabeceras de los menus del Contenedor Seguro.
     */
    static String pathCS = null;

    /**
     * Almacena el password del Contenedor Seguro actual.
     */
    static String passCS = null;

    /**
     * Almacena el path donde se encuentran los elementos a cargar (certificados, CRLs) en el Contenedor Seguro.
     */
    static String pathElementos = null;

    /**
     * Muestra el menu principal de la aplicación y solicita la opción a utilizar, desde el menu principal
     * se puede llevar a cabo la administración del Contenedor Seguro y utilizar el Contenedor Seguro.
     */
    public static void menuPrincipal() {
        // Blank lines push earlier output off the screen first, so the header, the options and any
        // pending error end up together at the bottom of the console.
        borrarPantalla();
        System.out.println("-----------------------------------------------")  ;
        System.out.println("Menï¿½ Contenedor Seguro - Versiï¿½n: "+Version.getVersion());
        System.out.println("-----------------------------------------------");
        System.out.println("");
        System.out.println("1 - Administrar Contenedor Seguro");
        System.out.println("2 - Logearse a un Contenedor Seguro");
        System.out.println("x - Salir");
        System.out.println("");

        // resultado and operacion together hold at most one pending message, set by controlError
        // or by the invalid-choice branches of any menu. Whichever menu is drawn next prints it on
        // standard error and resets operacion, so each message appears once even though resultado
        // keeps its text.
        if (operacion) {
            System.err.println("ERROR: "+resultado);
            operacion = false;
        }

        // pedirDatos returns the typed line already trimmed, so '  1 ' arrives as '1' and a line
        // with only blanks arrives as the empty string.
        String teclado = pedirDatos("Elige una opcion: ");

        // Only one-character answers reach the switch, which looks at charAt(0); an empty answer
        // would make charAt throw, and '12' is rejected here with the message ending in 'Pulsado:
        // 12' instead of being read as option 1. The return keeps this frame from falling through
        // to the switch if the redrawn menu ever comes back.
        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuPrincipal();
            return;
        }

        // Choices are matched case-sensitively, so 'X' lands in default like any other unknown
        // key. Each branch opens the next screen by calling it, which nests one call deeper per
        // navigation step instead of returning here.
        switch (teclado.charAt(0)) {
            case '1':
                menuAdmin();
                break;
            case '2':
                log();
                break;
            case 'x':
                salir();
                break;
            default:
                // controlError with a String sets resultado and operacion exactly as the length
                // branch above does by hand, so both kinds of invalid input show the same message
                // on the redrawn menu.
                controlError("No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado);
                menuPrincipal();
                break;
        }
    }

    /**
     * Muestra el menú relativo a la administración del Contenedor Seguro, desde el cual se puede llevar a
     * cabo la creación del Contenedor Seguro, cambio de password y borrado del Contenedor Seguro.
     */
    private static void menuAdmin() {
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

        if (operacion) {
            System.err.println("ERROR: "+resultado);
            operacion = false;
        }

        // Same single-character dispatch as the main menu. The three administration actions each
        // ask for their own path and password and never read or change pathCS or passCS, so
        // administering a store does not log into it.
        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuAdmin();
            return;
        }

        // Every branch except 'x' ends up showing a menu again: the actions below call menuAdmin
        // when they finish, and 'v' reaches the main menu by calling it, not by returning.
        switch (teclado.charAt(0)) {
            case '1':
                nuevoCS();
                break;
            case '2':
                eliminarCS();
                break;
            case '3':
                passwordCS();
                break;
            case 'v':
                menuPrincipal();
                break;
            case 'x':
                salir();
                break;
            default:
                controlError("No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado);
                menuAdmin();
                break;
        }
    }

    /**
     * Solicita el path donde se quiere crear el contenedor seguro y el password de éste y
     * crea el contenedor.
     */
    private static void nuevoCS() {

        // Path and password stay local to this method; creating a store here leaves the session
        // fields untouched, so a later login still has to type them.
        String path = pedirDatos("Introduce el path donde quieres crear un Contenedor Seguro: ");
        String pass = pedirPassword("Introduce el password que desea que tenga el Contenedor Seguro: ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);

        // newKeyStore signals success with 0. Any other code goes to controlError, which turns it
        // into the text that menuAdmin prints when it is drawn just below.
        int error = cs.newKeyStore();
        if (error != 0) {
            controlError(error);
        }

        menuAdmin();
    }

    /**
     * Solicita el path del contenedor seguro a eliminar y su password, una vez solicita el password
     * se solita una confirmación antes de llevar a cabo la eliminación del mismo.
     */
    private static void eliminarCS() {

        String path = pedirDatos("Introduce el path del Contenedor Seguro a eliminar: ");
        String pass = pedirPassword("Introduce la contraseï¿½a del Contenedor Seguro a eliminar: ");
        // The password is asked before the confirmation, so the user types it even when they go on
        // to cancel.
        String confirma = pedirDatos("ï¿½Desea eliminar el contenedor seguro? (s/n): ");

        // equalsIgnoreCase accepts 's' or 'S'. Any other answer, an empty line included, stores a
        // cancellation message instead, and getInstance is only called after confirmation, so a
        // cancelled request makes no call on the store at all.
        if (confirma.equalsIgnoreCase("s")) {
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);

            int error = cs.deleteKeyStore();
            if (error != 0) {
                controlError(error);
            }
        }
        else {
            controlError("Operaciï¿½n cancelada");
        }

        menuAdmin();
    }

    /**
     * Solicita el path del Contenedor Seguro cuyo password se quiere cambiar, esta acción necesita el password del Contenedor Seguro.
     * Una vez pedido el password antiguo se solicita dos veces el nuevo password, comprobándose que ambos password sean iguales.
     */
    private static void passwordCS() {

        String path = pedirDatos("Introduce el path del Contenedor Seguro para cambiar su contraseï¿½a: ");
        String pass = pedirPassword("Introduce la contraseï¿½a del Contenedor Seguro: ");
        // repetir stays true until the two new entries match. With 'abc' then 'abd' the mismatch
        // is printed directly and both prompts are shown again; two identical entries, including
        // two empty ones, end the loop and leave the agreed value in newPass.
        boolean repetir = true;
        String newPass = null;
        while(repetir) {
            newPass = pedirPassword("Introduce la nueva contraseï¿½a: ");
            String newPass2 = pedirPassword("Repita la nueva contraseï¿½a: ");
            if (!newPass.equals(newPass2)){
                System.out.println("Error: La contraseï¿½a no ha coincidido.");
            }
            else {
                repetir = false;
            }
        }
        // The current password is used twice: once to obtain the store through getInstance and
        // again as the first argument of changePasswordCS, next to the new one. A non-zero code
        // becomes the message shown on the redrawn admin menu.
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);

        int error = cs.changePasswordCS(pass, newPass);
        if (error != 0) {
            controlError(error);
        }

        menuAdmin();
    }

    /**
     * Solicita el path necesario donde se encuentra el Contenedor Seguro al que se quiere acceder, así como su password.
     * Si el acceso al Contenedor Seguro se ha realizado de manera correcta se lleva al menu de operaciones sobre el Contenedor Seguro.
     */
    private static void log() {
        borrarPantalla();
        System.out.println("-----------------------------------------------");
        System.out.println("Logearse Contenedor Seguro");
        System.out.println("-----------------------------------------------");

        // The typed path and password go straight into the shared session fields. From here on
        // every store action calls getInstance with pathCS and passCS instead of asking again.
        pathCS = pedirDatos("Introduce el path donde se encuentra el Contenedor Seguro: ");
        passCS = pedirPassword("Introduce la contraseï¿½a del Contenedor Seguro: ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        // A non-zero error_keystore on the returned object is treated as a failed login: the code
        // becomes a message and the main menu is shown. Zero leads to the store menu.
        if (cs.error_keystore != 0) {

            controlError(cs.error_keystore);
            menuPrincipal();
            return;
        }
        else {
            menuLog();
        }

        menuLog();
    }

    /**
     * Menu de opciones sobre el Contenedor Seguro.
     */
    private static void menuLog() {
        borrarPantalla();

        System.out.println("-----------------------------------------------")  ;
        // pathCS, the store chosen at login, appears in this header and in the headers of every
        // submenu below, so the user can see which store the actions will change.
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

        if (operacion) {
            System.err.println("ERROR: "+resultado);
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuPrincipal();
            return;
        }

        // Options 1 to 7 open the actions and submenus that work on the logged-in store. 'v' goes
        // through desconectar, which clears pathCS, passCS and pathElementos before showing the
        // main menu, while 'x' leaves through salir.
        switch (teclado.charAt(0)) {
            case '1':
                iniciarCS();
                break;
            case '2':
                menuInsertaElementos();
                break;
            case '3':
                menuConsultarCS();
                break;
            case '4':
                menuCargaCRL();
                break;
            case '5':
                menuPKCS12();
                break;
            case '6':
                menuPKCS10();
                break;
            case '7':
                menuTSA();
                break;
            case 'v':
                desconectar();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuLog();
                break;
        }
    }

    /**
     * Menu de opciones sobre el Contenedor Seguro relativas a la inserción de elementos.
     */
    private static void menuInsertaElementos() {
        borrarPantalla();

        System.out.println("-----------------------------------------------")  ;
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
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuInsertaElementos();
            return;
        }

        // Options 1 and 2 open source submenus for CA and end-entity certificates. Option 3 lists
        // the store and deletes by number. 'v' calls menuLog to go one level up.
        switch (teclado.charAt(0)) {
            case '1':
                menuInsertaCertificadoCA();
                break;
            case '2':
                menuInsertaCertificado();
                break;
            case '3':
                eliminaCertificado();
                break;
            case 'v':
                menuLog();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuInsertaElementos();
                break;
        }
    }

    /**
     * Menu de opciones sobre el Contenedor Seguro relativas a la inserción de certificados de CA / Raíz.
     */
    private static void menuInsertaCertificadoCA() {
        borrarPantalla();

        System.out.println("-----------------------------------------------")  ;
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
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuInsertaCertificadoCA();
            return;
        }

        // The three sources differ in how the certificate reaches the store: option 1 passes a
        // directory and file name to the store, option 2 fetches the certificate bytes from an
        // LDAP server, and option 3 reads a PKCS#7 file whole and hands over its bytes.
        switch (teclado.charAt(0)) {
            case '1':
                insertaCertificadoCA();
                break;
            case '2':
                insertaCertificadoCALDAP();
                break;
            case '3':
                insertaCertificadoCAP7();
                break;
            case 'v':
                menuInsertaElementos();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuInsertaCertificadoCA();
                break;
        }
    }

    /**
     * Menu de opciones sobre el Contenedor Seguro relativas a la inserción de certificados finales.
     */
    private static void menuInsertaCertificado() {
        borrarPantalla();

        System.out.println("-----------------------------------------------")  ;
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
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuInsertaCertificado();
            return;
        }

        // There is no LDAP source for end-entity certificates; both actions end by drawing this
        // menu again.
        switch (teclado.charAt(0)) {
            case '1':
                insertaCertificado();
                break;
            case '2':
                insertaCertificadoP7();
                break;
            case 'v':
                menuInsertaElementos();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuInsertaCertificado();
                break;
        }
    }

    /**
     * Solicita el path y nombre del fichero que contiene el certificado de CA / Raíz y realiza la inclusión del certificado en el Contenedor Seguro.
     */
    private static void insertaCertificadoCA() {

        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre el fichero que contiene el certificado de CA: ");
        // The separator is appended only when missing, so the directory always ends in exactly
        // one. With '/' as separator, '/tmp/certs' becomes '/tmp/certs/' and '/tmp/certs/' stays
        // as it is.
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el certificado de CA: ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        // insertCACertificateFile receives the directory and the file name separately and reads
        // the file itself. A non-zero code becomes the message shown when the CA menu is drawn
        // below.
        int error = cs.insertCACertificateFile(pathfichero, nombrefichero);
        if (error != 0) {
            controlError(error);
        }

        menuInsertaCertificadoCA();
    }

    /**
     * Método que inserta en el Contenedor Seguro la cadena de certificados de un PKCS#7.
     */
    private static void insertaCertificadoCAP7() {
        // error starts at 0, so the final check stays silent when the insert succeeds and when the
        // missing-file branch has already stored its own message.
        int error = 0;

        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre el fichero que contiene el certificado de CA: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el certificado de CA: ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        try {
            // Directory and file name are joined by plain concatenation here, which is why the
            // trailing separator is added above; without it '/tmp/certs' and 'ca.p7b' would give
            // '/tmp/certsca.p7b'.
            File fcertificado = new File(pathfichero + nombrefichero);
            FileInputStream file = new FileInputStream(fcertificado);
            // The buffer is sized from File.length() cast to int and filled with a single read
            // call. The whole file is handed to insertRoot_PKCS7 as one DER/PKCS#7 blob.
            byte[] pkcs7 = new byte[(int)fcertificado.length()];
            file.read(pkcs7);
            file.close();

            // insertRoot_PKCS7 receives the whole file content as one byte array, and its return
            // code alone decides whether a message is stored below.
            error = cs.insertRoot_PKCS7(pkcs7);
        }
        catch (FileNotFoundException fnfe) {
            // A missing file gets its own message, and the menu call that follows takes over the
            // session.
            controlError("El fichero no existe");
            menuInsertaCertificadoCA();
        }
        catch (IOException ioe) {
            // Other read failures are mapped to -1. controlError prints that case at once on
            // standard error instead of keeping it for the next menu.
            error = -1;
        }
        if (error != 0) {
            controlError(error);
        }

        menuInsertaCertificadoCA();
    }

    /**
     * Método que permite insertar un certificado de CA / Raíz utilizando el LDAP.
     */
    private static void insertaCertificadoCALDAP() {
        int error = 0;

        try {
            // All seven LDAP values are read inside the try block, so a port that is not a number
            // is caught below as NumberFormatException. The password goes through pedirPassword
            // and is not echoed when a console is present.
            String direccion = pedirDatos("Inserte la direcciï¿½n del LDAP: ");
            String puerto = pedirDatos("Inserte el puerto del LDAP: ");
            String login = pedirDatos("Inserte el login del LDAP: ");
            String passldap = pedirPassword("Inserte el password del LDAP: ");
            String rama = pedirDatos("Inserte la rama del LDAP donde se encuentre el certificado (ej. CN): ");
            String nombreatributo = pedirDatos("Inserte el nombre del atributo que contiene el certificado (ej. Nombre): ");
            String atributo = pedirDatos("Inserte el valor del atributo que contiene el certificado (ej. ou=Autoridades Certificadoras,dc=intranet,dc=empresa): ");

            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
            ByteArrayOutputStream certOut = new ByteArrayOutputStream();

            // new Integer(puerto) parses the port and throws NumberFormatException for text such
            // as '389a'. extractCert_LDAP writes the certificate bytes it finds into certOut; a
            // non-zero code stores its message and shows the CA menu.
            error=cs.extractCert_LDAP(direccion, new Integer(puerto), login,passldap,rama,nombreatributo,atributo,certOut);

            if (error != 0) {
                controlError(error);
                menuInsertaCertificadoCA();
            }

            // The fetched bytes are parsed into an X509Certificate, which throws
            // CertificateException when they are not a valid certificate. toByteArray then yields
            // the encoded form given to insertRootCertificate.
            X509Certificate x509cert = new X509Certificate(certOut.toByteArray());
            certOut.close();

            int errorinsertar = cs.insertRootCertificate(x509cert.toByteArray());
            if (errorinsertar != 0){
                controlError(errorinsertar);
            }

            menuInsertaCertificadoCA();

        }
        catch (IOException ioe) {
            error = -1;
        }
        catch (CertificateException ce) {
            error = -1;
        }
        catch (NumberFormatException nfe) {
            // A non-numeric port gets its own message; error is still 0 at this point, so the
            // check at the end adds nothing further.
            controlError("Debe introducir un nï¿½mero.");
            menuInsertaCertificadoCA();
        }
        // IO and certificate failures arrive here as -1 and are reported through controlError
        // before the CA menu is shown again.
        if (error != 0) {
            controlError(error);
            menuInsertaCertificadoCA();
        }
    }

    /**
     * Se pide al operador el directorio y nombre del fichero del certificado de usuario a insertar en el Contenedor Seguro.
     */
    private static void insertaCertificado() {
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre el fichero que contiene el certificado: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el certificado: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        // Like insertCACertificateFile above, insertCertificateFile takes the directory and the
        // file name as separate arguments and reads the file itself; the only difference visible
        // here is which store method receives them.
        int error = cs.insertCertificateFile(pathfichero, nombrefichero);
        if (error != 0) {
            controlError(error);
        }

        menuInsertaCertificado();
    }

    /**
     * Método que inserta en el Contenedor Seguro la cadena de certificados de un PKCS#7.
     */
    private static void insertaCertificadoP7() {
        int error = 0;

        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre el fichero que contiene el certificado final: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el certificado final: ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        try {
            File fcertificado = new File(pathfichero + nombrefichero);
            FileInputStream file = new FileInputStream(fcertificado);
            // The read is the same as in insertaCertificadoCAP7: the length comes from
            // File.length() and one read call fills the buffer.
            byte[] pkcs7 = new byte[(int)fcertificado.length()];
            file.read(pkcs7);
            file.close();

            // The bytes go to insertCert_PKCS7 rather than insertRoot_PKCS7, and every path
            // returns to the end-entity menu instead of the CA menu.
            error = cs.insertCert_PKCS7(pkcs7);

        }
        catch (FileNotFoundException fnfe) {
            controlError("El fichero no existe");
            menuInsertaCertificado();
        }
        catch (IOException ioe) {
            error = -1;
        }
        if (error != 0) {
            controlError(error);
        }

        menuInsertaCertificado();
    }

    /**
     * Método que permite eliminar un certificado del Contenedor Seguro.
     */
    private static void eliminaCertificado() {
        // enumCertsCS fills issuer and sn as parallel lists: position k in both describes the same
        // stored certificate. That issuer and serial pair is the key that getCertCS and
        // removeCertCS use to find an entry.
        Vector issuer = new Vector();
        Vector sn = new Vector();
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        int error = cs.enumCertsCS(issuer, sn);
        if (error != 0) {
            controlError(error);
            menuInsertaElementos();
        }
        System.out.println("--------------------------------------------------------------------------------");
        // i is declared outside the loop because its final value, the number of listed
        // certificates, is the upper bound used when checking the number chosen below.
        int i = 0;
        for (i=0;i<sn.size();i++)
        {
            ByteArrayOutputStream certOut = new ByteArrayOutputStream();
            String is = issuer.elementAt(i).toString();
            String se = sn.elementAt(i).toString();
            // getCertCS writes the encoded certificate for this issuer and serial into a fresh
            // certOut, which is then parsed to print the subject and decide what kind of
            // certificate it is.
            error = cs.getCertCS(is,se,certOut);
            System.out.println("CERTIFICADO "+(i+1)+":");

            System.out.println("\tIssuer DN: "+issuer.elementAt(i));
            System.out.println("\tSerial Number: "+sn.elementAt(i));
            try {
                X509Certificate x509cert = new X509Certificate(certOut.toByteArray());
                System.out.println("\tSubject DN: "+x509cert.getSubjectDN().toString());

                // The kind comes from the certificate itself. When the issuer string equals the
                // subject DN the entry is self-issued and shown as root. Otherwise a missing
                // BasicConstraints extension, or one whose ca flag is false, marks an end-entity
                // certificate, and ca true marks a subordinate CA.
                if (is.equals(x509cert.getSubjectDN().toString()))
                {
                    System.out.println("\tCertificado Raï¿½z");
                }
                else
                {
                    BasicConstraints BC = (BasicConstraints) x509cert.getExtension(BasicConstraints.oid);

                    if ( BC == null || !BC.ca() )
                    {
                        System.out.println("\tCertificado Final");
                    }
                    else
                    {
                        System.out.println("\tCertificado CA subordinada");
                    }

                }
                certOut.close();


                System.out.println("--------------------------------------------------------------------------------");
            }
            catch (CertificateException ce) {
                error = -1;
            }
            catch (iaik.x509.X509ExtensionInitException xeie) {
                error = -1;
            }
            catch (IOException ioe) {
                error = -1;
            }
        }
        String numero = pedirDatos("Indique el nï¿½mero del certificado a eliminar (0 - Ninguno): ");
        // Shown numbers start at 1, which leaves '0' free to mean no deletion; that answer goes
        // straight back to the insert menu.
        if (!numero.equals("0"))
        {
            int sel = -1;
            Integer num = null;
            try {
                // new Integer rejects text that is not a number with NumberFormatException, which
                // stores a message and hands over to menuInsertaElementos.
                num = new Integer(numero);
                sel = num.intValue();
            }
            catch(NumberFormatException nfe) {
                controlError("Debe introducir un nï¿½mero.");
                menuInsertaElementos();
            }
            // A valid choice lies between 1 and the count i, and the index used is the choice
            // minus one. With three listed entries, '2' selects position 1 of both lists, while
            // '4' or '-1' gets the message that no certificate has that number.
            if (sel > 0 && i >= sel)
            {
                String is = issuer.elementAt(num.intValue()-1).toString();
                String se = sn.elementAt(num.intValue()-1).toString();


                // An entry whose issuer equals this fixed marker string is not passed to
                // removeCertCS; the user gets a message instead and the store is left as it was.
                if (!is.equals("caIssuers=Peticiï¿½n de PKCS10"))
                {
                    error = cs.removeCertCS(is,se);
                    if (error != 0) {
                        controlError(error);
                    }
                }
                else
                {
                    controlError("No se puede eliminar el certificado, es una peticiï¿½n PKCS#10");
                }
            }
            else
            {
                controlError("No existe un certificado con ese nï¿½mero");
            }
        }

        menuInsertaElementos();
    }

    /**
     * Menu de opciones sobre el Contenedor Seguro para la consulta del mismo.
     */
    private static void menuConsultarCS() {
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
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuConsultarCS();
            return;
        }

        switch (teclado.charAt(0)) {
            case '1':
                consultarCS();
                break;
            case '2':
                consultarCSCRL();
                break;
            case 'v':
                menuLog();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuConsultarCS();
                break;
        }
    }

    /**
     * Método que proporciona los certificados almacenados en el Contenedor Seguro.
     * Una vez obtenidos los certificados, se muestra su información (issuer DN, serial number, subject DN,
     * subject alternative name, si es certificado de CA / Raíz o final y si lleva asociada clave privada) y
     * se permite al operador seleccionar un certificado, se muestra la información del mismo (issuer,
     * serial number, subject, key usage, valido desde y valido hasta).
     */
    private static void consultarCS() {

        Vector issuer = new Vector();
        Vector sn = new Vector();
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        // The same parallel issuer and serial lists as in eliminaCertificado drive the listing,
        // and a failure to enumerate stores its message and shows the query menu.
        int error = cs.enumCertsCS(issuer, sn);
        if (error != 0) {
            controlError(error);
            menuConsultarCS();
        }
        System.out.println("--------------------------------------------------------------------------------");
        int i = 0;
        for (i=0;i<sn.size();i++)
        {
            ByteArrayOutputStream certOut = new ByteArrayOutputStream();
            String is = issuer.elementAt(i).toString();
            String se = sn.elementAt(i).toString();
            error = cs.getCertCS(is,se,certOut);
            // Unlike the delete listing, a getCertCS failure here is reported at once and hands
            // over to menuConsultarCS.
            if (error != 0) {
                controlError(error);
                menuConsultarCS();
            }
            System.out.println("CERTIFICADO "+(i+1)+":");

            System.out.println("\tIssuer DN: "+issuer.elementAt(i));
            System.out.println("\tSerial Number: "+sn.elementAt(i));
            try {
                X509Certificate x509cert = new X509Certificate(certOut.toByteArray());
                System.out.println("\tSubject DN: "+x509cert.getSubjectDN().toString());
                // The subject alternative name is printed through string concatenation, which
                // writes 'null' when there is no such extension, the same null case the
                // BasicConstraints test below handles.
                SubjectAltName san = (SubjectAltName) x509cert.getExtension(SubjectAltName.oid);
                System.out.println("\tSubject Alternative Name: "+san);


                if (is.equals(x509cert.getSubjectDN().toString()))
                {
                    System.out.println("\tCertificado Raï¿½z");
                }
                else
                {
                    BasicConstraints BC = (BasicConstraints) x509cert.getExtension(BasicConstraints.oid);

                    if ( BC == null || !BC.ca() )
                    {
                        System.out.println("\tCertificado Final");
                    }
                    else
                    {
                        System.out.println("\tCertificado CA subordinada");
                    }

                }

                // getPrivateKeyFromKeyStore is asked for a key under the same issuer and serial; a
                // non-null result adds the line saying the entry has an associated private key.
                PrivateKey pk = cs.getPrivateKeyFromKeyStore(is, se);
                if (pk != null)
                {
                    System.out.println("\tTiene clave privada asociada");

                }
                certOut.close();


                System.out.println("--------------------------------------------------------------------------------");
            }
            catch (CertificateException ce) {
                error = -1;
            }
            catch (iaik.x509.X509ExtensionInitException xeie) {
                error = -1;
            }
            catch (IOException ioe) {
                error = -1;
            }
        }
        String numero = pedirDatos("Indique el nï¿½mero del certificado a consultar (0 - Ninguno): ");
        if (!numero.equals("0"))
        {
            int sel = -1;
            Integer num = null;
            try {
                num = new Integer(numero);
                sel = num.intValue();
            }
            catch(NumberFormatException nfe) {
                controlError("Debe introducir un nï¿½mero.");
                menuConsultarCS();
            }
            // The bound check matches the delete listing: 1 to i inclusive, with the selection
            // minus one as list index, so '1' picks the first certificate printed above.
            if (sel > 0 && i >= sel)
            {
                String is = issuer.elementAt(num.intValue()-1).toString();
                String se = sn.elementAt(num.intValue()-1).toString();

                ByteArrayOutputStream certOut = new ByteArrayOutputStream();

                // The chosen certificate is fetched again by issuer and serial, because the bytes
                // read during the listing were kept only in a local stream inside the loop.
                error = cs.getCertCS(is,se,certOut);
                if (error != 0) {
                    controlError(error);
                    menuConsultarCS();
                }
                try {
                    ByteArrayOutputStream byteissuer = new ByteArrayOutputStream();
                    ByteArrayOutputStream byteserial = new ByteArrayOutputStream();
                    ByteArrayOutputStream bytesubject = new ByteArrayOutputStream();
                    ByteArrayOutputStream bytekey = new ByteArrayOutputStream();
                    ByteArrayOutputStream bytefrom = new ByteArrayOutputStream();
                    ByteArrayOutputStream byteuntil = new ByteArrayOutputStream();

                    // mostrarCertificado fills the six streams with text for issuer, serial,
                    // subject, key usage and the two validity dates; a non-zero code stores its
                    // message and shows the query menu.
                    int errorm = cs.mostrarCertificado(certOut.toByteArray(),byteissuer, byteserial,bytesubject,bytekey,bytefrom,byteuntil);
                    if (errorm != 0)
                    {
                        controlError(errorm);
                        menuConsultarCS();
                    }

                    // Closing a ByteArrayOutputStream has no effect on its buffer, so the toString
                    // calls below can still read the collected bytes after these close calls.
                    certOut.close();
                    byteissuer.close();
                    byteserial.close();
                    bytesubject.close();
                    bytekey.close();
                    bytefrom.close();
                    byteuntil.close();

                    System.out.println("--------------------------------------------------------------------------------");
                    // Each field is decoded as ISO-8859-1, so every byte written by
                    // mostrarCertificado becomes exactly one char.
                    System.out.println("\tIssuer: "+byteissuer.toString("ISO8859_1"));
                    System.out.println("\tSerial Number: "+byteserial.toString("ISO8859_1"));
                    System.out.println("\tSubject: "+bytesubject.toString("ISO8859_1"));
                    System.out.println("\tKey Usage: "+bytekey.toString("ISO8859_1"));
                    System.out.println("\tVï¿½lido Desde: "+bytefrom.toString("ISO8859_1"));
                    System.out.println("\tVï¿½lida Hasta: "+byteuntil.toString("ISO8859_1"));
                    System.out.println("--------------------------------------------------------------------------------");
                    // The details stay on screen until RETURN is pressed, because the next menu
                    // starts by scrolling the console with blank lines.
                    pedirDatos("Pulse una RETURN para continuar ...");


                }
                catch (IOException ioe) {
                    error = -1;
                }
            }
            else
            {
                controlError("No existe un certificado con ese nï¿½mero");
            }
        }

        menuConsultarCS();
    }

    /**
     * Método que proporciona información sobre las CRLs almacenadas en el Contenedor Seguro.
     * Se obtiene el issuer DN, la fecha This Update, fecha Next Update y un resumen de los certificados
     * que se encuentran bajo su ámbito y que se encuentren revocados.
     */
    private static void consultarCSCRL() {

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        Vector issuer = new Vector();
        Vector sn = new Vector();

        // listarCAs fills issuer and sn with the CA entries of the store, again as parallel lists
        // addressed by the same position.
        int error = cs.listarCAs(issuer,sn);
        if (error != 0) {
            controlError(error);
            menuConsultarCS();
        }
        int numero = 0;
        // arrayint maps each shown CRL number back to the CA position it came from. It is sized
        // for the worst case where every CA has a CRL, and only its first numero slots are filled.
        int[] arrayint = new int[sn.size()];

        for (int i=0;i<sn.size();i++)
        {
            String ist = issuer.elementAt(i).toString();
            String snt = sn.elementAt(i).toString();
            ByteArrayOutputStream byteCRL = new ByteArrayOutputStream();
            error = cs.extractCrl(ist,snt,byteCRL);
            // Only CAs for which extractCrl returns 0 are listed and numbered. With CAs at
            // positions 0, 1 and 2 where only 0 and 2 have a CRL, arrayint starts with 0 and 2 and
            // numero ends at 2, so choosing '2' reads arrayint[1], which is position 2.
            if (error==0)
            {
                arrayint[numero]=i;
                numero++;
                System.out.println("--------------------------------------------------------------------------------");
                System.out.println("CRL "+numero+":");
                System.out.println("\tIssuer: "+ist);
                System.out.println("\tSerial Number: "+snt);
            }
        }
        System.out.println("--------------------------------------------------------------------------------");

        String numeros = pedirDatos("Indique el nï¿½mero de la CRL a consultar (0 - Ninguno): ");
        if (!numeros.equals("0"))
        {
            int sel = -1;
            Integer num = null;
            try {
                num = new Integer(numeros);
                sel = num.intValue();
            }
            catch(NumberFormatException nfe) {
                controlError("Debe introducir un nï¿½mero.");
                menuConsultarCS();
            }
            // numero, not sn.size(), bounds the choice, because only that many CRLs were shown; in
            // the example above '3' is rejected even though three CAs exist.
            if (sel > 0 && numero >= sel)
            {
                String is = issuer.elementAt(arrayint[sel-1]).toString();
                String sn2 = sn.elementAt(arrayint[sel-1]).toString();

                ByteArrayOutputStream crlOut = new ByteArrayOutputStream();

                // The CRL is extracted again for the chosen CA, since each byteCRL from the
                // listing loop was discarded after its return code was checked.
                error = cs.extractCrl(is,sn2,crlOut);
                if (error != 0) {
                    controlError(error);
                    menuConsultarCS();
                }
                try {
                    ByteArrayOutputStream byteissuer = new ByteArrayOutputStream();
                    ByteArrayOutputStream bytenext = new ByteArrayOutputStream();
                    ByteArrayOutputStream bytethis = new ByteArrayOutputStream();
                    Vector setrevoked = new Vector();
                    // mostrarCrl writes the issuer and the two update dates as text and adds the
                    // revoked entries to setrevoked; the loop below casts each element to
                    // RevokedCertificate to print its serial number and revocation date.
                    cs.mostrarCrl(crlOut.toByteArray(),byteissuer,setrevoked,bytenext,bytethis);

                    crlOut.close();
                    byteissuer.close();
                    bytenext.close();
                    bytethis.close();

                    System.out.println("--------------------------------------------------------------------------------");
                    System.out.println("\tIssuer: "+byteissuer.toString("ISO8859_1"));
                    System.out.println("\tNext Update: "+bytenext.toString("ISO8859_1"));
                    System.out.println("\tThis Update: "+bytethis.toString("ISO8859_1"));
                    // An empty revoked list prints a single line instead of the count and the
                    // per-entry blocks.
                    if (setrevoked.size()>0)
                    {
                        System.out.println("\tRevoked Number: "+setrevoked.size());
                        for (int j=0;j<setrevoked.size();j++)
                        {
                            iaik.x509.RevokedCertificate rev = (iaik.x509.RevokedCertificate) setrevoked.elementAt(j);
                            System.out.println("\t\t*************************");
                            System.out.println("\t\tSerial Number: "+rev.getSerialNumber().toString());
                            System.out.println("\t\tRevocation Date: "+rev.getRevocationDate().toString());
                        }
                        System.out.println("\t\t*************************");

                    }
                    else
                    {
                        System.out.println("\tRevoked: Esta CRL no contiene certificados revocados");
                    }
                    System.out.println("--------------------------------------------------------------------------------");
                    pedirDatos("Pulse una RETURN para continuar ...");


                }
                catch (IOException ioe) {
                    error = -1;
                }
            }
            else
            {
                controlError("No existe una CRL con ese nï¿½mero");
            }
        }

        menuConsultarCS();
    }

    /**
     * Menu de opciones sobre el Contenedor Seguro para inserción de CRLs.
     */
    private static void menuCargaCRL() {
        borrarPantalla();

        System.out.println("-----------------------------------------------")  ;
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
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuCargaCRL();
            return;
        }

        // Options 1 and 4 go through CargaCRL, which receives pathCS and passCS and stores the
        // result itself. Options 2 and 3 fetch over LDAP in this class and store the bytes through
        // writeCRL on the store object.
        switch (teclado.charAt(0)) {
            case '1':
                insertaCrlUrl();
                break;
            case '2':
                insertaCrlLDAP();
                break;
            case '3':
                insertaArlLDAP();
                break;
            case '4':
                insertaCRLFile();
                break;
            case 'v':
                menuLog();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuCargaCRL();
                break;
        }
    }

    /**
     * Carga de CRL desde URL.
     * Se proporciona la URL donde se encuentra la CRL. En caso de que la estación de trabajo que
     * se encuentra detrás de un proxy, se proporcionan los datos relativos a este y autenticación.
     */
    private static void insertaCrlUrl() {
        String url = pedirDatos("Inserte la URL donde se encuentre la CRL: ");

        CargaCRL carga = new CargaCRL();

        String proxy = pedirDatos("ï¿½Se encuentra destrï¿½s de un proxy? (s/n): ");
        int error = 0;
        // Any answer other than 's' or 'S' means no proxy, and the four proxy arguments of loadCRL
        // are passed as null.
        if (!proxy.equalsIgnoreCase("s"))
        {
            error = carga.loadCRL(url,null,null,null,null, pathCS, passCS);
            if (error != 0) {
                controlError(error);
            }
        }
        else
        {
            // Proxy host, port, login and password are passed as typed; the port is not parsed
            // here, so checking it is left to loadCRL.
            String proxyhost = pedirDatos("Introduce la direcciï¿½n del proxy: ");
            String proxyport = pedirDatos("Introduce el puerto del proxy: ");
            String proxylogin = pedirDatos("Introduce el login: ");
            String proxypass = pedirPassword("Introduce la password: ");

            error = carga.loadCRL(url,proxyhost,proxyport,proxylogin,proxypass, pathCS, passCS);
            if (error != 0) {
                controlError(error);
            }
        }


        menuCargaCRL();
    }

    /**
     * Proporciona la información necesaria de cara a conectar con el LDAP en el que se encuentra la CRL.
     * Una vez obtenida se realiza la carga de la misma.
     */
    private static void insertaCrlLDAP() {
        String direccion = pedirDatos("Inserte la direcciï¿½n del LDAP: ");
        String puerto = pedirDatos("Inserte el puerto del LDAP: ");
        String login = pedirDatos("Inserte el login del LDAP: ");
        String passldap = pedirPassword("Inserte el password del LDAP: ");
        String rama = pedirDatos("Inserte la rama del LDAP donde se encuentre la CRL (ej. CN): ");
        String nombreatributo = pedirDatos("Inserte el nombre del atributo que contiene la CRL (ej. Nombre): ");
        String atributo = pedirDatos("Inserte el valor del atributo que contiene la CRL (ej. ou=Autoridades Certificadoras,dc=intranet,dc=empresa): ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        ByteArrayOutputStream crlOut = new ByteArrayOutputStream();

        int error;
        try {
            // Port parsing happens inside the try so that a non-numeric port stores its message
            // and returns at once, before anything is written to the store.
            error = cs.extractCrl_LDAP(direccion,new Integer(puerto),login,passldap,rama,nombreatributo,atributo,crlOut);
        }
        catch (NumberFormatException nfe) {
            controlError("Debe introducir un nï¿½mero.");
            menuCargaCRL();
            return;
        }

        // extractCrl_LDAP has filled crlOut when it returns 0; any other code stores its message
        // and shows the CRL menu.
        if (error != 0) {
            controlError(error);
            menuCargaCRL();
        }
        try {
            crlOut.close();
        }
        catch (IOException ioe) {
            controlError(-1);
            menuCargaCRL();
        }

        // writeCRL receives the fetched bytes together with the session path and password, and its
        // code decides the message on the redrawn CRL menu.
        error = cs.writeCRL(crlOut.toByteArray(), pathCS, passCS);
        if (error != 0) {
            controlError(error);
        }

        menuCargaCRL();

    }

    /**
     * Proporciona la información necesaria de cara a conectar con el LDAP en el que se encuentra el ARL.
     * Una vez obtenida se realiza la carga de la misma.
     */
    private static void insertaArlLDAP() {
        String direccion = pedirDatos("Inserte la direcciï¿½n del LDAP: ");
        String puerto = pedirDatos("Inserte el puerto del LDAP: ");
        String login = pedirDatos("Inserte el login del LDAP: ");
        String passldap = pedirPassword("Inserte el password del LDAP: ");
        String rama = pedirDatos("Inserte la rama del LDAP donde se encuentre la ARL (ej. CN): ");
        String nombreatributo = pedirDatos("Inserte el nombre del atributo que contiene la ARL (ej. Nombre): ");
        String atributo = pedirDatos("Inserte el valor del atributo que contiene la ARL (ej. ou=Autoridades Certificadoras,dc=intranet,dc=empresa): ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        ByteArrayOutputStream crlOut = new ByteArrayOutputStream();

        int error;
        try {
            // Only the extraction call differs from insertaCrlLDAP: extractArl_LDAP fills crlOut,
            // and the result is stored through the same writeCRL.
            error = cs.extractArl_LDAP(direccion,new Integer(puerto),login,passldap,rama,nombreatributo,atributo,crlOut);
        }
        catch (NumberFormatException nfe) {
            controlError("Debe introducir un nï¿½mero.");
            menuCargaCRL();
            return;
        }

        if (error != 0) {
            controlError(error);
            menuCargaCRL();
        }
        try {
            crlOut.close();
        }
        catch (IOException ioe) {
            controlError(-1);
            menuCargaCRL();
        }

        error = cs.writeCRL(crlOut.toByteArray(), pathCS, passCS);
        if (error != 0) {
            controlError(error);
        }

        menuCargaCRL();

    }

    /**
     * Carga de ARL / CRL desde fichero.
     */
    private static void insertaCRLFile() {
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre la CRL: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene la CRL: ");
        CargaCRL carga = new CargaCRL();
        // loadCRLFile takes the directory, the file name and the session path and password, so no
        // GestionContenedorSeguro is opened in this method.
        int error = carga.loadCRLFile(pathfichero, nombrefichero, pathCS, passCS);
        if (error != 0) {
            controlError(error);
        }

        menuCargaCRL();
    }

    /**
     * Menu de opciones sobre el Contenedor Seguro relativas a los certificados de usuario con clave privada
     * almacenados en un fichero PKCS#12.
     */
    private static void menuPKCS12() {
        borrarPantalla();

        System.out.println("-----------------------------------------------")  ;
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
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuPKCS12();
            return;
        }

        // Import reads a PKCS#12 file into the store; export writes one entry of the store to a
        // new PKCS#12 file.
        switch (teclado.charAt(0)) {
            case '1':
                importarPKCS12();
                break;
            case '2':
                exportarPKCS12();
                break;
            case 'v':
                menuLog();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuPKCS12();
                break;
        }
    }

    /**
     * Solicita la información necesaria para realizar la exportación, como el directorio y
     * nombre del fichero donde se volcará el certificado de usuario y su clave privada, el
     * password de protección del PKCS#12 y el issuer DN y serial number del certificado.
     */
    private static void exportarPKCS12() {
        String pathfichero = pedirDatos("Inserte el directorio donde quiere guardar el fichero que contenga el PKCS#12: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contendrï¿½ el PKCS#12: ");
        // The PKCS#12 password protects the exported file and is separate from the store password
        // held in passCS.
        String p12 = pedirPassword("Inserte el password del PKCS#12: ");
        // Issuer and serial number are typed as text and select the entry to export; consultarCS
        // prints both values for every stored certificate.
        String issuer = pedirDatos("Inserte el issuer del certificado que se guardarï¿½ en el PKCS#12: ");
        String sn = pedirDatos("Inserte el serial number del certificado que se guardarï¿½ en el PKCS#12: ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        try {
            ByteArrayOutputStream pfx = new ByteArrayOutputStream();
            // exportPKCS12 writes the PKCS#12 bytes into pfx; a non-zero code stores its message
            // and shows the PKCS#12 menu.
            int error = cs.exportPKCS12(issuer, sn, p12, pfx);
            if (error != 0) {
                controlError(error);
                menuPKCS12();
            }
            File fp12 = new File(pathfichero + nombrefichero);
            // FileOutputStream creates the file or truncates an existing one of that name. A path
            // that cannot be opened, such as one in a missing directory, raises
            // FileNotFoundException, caught below.
            FileOutputStream ff = new FileOutputStream(fp12);
            ff.write(pfx.toByteArray());
            ff.close();
            pfx.close();
        }
        catch (FileNotFoundException fnfe) {
            controlError("No se ha encontrado el fichero");
            menuPKCS12();
        }
        catch (IOException ioe) {
            controlError(-1);
        }
        menuPKCS12();
    }

    /**
     * Solicita la información necesaria para realizar la importación, como el directorio, nombre del
     * fichero y el password.
     */
    private static void importarPKCS12() {
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre el fichero que contiene el PKCS#12: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el PKCS#12: ");
        String passP12 = pedirPassword("Inserte el password del PKCS#12: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        try {
            File fp12 = new File(pathfichero + nombrefichero);
            // The exists check gives the missing-file message before anything is opened;
            // FileNotFoundException below still covers a file that exists but cannot be opened.
            if (fp12.exists()) {
                FileInputStream ff = new FileInputStream(fp12);
                byte[] pkcs12 = new byte[(int)fp12.length()];
                ff.read(pkcs12);
                ff.close();

                // insertKeyEntry receives the raw PKCS#12 bytes together with the password typed
                // for that file.
                int error = cs.insertKeyEntry(pkcs12, passP12);
                if (error != 0) {
                    controlError(error);
                }
            }
            else {
                controlError("El fichero con el PKCS#12 no existe");
                menuPKCS12();
            }
        }
        catch (FileNotFoundException fnfe) {
            controlError("El fichero con el PKCS#12 no existe");
            menuPKCS12();
        }
        catch (IOException ioe) {
            controlError(-1);
        }

        menuPKCS12();
    }

    /**
     * Menu de opciones sobre el Contenedor Seguro relativas a las peticiones de certificados PKCS#10.
     */
    private static void menuPKCS10() {
        borrarPantalla();

        System.out.println("-----------------------------------------------")  ;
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
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuPKCS10();
            return;
        }

        // Options 1 and 2 build a certificate subject from typed values or from a properties file;
        // option 3 loads a certificate file into the store through insertPKCS10.
        switch (teclado.charAt(0)) {
            case '1':
                menuPKCS10_teclado();
                break;
            case '2':
                menuPKCS10_fichero();
                break;
            case '3':
                recogerPKCS10();
                break;
            case 'v':
                menuLog();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuPKCS10();
                break;
        }
    }

    /**
     * Menu de opciones sobre el Contenedor Seguro relativas a las peticiones de certificados PKCS#10
     * utilizando el teclado.
     */
    private static void menuPKCS10_teclado() {
        borrarPantalla();

        System.out.println("-----------------------------------------------")  ;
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
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuPKCS10();
            return;
        }

        // Each option builds a subject string for one kind of request and passes a type number to
        // generarPKCS10: 1 for application, 2 for administrative body, 3 for server entity and 4
        // for seal.
        switch (teclado.charAt(0)) {
            case '1':
                generarPKCS10_teclado_aplicacion();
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
                menuPKCS10();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuPKCS10();
                break;
        }
    }

    /**
     * Menu de opciones sobre el Contenedor Seguro relativas a las peticiones de certificados PKCS#10
     * utilizando un fichero a modo de plantilla donde se encuentran todos los datos utilizados por el
     * gestor PKCS#10.
     */
    private static void menuPKCS10_fichero() {
        borrarPantalla();

        System.out.println("-----------------------------------------------")  ;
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
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuPKCS10();
            return;
        }

        // These options use the same type numbers as the keyboard menu, but each reads its fields
        // from a properties file instead of prompting.
        switch (teclado.charAt(0)) {
            case '1':
                generarPKCS10_fichero_aplicacion();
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
                menuPKCS10();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuPKCS10();
                break;
        }
    }

    /**
     * Generación desde teclado de una petición PKCS#10 para un certificado de aplicación.
     */
    private static void generarPKCS10_teclado_aplicacion() {
        String valorTemporal = "";
        System.out.println("");
        System.out.println("Vaya insertando los valores que se van solicitando:");

        // The subject is built as comma-separated attribute=value pairs that always start with
        // C=ES; each accepted value is appended in the order the prompts appear.
        String plantilla = "C=ES";
        valorTemporal = pedirDatos("Adminstraciï¿½n (O) (mï¿½x 64): ");
        // Each field loops until the answer is non-empty and within its limit. Length counts chars
        // after pedirDatos has trimmed, so a 65-character name repeats the prompt with the size
        // message and a 64-character one is accepted.
        while (valorTemporal.length() > 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("Adminstraciï¿½n (O) (mï¿½x 64): ");
        }
        plantilla += ", O="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("Departamento (OU) (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("Departamento (OU) (mï¿½x 64): ");
        }
        plantilla += ", OU="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("ï¿½rgano / Entidad (CN) (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("ï¿½rgano / Entidad(CN) (mï¿½x 64): ");
        }
        plantilla += ", CN="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("Email (EA) (mï¿½x 128): ");
        // The email loop also requires '@' and rejects the excluded character. The first message
        // test runs before the empty test, so an empty answer, which has no '@', gets the '@'
        // message rather than the required-field one.
        while (valorTemporal.length()> 128 || valorTemporal.equals("") || valorTemporal.indexOf("ï¿½") != -1 || valorTemporal.indexOf("ï¿½") != -1 || valorTemporal.indexOf("@") == -1)
        {
            if (valorTemporal.indexOf("ï¿½") != -1 || valorTemporal.indexOf("ï¿½") != -1 || valorTemporal.indexOf("@") == -1)
                System.out.println("No se permite el valor 'ï¿½' o falta el caracter '@' en el campo Email (EA)");
            else
                if (valorTemporal.equals(""))
                    System.out.println("Este campo es obligatorio");
                else
                    System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");

            valorTemporal = pedirDatos("Email (EA) (mï¿½x 128): ");
        }
        plantilla += ", EA="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("Localidad (L) (mï¿½x 128): ");
        while (valorTemporal.length()> 128 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");

            valorTemporal = pedirDatos("Localidad (mï¿½x 128): ");
        }
        plantilla += ", L="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("Provincia (ST) (mï¿½x 128): ");
        while (valorTemporal.length()> 128 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");

            valorTemporal = pedirDatos("Provincia (mï¿½x 128): ");
        }
        plantilla += ", ST="+valorTemporal;
        valorTemporal = "";
        System.out.println("");
        System.out.println("La plantilla generada es la siguiente: ");
        // The finished subject is shown for confirmation. With O=Example, OU=IT and CN=App it
        // begins 'C=ES, O=Example, OU=IT, CN=App, EA=' followed by the email, locality and
        // province.
        System.out.println(plantilla);
        valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
        // Only 's' or 'S' sends the subject to generarPKCS10 with type 1; any other answer stores
        // a cancellation message and returns to the keyboard menu.
        if (valorTemporal.equalsIgnoreCase("s"))
        {
            generarPKCS10(plantilla,1);
        }
        else
        {
           controlError("Se ha anulado la operaciï¿½n");
           menuPKCS10_teclado();
        }

    }

    /**
     * Generación desde teclado de una petición PKCS#10 para un certificado de órgano administrativo.
     */
    private static void generarPKCS10_teclado_org_admin() {
        String valorTemporal = "";
        System.out.println("");
        System.out.println("Vaya insertando los valores que se van solicitando:");

        String plantilla = "C=ES";
        valorTemporal = pedirDatos("Adminstraciï¿½n (O) (mï¿½x 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("Adminstraciï¿½n (O) (mï¿½x 64): ");
        }
        plantilla += ", O="+valorTemporal;

        valorTemporal = "";

        // Three fixed OU values are added after O and before the typed department, so this subject
        // always carries four OU attributes in that order.
        String orgaUnit = "Condiciones de uso en www.belvadex.com nola erabili jakiteko";
        plantilla += ", OU="+orgaUnit;

        orgaUnit = "Administrazio-organo ziurtagiria Certificado de organo administrativo";

        plantilla += ", OU="+orgaUnit;

        orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
        plantilla += ", OU="+orgaUnit;

        valorTemporal = pedirDatos("Departamento (OU) (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("Departamento (OU) (mï¿½x 64): ");
        }
        plantilla += ", OU="+valorTemporal;


        valorTemporal = "";
        valorTemporal = pedirDatos("Nombre Org. Adm. (CN) (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("Nombre Org. Adm. (CN) (mï¿½x 64): ");
        }
        plantilla += ", CN="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("CIF Organizaciï¿½n (dnQualifier -CIF) (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("CIF Organizaciï¿½n (dnQualifier -CIF) (mï¿½x 64): ");
        }
        // The CIF is written as the DNQ attribute with the literal prefix '-CIF ', so typing B123
        // gives 'DNQ=-CIF B123'.
        plantilla += ", DNQ=-CIF "+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("Nombre responsable (GivenName) (mï¿½x 16): ");
        // GivenName allows 16 characters and SurName 40, shorter limits than the other fields of
        // this subject.
        while (valorTemporal.length()> 16 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 16 caracteres");

            valorTemporal = pedirDatos("Nombre responsable (GivenName) (mï¿½x 16): ");
        }
        plantilla += ", GivenName="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("Apellido responsable (SurName) (mï¿½x 40): ");
        while (valorTemporal.length()> 40 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 40 caracteres");

            valorTemporal = pedirDatos("Apellido responsable (SurName) (mï¿½x 40): ");
        }
        plantilla += ", SurName="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("NIF / CIF ï¿½rgano (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 40 caracteres");

            valorTemporal = pedirDatos("NIF / CIF ï¿½rgano (mï¿½x 64): ");
        }
        // The NIF or CIF of the body goes into the Serialnumber attribute of the subject; its
        // limit in the loop is 64 characters.
        plantilla += ", Serialnumber="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("Email (EA) (mï¿½x 128): ");
        while (valorTemporal.length()> 128 || valorTemporal.equals("") || valorTemporal.indexOf("ï¿½") != -1 || valorTemporal.indexOf("ï¿½") != -1 || valorTemporal.indexOf("@") == -1)
        {
            if (valorTemporal.indexOf("ï¿½") != -1 || valorTemporal.indexOf("ï¿½") != -1 || valorTemporal.indexOf("@") == -1)
                System.out.println("No se permite el valor 'ï¿½' o falta el caracter '@' en el campo Email (EA)");
            else
                if (valorTemporal.equals(""))
                    System.out.println("Este campo es obligatorio");
                else
                    System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");

            valorTemporal = pedirDatos("Email (EA) (mï¿½x 128): ");
        }
        plantilla += ", EA="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("NIF / NIE responsable (OID.1.3.6.x AEAT) (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("NIF / NIE responsable (OID.1.3.6.x AEAT) (mï¿½x 64): ");
        }
        // The responsible person's NIF or NIE is added under the dotted OID used as the attribute
        // name; the file-based variants read the same OID as a properties key.
        plantilla += ", 1.3.6.1.4.1.18838.1.1="+valorTemporal;


        valorTemporal = "";
        valorTemporal = pedirDatos("Localidad (L) (mï¿½x 128): ");
        while (valorTemporal.length()> 128 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");

            valorTemporal = pedirDatos("Localidad (L) (mï¿½x 128): ");
        }
        plantilla += ", L="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("Provincia (ST) (mï¿½x 128): ");
        while (valorTemporal.length()> 128 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 128 caracteres");

            valorTemporal = pedirDatos("Provincia (ST) (mï¿½x 128): ");
        }
        plantilla += ", ST="+valorTemporal;
        valorTemporal = "";
        System.out.println("");
        System.out.println("La plantilla generada es la siguiente: ");
        System.out.println(plantilla);
        valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
        if (valorTemporal.equalsIgnoreCase("s"))
        {
            // Type 2 tells generarPKCS10, and through it requestPKCS10_gestor, which kind of
            // request this subject belongs to.
            generarPKCS10(plantilla,2);
        }
        else
        {
           controlError("Se ha anulado la operaciï¿½n");
           menuPKCS10_teclado();
        }

    }

    /**
     * Generación desde teclado de una petición PKCS#10 para un certificado de entidad servidor.
     */
    private static void generarPKCS10_teclado_ent_serv() {
        String valorTemporal = "";
        System.out.println("");
        System.out.println("Vaya insertando los valores que se van solicitando:");

        String plantilla = "C=ES";
        valorTemporal = pedirDatos("Razï¿½n social (O) (mï¿½x 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("Razï¿½n social (O) (mï¿½x 64): ");
        }
        plantilla += ", O="+valorTemporal;

        // Same pattern of three fixed OU values as the administrative body request, with a
        // different middle text; this subject has no typed OU, email, locality or province.
        String orgaUnit = "Condiciones de uso en www.belvadex.com nola erabili jakiteko";
        plantilla += ", OU="+orgaUnit;

        orgaUnit = "Entitatearen ziurtagiria - Certificado de entidad";

        plantilla += ", OU="+orgaUnit;

        orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
        plantilla += ", OU="+orgaUnit;

        valorTemporal = pedirDatos("Razï¿½n social (CN) (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("Razï¿½n social (CN) (mï¿½x 64): ");
        }
        plantilla += ", CN="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("CIF Organizaciï¿½n (dnQualifier -CIF) (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("CIF Organizaciï¿½n (dnQualifier -CIF) (mï¿½x 64): ");
        }
        plantilla += ", DNQ=-CIF "+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("Nombre responsable (GivenName) (mï¿½x 16): ");
        while (valorTemporal.length()> 16 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 16 caracteres");

            valorTemporal = pedirDatos("Nombre responsable (GivenName) (mï¿½x 16): ");
        }
        plantilla += ", GivenName="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("Apellido responsable (SurName) (mï¿½x 40): ");
        while (valorTemporal.length()> 40 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 40 caracteres");

            valorTemporal = pedirDatos("Apellido responsable (SurName) (mï¿½x 40): ");
        }
        plantilla += ", SurName="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("NIF / CIF entidad (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 40 caracteres");

            valorTemporal = pedirDatos("NIF / CIF entidad (mï¿½x 64): ");
        }
        // The NIF or CIF of the entity is stored as Serialnumber and the responsible person's NIF
        // or NIE under the dotted OID, as in the administrative body request.
        plantilla += ", Serialnumber="+valorTemporal;

        valorTemporal = "";
        valorTemporal = pedirDatos("NIF / NIE responsable (OID.1.3.6.x AEAT) (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("NIF / NIE responsable (OID.1.3.6.x AEAT) (mï¿½x 64): ");
        }
        plantilla += ", 1.3.6.1.4.1.18838.1.1="+valorTemporal;

        valorTemporal = "";
        System.out.println("");
        System.out.println("La plantilla generada es la siguiente: ");
        System.out.println(plantilla);
        valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
        if (valorTemporal.equalsIgnoreCase("s"))
        {
            // Type 3 marks a server entity request.
            generarPKCS10(plantilla,3);
        }
        else
        {
           controlError("Se ha anulado la operaciï¿½n");
           menuPKCS10_teclado();
        }

    }

    /**
     * Generación de una petición PKCS#10 para un certificado de sello, la información
     * se proporciona por teclado.
     */
    private static void generarPKCS10_teclado_sello() {
        String valorTemporal = "";
        System.out.println("");
        System.out.println("Vaya insertando los valores que se van solicitando:");

        String plantilla = "C=ES";
        valorTemporal = pedirDatos("Nombre Oficial de la Organizacion (O) (mï¿½x 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("Nombre Oficial de la Organizacion (O) (mï¿½x 64): ");
        }
        // Seal requests carry only C, O and CN, and both typed values are upper-cased with the
        // default locale, so 'Mi Org' becomes 'MI ORG'.
        plantilla += ", O="+valorTemporal.toUpperCase();

        valorTemporal = "";

        valorTemporal = "";
        valorTemporal = pedirDatos("ï¿½rgano / Entidad (CN) (mï¿½x 64): ");
        while (valorTemporal.length()> 64 || valorTemporal.equals(""))
        {
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tamaï¿½o dedicado a este campo no puede ser superior a 64 caracteres");

            valorTemporal = pedirDatos("ï¿½rgano / Entidad(CN) (mï¿½x 64): ");
        }
        plantilla += ", CN="+valorTemporal.toUpperCase();

        valorTemporal = "";
        System.out.println("");
        System.out.println("La plantilla generada es la siguiente: ");
        System.out.println(plantilla);
        valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
        if (valorTemporal.equalsIgnoreCase("s"))
        {
            // Type 4 marks a seal request.
            generarPKCS10(plantilla,4);
        }
        else
        {
           controlError("Se ha anulado la operaciï¿½n");
           menuPKCS10_teclado();
        }

    }

    /**
     * Generación desde un fichero de una petición PKCS#10 para un certificado de aplicación.
     */
    private static void generarPKCS10_fichero_aplicacion() {
        // The whole path of the template file is typed in one prompt, unlike the separate
        // directory and file-name prompts used elsewhere.
        String ficPlantilla = pedirDatos("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
        String plantilla = "";
        boolean existeFichero = false;
        try {
            Properties prop = new Properties();
            File ficheroPlantilla = new File(ficPlantilla);
            FileInputStream fplantilla = null;
            // exists() is tested and its result kept in existeFichero in the same expression. A
            // missing file stores a message and returns after the menu call.
            if (existeFichero = ficheroPlantilla.exists())
            {
                fplantilla = new FileInputStream(ficheroPlantilla);
            }
            else
            {
                controlError("El fichero con la plantilla no existe");
                menuPKCS10_fichero();
                return;
            }

            // Properties.load reads key=value lines as ISO-8859-1 and keys are case-sensitive, so
            // this variant needs exactly O, OU, CN, EA, L and ST. A file with 'O=Example' and
            // 'OU=IT' starts the subject as 'C=ES, O=Example, OU=IT'.
            prop.load(fplantilla);
            plantilla = "C=ES";
            String valorTemporal = prop.getProperty("O");
            // The limit is checked on the value as loaded, while the appended text is trimmed. A
            // missing key yields null, which fails the first test and stores the required-field
            // message.
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla+", O="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo O y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("OU");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", OU="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo OU y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("CN");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", CN="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo CN y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("EA");
            // EA is validated in two steps: presence and length here, then '@' and the excluded
            // character in the test that follows.
            if (valorTemporal == null || valorTemporal.equals("") || valorTemporal.length() > 128)
            {
                controlError("No se ha encontrado el campo EA y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
                menuPKCS10_fichero();
            }

            if (valorTemporal.indexOf("ï¿½") == -1 && valorTemporal.indexOf("ï¿½") == -1 && valorTemporal.indexOf("@") != -1)
            {
                plantilla = plantilla + ", EA="+valorTemporal.trim();
            }
            else
            {
                controlError("No se permite el valor 'ï¿½' o falta el caracter '@' en el campo Email (EA)");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("L");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=128)
            {
                plantilla = plantilla + ", L="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo L y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("ST");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=128)
            {
                plantilla = plantilla + ", ST="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo ST y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
                menuPKCS10_fichero();
            }

            // The template file is closed once every field has been read and before the
            // confirmation prompt.
            fplantilla.close();

            System.out.println("");
            System.out.println("La plantilla generada es la siguiente: ");
            System.out.println(plantilla);
            valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
            if (valorTemporal.equalsIgnoreCase("s"))
            {
                // Confirmation works as in the keyboard variant; type 1 marks an application
                // request.
                generarPKCS10(plantilla,1);
            }
            else
            {
               controlError("Se ha anulado la operaciï¿½n");
               menuPKCS10_fichero();
            }

        }
        catch(IOException ioe) {
            // IOException from loading or closing the template ends up here with its own message.
            controlError("Problemas con la carga del fichero que contiene la plantilla");
            menuPKCS10_fichero();
        }
    }

    /**
     * Generación desde un fichero de una petición PKCS#10 para un certificado de órgano
     * Administrativo.
     */
    private static void generarPKCS10_fichero_org_admin() {
        String ficPlantilla = pedirDatos("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
        String plantilla = "";
        boolean existeFichero = false;
        try {
            Properties prop = new Properties();
            File ficheroPlantilla = new File(ficPlantilla);
            FileInputStream fplantilla = null;
            if (existeFichero = ficheroPlantilla.exists())
            {
                fplantilla = new FileInputStream(ficheroPlantilla);
            }
            else
            {
                controlError("El fichero con la plantilla no existe");
                menuPKCS10_fichero();
                return;
            }

            prop.load(fplantilla);
            plantilla = "C=ES";
            String valorTemporal = prop.getProperty("O");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla+", O="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo O y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            // The fixed OU values go in the same place as in the keyboard variant, after O and
            // before the OU read from the file.
            String orgaUnit = "Condiciones de uso en www.belvadex.com nola erabili jakiteko";
            plantilla += ", OU="+orgaUnit;

            orgaUnit = "Administrazio-organo ziurtagiria Certificado de organo administrativo";

            plantilla += ", OU="+orgaUnit;

            orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
            plantilla += ", OU="+orgaUnit;

            valorTemporal = prop.getProperty("OU");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", OU="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo OU y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("CN");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", CN="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo CN y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            // The remaining keys are upper-case names, DNQ, GIVENNAME, SURNAME and SERIALNUMBER,
            // plus the dotted OID key, all matched exactly as written.
            valorTemporal = prop.getProperty("DNQ");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", DNQ=-CIF "+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo DNQ y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("GIVENNAME");
            // GIVENNAME allows 16 characters and SURNAME 40, the same limits as the keyboard
            // prompts.
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=16)
            {
                plantilla = plantilla + ", GivenName="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo GIVENNAME y es obligatorio o su tamaï¿½o es superior a 16 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("SURNAME");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=40)
            {
                plantilla = plantilla + ", SurName="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo SURNAME y es obligatorio o su tamaï¿½o es superior a 40 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("SERIALNUMBER");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", SerialNumber="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo SERIALNUMBER y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("EA");
            if (valorTemporal == null || valorTemporal.equals("") || valorTemporal.length() > 128)
            {
                controlError("No se ha encontrado el campo EA y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
                menuPKCS10_fichero();
            }

            if (valorTemporal.indexOf("ï¿½") == -1 && valorTemporal.indexOf("ï¿½") == -1 && valorTemporal.indexOf("@") != -1)
            {
                plantilla = plantilla + ", EA="+valorTemporal.trim();
            }
            else
            {
                controlError("No se permite el valor 'ï¿½' o falta el caracter '@' en el campo Email (EA)");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("1.3.6.1.4.1.18838.1.1");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", 1.3.6.1.4.1.18838.1.1="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo 1.3.6.1.4.1.18838.1.1 y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("L");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=128)
            {
                plantilla = plantilla + ", L="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo L y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("ST");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=128)
            {
                plantilla = plantilla + ", ST="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo ST y es obligatorio o su tamaï¿½o es superior a 128 caracteres");
                menuPKCS10_fichero();
            }

            fplantilla.close();

            System.out.println("");
            System.out.println("La plantilla generada es la siguiente: ");
            System.out.println(plantilla);
            valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
            if (valorTemporal.equalsIgnoreCase("s"))
            {
                // Type 2 marks an administrative body request, as in the keyboard variant.
                generarPKCS10(plantilla,2);
            }
            else
            {
               controlError("Se ha anulado la operaciï¿½n");
               menuPKCS10_fichero();
            }

        }
        catch(IOException ioe) {
            controlError("Problemas con la carga del fichero que contiene la plantilla");
            menuPKCS10_fichero();
        }
    }

    /**
     * Generación desde un fichero de una petición PKCS#10 para un certificado de entidad servidor.
     */
    private static void generarPKCS10_fichero_ent_serv() {
        String ficPlantilla = pedirDatos("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
        String plantilla = "";
        try {
            Properties prop = new Properties();
            File ficheroPlantilla = new File(ficPlantilla);
            FileInputStream fplantilla = null;
            boolean existeFichero = false;
            if (existeFichero = ficheroPlantilla.exists())
            {
                fplantilla = new FileInputStream(ficheroPlantilla);
            }
            else
            {
                controlError("El fichero con la plantilla no existe");
                menuPKCS10_fichero();
                return;
            }

            prop.load(fplantilla);
            plantilla = "C=ES";
            String valorTemporal = prop.getProperty("O");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla+", O="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo O y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            // Same fixed OU values as the keyboard server entity request; this file needs O, CN,
            // DNQ, GIVENNAME, SURNAME, SERIALNUMBER and the dotted OID key, and no OU, EA, L or
            // ST.
            String orgaUnit = "Condiciones de uso en www.belvadex.com nola erabili jakiteko";
            plantilla += ", OU="+orgaUnit;

            orgaUnit = "Entitatearen ziurtagiria Certificado de entidad";

            plantilla += ", OU="+orgaUnit;

            orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
            plantilla += ", OU="+orgaUnit;

            valorTemporal = prop.getProperty("CN");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", CN="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo CN y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("DNQ");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", DNQ=-CIF "+valorTemporal.trim();
            }

            else
            {
                controlError("No se ha encontrado el campo DNQ y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("GIVENNAME");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=16)
            {
                plantilla = plantilla + ", GivenName="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo GIVENNAME y es obligatorio o su tamaï¿½o es superior a 16 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("SURNAME");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=40)
            {
                plantilla = plantilla + ", SurName="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo SURNAME y es obligatorio o su tamaï¿½o es superior a 40 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("SERIALNUMBER");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", SerialNumber="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo SERIALNUMBER y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("1.3.6.1.4.1.18838.1.1");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", 1.3.6.1.4.1.18838.1.1="+valorTemporal.trim();
            }
            else
            {
                controlError("No se ha encontrado el campo 1.3.6.1.4.1.18838.1.1 y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            fplantilla.close();

            System.out.println("");
            System.out.println("La plantilla generada es la siguiente: ");
            System.out.println(plantilla);
            valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
            if (valorTemporal.equalsIgnoreCase("s"))
            {
                // Type 3 marks a server entity request.
                generarPKCS10(plantilla,3);
            }
            else
            {
               controlError("Se ha anulado la operaciï¿½n");
               menuPKCS10_fichero();
            }

        }
        catch(IOException ioe) {
            controlError("Problemas con la carga del fichero que contiene la plantilla");
            menuPKCS10_fichero();
        }
    }

    /**
     * Generación desde un fichero de una petición PKCS#10 para un certificado de sello.
     */
    private static void generarPKCS10_fichero_sello() {
        String ficPlantilla = pedirDatos("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
        String plantilla = "";
        boolean existeFichero = false;
        try {
            Properties prop = new Properties();
            File ficheroPlantilla = new File(ficPlantilla);
            FileInputStream fplantilla = null;
            if (existeFichero = ficheroPlantilla.exists())
            {
                fplantilla = new FileInputStream(ficheroPlantilla);
            }
            else
            {
                controlError("El fichero con la plantilla no existe");
                menuPKCS10_fichero();
                return;
            }

            prop.load(fplantilla);
            plantilla = "C=ES";
            String valorTemporal = prop.getProperty("O");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                // Values are trimmed before being upper-cased, so 'mi org ' in the file becomes
                // 'MI ORG'.
                plantilla = plantilla+", O="+valorTemporal.trim().toUpperCase();
            }
            else
            {
                controlError("No se ha encontrado el campo O y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("CN");
            if (valorTemporal!= null && !valorTemporal.equals("") && valorTemporal.length()<=64)
            {
                plantilla = plantilla + ", CN="+valorTemporal.trim().toUpperCase();
            }
            else
            {
                controlError("No se ha encontrado el campo CN y es obligatorio o su tamaï¿½o es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            fplantilla.close();

            System.out.println("");
            System.out.println("La plantilla generada es la siguiente: ");
            System.out.println(plantilla);
            valorTemporal = pedirDatos("ï¿½Es correcta esta plantilla? (s/n): ");
            if (valorTemporal.equalsIgnoreCase("s"))
            {
                // Type 4 marks a seal request.
                generarPKCS10(plantilla,4);
            }
            else
            {
               controlError("Se ha anulado la operaciï¿½n");
               menuPKCS10_fichero();
            }

        }
        catch(IOException ioe) {
            controlError("Problemas con la carga del fichero que contiene la plantilla");
            menuPKCS10_fichero();
        }
    }

    /**
     * Solicita la información necesaria para la generación automática de una petición PKCS#10, así como el
     * fichero en formato PEM donde se escribirá la petición y el tamaño de las claves.
     * @param plantilla String que contiene la plantilla de certificado PKCS#10 solicitado.
     * @param tipo Valor entero que identifica el tipo de PKCS#10.
     */
    private static void generarPKCS10(String plantilla, int tipo) {

        // The output file is named by a directory and a file name, joined with the separator rule
        // used throughout this class.
        String pathfichero = pedirDatos("Inserte el directorio donde quiere guardar el PKCS10: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero  donde quiere guardar el PKCS10: ");

        // The key size is typed in bits and parsed with new Integer, so '2048' gives 2048. Text
        // that is not a number stores a message and hands over to menuPKCS10.
        String tamano = pedirDatos("Inserte el tamaï¿½o de las claves en bits: ");
        Integer num = null;

        int sel = -1;
        try {
            num = new Integer(tamano);
            sel = num.intValue();
        }
        catch(NumberFormatException nfe) {

            controlError("Debe introducir un nï¿½mero.");
            menuPKCS10();
        }
        try {

            ByteArrayOutputStream p10 = new ByteArrayOutputStream();
            ByteArrayOutputStream p102 = new ByteArrayOutputStream();


            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

            // requestPKCS10_gestor gets the subject, the key size and the type number and writes
            // the binary request into p102; a non-zero code stores its message and shows
            // menuPKCS10.
            int error = cs.requestPKCS10_gestor(plantilla,sel,tipo,p102);

            if (error != 0)
            {
                controlError(error);
                menuPKCS10();
            }
            Miscelanea fun = new Miscelanea();

            // binBase64 turns the binary request into Base64 text in p10, which is written between
            // the header and footer below.
            fun.binBase64(p102.toByteArray(),p10);
            // The file is written only when the request succeeded; FileOutputStream replaces any
            // existing file of that name.
            if (error==0)
            {
                File salida = new File(pathfichero+nombrefichero);
                FileOutputStream fsalida = new FileOutputStream(salida);


                // The header ends and the footer starts with CRLF, so the file holds the header
                // line, the Base64 body and the footer line.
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
            // Any IO failure while encoding or writing is reported as -1 on standard error before
            // menuPKCS10 is drawn.
            controlError(-1);
        }

        menuPKCS10();
    }

    /**
     * Solicita la información necesaria para la generación automática de una petición PKCS#10 desde un fichero
     * que contiene todos los datos necesarios para su generación, así como el fichero en formato PEM donde
     * se escribirá la petición.
     */
    private static void generarPKCS10_fichero() {

        String pathfichero = pedirDatos("Inserte el directorio donde quiere guardar el PKCS10: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero  donde quiere guardar el PKCS10: ");

        // This template file holds the complete subject as one text, not key=value pairs, and it
        // is read whole and trimmed.
        String plantilla = pedirDatos("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
        String plantillaDefinitiva = "";
        boolean existeFichero= false;
        try {
            File ficheroPlantilla = new File(plantilla);
            if (existeFichero = ficheroPlantilla.exists())
            {
                FileInputStream fplantilla = new FileInputStream(ficheroPlantilla);
                // available() on a FileInputStream over a regular file normally reports its
                // remaining length, which sizes the buffer for a single read.
                int tamanoPlantilla = fplantilla.available();
                byte[] datosPlantilla = new byte[tamanoPlantilla];
                fplantilla.read(datosPlantilla);

                ByteArrayOutputStream salidaPlantilla = new ByteArrayOutputStream();
                salidaPlantilla.write(datosPlantilla);

                // toString() decodes the bytes with the platform default charset.
                plantillaDefinitiva = salidaPlantilla.toString().trim();
            }
            else
            {
                controlError("El fichero con la plantilla no existe");
            }
        }
        catch (IOException ioe) {
            controlError(-1);
        }
        String tamano = pedirDatos("Inserte el tamaï¿½o de las claves en bits: ");
        Integer num = null;

        int sel = -1;
        try {
            num = new Integer(tamano);
            sel = num.intValue();
        }
        catch(NumberFormatException nfe) {
            controlError("Debe introducir un nï¿½mero.");
            menuPKCS10();
        }
        try {
            ByteArrayOutputStream p10 = new ByteArrayOutputStream();
            ByteArrayOutputStream p102 = new ByteArrayOutputStream();


            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

            // requestPKCS10 takes the subject and key size but no type number, unlike
            // requestPKCS10_gestor.
            int error = cs.requestPKCS10(plantillaDefinitiva,sel,p102);

            if (error != 0)
            {
                controlError(error);
                menuPKCS10();
            }
            Miscelanea fun = new Miscelanea();

            // The Base64 step and the PEM-style output file follow the same steps as in
            // generarPKCS10.
            fun.binBase64(p102.toByteArray(),p10);
            if (error==0)
            {
                File salida = new File(pathfichero+nombrefichero);
                FileOutputStream fsalida = new FileOutputStream(salida);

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
            controlError(-1);
        }

        menuPKCS10();
    }

    /**
     * Proporciona el directorio y nombre del fichero que contiene el certificado de usuario devuelto por
     * la Entidad de Certificación y se realiza la inclusión del mismo en el Contenedor Seguro.
     */

    private static void recogerPKCS10() {
        String pathfichero = pedirDatos("Inserte el directorio donde estï¿½ el nuevo certificado: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero donde estï¿½ el nuevo certificado: ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        try {
            File fcertificado = new File(pathfichero + nombrefichero);
            FileInputStream ff = new FileInputStream(fcertificado);
            byte[] temp = new byte[(int)fcertificado.length()];
            ff.read(temp);
            ff.close();
            // The file is read whole and parsed as an X509Certificate; bytes that are not a valid
            // certificate raise CertificateException and its specific message.
            X509Certificate x509cert = new X509Certificate(temp);
            // insertPKCS10 receives the parsed certificate object rather than raw bytes, and a
            // non-zero code becomes the message on the redrawn menu.
            int error = cs.insertPKCS10(x509cert);
            if (error != 0) {
                controlError(error);
            }
        }
        catch (CertificateException ce) {
            controlError("No se ha podido cargar el certificado, el certificado no es correcto");
        }
        catch (IOException ioe) {
            controlError(-1);
        }

        menuPKCS10();
    }

    /**
     * Método que permite la inicialización del Contenedor Seguro con el valor de los certificado de
     * CA raíz, CA subordinada, CRLs y certificado de usuario.
     */
    private static void iniciarCS() {

        // The elements directory is asked for only once per login and is reused by later
        // initialisations until desconectar or salir clears it, or until it is found not to be a
        // directory.
        if (pathElementos == null)
            pathElementos = pedirDatos("Introduce el path donde se encuentran los elementos a introducir: ");

        // The separator is appended after the value is kept, so a reused pathElementos already
        // ends with it and is left unchanged.
        if (!pathElementos.endsWith(File.separator))
            pathElementos += File.separator;

        File pathFile = new File(pathElementos);
        // A path that is not an existing directory is forgotten, so the next initialisation asks
        // again, and the message is shown on menuLog.
        if (!pathFile.isDirectory()) {
            resultado = "No existe el directorio indicado";
            operacion = true;
            pathElementos = null;
            menuLog();
        }

        // The five loads run in this fixed order: root CA, ARL, subordinate CA, CRL, end
        // certificate. Each asks for a file name inside pathElementos, and a failing step stores
        // its message and shows menuLog itself.
        iniciarCARAIZ();

        iniciarARL();

        iniciarCA();

        iniciarCRL();

        iniciarCERT();

        menuLog();
    }

    /**
     * Inserción desde fichero del certificado de CA raíz.
     */
    private static void iniciarCARAIZ() {
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        String caRaiz = pedirDatos("CARaï¿½z - Introduce el nombre del fichero que contiene la CA raï¿½z: ");

        // The root CA file goes through insertCACertificateFile with pathElementos as directory,
        // as in the single-certificate insert menu.
        int error = cs.insertCACertificateFile(pathElementos, caRaiz);
        if (error != 0) {
            controlError(error);
            menuLog();
        }
    }

    /**
     * Inserción desde fichero de la ARL. El código 201 no se trata como error.
     */
    private static void iniciarARL() {
        CargaCRL cargaCRL = new CargaCRL();

        String arl = pedirDatos("ARL - Introduce el nombre del fichero que contiene la ARL: ");

        int error = cargaCRL.loadCRLFile(pathElementos, arl, pathCS, passCS);

        // 201 is accepted along with 0; any other code stores its message and shows menuLog from
        // inside this step.
        if ((error != 0) && (error != 201)){
            controlError(error);
            menuLog();
        }
    }
    /**
     * Inserción desde fichero del certificado de CA subordinada.
     */
    private static void iniciarCA() {
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        String ca = pedirDatos("CA Subordinada - Introduce el nombre del fichero que contiene la CA Subordinada: ");

        // The subordinate CA is loaded by the same insertCACertificateFile call as the root.
        int error = cs.insertCACertificateFile(pathElementos, ca);
        if (error != 0) {
            controlError(error);
            menuLog();
        }
    }

    /**
     * Inserción desde fichero de la CRL. El código 201 no se trata como error.
     */
    private static void iniciarCRL() {
        CargaCRL cargaCRL = new CargaCRL();

        String crl = pedirDatos("CRL - Introduce el nombre del fichero que contiene la CRL: ");

        int error = cargaCRL.loadCRLFile(pathElementos, crl, pathCS, passCS);

        // As with the ARL, 201 counts as success for this load.
        if ((error != 0) && (error != 201)){
            controlError(error);
            menuLog();
        }
    }

    /**
     * Inserción desde fichero del certificado de usuario.
     */
    private static void iniciarCERT() {
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        String cert = pedirDatos("Certificado Final - Introduce el nombre del fichero que contiene el Certificado Final: ");

        // The end certificate is loaded last through insertCertificateFile; a failure stores its
        // message and shows menuLog.
        int error = cs.insertCertificateFile(pathElementos, cert);
        if (error != 0) {
            controlError(error);
            menuLog();
        }
    }

    /**
     * Menu de opciones relativas al certificado de la Time Stamping Authority.
     */
    private static void menuTSA() {
        borrarPantalla();

        System.out.println("-----------------------------------------------")  ;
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
            operacion = false;
        }

        String teclado = pedirDatos("Elige una opcion: ");

        if ((teclado.length()==0) || (teclado.length()>1)) {
            resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
            operacion = true;
            menuTSA();
            return;
        }

        // Insert reads a certificate file; delete asks only for confirmation.
        switch (teclado.charAt(0)) {
            case '1':
                insertarTSA();
                break;
            case '2':
                eliminarTSA();
                break;
            case 'v':
                menuLog();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opciï¿½n vï¿½lida. Pulsado: "+teclado;
                operacion = true;
                menuTSA();
                break;
        }
    }

    /**
     * Método para la inserción del certificado de la Time Stamping Authority en el Contenedor Seguro.
     */
    private static void insertarTSA() {
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentra el certificado de TSA: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero += File.separator;

        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el certificado TSA: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        int error = 0;
        try {
            File fcertificado = new File(pathfichero + nombrefichero);
            FileInputStream file = new FileInputStream(fcertificado);
            byte[] cert = new byte[(int)fcertificado.length()];
            file.read(cert);
            file.close();

            // The certificate file is read whole and handed to insertTSACertificate as raw bytes.
            error = cs.insertTSACertificate(cert);
        }
        catch (FileNotFoundException fnfe) {
            controlError("No se ha encontrado el fichero");
            menuTSA();
        }
        catch (IOException ioe) {
            error = -1;
        }
        if (error != 0) {
            controlError(error);
        }
        menuTSA();
    }

    /**
     * Método de eliminación del certificado de la Time Stamping Authority.
     */
    private static void eliminarTSA() {
        String confirma = pedirDatos("ï¿½Desea eliminar el certificado de TSA? (s/n): ");

        // removeTSACertificate takes no identifier, so the only input is the confirmation; 's' or
        // 'S' proceeds, anything else cancels.
        if (confirma.equalsIgnoreCase("s")) {
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

            int error = cs.removeTSACertificate();
            if (error != 0) {
                controlError(error);
            }
        }
        else {
            controlError("Operaciï¿½n cancelada");
        }
        menuTSA();
    }

    /**
     * Gestor de errores en función del código de error devuelto de las funciones.
     * @param queerror Valor entero que indica el error devuelto por alguna función.
     */
    private static void controlError(int queerror) {

        // operacion is set for every code. Codes other than -1 are looked up with getError and
        // kept in resultado for the next menu; -1 is the value this class assigns when it catches
        // an exception, and it is printed straight to standard error.
        operacion = true;
        if (queerror != -1) {
            com.belvadex.Error e = new com.belvadex.Error();
            resultado = e.getError(queerror);
        }
        else
            System.err.println("Error: Ha ocurrido un error inexperado. Reinicie la aplicaciï¿½n");
    }

    /**
     * Guarda el mensaje de error para mostrarlo en el siguiente menu.
     * @param queerror String que describe el error obtenido.
     */
    private static void controlError(String queerror) {
        // The text is shown verbatim by the next menu drawn and then cleared.
        operacion = true;
        resultado = queerror;
    }

    /**
     * Menu de salida, en el que se libera el contenedor seguro y sale de la aplicación.
     */
    private static void salir() {

        System.out.println("Saliendo...");
        System.out.println("");
        pathCS = null;
        passCS = null;
        pathElementos = null;
        // System.exit(-1) ends the JVM at once, with exit status -1; the nested menu calls never
        // get back to their callers.
        System.exit(-1);
    }

    /**
     * Menú de desconexión del contenedor seguro y vuelta al menú principal.
     */
    private static void desconectar() {

        System.out.println("Desconectando...");
        System.out.println("");
        // Clearing the three session fields means the next login asks for path and password again,
        // and the next iniciarCS asks for the elements directory again.
        pathCS = null;
        passCS = null;
        pathElementos = null;
        menuPrincipal();
    }

    /**
     * Limpia los datos que se encuentran en la pantalla.
     */
    private static void borrarPantalla() {
        // Clearing is done by printing 50 empty lines, which scrolls old output away without any
        // terminal control codes.
        for (int lineCounter=0; lineCounter < 50; lineCounter++) {
            System.out.println();
        }
    }

    /**
     * Método que se utiliza para pedir un datos por teclado.
     * @param pregunta String que contiene el mensaje a mostrar por la consola.
     * @return String que contiene el valor introducido por teclado.
     */
    private static String pedirDatos(String pregunta) {
        StringBuffer sb = new StringBuffer();
        try {
            System.out.println("");
            System.out.print(pregunta);
            char letra;
            // Input is read one byte at a time and each byte becomes one char, so a UTF-8 'ñ'
            // arrives as two chars. Reading stops at '\n'; a '\r' before it stays in the buffer
            // until trim removes it, so 'ab\r\n' returns 'ab'.
            while((letra = (char)System.in.read()) != '\n') {
                // read() returns -1 at the end of the input, which the cast turns into (char)-1.
                // With nothing read no answer can come any more, so the program ends.
                if (letra == (char)-1) {
                    if (sb.length() == 0)
                        salir();
                    // End of input after some text ends the loop and returns that text as the last
                    // answer.
                    break;
                }
                sb.append(letra);
            }
        }
        catch(IOException ioe) {
            // An IOException prints its stack trace, and the text read so far is still returned.
            ioe.printStackTrace();
        }
        // trim removes surrounding blanks and control characters from every answer, which the
        // single-character menu checks rely on.
        return sb.toString().trim();
    }

    /**
     * Solicita un password por consola.
     * @param pregunta Texto relativo al pasword a solicitar.
     * @return String que contiene el password introducido.
     */
    private static String pedirPassword(String pregunta) {
        String password = "";
        // On a console the password is read without showing it. Without one (input from a pipe or
        // a file) it goes through pedirDatos like any other input. Either way each byte typed
        // becomes one char, so a password reads the same on both paths.
        if (System.console() != null) {
            System.out.println("");
            // readPassword returns null at the end of input, and salir then ends the program.
            char[] leido = System.console().readPassword("%s", pregunta);
            if (leido == null)
                salir();
            // new String(leido).getBytes() encodes with the default charset, and the ISO-8859-1
            // decode turns each of those bytes into one char. With a UTF-8 default, 'ñ' becomes
            // two chars, just as pedirDatos gives on the other path.
            password = new String(new String(leido).getBytes(), java.nio.charset.StandardCharsets.ISO_8859_1).trim();
        }
        else
            password = pedirDatos(pregunta);

        return password;

    }

    public static void main (String[] args) {

        // Command-line arguments are not read; the whole session runs inside this first menu call.
        menuPrincipal();
    }
}
