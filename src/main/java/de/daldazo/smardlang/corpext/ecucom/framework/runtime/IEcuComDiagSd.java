package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Special Data (SD) innerhalb einer SDG.
 */
public interface IEcuComDiagSd extends IEcuComDiagSdgBase {

	/**
	 * @return der Inhalt des SD, ggf. <code>null</code>
	 */
	String getContent();

	/**
	 * @return die Semantik-Information des SD, ggf. <code>null</code>
	 */
	String getSemanticInformation();
}
