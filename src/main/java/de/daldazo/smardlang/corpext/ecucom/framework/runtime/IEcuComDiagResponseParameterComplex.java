package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.List;

/**
 * Antwort-Parameter, der selbst Parameter enthält (Struktur, Feld).
 */
public interface IEcuComDiagResponseParameterComplex extends IEcuComDiagResponseParameter {

	/**
	 * @return die enthaltenen Parameter
	 */
	List<IEcuComDiagResponseParameter> getParameters();

	/**
	 * @param shortName Kurzname des Parameters
	 * @return der enthaltene Parameter mit diesem Namen
	 * @throws EcuComException wenn der Name ungültig oder der Parameter nicht vorhanden ist
	 */
	IEcuComDiagResponseParameter getParameterByName(String shortName) throws EcuComException;

	/**
	 * @param index nullbasierte Position
	 * @return der enthaltene Parameter an der Position
	 * @throws EcuComException wenn der Index außerhalb liegt
	 */
	IEcuComDiagResponseParameter getParameterByIndex(int index) throws EcuComException;

	/**
	 * @return die Anzahl der enthaltenen Parameter
	 */
	int size();
}
