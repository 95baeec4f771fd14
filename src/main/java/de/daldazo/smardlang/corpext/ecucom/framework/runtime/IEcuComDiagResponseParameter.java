package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Parameter einer Antwort.
 */
public interface IEcuComDiagResponseParameter extends IEcuComDiagObjectInformation {

	/**
	 * @return der Datentyp des Parameters (Code aus {@link EcuComDiagDataType})
	 */
	int getType();

	/**
	 * @return das Wertobjekt des Parameters
	 * @throws EcuComException wenn der Parameter keinen Wert hat
	 */
	IEcuComDiagValue getValue() throws EcuComException;

	/**
	 * @return der Decodierfehler des Parameters oder <code>null</code>
	 */
	IEcuComDiagError getDataError();

	/**
	 * @return die Semantik des Parameters, leer wenn nicht vorhanden
	 */
	String getSemantic();
}
