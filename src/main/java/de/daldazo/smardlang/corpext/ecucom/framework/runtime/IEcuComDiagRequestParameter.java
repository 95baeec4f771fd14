package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Parameter eines Requests.
 */
public interface IEcuComDiagRequestParameter extends IEcuComDiagObjectInformation {

	/**
	 * @return das Wertobjekt des Parameters
	 * @throws EcuComException wenn der Parameter keinen Wert hat
	 */
	IEcuComDiagValue getValue() throws EcuComException;

	/**
	 * @param value das neue Wertobjekt
	 * @return <code>true</code>, wenn der Wert gesetzt wurde
	 */
	boolean setValue(IEcuComDiagValue value);

	/**
	 * @return der Datentyp des Parameters (Code aus {@link EcuComDiagDataType})
	 */
	int getType();

	/**
	 * @return die Semantik des Parameters, leer wenn nicht vorhanden
	 */
	String getSemantic();
}
