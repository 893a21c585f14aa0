/*
 * Runs a text-menu console for secure containers, each opened with a path and a password. Before
 * login it can create a container, delete one or change its password. After login it handles
 * certificates, CRLs and ARLs, PKCS#12 import and export, PKCS#10 requests and a TSA certificate.
 * Each screen reads one line through pedirDatos or pedirPassword and then calls the next screen
 * directly, so navigation is a chain of nested static calls; the usual way out is salir, which
 * calls System.exit. The session lives in static fields: log() stores pathCS and passCS, every
 * operation passes them to GestionContenedorSeguro.getInstance or CargaCRL, and desconectar or
 * salir clear them. Failures are reported later rather than where they happen: controlError fills
 * resultado and raises operacion, and the next menu drawn prints the message once and lowers the
 * flag.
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

/**
 * Interfaz de consola para manejar los Contenedores Seguros.
 */
public class InterfazGestionContenedorSeguro_NoSeguro{

    /**
     * Text of the pending message. Menus read it only while operacion is true, so between messages
     * it can still hold text from an earlier one.
     */
    static String resultado = "";
    /**
     * Set to true by controlError or by a menu that rejects an entry. The next menu drawn prints
     * "ERROR: " plus resultado on stderr and sets it back to false, so each message appears on
     * exactly one redraw.
     */
    static boolean operacion = false;

    /** Path del contenedor seguro **/
    static String pathCS = null;

    /** Contraseña del contenedor seguro **/
    static String passCS = null;

    /** Path del directorio donde se encuentran los datos a insertar en el contenedor seguro **/
    static String pathElementos = null;

    /**
     * Entry screen, also reached again from other menus and from desconectar. Option 1 opens
     * container administration, which works without logging in. Option 2 asks for a container and
     * opens the session menu. A rejected entry stores its message and redraws this menu by calling
     * it again.
     */
    public static void menuPrincipal(){
        borrarPantalla();
        System.out.println("-----------------------------------------------");
        // The version text comes from Version.getVersion and is printed in the header on every
        // redraw.
        System.out.println("Men\u00ef\u00bf\u00bd Contenedor Seguro - Versi\u00ef\u00bf\u00bdn: " + Version.getVersion());
        System.out.println("-----------------------------------------------");
        System.out.println("");
        System.out.println("1 - Administrar Contenedor Seguro");
        System.out.println("2 - Logearse a un Contenedor Seguro");
        System.out.println("x - Salir");
        System.out.println("");
        // Showing the message before the prompt and then clearing the flag makes an error from the
        // previous step visible exactly once, directly above the new choice.
        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        String teclado = pedirDatos("Elige una opcion: ");
        // Only one-character answers reach the switch. For example, "" and "12" are both rejected
        // here, while "1 " arrives as "1" because pedirDatos trims the line.
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuPrincipal();
            return;
        }
        // Matching is on the single character and is case-sensitive, so "X" or "V" falls through
        // to the default branch.
        switch (teclado.charAt(0)){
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
                // controlError(String) sets resultado and operacion in the same way as the inline
                // assignments used for the length check above.
                controlError("No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado);
                menuPrincipal();
                break;
        }
    }

    /**
     * Administration screen. Its three operations each ask for their own path and password and
     * never read or set pathCS and passCS, so they work whether or not a session is open.
     */
    private static void menuAdmin(){
        borrarPantalla();
        System.out.println("-----------------------------------------------");
        System.out.println("Admininistraci\u00ef\u00bf\u00bdn Contenedor Seguro");
        System.out.println("-----------------------------------------------");
        System.out.println("");
        System.out.println("1 - Nuevo Contenedor Seguro");
        System.out.println("2 - Eliminar Contenedor Seguro");
        System.out.println("3 - Cambiar Password Contenedor Seguro");
        System.out.println("v - Volver al Men\u00ef\u00bf\u00bd Principal");
        System.out.println("x - Salir");
        System.out.println("");
        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        String teclado = pedirDatos("Elige una opcion: ");
        // The same one-character rule as the main menu applies, and a rejected entry redraws this
        // screen.
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuAdmin();
            return;
        }
        switch (teclado.charAt(0)){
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
                controlError("No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado);
                menuAdmin();
                break;
        }
    }

