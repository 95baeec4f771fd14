package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Element einer Texttabelle.
 */
public interface IEcuComDiagTextTableElement {

	/**
	 * @return der Langname (Wert) des Elements
	 */
	String getLongName();

	/**
	 * @return die Text-ID des Elements oder <code>null</code>
	 */
	String getTextID();
}
