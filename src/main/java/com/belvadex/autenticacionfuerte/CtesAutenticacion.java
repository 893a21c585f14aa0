/*
 * Holds the string OIDs and DN label prefixes used to recognise certificate profiles. For each
 * profile there is one or more policy OIDs, often a _PREV and current pair, plus the attribute
 * OIDs from which the DNI and CIF values are read. Generic X.500 attribute OIDs and prefixes
 * follow. Every member is public, static and not final, so the values are shared process-wide and
 * can be reassigned by any code. Several values are identical strings, so comparing by value
 * cannot tell those constants apart.
 */
package com.belvadex.autenticacionfuerte;

public class CtesAutenticacion {

	/**
	 * Most Belvadex pairs differ only in the arc after 14777, where the current value adds 100
	 * (4.1 becomes 104.1); EE and CP below do not follow this.
	 */
	public static String OID_POLITICA_BELVADEX_PEP_PREV = "1.3.6.1.4.1.14777.4.1";
	public static String OID_POLITICA_BELVADEX_PEP = "1.3.6.1.4.1.14777.104.1";
	/**
	 * Same value as OID_dnQUALIFIER, so this profile reads its identifier from that attribute.
	 */
	public static String OID_DNI_BELVADEX_PEP ="2.5.4.46";
	
	/**
	 * GV defines only policy values; no DNI or CIF attribute constant is paired with it.
	 */
	public static String OID_POLITICA_BELVADEX_GV_PREV = "1.3.6.1.4.1.14777.7.1";
	public static String OID_POLITICA_BELVADEX_GV = "1.3.6.1.4.1.14777.107.1";
	public static String OID_POLITICA_BELVADEX_CR_PREV = "1.3.6.1.4.1.14777.4.2";
	public static String OID_POLITICA_BELVADEX_CR = "1.3.6.1.4.1.14777.104.2";
	/**
	 * This is the serial-number attribute, the same value as OID_CIF_BELVADEX_OA and the eDNI
	 * fields; the holder's identifier sits in a different attribute than in the PEP profile.
	 */
	public static String OID_DNI_BELVADEX_CR = "2.5.4.5";
	
	public static String OID_POLITICA_BELVADEX_OA_PREV = "1.3.6.1.4.1.14777.4.3";
	public static String OID_POLITICA_BELVADEX_OA = "1.3.6.1.4.1.14777.104.3";
	public static String OID_POLITICA_BELVADEX_SELLO_PREV = "1.3.6.1.4.1.14777.4.4";
	public static String OID_POLITICA_BELVADEX_SELLO = "1.3.6.1.4.1.14777.104.4";
	public static String OID_DNI_BELVADEX_OA = "1.3.6.1.4.1.18838.1.1";
	public static String OID_CIF_BELVADEX_OA = "2.5.4.5";
	
	
	
