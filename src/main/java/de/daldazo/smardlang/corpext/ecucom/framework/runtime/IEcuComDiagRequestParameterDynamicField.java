package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Request-Parameter vom Typ DYNAMIC_FIELD.
 */
public interface IEcuComDiagRequestParameterDynamicField extends IEcuComDiagRequestParameterComplex {

	/**
	 * Legt einmalig den Parametertyp der Feld-Elemente fest, die {@link #addParameter(long)} erzeugt
	 * (11: Text); spätere Aufrufe ändern ihn nicht.
	 *
	 * @param paramType Parametertyp der Feld-Elemente
	 */
	void setParameterTypeOfFieldElements(int paramType);

	/**
	 * Hängt Feld-Elemente vom festgelegten Parametertyp an.
	 *
	 * @param numOfParameters Anzahl der neuen Elemente
	 * @return <code>false</code>, wenn der Typ nicht unterstützt oder die maximale Länge überschritten wird
	 */
	boolean addParameter(long numOfParameters);
}
