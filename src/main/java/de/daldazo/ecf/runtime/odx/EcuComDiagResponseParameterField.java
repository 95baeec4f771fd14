/*
 * Gives FIELD response parameters, including END-OF-PDU fields, their own type. All child handling
 * comes unchanged from EcuComDiagResponseParameterComplex, and the class adds nothing beyond its
 * constructor.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDParameter;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterField;

/**
 * Response-Parameter vom Typ FIELD (auch END-OF-PDU-Feld); seine Elemente sind die enthaltenen
 * Parameter.
 */
public class EcuComDiagResponseParameterField extends EcuComDiagResponseParameterComplex implements
		IEcuComDiagResponseParameterField {

	public EcuComDiagResponseParameterField(final IEcuComDiagResponse parentDiagResponse,
			final MCDParameter mcdParameterReference) throws EcuComException {
		super(parentDiagResponse, mcdParameterReference);
	}
}
