package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Namens- und Textinformationen eines Diagnoseobjekts.
 */
public interface IEcuComDiagObjectInformation {

	/**
	 * @return die Beschreibung
	 */
	String getDescription();

	/**
	 * @return der Klartextname (Langform)
	 */
	String getLongName();

	/**
	 * @return die Kurzform des Namens
	 */
	String getShortName();

	/**
	 * @return <code>true</code>, wenn eine Text-ID vorhanden ist
	 */
	boolean isTextIdAvailable();

	/**
	 * @return die Text-ID des Langnamens
	 */
	String getTextID();
}
