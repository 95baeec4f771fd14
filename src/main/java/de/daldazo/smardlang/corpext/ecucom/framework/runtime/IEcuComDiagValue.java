package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Veränderbarer Wert eines Parameters.
 */
public interface IEcuComDiagValue extends IEcuComDiagValueReadOnly {

	/**
	 * @param value der neue Wert
	 * @return <code>true</code>, wenn der Wert gesetzt wurde
	 */
	boolean setValue(String value);

	/**
	 * @param value der neue Wert in Textform
	 * @return <code>true</code>, wenn der Wert gesetzt wurde
	 */
	boolean setValueAsString(String value);
}
