package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.List;

/**
 * Request eines Dienstes oder Jobs mit seinen Parametern.
 */
public interface IEcuComDiagRequest extends IEcuComDiagObjectInformation {

	/**
	 * @return die Parameter des Requests
	 */
	List<IEcuComDiagRequestParameter> getParameters();

	/**
	 * @param shortName Kurzname des Parameters
	 * @return der Parameter der obersten Ebene mit diesem Namen
	 * @throws EcuComException wenn der Name ungültig oder der Parameter nicht vorhanden ist
	 */
	IEcuComDiagRequestParameter getParameterByName(String shortName) throws EcuComException;

	/**
	 * @param shortNamePath ShortName-Pfad des Parameters, z.B. <code>snpath://P1/P1A[0]/P1AA</code>
	 * @return der Parameter zu dem Pfad
	 * @throws EcuComException wenn der Pfad ungültig oder der Parameter nicht vorhanden ist
	 */
	IEcuComDiagRequestParameter getParameterByPath(String shortNamePath) throws EcuComException;
}