    /**
     * Creates a container at the typed path with the typed password, which is asked once with no
     * confirmation. A nonzero code from newKeyStore becomes the message shown when menuAdmin
     * redraws.
     */
    private static void nuevoCS(){
        // Path Contenedor Seguro
        String path = pedirDatos("Introduce el path donde quieres crear un Contenedor Seguro: ");

        // Password
        String pass = pedirPassword("Introduce el password que desea que tenga el Contenedor Seguro: ");

        // getInstance receives the typed values rather than the session fields, so creating a
        // container does not change which container is logged in.
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);
        int error = cs.newKeyStore();
        if (error != 0){
            controlError(error);
        }
        menuAdmin();
    }

    /**
     * Deletes a container after a yes/no question. Only "s" or "S" goes ahead. Any other answer,
     * including an empty line, stores "Operación cancelada" as the message and leaves the
     * container untouched.
     */
    private static void eliminarCS(){
        // Path Contenedor Seguro
        String path = pedirDatos("Introduce el path del Contenedor Seguro a eliminar: ");

        // Password
        String pass = pedirPassword("Introduce la contrase\u00ef\u00bf\u00bda del Contenedor Seguro a eliminar: ");

        String confirma = pedirDatos("\u00ef\u00bf\u00bdDesea eliminar el contenedor seguro? (s/n): ");
        // equalsIgnoreCase accepts both cases, and pedirDatos has already trimmed the answer, so "
        // s " also confirms.
        if (confirma.equalsIgnoreCase("s")){
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);
            int error = cs.deleteKeyStore();
            if (error != 0){
                controlError(error);
            }
        }
        else {
            controlError("Operaci\u00ef\u00bf\u00bdn cancelada");
        }
        menuAdmin();
    }

    /**
     * Changes a container's password. The current password is used both to open the container
     * through getInstance and as the first argument to changePasswordCS. The new one is typed
     * twice.
     */
    private static void passwordCS(){
        // Path Contenedor Seguro
        String path = pedirDatos("Introduce el path del Contenedor Seguro para cambiar su contrase\u00ef\u00bf\u00bda: ");

        // Password
        String pass = pedirPassword("Introduce la contrase\u00ef\u00bf\u00bda del Contenedor Seguro: ");

        // Nueva Contraseña
        boolean repetir = true;
        String newPass = null;
        // Repeats until both entries are equal. For example, "abc" and then "abd" prints the
        // mismatch line and asks for both again. Two empty entries are equal, so this loop also
        // accepts an empty new password.
        while (repetir){
            newPass = pedirPassword("Introduce la nueva contrase\u00ef\u00bf\u00bda: ");
            String newPass2 = pedirPassword("Repita la nueva contrase\u00ef\u00bf\u00bda: ");
            if (newPass.equals(newPass2))
                repetir = false;
            else
                System.out.println("Error: La contrase\u00ef\u00bf\u00bda no ha coincidido.");
        }

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);
        // A nonzero code is turned into text by controlError and shown on the next menuAdmin
        // screen.
        int error = cs.changePasswordCS(pass, newPass);
        if (error != 0){
            controlError(error);
        }
        menuAdmin();
    }

    /**
     * Opens a session. The path and password go straight into pathCS and passCS before the
     * container is checked. When getInstance reports a nonzero error_keystore the code is shown on
     * the main menu, and the two fields keep the typed values until desconectar or salir clears
     * them.
     */
    private static void log(){
        // Borra la pantalla
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Logearse Contenedor Seguro");
        System.out.println("-----------------------------------------------");

        pathCS = pedirDatos("Introduce el path donde se encuentra el Contenedor Seguro: ");
        passCS = pedirPassword("Introduce la contrase\u00ef\u00bf\u00bda del Contenedor Seguro: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        // error_keystore is read as a public field of the instance; zero is the only value treated
        // as a successful open.
        if (cs.error_keystore != 0){
            controlError(cs.error_keystore);
            menuPrincipal();
            return;
        }
        else
            menuLog();
        menuLog();
    }

    /**
     * Session menu for the container in pathCS. Every option below works on that container by
     * passing pathCS and passCS again to the container or CRL classes.
     */
    private static void menuLog(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Contenedor Seguro en " + pathCS);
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
        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        String teclado = pedirDatos("Elige una opcion: ");
        // Unlike the other menus, an entry of the wrong length here goes to menuPrincipal instead
        // of redrawing this screen, and pathCS and passCS are not cleared on that path.
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuPrincipal();
            return;
        }
        // Choices 1 to 7 open the sub-screens. 'v' ends the session through desconectar, and 'x'
        // exits the program.
        switch (teclado.charAt(0)){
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
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuLog();
                break;
        }
    }

    /**
     * Chooses between adding a root or CA certificate, adding an end certificate, and removing any
     * certificate listed in the container.
     */
    private static void menuInsertaElementos(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Insertar elementos en " + pathCS);
        System.out.println("-----------------------------------------------");
        System.out.println("");

        System.out.println("1 - Insertar Certificado Ra\u00ef\u00bf\u00bdz / CA");
        System.out.println("2 - Insertar Cetificado Final");
        System.out.println("3 - Eliminar Certificado");
        System.out.println("v - Volver al Menu Anterior");
        System.out.println("x - Salir");
        System.out.println("");

        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        // A rejected entry redraws this same screen with the message, using the shared
        // one-character rule.
        String teclado = pedirDatos("Elige una opcion: ");
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuInsertaElementos();
            return;
        }
        switch (teclado.charAt(0)){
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
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuInsertaElementos();
                break;
        }
    }

    /**
     * Three sources for a root or CA certificate: a file passed by directory and name, an LDAP
     * entry, or a PKCS#7 file read here and passed as bytes.
     */
    private static void menuInsertaCertificadoCA(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Inserta Certificado Ra\u00ef\u00bf\u00bdz / CA en " + pathCS);
        System.out.println("-----------------------------------------------");
        System.out.println("");

        System.out.println("1 - Insertar Certificado desde Fichero");
        System.out.println("2 - Insertar Certificado desde LDAP");
        System.out.println("3 - Insertar Certificado desde Fichero PKCS#7");
        System.out.println("v - Volver al Menu Anterior");
        System.out.println("x - Salir");
        System.out.println("");

        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        // A rejected entry redraws this screen, which keeps the user inside the CA-insertion
        // choices.
        String teclado = pedirDatos("Elige una opcion: ");
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuInsertaCertificadoCA();
            return;
        }
        switch (teclado.charAt(0)){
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
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuInsertaCertificadoCA();
                break;
        }
    }

    /**
     * The same as the CA screen but for end certificates, with no LDAP option.
     */
    private static void menuInsertaCertificado(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Inserta Certificado Final en " + pathCS);
        System.out.println("-----------------------------------------------");
        System.out.println("");

        System.out.println("1 - Insertar Certificado desde Fichero");
        System.out.println("2 - Insertar Certificado desde Fichero PKCS#7");
        System.out.println("v - Volver al Menu Anterior");
        System.out.println("x - Salir");
        System.out.println("");

        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        String teclado = pedirDatos("Elige una opcion: ");
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuInsertaCertificado();
            return;
        }
        switch (teclado.charAt(0)){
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
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuInsertaCertificado();
                break;
        }
    }

    /**
     * Adds a CA certificate from a file. The directory and the file name are asked separately and
     * passed separately to insertCACertificateFile, which reads the file itself.
     */
    private static void insertaCertificadoCA(){
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre el fichero que contiene el certificado de CA: ");
        // The separator is added only when it is missing. For example, on Unix "/tmp/certs"
        // becomes "/tmp/certs/", while "/tmp/certs/" stays as it is.
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el certificado de CA: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        // The result code goes to controlError only when nonzero; the screen redraws either way.
        int error = cs.insertCACertificateFile(pathfichero, nombrefichero);

        if (error != 0)
            controlError(error);
        menuInsertaCertificadoCA();
    }

    /**
     * Reads a PKCS#7 file into memory here and passes the raw bytes to insertRoot_PKCS7, instead
     * of handing over a path as insertaCertificadoCA does.
     */
    private static void insertaCertificadoCAP7(){
        int error = 0;
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre el fichero que contiene el certificado de CA: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el certificado de CA: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        try{
            // The full path is the directory, which already ends with a separator, followed by the
            // typed file name.
            File fcertificado = new File(pathfichero + nombrefichero);
            FileInputStream file = new FileInputStream(fcertificado);
            // The buffer is sized from File.length, cast to int, and filled by one read call.
            byte[] pkcs7 = new byte[(int)fcertificado.length()];
            file.read(pkcs7);
            file.close();
            error = cs.insertRoot_PKCS7(pkcs7);
        }
        catch (FileNotFoundException fnfe){
            controlError("El fichero no existe");
            menuInsertaCertificadoCA();
        }
        catch (IOException ioe){
            // Any other I/O failure becomes -1, which controlError prints directly instead of
            // looking up a message.
            error = -1;
        }

        if (error != 0)
            controlError(error);
        menuInsertaCertificadoCA();
    }

    /**
     * Fetches a certificate from LDAP and stores it as a root certificate. All seven answers are
     * read first, then extractCert_LDAP writes the entry's bytes into certOut.
     */
    private static void insertaCertificadoCALDAP(){
        int error = 0;
        try{
            String direccion = pedirDatos("Inserte la direcci\u00ef\u00bf\u00bdn del LDAP: ");
            String puerto = pedirDatos("Inserte el puerto del LDAP: ");
            String login = pedirDatos("Inserte el login del LDAP: ");
            String passldap = pedirPassword("Inserte el password del LDAP: ");
            String rama = pedirDatos("Inserte la rama del LDAP donde se encuentre el certificado (ej. CN): ");
            String nombreatributo = pedirDatos("Inserte el nombre del atributo que contiene el certificado (ej. Nombre): ");
            String atributo = pedirDatos("Inserte el valor del atributo que contiene el certificado (ej. ou=Autoridades Certificadoras,dc=intranet,dc=empresa): ");

            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
            // An in-memory buffer collects the certificate bytes that extractCert_LDAP writes out.
            ByteArrayOutputStream certOut = new ByteArrayOutputStream();
            // new Integer(puerto) throws NumberFormatException on a non-numeric port. It is
            // caught below and reported like any other non-numeric entry.
            error = cs.extractCert_LDAP(direccion, new Integer(puerto), login, passldap, rama, nombreatributo, atributo, certOut);
            if (error != 0){
                controlError(error);
                menuInsertaCertificadoCA();
            }

            // Parsing the LDAP bytes as an X.509 certificate makes a non-certificate answer fail
            // with CertificateException, mapped to -1, before anything reaches the container.
            // toByteArray then gives the parsed certificate's encoding to insertRootCertificate.
            X509Certificate x509cert = new X509Certificate(certOut.toByteArray());
            certOut.close();

            // The insert result is kept in its own variable, so a failure here is reported without
            // touching error, which is checked again after the try block.
            int errorinsertar = cs.insertRootCertificate(x509cert.toByteArray());
            if (errorinsertar != 0)
                controlError(errorinsertar);
            menuInsertaCertificadoCA();
        }
        catch (IOException ioe){
            error = -1;
        }
        catch (CertificateException ce){
            error = -1;
        }
        catch (NumberFormatException nfe){
            controlError("Debe introducir un n\u00ef\u00bf\u00bdmero.");
            menuInsertaCertificadoCA();
        }

        if (error != 0){
            controlError(error);
            menuInsertaCertificadoCA();
        }
    }

    /**
     * Adds an end certificate from a file. The flow is the same as insertaCertificadoCA, except
     * that insertCertificateFile is called and the screen returns to the end-certificate menu.
     */
    private static void insertaCertificado(){
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre el fichero que contiene el certificado: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el certificado: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        // The container method receives the directory, with its separator added, and the bare file
        // name, and opens the file itself.
        int error = cs.insertCertificateFile(pathfichero, nombrefichero);

        if (error != 0)
            controlError(error);
        menuInsertaCertificado();
    }

    /**
     * The PKCS#7 path for end certificates reads the file into a buffer of its full length and
     * passes the bytes to insertCert_PKCS7.
     */
    private static void insertaCertificadoP7(){
        int error = 0;
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre el fichero que contiene el certificado final: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el certificado final: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        try{
            File fcertificado = new File(pathfichero + nombrefichero);
            FileInputStream file = new FileInputStream(fcertificado);
            byte[] pkcs7 = new byte[(int)fcertificado.length()];
            file.read(pkcs7);
            file.close();
            error = cs.insertCert_PKCS7(pkcs7);
        }
        catch (FileNotFoundException fnfe){
            // A missing file is reported with a fixed text. Other read errors go through the -1
            // path below.
            controlError("El fichero no existe");
            menuInsertaCertificado();
        }
        catch (IOException ioe){
            error = -1;
        }

        if (error != 0)
            controlError(error);
        menuInsertaCertificado();
    }

    /**
     * Lists every certificate in the container and removes the one the user picks by its displayed
     * number. The listing is rebuilt from the container on each visit, so the numbers refer to the
     * order enumCertsCS returns this time.
     */
    private static void eliminaCertificado(){
        // Parallel lists: enumCertsCS fills issuer and sn so that the same index describes one
        // certificate, and the index is how the chosen entry is found again later.
        Vector issuer = new Vector();
        Vector sn = new Vector();

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        // A nonzero code is stored and the insertion menu is drawn with it.
        int error = cs.enumCertsCS(issuer, sn);
        if (error != 0){
            controlError(error);
            menuInsertaElementos();
        }

        System.out.println("--------------------------------------------------------------------------------");
        int i = 0;
        // i is declared outside the loop because its final value, the number of listed
        // certificates, is the upper bound for the user's choice below.
        for (; i < sn.size(); i++){
            ByteArrayOutputStream certOut = new ByteArrayOutputStream();
            String is = issuer.elementAt(i).toString();
            String se = sn.elementAt(i).toString();
            // getCertCS looks up one certificate by issuer and serial number and writes its bytes
            // into certOut, which the constructor below parses.
            error = cs.getCertCS(is, se, certOut);
            System.out.println("CERTIFICADO " + (i + 1) + ":");
            System.out.println("\tIssuer DN: " + issuer.elementAt(i));
            System.out.println("\tSerial Number: " + sn.elementAt(i));
            try{
                X509Certificate x509cert = new X509Certificate(certOut.toByteArray());
                System.out.println("\tSubject DN: " + x509cert.getSubjectDN().toString());
                // A certificate whose issuer DN string equals its own subject DN string is shown
                // as a root.
                if (is.equals(x509cert.getSubjectDN().toString()))
                    System.out.println("\tCertificado Ra\u00ef\u00bf\u00bdz");
                else{
                    // A non-root with a BasicConstraints extension whose ca flag is set is shown
                    // as a subordinate CA. A missing extension or ca=false is shown as an end
                    // certificate.
                    BasicConstraints BC = (BasicConstraints)x509cert.getExtension(BasicConstraints.oid);
                    if (BC != null && BC.ca())
                        System.out.println("\tCertificado CA subordinada");
                    else
                        System.out.println("\tCertificado Final");
                }
                certOut.close();
                System.out.println("--------------------------------------------------------------------------------");
            }
            catch (CertificateException ce){
                error = -1;
            }
            catch (X509ExtensionInitException xeie){
                error = -1;
            }
            catch (IOException ioe){
                error = -1;
            }
        }
        // The answer is compared as text first, so exactly "0" means no removal. "00" passes this
        // test, parses to 0 and is then rejected by the range check.
        String numero = pedirDatos("Indique el n\u00ef\u00bf\u00bdmero del certificado a eliminar (0 - Ninguno): ");
        if (!numero.equals("0")){
            int sel = -1;
            Integer num = null;
            try{
                // sel stays -1 when the text is not a number.
                num = new Integer(numero);
                sel = num.intValue();
            }
            catch (NumberFormatException nfe){
                controlError("Debe introducir un n\u00ef\u00bf\u00bdmero.");
                menuInsertaElementos();
            }

            // Valid choices run from 1 to the number listed. For example, with 3 certificates "3"
            // is accepted and "4" or "-1" gives the "no existe" message.
            if (sel > 0 && i >= sel){
                // The displayed numbers start at 1 and the vector indexes at 0, so choice 2 reads
                // element 1 of both lists.
                String is = issuer.elementAt(num.intValue()-1).toString();
                String se = sn.elementAt(num.intValue()-1).toString();
                // Entries whose issuer equals this fixed marker string are not removed; they are
                // reported with the PKCS#10 message instead.
                if (!is.equals("caIssuers=Petici\u00ef\u00bf\u00bdn de PKCS10")){
                    // The certificate is removed by the issuer and serial-number pair, the same
                    // key used to read it in the listing.
                    error = cs.removeCertCS(is, se);
                    if (error != 0)
                        controlError(error);
                }
                else
                    controlError("No se puede eliminar el certificado, es una petici\u00ef\u00bf\u00bdn PKCS#10");
            }
            else
                controlError("No existe un certificado con ese n\u00ef\u00bf\u00bdmero");
        }
        menuInsertaElementos();
    }

    /**
     * Chooses between listing certificates and listing CRLs of the logged-in container.
     */
    private static void menuConsultarCS(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Consultar Contenedor Seguro " + pathCS);
        System.out.println("-----------------------------------------------");
        System.out.println("");

        System.out.println("1 - Consultar Certificados");
        System.out.println("2 - Consultar CRLs");
        System.out.println("v - Volver al Menu Anterior");
        System.out.println("x - Salir");
        System.out.println("");

        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        String teclado = pedirDatos("Elige una opcion: ");
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuConsultarCS();
            return;
        }
        switch (teclado.charAt(0)){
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
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuConsultarCS();
                break;
        }
    }

    /**
     * Lists every certificate like eliminaCertificado, adding the subject alternative name and
     * whether a private key is stored for it, then shows the details of one chosen entry.
     */
    private static void consultarCS(){
        Vector issuer = new Vector();
        Vector sn = new Vector();

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        // The same issuer and serial-number lists as in eliminaCertificado, filled in the same
        // parallel order.
        int error = cs.enumCertsCS(issuer, sn);
        if (error != 0){
            controlError(error);
            menuConsultarCS();
        }

        System.out.println("--------------------------------------------------------------------------------");
        int i = 0;
        for (; i < sn.size(); i++){
            ByteArrayOutputStream certOut = new ByteArrayOutputStream();
            String is = issuer.elementAt(i).toString();
            String se = sn.elementAt(i).toString();
            // Each certificate is fetched again by issuer and serial number, because the
            // enumeration returns only those two values.
            error = cs.getCertCS(is, se, certOut);
            if (error != 0){
                controlError(error);
                menuConsultarCS();
            }

            System.out.println("CERTIFICADO " + (i + 1) + ":");
            System.out.println("\tIssuer DN: " + issuer.elementAt(i));
            System.out.println("\tSerial Number: " + sn.elementAt(i));
            try{
                X509Certificate x509cert = new X509Certificate(certOut.toByteArray());
                System.out.println("\tSubject DN: " + x509cert.getSubjectDN().toString());
                // getExtension gives null when the certificate has no subject alternative name,
                // and string concatenation then prints "null".
                SubjectAltName san = (SubjectAltName)x509cert.getExtension(SubjectAltName.oid);
                System.out.println("\tSubject Alternative Name: " + san);
                if (is.equals(x509cert.getSubjectDN().toString()))
                    System.out.println("\tCertificado Ra\u00ef\u00bf\u00bdz");
                else{
                    BasicConstraints BC = (BasicConstraints)x509cert.getExtension(BasicConstraints.oid);
                    if ((BC != null) && BC.ca())
                        System.out.println("\tCertificado CA subordinada");
                    else
                        System.out.println("\tCertificado Final");
                }
                // Clave privada asociada
                PrivateKey pk = cs.getPrivateKeyFromKeyStore(is, se);
                // A non-null key from getPrivateKeyFromKeyStore for the same issuer and serial
                // number marks the entry as having a private key. A null key prints nothing extra.
                if (pk != null){
                    System.out.println("\tTiene clave privada asociada");
                }
                certOut.close();
                System.out.println("--------------------------------------------------------------------------------");
            }
            catch (CertificateException ce){
                error = -1;
            }
            catch (X509ExtensionInitException xeie){
                error = -1;
            }
            catch (IOException ioe){
                error = -1;
            }
        }
        // The same rules as the removal prompt apply: exactly "0" skips, and other text must parse
        // to a number within 1 to the number listed.
        String numero = pedirDatos("Indique el n\u00ef\u00bf\u00bdmero del certificado a consultar (0 - Ninguno): ");
        if (!numero.equals("0")){
            int sel = -1;
            Integer num = null;
            try{
                num = new Integer(numero);
                sel = num.intValue();
            }
            catch (NumberFormatException nfe){
                controlError("Debe introducir un n\u00ef\u00bf\u00bdmero.");
                menuConsultarCS();
            }

            // i holds the number of listed certificates, so the check accepts 1 to i and maps
            // choice n to index n-1.
            if (sel > 0 && i >= sel){
                String is = issuer.elementAt(num.intValue()-1).toString();
                String se = sn.elementAt(num.intValue()-1).toString();
                ByteArrayOutputStream certOut = new ByteArrayOutputStream();
                // The chosen certificate is fetched once more into a fresh buffer for
                // mostrarCertificado.
                error = cs.getCertCS(is, se, certOut);
                if (error != 0){
                    controlError(error);
                    menuConsultarCS();
                }
                try{
                    ByteArrayOutputStream byteissuer = new ByteArrayOutputStream();
                    ByteArrayOutputStream byteserial = new ByteArrayOutputStream();
                    ByteArrayOutputStream bytesubject = new ByteArrayOutputStream();
                    ByteArrayOutputStream bytekey = new ByteArrayOutputStream();
                    ByteArrayOutputStream bytefrom = new ByteArrayOutputStream();
                    ByteArrayOutputStream byteuntil = new ByteArrayOutputStream();
                    // mostrarCertificado receives the certificate bytes and writes six text fields
                    // into separate buffers: issuer, serial, subject, key usage and the two
                    // validity dates.
                    int errorm = cs.mostrarCertificado(certOut.toByteArray(), byteissuer, byteserial, bytesubject, bytekey, bytefrom, byteuntil);
                    if (errorm != 0){
                        controlError(errorm);
                        menuConsultarCS();
                    }

                    // Closing a ByteArrayOutputStream has no effect in the Java library, so the
                    // toString calls below still return the written bytes.
                    certOut.close();
                    byteissuer.close();
                    byteserial.close();
                    bytesubject.close();
                    bytekey.close();
                    bytefrom.close();
                    byteuntil.close();

                    System.out.println("--------------------------------------------------------------------------------");
                    // Each buffer is decoded as ISO-8859-1, which maps every byte to one char, the
                    // same byte-per-char rule pedirDatos uses for input.
                    System.out.println("\tIssuer: " + byteissuer.toString("ISO8859_1"));
                    System.out.println("\tSerial Number: " + byteserial.toString("ISO8859_1"));
                    System.out.println("\tSubject: " + bytesubject.toString("ISO8859_1"));
                    System.out.println("\tKey Usage: " + bytekey.toString("ISO8859_1"));
                    System.out.println("\tV\u00ef\u00bf\u00bdlido Desde: " + bytefrom.toString("ISO8859_1"));
                    System.out.println("\tV\u00ef\u00bf\u00bdlida Hasta: " + byteuntil.toString("ISO8859_1"));
                    System.out.println("--------------------------------------------------------------------------------");
                    // The detail view stays on screen until a line is entered; the answer itself
                    // is ignored.
                    pedirDatos("Pulse una RETURN para continuar ...");
                }
                catch (IOException ioe){
                    error = -1;
                }
            }
            else
                controlError("No existe un certificado con ese n\u00ef\u00bf\u00bdmero");
        }
        menuConsultarCS();
    }

    /**
     * Lists the CRLs stored for the container's CAs and shows one in detail. A CA appears in the
     * list only if extractCrl succeeds for it, so CAs without a stored CRL are skipped silently.
     */
    private static void consultarCSCRL(){
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        Vector issuer = new Vector();
        Vector sn = new Vector();
        // listarCAs fills the two lists with the issuer and serial number of each CA, index by
        // index.
        int error = cs.listarCAs(issuer, sn);
        if (error != 0){
            controlError(error);
            menuConsultarCS();
        }
        int numero = 0;
        // One slot per CA is enough, because at most one CRL is counted per CA.
        int array[] = new int[sn.size()];
        for (int i=0; i < sn.size(); i++){
            String ist = issuer.elementAt(i).toString();
            String snt = sn.elementAt(i).toString();
            ByteArrayOutputStream byteCRL = new ByteArrayOutputStream();
            // The CRL is extracted here only to test whether one exists; the bytes in byteCRL are
            // not used later.
            error = cs.extractCrl(ist, snt, byteCRL);
            if (error == 0){
                // array maps display numbers to CA indexes. For example, with CAs 0, 1 and 2 where
                // only 0 and 2 have a CRL, array becomes {0, 2} and numero becomes 2, so choice 2
                // reads CA index 2.
                array[numero] = i;
                numero++;
                System.out.println("--------------------------------------------------------------------------------");
                System.out.println("CRL " + numero + ":");
                System.out.println("\tIssuer: " + ist);
                System.out.println("\tSerial Number: " + snt);
            }
        }
        System.out.println("--------------------------------------------------------------------------------");
        String numeros = pedirDatos("Indique el n\u00ef\u00bf\u00bdmero de la CRL a consultar (0 - Ninguno): ");
        if (!numeros.equals("0")){
            int sel = -1;
            Integer num = null;
            try{
                num = new Integer(numeros);
                sel = num.intValue();
            }
            catch (NumberFormatException nfe){
                controlError("Debe introducir un n\u00ef\u00bf\u00bdmero.");
                menuConsultarCS();
            }

            // Valid choices run from 1 to numero, the count of CRLs found, not the count of CAs.
            if (sel > 0 && numero >= sel){
                // array[sel-1] turns the displayed number back into the CA's position in issuer
                // and sn.
                String is = issuer.elementAt(array[sel-1]).toString();
                String sn1 = sn.elementAt(array[sel-1]).toString();
                ByteArrayOutputStream crlOut = new ByteArrayOutputStream();
                error = cs.extractCrl(is, sn1, crlOut);
                if (error != 0){
                    controlError(error);
                    menuConsultarCS();
                }
                try{
                    ByteArrayOutputStream byteissuer = new ByteArrayOutputStream();
                    ByteArrayOutputStream bytenext = new ByteArrayOutputStream();
                    ByteArrayOutputStream bytethis = new ByteArrayOutputStream();
                    Vector setrevoked = new Vector();

                    // mostrarCrl writes the issuer and the two update times as bytes and adds the
                    // revoked entries to setrevoked.
                    cs.mostrarCrl(crlOut.toByteArray(), byteissuer, setrevoked, bytenext, bytethis);

                    crlOut.close();
                    byteissuer.close();
                    bytenext.close();
                    bytethis.close();

                    System.out.println("--------------------------------------------------------------------------------");
                    System.out.println("\tIssuer: " + byteissuer.toString("ISO8859_1"));
                    System.out.println("\tNext Update: " + bytenext.toString("ISO8859_1"));
                    System.out.println("\tThis Update: " + bytethis.toString("ISO8859_1"));
                    // An empty revoked list gets its own line instead of a zero count.
                    if (setrevoked.size() > 0){
                        System.out.println("\tRevoked Number: " + setrevoked.size());
                        for (int j=0; j < setrevoked.size(); j++){
                            // Each element is cast to the library's RevokedCertificate to print
                            // its serial number and revocation date.
                            RevokedCertificate rev = (RevokedCertificate)setrevoked.elementAt(j);
                            System.out.println("\t\t*************************");
                            System.out.println("\t\tSerial Number: " + rev.getSerialNumber().toString());
                            System.out.println("\t\tRevocation Date: " + rev.getRevocationDate().toString());
                        }
                        System.out.println("\t\t*************************");
                    }
                    else{
                        System.out.println("\tRevoked: Esta CRL no contiene certificados revocados");
                    }
                    System.out.println("--------------------------------------------------------------------------------");
                    // Waits for Enter before the consult menu redraws.
                    pedirDatos("Pulse una RETURN para continuar ...");
                }
                catch (IOException ioe){
                    error = -1;
                }
            }
            else
                controlError("No existe una CRL con ese n\u00ef\u00bf\u00bdmero");
        }
        menuConsultarCS();
    }

    /**
     * Four ways to load a revocation list into the logged-in container: a URL, with or without a
     * proxy, LDAP for a CRL, LDAP for an ARL, or a local file.
     */
    private static void menuCargaCRL(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Carga de CRLs en " + pathCS);
        System.out.println("-----------------------------------------------");
        System.out.println("");

        System.out.println("1 - Insertar ARL / CRL desde URL");
        System.out.println("2 - Insertar CRL desde LDAP");
        System.out.println("3 - Insertar ARL desde LDAP");
        System.out.println("4 - Insertar ARL / CRL desde Fichero");
        System.out.println("v - Volver al Menu Anterior");
        System.out.println("x - Salir");
        System.out.println("");

        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        // A rejected entry redraws this screen using the shared one-character rule.
        String teclado = pedirDatos("Elige una opcion: ");
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuCargaCRL();
            return;
        }
        switch (teclado.charAt(0)){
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
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuCargaCRL();
                break;
        }
    }

    /**
     * Downloads a CRL or ARL from a URL through CargaCRL.loadCRL, which receives the container
     * path and password and stores the result itself.
     */
    private static void insertaCrlUrl(){
        String url = pedirDatos("Inserte la URL donde se encuentre la CRL: ");
        CargaCRL carga = new CargaCRL();
        String proxy = pedirDatos("\u00ef\u00bf\u00bdSe encuentra destr\u00ef\u00bf\u00bds de un proxy? (s/n): ");

        int error = 0;
        // Only "s" or "S" asks for proxy settings; any other answer connects directly.
        if (!(proxy.equalsIgnoreCase("s"))){
            // Without a proxy all four proxy arguments are null.
            error = carga.loadCRL(url, null, null, null, null, pathCS, passCS);
            if (error != 0)
                controlError(error);
        }
        else{
            String proxyhost = pedirDatos("Introduce la direcci\u00ef\u00bf\u00bdn del proxy: ");
            String proxyport = pedirDatos("Introduce el puerto del proxy: ");
            String proxylogin = pedirDatos("Introduce el login: ");
            String proxypass = pedirPassword("Introduce la password: ");

            // The proxy port is passed as the typed string, and no number check is made here.
            error = carga.loadCRL(url, proxyhost, proxyport, proxylogin, proxypass, pathCS, passCS);
            if (error != 0)
                controlError(error);
        }
        menuCargaCRL();
    }

    /**
     * Reads a CRL from LDAP into memory and then stores it with writeCRL. Fetching and storing are
     * separate calls, so a failed fetch is reported before any write.
     */
    private static void insertaCrlLDAP(){
        String direccion = pedirDatos("Inserte la direcci\u00ef\u00bf\u00bdn del LDAP: ");
        String puerto = pedirDatos("Inserte el puerto del LDAP: ");
        String login = pedirDatos("Inserte el login del LDAP: ");
        String passldap = pedirPassword("Inserte el password del LDAP: ");
        String rama = pedirDatos("Inserte la rama del LDAP donde se encuentre la CRL (ej. CN): ");
        String nombreatributo = pedirDatos("Inserte el nombre del atributo que contiene la CRL (ej. Nombre): ");
        String atributo = pedirDatos("Inserte el valor del atributo que contiene la CRL (ej. ou=Autoridades Certificadoras,dc=intranet,dc=empresa): ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        ByteArrayOutputStream crlOut = new ByteArrayOutputStream();
        int error;
        try{
            // Converting the port is inside the try so that a non-numeric port can be caught
            // before any LDAP call.
            error = cs.extractCrl_LDAP(direccion, new Integer(puerto), login, passldap, rama, nombreatributo, atributo, crlOut);
        }
        catch (NumberFormatException nfe){
            controlError("Debe introducir un n\u00ef\u00bf\u00bdmero.");
            menuCargaCRL();
            // The return stops the method after the message, so no write is attempted with an
            // unset error code.
            return;
        }
        if (error != 0){
            controlError(error);
            menuCargaCRL();
        }
        // Closing a ByteArrayOutputStream has no effect, and toByteArray below still returns the
        // fetched bytes.
        try{
            crlOut.close();
        }
        catch (IOException ioe){
            controlError(-1);
            menuCargaCRL();
        }
        // writeCRL receives the bytes together with the session path and password and stores them
        // in that container.
        error = cs.writeCRL(crlOut.toByteArray(), pathCS, passCS);
        if (error != 0){
            controlError(error);
        }
        menuCargaCRL();
    }

    /**
     * The same flow as insertaCrlLDAP, but extractArl_LDAP does the fetch; the bytes are stored
     * with the same writeCRL call.
     */
    private static void insertaArlLDAP(){
        String direccion = pedirDatos("Inserte la direcci\u00ef\u00bf\u00bdn del LDAP: ");
        String puerto = pedirDatos("Inserte el puerto del LDAP: ");
        String login = pedirDatos("Inserte el login del LDAP: ");
        String passldap = pedirPassword("Inserte el password del LDAP: ");
        String rama = pedirDatos("Inserte la rama del LDAP donde se encuentre la ARL (ej. CN): ");
        String nombreatributo = pedirDatos("Inserte el nombre del atributo que contiene la ARL (ej. Nombre): ");
        String atributo = pedirDatos("Inserte el valor del atributo que contiene la ARL (ej. ou=Autoridades Certificadoras,dc=intranet,dc=empresa): ");

        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        ByteArrayOutputStream crlOut = new ByteArrayOutputStream();
        int error;
        try{
            // The same seven answers are used for an ARL as for a CRL.
            error = cs.extractArl_LDAP(direccion, new Integer(puerto), login, passldap, rama, nombreatributo, atributo, crlOut);
        }
        catch (NumberFormatException nfe){
            controlError("Debe introducir un n\u00ef\u00bf\u00bdmero.");
            menuCargaCRL();
            return;
        }
        if (error != 0){
            controlError(error);
            menuCargaCRL();
        }
        try{
            crlOut.close();
        }
        catch (IOException ioe){
            controlError(-1);
            menuCargaCRL();
        }
        error = cs.writeCRL(crlOut.toByteArray(), pathCS, passCS);
        if (error != 0){
            controlError(error);
        }
        menuCargaCRL();
    }

    /**
     * Loads a CRL or ARL from a file. CargaCRL.loadCRLFile receives the directory, the file name
     * and the session credentials, and it reads and stores the list itself.
     */
    private static void insertaCRLFile(){
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre la CRL: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene la CRL: ");
        CargaCRL carga = new CargaCRL();
        int error = carga.loadCRLFile(pathfichero, nombrefichero, pathCS, passCS);
        if (error != 0)
            controlError(error);

        menuCargaCRL();
    }

    /**
     * Chooses between importing a PKCS#12 file into the container and exporting one entry as
     * PKCS#12.
     */
    private static void menuPKCS12(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Importar / Exportar PKCS#12 de " + pathCS);
        System.out.println("-----------------------------------------------");
        System.out.println("");

        System.out.println("1 - Importar PKCS#12");
        System.out.println("2 - Exportar PKCS#12");
        System.out.println("v - Volver al Menu Anterior");
        System.out.println("x - Salir");
        System.out.println("");

        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        // A rejected entry redraws this screen using the shared one-character rule.
        String teclado = pedirDatos("Elige una opcion: ");
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuPKCS12();
            return;
        }
        switch (teclado.charAt(0)){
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
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuPKCS12();
                break;
        }
    }

    /**
     * Exports one entry as a PKCS#12 file. The entry is chosen by the issuer and serial number
     * typed here, passed as typed, and the file is protected with the separate password asked for
     * it.
     */
    private static void exportarPKCS12(){
        String pathfichero = pedirDatos("Inserte el directorio donde quiere guardar el fichero que contenga el PKCS#12: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contendr\u00ef\u00bf\u00bd el PKCS#12: ");
        String p12 = pedirPassword("Inserte el password del PKCS#12: ");
        String issuer = pedirDatos("Inserte el issuer del certificado que se guardar\u00ef\u00bf\u00bd en el PKCS#12: ");
        String sn = pedirDatos("Inserte el serial number del certificado que se guardar\u00ef\u00bf\u00bd en el PKCS#12: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        try{
            ByteArrayOutputStream pfx = new ByteArrayOutputStream();
            // exportPKCS12 writes the encoded PKCS#12 into pfx, and those bytes become the file
            // contents.
            int error = cs.exportPKCS12(issuer, sn, p12, pfx);
            if (error != 0){
                controlError(error);
                menuPKCS12();
            }
            File fp12 = new File(pathfichero + nombrefichero);
            // FileOutputStream creates the file or empties an existing one before writing.
            FileOutputStream ff = new FileOutputStream(fp12);
            ff.write(pfx.toByteArray());
            ff.close();
            pfx.close();
        }
        catch (FileNotFoundException fnfe){
            controlError("No se ha encontrado el fichero");
            menuPKCS12();
        }
        catch (IOException ioe){
            controlError(-1);
        }
        menuPKCS12();
    }

    /**
     * Imports a PKCS#12 file. The whole file is read into memory and passed with its password to
     * insertKeyEntry.
     */
    private static void importarPKCS12(){
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentre el fichero que contiene el PKCS#12: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el PKCS#12: ");
        String passP12 = pedirPassword("Inserte el password del PKCS#12: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        try{
            File fp12 = new File(pathfichero + nombrefichero);
            // The existence check gives a readable message before any stream is opened. The catch
            // below covers a file that exists but cannot be opened.
            if (!fp12.exists()){
                controlError("El fichero con el PKCS#12 no existe");
                menuPKCS12();
            }
            else{
                FileInputStream ff = new FileInputStream(fp12);
                // The buffer is sized from File.length cast to int and filled by one read call.
                byte[] pkcs12 = new byte[(int)fp12.length()];
                ff.read(pkcs12);
                ff.close();
                // A nonzero code, for example from a wrong PKCS#12 password, is shown when
                // menuPKCS12 redraws.
                int error = cs.insertKeyEntry(pkcs12, passP12);
                if (error != 0)
                    controlError(error);
            }
        }
        catch (FileNotFoundException fnfe){
            controlError("El fichero con el PKCS#12 no existe");
            menuPKCS12();
        }
        catch (IOException ioe){
            controlError(-1);
        }
        menuPKCS12();
    }

    /**
     * Chooses how to build a PKCS#10 request, from prompts or from a properties file, or how to
     * take back the certificate issued for one.
     */
    private static void menuPKCS10(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Operaciones de PKCS#10 sobre " + pathCS);
        System.out.println("-----------------------------------------------");
        System.out.println("");

        System.out.println("1 - Generar PKCS#10 desde teclado");
        System.out.println("2 - Generar PKCS#10 desde fichero");
        System.out.println("3 - Recoger Certificado de Petici\u00ef\u00bf\u00bdn PKCS#10");
        System.out.println("v - Volver al Menu Anterior");
        System.out.println("x - Salir");
        System.out.println("");

        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        String teclado = pedirDatos("Elige una opcion: ");
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuPKCS10();
            return;
        }
        switch (teclado.charAt(0)){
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
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuPKCS10();
                break;
        }
    }

    /**
     * Picks the certificate type for a request built from prompts. Each type has its own subject
     * fields and passes its own type number to generarPKCS10.
     */
    private static void menuPKCS10_teclado(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Operaciones de PKCS#10 sobre " + pathCS);
        System.out.println("-----------------------------------------------");
        System.out.println("");

        System.out.println("1 - Generar petici\u00ef\u00bf\u00bdn PKCS#10 para certificado de Aplicaci\u00ef\u00bf\u00bdn");
        System.out.println("2 - Generar petici\u00ef\u00bf\u00bdn PKCS#10 para certificado de \u00ef\u00bf\u00bdrgano Administrativo");
        System.out.println("3 - Generar petici\u00ef\u00bf\u00bdn PKCS#10 para certificado de Entidad Servidor");
        System.out.println("v - Volver al Menu Anterior");
        System.out.println("x - Salir");
        System.out.println("");

        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        String teclado = pedirDatos("Elige una opcion: ");
        // Here a rejected entry goes to menuPKCS10, not to this screen.
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuPKCS10();
            return;
        }
        switch (teclado.charAt(0)){
            case '1':
                generarPKCS10_teclado_aplicacion();
                break;
            case '2':
                generarPKCS10_teclado_org_admin();
                break;
            case '3':
                generarPKCS10_teclado_ent_serv();
                break;
            case 'v':
                menuPKCS10();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuPKCS10();
                break;
        }
    }

    /**
     * Picks the certificate type for a request whose subject fields come from a properties file.
     */
    private static void menuPKCS10_fichero(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Operaciones de PKCS#10 sobre " + pathCS);
        System.out.println("-----------------------------------------------");
        System.out.println("");

        System.out.println("1 - Recoger petici\u00ef\u00bf\u00bdn PKCS#10 para certificado de Aplicaci\u00ef\u00bf\u00bdn");
        System.out.println("2 - Recoger petici\u00ef\u00bf\u00bdn PKCS#10 para certificado de \u00ef\u00bf\u00bdrgano Administrativo");
        System.out.println("3 - Recoger petici\u00ef\u00bf\u00bdn PKCS#10 para certificado de Entidad Servidor");
        System.out.println("v - Volver al Menu Anterior");
        System.out.println("x - Salir");
        System.out.println("");

        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        String teclado = pedirDatos("Elige una opcion: ");
        // As in the prompt-based screen, a rejected entry goes to menuPKCS10.
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuPKCS10();
            return;
        }
        switch (teclado.charAt(0)){
            case '1':
                generarPKCS10_fichero_aplicacion();
                break;
            case '2':
                generarPKCS10_fichero_org_admin();
                break;
            case '3':
                generarPKCS10_fichero_ent_serv();
                break;
            case 'v':
                menuPKCS10();
                break;
            case 'x':
                salir();
                break;
            default:
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuPKCS10();
                break;
        }
    }

    private static void generarPKCS10_teclado_aplicacion(){
        String valorTemporal = "";
        System.out.println("");
        System.out.println("Vaya insertando los valores que se van solicitando:");
        // C=ES is fixed and always opens the DN; each later field is appended with a ", KEY="
        // prefix.
        String plantilla = "C=ES";
        valorTemporal = pedirDatos("Adminstraci\u00ef\u00bf\u00bdn (O) (m\u00ef\u00bf\u00bdx 64): ");
        // The field is asked again until it is non-empty and at most 64 characters. The count is
        // taken after pedirDatos trims, so surrounding spaces do not count toward the limit.
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("Adminstraci\u00ef\u00bf\u00bdn (O) (m\u00ef\u00bf\u00bdx 64): ");
        }
        plantilla = plantilla + ", O=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Departamento (OU) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("Departamento (OU) (m\u00ef\u00bf\u00bdx 64): ");
        }
        plantilla = plantilla + ", OU=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("\u00ef\u00bf\u00bdrgano / Entidad (CN) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("\u00ef\u00bf\u00bdrgano / Entidad(CN) (m\u00ef\u00bf\u00bdx 64): ");
        }
        plantilla = plantilla + ", CN=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Email (EA) (m\u00ef\u00bf\u00bdx 128): ");
        // The email is asked again while it is empty, longer than 128 characters, contains the
        // sequence tested by indexOf, or has no '@'. An empty entry has no '@', so it gets the
        // first message.
        while ((valorTemporal.length() > 128 || valorTemporal.equals(""))
                || (valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1 || valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1 || valorTemporal.indexOf("@") == -1)){
            if ((valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1 || valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1 || valorTemporal.indexOf("@") == -1))
                System.out.println("No se permite el valor '\u00ef\u00bf\u00bd' o falta el caracter '@' en el campo Email (EA)");
            else{
                if (valorTemporal.equals(""))
                    System.out.println("Este campo es obligatorio");
                else
                    System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 128 caracteres");
            }

            valorTemporal = pedirDatos("Email (EA) (m\u00ef\u00bf\u00bdx 128): ");
        }
        plantilla = plantilla + ", EA=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Localidad (L) (m\u00ef\u00bf\u00bdx 128): ");
        while (valorTemporal.length() > 128 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 128 caracteres");
            valorTemporal = pedirDatos("Localidad (m\u00ef\u00bf\u00bdx 128): ");
        }
        plantilla = plantilla + ", L=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Provincia (ST) (m\u00ef\u00bf\u00bdx 128): ");
        while (valorTemporal.length() > 128 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 128 caracteres");
            valorTemporal = pedirDatos("Provincia (m\u00ef\u00bf\u00bdx 128): ");
        }
        plantilla = plantilla + ", ST=" + valorTemporal;
        valorTemporal = "";

        System.out.println("");
        System.out.println("La plantilla generada es la siguiente: ");
        System.out.println(plantilla);
        // Nothing is generated until "s" or "S" is entered. Any other answer cancels and returns
        // to the type menu with a message.
        valorTemporal = pedirDatos("\u00ef\u00bf\u00bdEs correcta esta plantilla? (s/n): ");
        if (valorTemporal.equalsIgnoreCase("s")){
            // Type 1 is passed to generarPKCS10, which hands it on to requestPKCS10_gestor.
            generarPKCS10(plantilla, 1);
        }
        else{
            controlError("Se ha anulado la operaci\u00ef\u00bf\u00bdn");
            menuPKCS10_teclado();
        }
    }

    /**
     * Builds the DN for the type-2 request. Three fixed OU values are added after O and before the
     * department OU the user types, then the responsible person's data, the email, the dotted-OID
     * attribute, locality and province.
     */
    private static void generarPKCS10_teclado_org_admin(){
        String valorTemporal = "";
        System.out.println("");
        System.out.println("Vaya insertando los valores que se van solicitando:");
        String plantilla = "C=ES";
        valorTemporal = pedirDatos("Adminstraci\u00ef\u00bf\u00bdn (O) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("Adminstraci\u00ef\u00bf\u00bdn (O) (m\u00ef\u00bf\u00bdx 64): ");
        }
        plantilla = plantilla + ", O=" + valorTemporal;
        valorTemporal = "";

        // Cadenas fijas en OU
        String orgaUnit = "Condiciones de uso en www.ca-provider.example nola erabili jakiteko";
        // The three fixed OU values always come in this order, each as its own OU attribute.
        plantilla = plantilla + ", OU=" + orgaUnit;
        orgaUnit = "Administrazio-organo ziurtagiria Certificado de organo administrativo";
        plantilla = plantilla + ", OU=" + orgaUnit;
        orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
        plantilla = plantilla + ", OU=" + orgaUnit;

        // OU Departamento
        valorTemporal = pedirDatos("Departamento (OU) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("Departamento (OU) (m\u00ef\u00bf\u00bdx 64): ");
        }
        plantilla = plantilla + ", OU=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Nombre Org. Adm. (CN) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("Nombre Org. Adm. (CN) (m\u00ef\u00bf\u00bdx 64): ");
        }
        plantilla = plantilla + ", CN=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("CIF Organizaci\u00ef\u00bf\u00bdn (dnQualifier -CIF) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("CIF Organizaci\u00ef\u00bf\u00bdn (dnQualifier -CIF) (m\u00ef\u00bf\u00bdx 64): ");
        }
        // The typed value is prefixed with "-CIF ". For example, "A1234" is stored as "DNQ=-CIF
        // A1234".
        plantilla = plantilla + ", DNQ=-CIF " + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Nombre responsable (GivenName) (m\u00ef\u00bf\u00bdx 16): ");
        // The given name has a smaller limit of 16 characters, and the surname below allows 40.
        while (valorTemporal.length() > 16 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 16 caracteres");
            valorTemporal = pedirDatos("Nombre responsable (GivenName) (m\u00ef\u00bf\u00bdx 16): ");
        }
        plantilla = plantilla + ", GivenName=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Apellido responsable (SurName) (m\u00ef\u00bf\u00bdx 40): ");
        while (valorTemporal.length() > 40 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 40 caracteres");
            valorTemporal = pedirDatos("Apellido responsable (SurName) (m\u00ef\u00bf\u00bdx 40): ");
        }
        plantilla = plantilla + ", SurName=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("NIF / CIF \u00ef\u00bf\u00bdrgano (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 40 caracteres");
            valorTemporal = pedirDatos("NIF / CIF \u00ef\u00bf\u00bdrgano (m\u00ef\u00bf\u00bdx 64): ");
        }
        // The key is appended as "Serialnumber" here, while the file-based builders write
        // "SerialNumber".
        plantilla = plantilla + ", Serialnumber=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Email (EA) (m\u00ef\u00bf\u00bdx 128): ");
        while ((valorTemporal.length() > 128 || valorTemporal.equals(""))
                || ((valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1 || valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1) || valorTemporal.indexOf("@") == -1)){
            if (((valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1 || valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1) || valorTemporal.indexOf("@") == -1))
                System.out.println("No se permite el valor '\u00ef\u00bf\u00bd' o falta el caracter '@' en el campo Email (EA)");
            else{
                if (valorTemporal.equals(""))
                    System.out.println("Este campo es obligatorio");
                else
                    System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 128 caracteres");
            }

            valorTemporal = pedirDatos("Email (EA) (m\u00ef\u00bf\u00bdx 128): ");
        }
        plantilla = plantilla + ", EA=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("NIF / NIE responsable (OID.1.3.6.x AEAT) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("NIF / NIE responsable (OID.1.3.6.x AEAT) (m\u00ef\u00bf\u00bdx 64): ");
        }
        // The attribute key is written as a dotted OID; the same text is used as the property key
        // in the file-based builders.
        plantilla = plantilla + ", 1.3.6.1.4.1.18838.1.1=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Localidad (L) (m\u00ef\u00bf\u00bdx 128): ");
        while (valorTemporal.length() > 128 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 128 caracteres");
            valorTemporal = pedirDatos("Localidad (L) (m\u00ef\u00bf\u00bdx 128): ");
        }
        plantilla = plantilla + ", L=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Provincia (ST) (m\u00ef\u00bf\u00bdx 128): ");
        while (valorTemporal.length() > 128 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 128 caracteres");
            valorTemporal = pedirDatos("Provincia (ST) (m\u00ef\u00bf\u00bdx 128): ");
        }
        plantilla = plantilla + ", ST=" + valorTemporal;
        valorTemporal = "";

        System.out.println("");
        System.out.println("La plantilla generada es la siguiente: ");
        System.out.println(plantilla);
        valorTemporal = pedirDatos("\u00ef\u00bf\u00bdEs correcta esta plantilla? (s/n): ");
        if (valorTemporal.equalsIgnoreCase("s")){
            // Type 2 marks this request layout when it reaches requestPKCS10_gestor.
            generarPKCS10(plantilla, 2);
        }
        else{
            controlError("Se ha anulado la operaci\u00ef\u00bf\u00bdn");
            menuPKCS10_teclado();
        }
    }

    /**
     * Builds the DN for the type-3 request: the organisation name goes in O, three fixed OU values
     * follow, then CN, the CIF qualifier, the responsible person, the serial number and the
     * dotted-OID attribute. This layout has no email, locality or province.
     */
    private static void generarPKCS10_teclado_ent_serv(){
        String valorTemporal = "";
        System.out.println("");
        System.out.println("Vaya insertando los valores que se van solicitando:");
        String plantilla = "C=ES";
        valorTemporal = pedirDatos("Raz\u00ef\u00bf\u00bdn social (O) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("Raz\u00ef\u00bf\u00bdn social (O) (m\u00ef\u00bf\u00bdx 64): ");
        }
        plantilla = plantilla + ", O=" + valorTemporal;

        // Cadenas fijas en OU
        String orgaUnit = "Condiciones de uso en www.ca-provider.example nola erabili jakiteko";
        // These fixed OU values match the type-2 ones except for the second value.
        plantilla = plantilla + ", OU=" + orgaUnit;
        orgaUnit = "Entitatearen ziurtagiria - Certificado de entidad";
        plantilla = plantilla + ", OU=" + orgaUnit;
        orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
        plantilla = plantilla + ", OU=" + orgaUnit;

        // CN Razón social
        valorTemporal = pedirDatos("Raz\u00ef\u00bf\u00bdn social (CN) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("Raz\u00ef\u00bf\u00bdn social (CN) (m\u00ef\u00bf\u00bdx 64): ");
        }
        plantilla = plantilla + ", CN=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("CIF Organizaci\u00ef\u00bf\u00bdn (dnQualifier -CIF) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("CIF Organizaci\u00ef\u00bf\u00bdn (dnQualifier -CIF) (m\u00ef\u00bf\u00bdx 64): ");
        }
        // The same "-CIF " prefix rule as in the type-2 builder.
        plantilla = plantilla + ", DNQ=-CIF " + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Nombre responsable (GivenName) (m\u00ef\u00bf\u00bdx 16): ");
        while (valorTemporal.length() > 16 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 16 caracteres");
            valorTemporal = pedirDatos("Nombre responsable (GivenName) (m\u00ef\u00bf\u00bdx 16): ");
        }
        plantilla = plantilla + ", GivenName=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("Apellido responsable (SurName) (m\u00ef\u00bf\u00bdx 40): ");
        while (valorTemporal.length() > 40 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 40 caracteres");
            valorTemporal = pedirDatos("Apellido responsable (SurName) (m\u00ef\u00bf\u00bdx 40): ");
        }
        plantilla = plantilla + ", SurName=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("NIF / CIF entidad (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 40 caracteres");
            valorTemporal = pedirDatos("NIF / CIF entidad (m\u00ef\u00bf\u00bdx 64): ");
        }
        plantilla = plantilla + ", Serialnumber=" + valorTemporal;
        valorTemporal = "";
        valorTemporal = pedirDatos("NIF / NIE responsable (OID.1.3.6.x AEAT) (m\u00ef\u00bf\u00bdx 64): ");
        while (valorTemporal.length() > 64 || valorTemporal.equals("")){
            if (valorTemporal.equals(""))
                System.out.println("Este campo es obligatorio");
            else
                System.out.println("El tama\u00ef\u00bf\u00bdo dedicado a este campo no puede ser superior a 64 caracteres");
            valorTemporal = pedirDatos("NIF / NIE responsable (OID.1.3.6.x AEAT) (m\u00ef\u00bf\u00bdx 64): ");
        }
        plantilla = plantilla + ", 1.3.6.1.4.1.18838.1.1=" + valorTemporal;
        valorTemporal = "";

        System.out.println("");
        System.out.println("La plantilla generada es la siguiente: ");
        System.out.println(plantilla);
        valorTemporal = pedirDatos("\u00ef\u00bf\u00bdEs correcta esta plantilla? (s/n): ");
        if (valorTemporal.equalsIgnoreCase("s")){
            // Type 3 is passed on for this layout.
            generarPKCS10(plantilla, 3);
        }
        else{
            controlError("Se ha anulado la operaci\u00ef\u00bf\u00bdn");
            menuPKCS10_teclado();
        }
    }

    /**
     * Reads the type-1 subject fields from a properties file with the keys O, OU, CN, EA, L and ST
     * and joins them in that order after C=ES. For example, a line "CN=App" becomes ", CN=App".
     * Key names are case-sensitive.
     */
    private static void generarPKCS10_fichero_aplicacion(){
        String ficPlantilla = pedirDatos("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
        String plantilla = "";
        boolean existeFichero = false;
        try{
            Properties prop = new Properties();
            File ficheroPlantilla = new File(ficPlantilla);
            FileInputStream fplantilla = null;
            // The assignment and the test happen in one step: existeFichero takes the result of
            // exists, and the stream is opened only when it is true.
            if (existeFichero = ficheroPlantilla.exists())
                fplantilla = new FileInputStream(ficheroPlantilla);
            else{
                controlError("El fichero con la plantilla no existe");
                menuPKCS10_fichero();
                return;
            }

            // Properties.load on an InputStream reads ISO-8859-1 text in key=value form, as
            // defined by the Java library.
            prop.load(fplantilla);
            plantilla = "C=ES";
            String valorTemporal = prop.getProperty("O");
            // The limit is checked on the value as loaded, before trim, so trailing spaces count
            // toward the 64 characters even though they are removed when the value is appended.
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", O=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo O y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            valorTemporal = prop.getProperty("OU");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", OU=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo OU y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("CN");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", CN=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo CN y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("EA");
            // The email check is split in two: presence and length first, then content. A value is
            // appended only when the content test passes.
            if (valorTemporal == null || (valorTemporal.equals("") || valorTemporal.length() > 128)){
                controlError("No se ha encontrado el campo EA y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 128 caracteres");
                menuPKCS10_fichero();
            }
            if ((valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1 || valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1) || valorTemporal.indexOf("@") == -1){
                controlError("No se permite el valor '\u00ef\u00bf\u00bd' o falta el caracter '@' en el campo Email (EA)");
                menuPKCS10_fichero();
            }
            else
                plantilla = plantilla + ", EA=" + valorTemporal.trim();
            valorTemporal = prop.getProperty("L");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 128)
                plantilla = plantilla + ", L=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo L y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 128 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("ST");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 128)
                plantilla = plantilla + ", ST=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo ST y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 128 caracteres");
                menuPKCS10_fichero();
            }

            // The stream is closed only after all the properties have been read from the loaded
            // Properties object.
            fplantilla.close();

            System.out.println("");
            System.out.println("La plantilla generada es la siguiente: ");
            System.out.println(plantilla);
            valorTemporal = pedirDatos("\u00ef\u00bf\u00bdEs correcta esta plantilla? (s/n): ");
            if (valorTemporal.equalsIgnoreCase("s")){
                // Type 1 matches the prompt-based application builder, so both sources produce the
                // same request type.
                generarPKCS10(plantilla, 1);
            }
            else{
                controlError("Se ha anulado la operaci\u00ef\u00bf\u00bdn");
                menuPKCS10_fichero();
            }
        }
        catch (IOException ioe){
            controlError("Problemas con la carga del fichero que contiene la plantilla");
            menuPKCS10_fichero();
        }
    }

    /**
     * The file-based version of the type-2 builder. It reads the keys O, OU, CN, DNQ, GIVENNAME,
     * SURNAME, SERIALNUMBER, EA, the dotted OID, L and ST, and inserts the same three fixed OU
     * values as the prompt version.
     */
    private static void generarPKCS10_fichero_org_admin(){
        String ficPlantilla = pedirDatos("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
        String plantilla = "";
        boolean existeFichero = false;
        try{
            Properties prop = new Properties();
            File ficheroPlantilla = new File(ficPlantilla);
            FileInputStream fplantilla = null;
            if (existeFichero = ficheroPlantilla.exists())
                fplantilla = new FileInputStream(ficheroPlantilla);
            else{
                controlError("El fichero con la plantilla no existe");
                menuPKCS10_fichero();
                return;
            }

            prop.load(fplantilla);
            plantilla = "C=ES";
            String valorTemporal = prop.getProperty("O");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", O=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo O y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            // Cadenas fijas en OU
            String orgaUnit = "Condiciones de uso en www.ca-provider.example nola erabili jakiteko";
            // The fixed OU values are appended before the file's OU, which gives the same
            // attribute order as the prompt-based builder.
            plantilla = plantilla + ", OU=" + orgaUnit;
            orgaUnit = "Administrazio-organo ziurtagiria Certificado de organo administrativo";
            plantilla = plantilla + ", OU=" + orgaUnit;
            orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
            plantilla = plantilla + ", OU=" + orgaUnit;

            // OU Departamento
            valorTemporal = prop.getProperty("OU");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", OU=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo OU y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("CN");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", CN=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo CN y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("DNQ");
            // The DNQ property supplies only the value; the "-CIF " prefix is added here, so the
            // file should not include it.
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", DNQ=-CIF " + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo DNQ y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("GIVENNAME");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 16)
                plantilla = plantilla + ", GivenName=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo GIVENNAME y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 16 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("SURNAME");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 40)
                plantilla = plantilla + ", SurName=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo SURNAME y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 40 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("SERIALNUMBER");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", SerialNumber=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo SERIALNUMBER y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("EA");
            if (valorTemporal == null || (valorTemporal.equals("") || valorTemporal.length() > 128)){
                controlError("No se ha encontrado el campo EA y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 128 caracteres");
                menuPKCS10_fichero();
            }
            if ((valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1 || valorTemporal.indexOf("\u00ef\u00bf\u00bd") != -1) || valorTemporal.indexOf("@") == -1){
                controlError("No se permite el valor '\u00ef\u00bf\u00bd' o falta el caracter '@' en el campo Email (EA)");
                menuPKCS10_fichero();
            }
            else
                plantilla = plantilla + ", EA=" + valorTemporal.trim();
            // The property key is the OID text itself, so the file needs a line starting with this
            // exact dotted string.
            valorTemporal = prop.getProperty("1.3.6.1.4.1.18838.1.1");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", 1.3.6.1.4.1.18838.1.1=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo 1.3.6.1.4.1.18838.1.1 y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("L");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 128)
                plantilla = plantilla + ", L=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo L y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 128 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("ST");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 128)
                plantilla = plantilla + ", ST=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo ST y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 128 caracteres");
                menuPKCS10_fichero();
            }

            fplantilla.close();

            System.out.println("");
            System.out.println("La plantilla generada es la siguiente: ");
            System.out.println(plantilla);
            valorTemporal = pedirDatos("\u00ef\u00bf\u00bdEs correcta esta plantilla? (s/n): ");
            if (valorTemporal.equalsIgnoreCase("s")){
                // Type 2 matches the prompt-based type-2 builder.
                generarPKCS10(plantilla, 2);
            }
            else{
                controlError("Se ha anulado la operaci\u00ef\u00bf\u00bdn");
                menuPKCS10_fichero();
            }
        }
        catch (IOException ioe){
            controlError("Problemas con la carga del fichero que contiene la plantilla");
            menuPKCS10_fichero();
        }
    }

    /**
     * The file-based version of the type-3 builder. It reads the keys O, CN, DNQ, GIVENNAME,
     * SURNAME, SERIALNUMBER and the dotted OID, and adds the type-3 fixed OU values.
     */
    private static void generarPKCS10_fichero_ent_serv(){
        String ficPlantilla = pedirDatos("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
        String plantilla = "";
        boolean existeFichero = false;
        try{
            Properties prop = new Properties();
            File ficheroPlantilla = new File(ficPlantilla);
            FileInputStream fplantilla = null;
            if (existeFichero = ficheroPlantilla.exists())
                fplantilla = new FileInputStream(ficheroPlantilla);
            else{
                controlError("El fichero con la plantilla no existe");
                menuPKCS10_fichero();
                return;
            }

            prop.load(fplantilla);
            plantilla = "C=ES";
            String valorTemporal = prop.getProperty("O");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", O=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo O y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            // Cadenas fijas en OU
            String orgaUnit = "Condiciones de uso en www.ca-provider.example nola erabili jakiteko";
            plantilla = plantilla + ", OU=" + orgaUnit;
            // This second fixed OU has no hyphen, while the prompt-based type-3 builder writes
            // "Entitatearen ziurtagiria - Certificado de entidad".
            orgaUnit = "Entitatearen ziurtagiria Certificado de entidad";
            plantilla = plantilla + ", OU=" + orgaUnit;
            orgaUnit = "Ziurtagiri onartua - Certificado reconocido";
            plantilla = plantilla + ", OU=" + orgaUnit;

            // CN Razón social
            valorTemporal = prop.getProperty("CN");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", CN=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo CN y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("DNQ");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", DNQ=-CIF " + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo DNQ y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("GIVENNAME");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 16)
                plantilla = plantilla + ", GivenName=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo GIVENNAME y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 16 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("SURNAME");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 40)
                plantilla = plantilla + ", SurName=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo SURNAME y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 40 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("SERIALNUMBER");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", SerialNumber=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo SERIALNUMBER y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }
            valorTemporal = prop.getProperty("1.3.6.1.4.1.18838.1.1");
            if (valorTemporal != null && !valorTemporal.equals("") && valorTemporal.length() <= 64)
                plantilla = plantilla + ", 1.3.6.1.4.1.18838.1.1=" + valorTemporal.trim();
            else{
                controlError("No se ha encontrado el campo 1.3.6.1.4.1.18838.1.1 y es obligatorio o su tama\u00ef\u00bf\u00bdo es superior a 64 caracteres");
                menuPKCS10_fichero();
            }

            fplantilla.close();

            System.out.println("");
            System.out.println("La plantilla generada es la siguiente: ");
            System.out.println(plantilla);
            valorTemporal = pedirDatos("\u00ef\u00bf\u00bdEs correcta esta plantilla? (s/n): ");
            if (valorTemporal.equalsIgnoreCase("s")){
                // Type 3 matches the prompt-based type-3 builder.
                generarPKCS10(plantilla, 3);
            }
            else{
                controlError("Se ha anulado la operaci\u00ef\u00bf\u00bdn");
                menuPKCS10_fichero();
            }
        }
        catch (IOException ioe){
            controlError("Problemas con la carga del fichero que contiene la plantilla");
            menuPKCS10_fichero();
        }
    }

    /**
     * Makes a PKCS#10 request for the given DN and type and writes it to a file.
     * requestPKCS10_gestor writes the request into p102, binBase64 converts those bytes into p10,
     * and the file holds p10 between BEGIN and END lines.
     */
    private static void generarPKCS10(String plantilla, int tipo){
        String pathfichero = pedirDatos("Inserte el directorio donde quiere guardar el PKCS10: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero  donde quiere guardar el PKCS10: ");
        // The key size is typed in bits and parsed as an integer. sel stays -1 if the text is not
        // a number.
        String tamano = pedirDatos("Inserte el tama\u00ef\u00bf\u00bdo de las claves en bits: ");
        Integer num = null;
        int sel = -1;
        try{
            num = new Integer(tamano);
            sel = num.intValue();
        }
        catch (NumberFormatException nfe){
            controlError("Debe introducir un n\u00ef\u00bf\u00bdmero.");
            menuPKCS10();
        }
        try{
            ByteArrayOutputStream p10 = new ByteArrayOutputStream();
            ByteArrayOutputStream p102 = new ByteArrayOutputStream();
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
            // The DN, the key size and the type number all go to the container instance of the
            // session, which writes the encoded request into p102.
            int error = cs.requestPKCS10_gestor(plantilla, sel, tipo, p102);
            if (error != 0){
                controlError(error);
                menuPKCS10();
            }
            Miscelanea fun = new Miscelanea();
            // The conversion reads from a copy of p102 and writes the result into p10, which
            // supplies the body of the file.
            fun.binBase64(p102.toByteArray(), p10);
            if (error == 0){
                File salida = new File(pathfichero + nombrefichero);
                FileOutputStream fsalida = new FileOutputStream(salida);
                // Header, body and footer are separated by CRLF, and the header and footer are
                // written as ISO-8859-1 bytes. The finished file reads "-----BEGIN NEW CERTIFICATE
                // REQUEST-----", a CRLF, the converted body, a CRLF and "-----END NEW CERTIFICATE
                // REQUEST-----".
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
        catch (IOException ioe){
            controlError(-1);
        }
        menuPKCS10();
    }

    /**
     * Makes a request from a template file read whole as the DN text, with no field checks or
     * fixed values, and calls requestPKCS10, which takes no type number. The output file is
     * written the same way as in generarPKCS10.
     */
    private static void generarPKCS10_fichero(){
        String pathfichero = pedirDatos("Inserte el directorio donde quiere guardar el PKCS10: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero  donde quiere guardar el PKCS10: ");
        String plantilla = pedirDatos("Inserte el fichero que contiene la plantilla de certificado PKCS10: ");
        String plantillaDefinitiva = "";
        boolean existeFichero = false;
        try{
            File ficheroPlantilla = new File(plantilla);
            if (existeFichero = ficheroPlantilla.exists()){
                FileInputStream fplantilla = new FileInputStream(ficheroPlantilla);
                // The buffer size comes from available(), and the bytes from one read are copied
                // into a ByteArrayOutputStream.
                int tamanoPlantilla = fplantilla.available();
                byte[] datosPlantilla = new byte[tamanoPlantilla];
                fplantilla.read(datosPlantilla);
                ByteArrayOutputStream salidaPlantilla = new ByteArrayOutputStream();
                salidaPlantilla.write(datosPlantilla);
                // toString on the buffer decodes with the platform's default charset, and trim
                // removes surrounding whitespace and a final line break.
                plantillaDefinitiva = salidaPlantilla.toString().trim();
            }
            else
                controlError("El fichero con la plantilla no existe");
        }
        catch (IOException ioe){
            controlError(-1);
        }
        String tamano = pedirDatos("Inserte el tama\u00ef\u00bf\u00bdo de las claves en bits: ");
        Integer num = null;
        int sel = -1;
        try{
            num = new Integer(tamano);
            sel = num.intValue();
        }
        catch (NumberFormatException nfe){
            controlError("Debe introducir un n\u00ef\u00bf\u00bdmero.");
            menuPKCS10();
        }
        try{
            ByteArrayOutputStream p10 = new ByteArrayOutputStream();
            ByteArrayOutputStream p102 = new ByteArrayOutputStream();
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
            // Unlike generarPKCS10, this call passes only the DN text, the key size and the output
            // buffer.
            int error = cs.requestPKCS10(plantillaDefinitiva, sel, p102);
            if (error != 0){
                controlError(error);
                menuPKCS10();
            }

            Miscelanea fun = new Miscelanea();
            fun.binBase64(p102.toByteArray(), p10);
            if (error == 0){
                File salida = new File(pathfichero + nombrefichero);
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
        catch (IOException ioe){
            controlError(-1);
        }
        menuPKCS10();
    }

    /**
     * Takes back the certificate issued for a request. The file is read whole, parsed as an X.509
     * certificate and passed to insertPKCS10, so a file that is not a certificate is stopped by
     * CertificateException before the container is touched.
     */
    private static void recogerPKCS10(){
        String pathfichero = pedirDatos("Inserte el directorio donde est\u00ef\u00bf\u00bd el nuevo certificado: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero donde est\u00ef\u00bf\u00bd el nuevo certificado: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        try{
            File fcertificado = new File(pathfichero + nombrefichero);
            FileInputStream ff = new FileInputStream(fcertificado);
            // The buffer is sized from File.length cast to int and filled by one read call.
            byte[] temp = new byte[(int)fcertificado.length()];
            ff.read(temp);
            ff.close();
            X509Certificate x509cert = new X509Certificate(temp);
            int error = cs.insertPKCS10(x509cert);
            if (error != 0)
                controlError(error);
        }
        catch (CertificateException ce){
            // A parse failure gets a readable message instead of a numeric code.
            controlError("No se ha podido cargar el certificado, el certificado no es correcto");
        }
        catch (IOException ioe){
            controlError(-1);
        }
        menuPKCS10();
    }

    /**
     * Loads a full chain into a newly opened container in fixed order: root CA, ARL, subordinate
     * CA, CRL and end certificate, each from a file in one directory. The directory is asked only
     * while pathElementos is null, so later runs in the same session reuse it.
     */
    private static void iniciarCS(){
        // Path de los ficheros que se incluiran en el CS
        if (pathElementos == null)
            pathElementos = pedirDatos("Introduce el path donde se encuentran los elementos a introducir: ");

        // Mira si acaba con el separador
        if (!pathElementos.endsWith(File.separator))
            pathElementos = pathElementos + File.separator;

        // Mira si existe el path que se pide
        File pathFile = new File(pathElementos);
        // isDirectory is false both for a missing path and for an ordinary file.
        if (!pathFile.isDirectory()){
            resultado = "No existe el directorio indicado";
            operacion = true;
            // Resetting the field makes the next call ask for the directory again instead of
            // reusing the one that failed.
            pathElementos = null;
            menuLog();
        }

        // Inserta el certificado de CA raíz
        iniciarCARAIZ();

        // Inserta la ARL
        iniciarARL();

        // Inserta el certificado de CA subordinada
        iniciarCA();

        // Inserta la CRL
        iniciarCRL();

        // Inserta el certificado final
        iniciarCERT();

        // Back to the session menu, where any message stored by the steps above is shown.
        menuLog();
    }

    /**
     * First step of iniciarCS. insertCACertificateFile receives the saved directory and the typed
     * file name and stores the root CA.
     */
    private static void iniciarCARAIZ(){
        // Obtiene la instancia de GestionContenedorSeguro
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        String caRaiz = pedirDatos("CARa\u00ef\u00bf\u00bdz - Introduce el nombre del fichero que contiene la CA ra\u00ef\u00bf\u00bdz: ");

        int error = cs.insertCACertificateFile(pathElementos, caRaiz);
        if (error != 0){
            controlError(error);
            menuLog();
        }
    }

    /**
     * Loads the ARL file through CargaCRL.loadCRLFile with the session credentials.
     */
    private static void iniciarARL(){
        CargaCRL cargaCRL = new CargaCRL();

        String arl = pedirDatos("ARL - Introduce el nombre del fichero que contiene la ARL: ");

        int error = cargaCRL.loadCRLFile(pathElementos, arl, pathCS, passCS);
        // Besides 0, code 201 is also treated as success here, so that result produces no message.
        if (error != 0 && error != 201){
            controlError(error);
            menuLog();
        }
    }

    /**
     * Third step. It stores the subordinate CA with the same call used for the root,
     * insertCACertificateFile.
     */
    private static void iniciarCA(){
        // Obtiene la instancia de GestionContenedorSeguro
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        String ca = pedirDatos("CA Subordinada - Introduce el nombre del fichero que contiene la CA Subordinada: ");

        int error = cs.insertCACertificateFile(pathElementos, ca);
        if (error != 0){
            controlError(error);
            menuLog();
        }
    }

    /**
     * Fourth step. It loads the CRL file the same way as the ARL step, with the same extra
     * accepted code 201.
     */
    private static void iniciarCRL(){
        CargaCRL cargaCRL = new CargaCRL();

        String crl = pedirDatos("CRL - Introduce el nombre del fichero que contiene la CRL: ");

        int error = cargaCRL.loadCRLFile(pathElementos, crl, pathCS, passCS);
        if (error != 0 && error != 201){
            controlError(error);
            menuLog();
        }
    }

    /**
     * Last step. It stores the end certificate with insertCertificateFile from the same directory.
     */
    private static void iniciarCERT(){
        // Obtiene la instancia de GestionContenedorSeguro
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

        String cert = pedirDatos("Certificado Final - Introduce el nombre del fichero que contiene el Certificado Final: ");

        int error = cs.insertCertificateFile(pathElementos, cert);
        if (error != 0){
            controlError(error);
            menuLog();
        }
    }

    /**
     * Adds or removes the container's TSA certificate. Removal asks for no issuer or serial
     * number, because removeTSACertificate takes no arguments.
     */
    private static void menuTSA(){
        borrarPantalla();

        System.out.println("-----------------------------------------------");
        System.out.println("Time Stamping en " + pathCS);
        System.out.println("-----------------------------------------------");
        System.out.println("");

        System.out.println("1 - Insertar Certificado TSA");
        System.out.println("2 - Eliminar Certificado TSA");
        System.out.println("v - Volver al Menu Anterior");
        System.out.println("x - Salir");
        System.out.println("");

        if (operacion){
            System.err.println("ERROR: " + resultado);
            operacion = false;
        }
        // A rejected entry redraws this screen using the shared one-character rule.
        String teclado = pedirDatos("Elige una opcion: ");
        if (teclado.length() == 0 || teclado.length() > 1){
            resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
            operacion = true;
            menuTSA();
            return;
        }
        switch (teclado.charAt(0)){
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
                resultado = "No se ha elegido una opci\u00ef\u00bf\u00bdn v\u00ef\u00bf\u00bdlida. Pulsado: " + teclado;
                operacion = true;
                menuTSA();
                break;
        }
    }

    /**
     * Reads the TSA certificate file whole and passes its bytes to insertTSACertificate.
     */
    private static void insertarTSA(){
        String pathfichero = pedirDatos("Inserte el directorio donde se encuentra el certificado de TSA: ");
        if (!pathfichero.endsWith(File.separator))
            pathfichero = pathfichero + File.separator;
        String nombrefichero = pedirDatos("Inserte el nombre del fichero que contiene el certificado TSA: ");
        GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
        int error = 0;

        try{
            File fcertificado = new File(pathfichero + nombrefichero);
            FileInputStream file = new FileInputStream(fcertificado);
            // The buffer is sized from File.length cast to int and filled by one read call.
            byte[] cert = new byte[(int)fcertificado.length()];
            file.read(cert);
            file.close();
            error = cs.insertTSACertificate(cert);
        }
        catch (FileNotFoundException fnfe){
            controlError("No se ha encontrado el fichero");
            menuTSA();
        }
        catch (IOException ioe){
            error = -1;
        }

        if (error != 0)
            controlError(error);
        menuTSA();
    }

    private static void eliminarTSA(){
        // Only "s" or "S" removes the certificate; any other answer stores the cancel message.
        String confirma = pedirDatos("\u00ef\u00bf\u00bdDesea eliminar el certificado de TSA? (s/n): ");
        if (confirma.equalsIgnoreCase("s")){
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
            int error = cs.removeTSACertificate();
            if (error != 0)
                controlError(error);
        }
        else
            controlError("Operaci\u00ef\u00bf\u00bdn cancelada");
        menuTSA();
    }

    /**
     * Turns a numeric result code into the pending message. For any code other than -1 the text
     * comes from Error.getError. For -1 a fixed line is printed on stderr at once, resultado keeps
     * its earlier text, and the next menu prints that text after "ERROR:".
     */
    private static void controlError(int queerror){
        operacion = true;
        if (queerror != -1){
            com.belvadex.Error e = new com.belvadex.Error();
            resultado = e.getError(queerror);
        }
        else
            System.err.println("Error: Ha ocurrido un error inexperado. Reinicie la aplicaci\u00ef\u00bf\u00bdn");
    }

    /**
     * Stores a ready-made message and raises the flag, so the next menu drawn shows it.
     */
    private static void controlError(String queerror){
        operacion = true;
        resultado = queerror;
    }

    /**
     * Clears the container path, the password and the elements directory, then ends the JVM. It is
     * also called from pedirDatos and pedirPassword when input ends with nothing read.
     */
    private static void salir(){
        System.out.println("Saliendo...");
        System.out.println("");
        pathCS = null;
        passCS = null;
        pathElementos = null;
        // System.exit does not return, so callers of salir never continue after it.
        System.exit(-1);
    }

    /**
     * Ends the session without leaving the program. The three session fields are cleared and
     * control goes to the main menu, from where option 2 must be used to log in again.
     */
    private static void desconectar(){
        System.out.println("Desconectando...");
        System.out.println("");
        pathCS = null;
        passCS = null;
        pathElementos = null;
        menuPrincipal();
    }

    /**
     * Clears the screen by printing 50 empty lines rather than sending terminal control codes, so
     * earlier output can still be scrolled back to.
     */
    private static void borrarPantalla(){
        int lineCounter = 0;
        while (lineCounter < 50){
            System.out.println();
            lineCounter++;
        }
    }

    /**
     * Prints the question on its own line and reads one line from System.in a byte at a time, up
     * to a line-feed byte (10). Each byte becomes one char: for example, a UTF-8 "é" arrives as
     * the two bytes C3 A9 and is kept as the two chars "Ã©".
     */
    private static String pedirDatos(String pregunta){
        StringBuffer sb = new StringBuffer();
        try{
            System.out.println("");
            System.out.print(pregunta);
            char letra;
            // Only byte 10 ends the line. On input with CRLF endings, "abc\r\n" leaves "abc\r" in
            // the buffer, and the trim at the end removes the '\r'.
            while((letra = (char)System.in.read()) != 10) {
                // read() returns -1 at the end of the input, which the cast turns into (char)-1.
                // With nothing read no answer can come any more, so the program ends.
                if (letra == (char)-1){
                    if (sb.length() == 0)
                        salir();
                    break;
                }
                sb.append(letra);
            }
        }
        catch (IOException ioe){
            // On a read error the trace is printed and whatever was read so far is returned.
            ioe.printStackTrace();
        }
        // trim removes leading and trailing spaces and control characters. For example, "  1 \r"
        // becomes "1", and a line of only spaces becomes "", which the menus reject.
        return sb.toString().trim();
    }

    /**
     * On a console the password is read without showing it. Without one (input from a pipe or a
     * file) it goes through the same read as ordinary data. Either way each byte typed becomes one
     * char, so the same typed password gives the same string.
     */
    private static String pedirPassword(String pregunta){
        String password = "";
        // System.console() is null when standard input or output is redirected, which selects the
        // pedirDatos path.
        if (System.console() != null){
            System.out.println("");
            char[] leido = System.console().readPassword("%s", pregunta);
            // readPassword gives null at the end of input, and the program ends through salir.
            if (leido == null)
                salir();
            // getBytes encodes the typed chars with the platform's default charset, and decoding
            // as ISO-8859-1 turns each byte into one char. For example, on a UTF-8 platform "é"
            // becomes "Ã©", the same string pedirDatos builds from piped input.
            password = new String(new String(leido).getBytes(), java.nio.charset.StandardCharsets.ISO_8859_1).trim();
        }
        else
            password = pedirDatos(pregunta);
        return password;
    }

    /**
     * Entry point. Command-line arguments are ignored, and everything runs from the main menu on
     * the calling thread.
     */
    public static void main(String[] args)
    {
        menuPrincipal();

    }

}
