/*
 * Shared integer result codes that the verification methods return: OK (0) is success, and each
 * non-zero value names a failure, in the ranges 10xx, 12xx and 13xx.
 */
package com.belvadex.constanteserrores;

/**
 * Clase que contienen los distintos errores del sistema.
 * 
 */
public class ConstantesErrores
{
    /**
     * Callers compare against this; methods start with OK and keep it when every step succeeds.
     */
    public static int OK             = 0;
    
    public static int PK_NOENC       = 1001;
    
    public static int NO_REQCHAIN    = 1002;
    
    public static int NO_FIRMADIGITAL = 1004;
    
    public static int NO_OCSPSIGNING = 1005;
    
    public static int NO_NONREPUDIATION = 1006;
    
    public static int CONN_REFUSED   = 1007;
    
    public static int NO_OCSPCHAIN  = 1043;
    
    public static int ERR_VERIFYING_OCSP_SIGN = 1009;    
    
    public static int CERT_ENTRADA_ERR = 1010;

    public static int NO_OCSP_CA_EN_KS = 1011;
    
    public static int FIRMA_CADENA_INC = 1012;
    
    public static int RESPONSE_INCORRECTA = 1013;
    
    public static int URL_INCORRECTA = 1014;
    
        
    public static int CERT_REV       = 1201;
    
    public static int SIGN_ERR       = 1202;
    
    public static int NO_DIGITALSIGN = 1203;
    
    public static int ERR_VERIFYINGSIGN = 1204;
    
    public static int NO_ASN1_OBJECT = 1205;
    
    public static int INCORRECT_P7  = 1206;
    
    /**
     * Returned when the QCStatements extension is absent or fails to parse.
     */
    public static int NO_EUCOMPLIANCE = 1301;
    
    /**
     * Returned when DER or PKCS#7 input cannot be parsed or read.
     */
    public static int CERT_IN_INCORRECT = 1302;
    
}