	public static String OID_POLITICA_BELVADEX_C_PREV = "1.3.6.1.4.1.14777.1.1.1";
	public static String OID_POLITICA_BELVADEX_C = "1.3.6.1.4.1.14777.101.1.1";
	public static String OID_DNI_BELVADEX_C = "2.5.4.46";
	public static String OID_POLITICA_BELVADEX_C_1_PREV = "1.3.6.1.4.1.14777.2.1";
	public static String OID_POLITICA_BELVADEX_C_1 = "1.3.6.1.4.1.14777.102.1";
	public static String OID_DNI_BELVADEX_C_1 = "2.5.4.46";
	public static String OID_POLITICA_BELVADEX_C_2_PREV = "1.3.6.1.4.1.14777.2.6";
	public static String OID_POLITICA_BELVADEX_C_2 = "1.3.6.1.4.1.14777.102.6";
	public static String OID_DNI_BELVADEX_C_2 = "2.5.4.5";
	public static String OID_POLITICA_BELVADEX_PE_PREV = "1.3.6.1.4.1.14777.2.2";
	public static String OID_POLITICA_BELVADEX_PE = "1.3.6.1.4.1.14777.102.2";
	public static String OID_DNI_BELVADEX_PE = "2.5.4.46";
	/**
	 * DNI and CIF share one attribute OID in the PE profile, so both come from the same attribute.
	 */
	public static String OID_CIF_BELVADEX_PE = "2.5.4.46";
	public static String OID_POLITICA_BELVADEX_E_1_PREV = "1.3.6.1.4.1.14777.2.7";
	public static String OID_POLITICA_BELVADEX_E_1 = "1.3.6.1.4.1.14777.102.7";
	public static String OID_DNI_BELVADEX_E_1 = "1.3.6.1.4.1.18838.1.1";
	public static String OID_CIF_BELVADEX_E_1 = "2.5.4.5";
	public static String OID_POLITICA_BELVADEX_E_2_PREV = "1.3.6.1.4.1.14777.2.8";
	public static String OID_POLITICA_BELVADEX_E_2 = "1.3.6.1.4.1.14777.102.8";
	public static String OID_DNI_BELVADEX_E_2 = "1.3.6.1.4.1.18838.1.1";
	public static String OID_CIF_BELVADEX_E_2 = "2.5.4.5";
	public static String OID_POLITICA_BELVADEX_SPJ_PREV = "1.3.6.1.4.1.14777.2.9";
	public static String OID_POLITICA_BELVADEX_SPJ = "1.3.6.1.4.1.14777.102.9";
	public static String OID_DNI_BELVADEX_SPJ = "1.3.6.1.4.1.18838.1.1";
	public static String OID_CIF_BELVADEX_SPJ = "2.5.4.5";
	public static String OID_POLITICA_BELVADEX_ASSE_PREV = "1.3.6.1.4.1.14777.2.4";
	public static String OID_POLITICA_BELVADEX_ASSE = "1.3.6.1.4.1.14777.102.4";
	public static String OID_DNI_BELVADEX_ASSE = "2.5.4.46";
	public static String OID_POLITICA_BELVADEX_ARSSE_PREV = "1.3.6.1.4.1.14777.2.5";
	public static String OID_POLITICA_BELVADEX_ARSSE = "1.3.6.1.4.1.14777.102.5";
	public static String OID_DNI_BELVADEX_ARSSE = "2.5.4.46";
	/**
	 * Here the _PREV value carries the 105 arc and the current value the 5 arc, the reverse of the
	 * PRIV pair below.
	 */
	public static String OID_POLITICA_BELVADEX_EE_PREV = "1.3.6.1.4.1.14777.105.2.1";
	public static String OID_POLITICA_BELVADEX_EE = "1.3.6.1.4.1.14777.5.2.1";
	/**
	 * Unlike the other DNI OIDs, this one sits under the same 14777 arc as the policies.
	 */
	public static String OID_DNI_BELVADEX_EE = "1.3.6.1.4.1.14777.100.2";
	public static String OID_CIF_BELVADEX_EE = "2.5.4.5";
	/**
	 * This value is identical to OID_POLITICA_BELVADEX_PRIV_PREV, so a lookup by policy OID cannot
	 * tell CP_PREV from PRIV_PREV.
	 */
	public static String OID_POLITICA_BELVADEX_CP_PREV = "1.3.6.1.4.1.14777.5.2.2";
	public static String OID_POLITICA_BELVADEX_CP = "1.3.6.1.4.1.14777.5.102.2";
	public static String OID_DNI_BELVADEX_CP = "2.5.4.5";
	
	public static String OID_POLITICA_eDNI_A = "2.16.724.1.2.2.2.4";
	public static String OID_DNI_eDNI_A = "2.5.4.5";
	public static String OID_POLITICA_eDNI_F = "2.16.724.1.2.2.2.3";
	public static String OID_DNI_eDNI_F = "2.5.4.5";

	public static String OID_POLITICA_CAMERFIRMA_CCPF_S = "1.3.6.1.4.1.17326.10.9.2.1.1";
	public static String OID_DNI_CAMERFIRMA_CCPF_S =  "2.5.4.5";
	public static String OID_CIF_CAMERFIRMA_CCPF_S = "1.3.6.1.4.1.17326.30.3";
	public static String OID_POLITICA_CAMERFIRMA_CCPJ_S = "1.3.6.1.4.1.17326.10.9.4.1.1";
	public static String OID_DNI_CAMERFIRMA_CCPJ_S ="1.3.6.1.4.1.18838.1.1";
	public static String OID_CIF_CAMERFIRMA_CCPJ_S = "2.5.4.5";
	
