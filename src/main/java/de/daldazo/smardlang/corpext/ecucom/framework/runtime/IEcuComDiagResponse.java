package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.List;

/**
 * Antwort eines Steuergeräts auf einen Dienst oder Job.
 */
public interface IEcuComDiagResponse extends IEcuComDiagObjectInformation {

	/**
	 * @return die Parameter der Antwort
	 */
	List<IEcuComDiagResponseParameter> getParameters();

	/**
	 * @param shortName Kurzname des Parameters
	 * @return der Parameter der obersten Ebene mit diesem Namen
	 * @throws EcuComException wenn der Name ungültig oder der Parameter nicht vorhanden ist
	 */
	IEcuComDiagResponseParameter getParameterByName(String shortName) throws EcuComException;

	/**
	 * @param shortNamePath ShortName-Pfad des Parameters, z.B. <code>snpath://P1/P1A[0]/P1AA</code>
	 * @return der Parameter zu dem Pfad
	 * @throws EcuComException wenn der Pfad ungültig oder der Parameter nicht vorhanden ist
	 */
	IEcuComDiagResponseParameter getParameterByPath(String shortNamePath) throws EcuComException;

	/**
	 * @return die Bytes der Antwort-PDU
	 */
	byte[] getCollectedResponseMessageBytes();

	/**
	 * @return der Name der Variante, die die Antwort geliefert hat
	 */
	String getVariantName();

	/**
	 * @return <code>true</code> bei einer positiven Antwort
	 */
	boolean isAcknowledged();

	/**
	 * @return der zuletzt aufgetretene Fehler oder <code>null</code>
	 */
	IEcuComDiagError getLastError();

	/**
	 * @return <code>true</code>, wenn ein Fehler aufgetreten ist
	 */
	boolean isErrorOccurred();

	/**
	 * @return der Decodierfehler der Antwort oder <code>null</code>
	 */
	IEcuComDiagError getDataError();
}
