package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Unstrukturierter Antwort-Parameter mit einem Wert.
 */
public interface IEcuComDiagResponseParameterSimple extends IEcuComDiagResponseParameter {

	/**
	 * @return der Wert in seinem eigenen Typ
	 */
	Object getValueAsObject();

	/**
	 * @return der Wert als Zeichenkette
	 */
	String getValueAsString();
}