	public static String OID_POLITICA_CAMERFIRMA_CCPF_T = "1.3.6.1.4.1.17326.10.9.2.2.2";
	public static String OID_DNI_CAMERFIRMA_CCPF_T =  "2.5.4.5";
	public static String OID_CIF_CAMERFIRMA_CCPF_T = "1.3.6.1.4.1.17326.30.3";
	public static String OID_POLITICA_CAMERFIRMA_CCPJ_T = "1.3.6.1.4.1.17326.10.9.4.2.2";
	public static String OID_DNI_CAMERFIRMA_CCPJ_T ="1.3.6.1.4.1.18838.1.1";
	public static String OID_CIF_CAMERFIRMA_CCPJ_T = "2.5.4.5";

	
	public static String OID_POLITICA_ANCERT_CCP = "1.3.6.1.4.1.18920.2.1.1.1";
	/**
	 * Same value as OID_O, so this profile takes its CIF from the organisation attribute; it has
	 * no DNI constant.
	 */
	public static String OID_CIF_ANCERT_CCP = "2.5.4.10";
	public static String OID_POLITICA_ANCERT_FEREN = "1.3.6.1.4.1.18920.4.1.1.1";
	/**
	 * FEREN accepts two policy values that share OID_DNI_ANCERT_FEREN.
	 */
	public static String OID_POLITICA_ANCERT_FEREN_V2 = "1.3.6.1.4.1.18920.4.1.1.2.1";
	public static String OID_DNI_ANCERT_FEREN = "2.5.4.5";
	
	public static String OID_POLITICA_ANCERT_NOT = "1.3.6.1.4.1.18920.4.2.1.1";
	public static String OID_DNI_ANCERT_NOT = "2.5.4.5";
	
		
	/**
	 * These ANCERT policies and the FNMT ones below have no identifier attribute constants here.
	 */
	public static String OID_POLITICA_ANCERT_NOT_PERS = "1.3.6.1.4.1.18920.1.1.1.1";
	public static String OID_POLITICA_ANCERT_PERS_JUR = "1.3.6.1.4.1.18920.1.3.1.1";
	
	public static String OID_POLITICA_FNMT = "1.3.6.1.4.1.5734.3.5";
	public static String OID_POLITICA_FNMT_JUR = "1.3.6.1.4.1.5734.3.7";
	
	


	
	public static String OID_GIVENNAME = "2.5.4.42";
	public static String OID_SURNAME = "2.5.4.4";
	public static String OID_O = "2.5.4.10";
	/**
	 * Upper- and lower-case forms of the same DN label prefix, as a plain string search is case
	 * sensitive.
	 */
	public static String STR_O = "O=";
	public static String str_o = "o=";
	public static String OID_CN = "2.5.4.3";
	public static String STR_CN="CN=";
	public static String str_cn="cn=";
	/**
	 * Same value as the DNI OIDs of PEP, C, C_1, PE, ASSE and ARSSE.
	 */
	public static String OID_dnQUALIFIER = "2.5.4.46";
	

	/**
	 * ACA policies share the 16533 arc with OID_SURNAME2_ACA, the only ACA attribute constant.
	 */
	public static String OID_POLITICA_ACA_CORPREC_PFISICA_SOFT="1.3.6.1.4.1.16533.10.6.1";
	public static String OID_POLITICA_ACA_CORPREC_PFISICA="1.3.6.1.4.1.16533.10.5.1";
	public static String OID_POLITICA_ACA_CORPREC_COLEGIADO="1.3.6.1.4.1.16533.10.2.1";
	public static String OID_POLITICA_ACA_CORPREC_EMPLEADO="1.3.6.1.4.1.16533.10.3.1";
	
	public static String OID_SURNAME2_ACA = "1.3.6.1.4.1.16533.30.1";
	
	/**
	 * Same value as OID_POLITICA_CAMERFIRMA_CCPF_T, so matching by value cannot distinguish the
	 * two.
	 */
	public static String OID_POLITICA_CAMERFIRMA_CA = "1.3.6.1.4.1.17326.10.9.2.2.2";
	
	
	
	/**
	 * This pair follows the usual step on the arc after 14777 (5.2.2 to 105.2.2), as does APLIC
	 * below (1.2.2 to 101.2.2).
	 */
	public static String OID_POLITICA_BELVADEX_PRIV_PREV="1.3.6.1.4.1.14777.5.2.2";
	public static String OID_POLITICA_BELVADEX_PRIV="1.3.6.1.4.1.14777.105.2.2";
	
	public static String OID_POLITICA_BELVADEX_APLIC_PREV="1.3.6.1.4.1.14777.1.2.2";
	public static String OID_POLITICA_BELVADEX_APLIC="1.3.6.1.4.1.14777.101.2.2";
	
}
