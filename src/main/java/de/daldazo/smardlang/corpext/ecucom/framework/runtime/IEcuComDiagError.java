package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Fehlerinformation eines Diagnoseobjekts (MCD-Fehlercode und herstellerspezifische Beschreibung).
 */
public interface IEcuComDiagError {

	/**
	 * @return der MCD-Fehlercode, 0 wenn kein Fehler vorliegt
	 */
	int getMcdErrorCode();

	/**
	 * @return die Kurzbeschreibung des MCD-Fehlercodes
	 */
	String getMcdErrorCodeDescription();

	/**
	 * @return die Kurzbeschreibung des herstellerspezifischen Fehlercodes
	 */
	String getMcdVendorErrorCodeDescription();
}
