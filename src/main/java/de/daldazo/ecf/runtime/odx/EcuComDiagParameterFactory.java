package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDRequestParameter;
import asam.d.MCDResponseParameter;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Erzeugt zu einem MCD-Parameter das passende ECF-Parameterobjekt, abhaengig vom MCD-Parametertyp.
 */
public final class EcuComDiagParameterFactory {

	private static final Log LOG = LogFactory.getLog(EcuComDiagParameterFactory.class);

	private EcuComDiagParameterFactory() {
	}

	/**
	 * Structure, multiplexer, field and end-of-PDU parameters become complex parameters, a table
	 * becomes a table parameter, texttable and key parameters become texttable parameters, all
	 * others simple parameters.
	 * 
	 * @param parentDiagRequest
	 *            Request, zu dem der Parameter gehoert
	 * @param mcdRequestParameter
	 *            MCD-Parameter
	 * @return der Request-Parameter
	 * @throws EcuComException
	 *             3019, wenn der Typ des MCD-Parameters nicht ermittelt werden kann
	 */
	public static IEcuComDiagRequestParameter createRequestParameter(final IEcuComDiagRequest parentDiagRequest,
			final MCDRequestParameter mcdRequestParameter) throws EcuComException {
		final int type;
		try {
			type = mcdRequestParameter.getType();
		} catch (final MCDException ex) {
			LOG.error("Typ des Request-Parameters konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3019);
		}

		switch (type) {
		case 15: // FIELD
		case 16: // MULTIPLEXER
		case 17: // STRUCTURE
		case 22: // END_OF_PDU
			return new EcuComDiagRequestParameterComplex(parentDiagRequest, mcdRequestParameter);
		case 23: // TABLE
			return new EcuComDiagRequestParameterTable(parentDiagRequest, mcdRequestParameter);
		case 18: // TEXTTABLE
		case 25: // KEY
			return new EcuComDiagRequestParameterTexttable(parentDiagRequest, mcdRequestParameter);
		default:
			return new EcuComDiagRequestParameterSimple(parentDiagRequest, mcdRequestParameter);
		}
	}

	/**
	 * Field and end-of-PDU parameters become field parameters, structure, multiplexer and table
	 * parameters complex parameters, all others simple parameters.
	 * 
	 * @param parentDiagResponse
	 *            Response, zu der der Parameter gehoert
	 * @param mcdResponseParameter
	 *            MCD-Parameter
	 * @return der Response-Parameter
	 * @throws EcuComException
	 *             3033, wenn der MCD-Parameter nicht gekapselt werden kann
	 */
	public static IEcuComDiagResponseParameter createResponseParameter(final IEcuComDiagResponse parentDiagResponse,
			final MCDResponseParameter mcdResponseParameter) throws EcuComException {
		final int type;
		try {
			type = mcdResponseParameter.getType();
		} catch (final MCDException ex) {
			LOG.error("Typ des Response-Parameters konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3033);
		}

		switch (type) {
		case 15: // FIELD
		case 22: // END_OF_PDU
			return new EcuComDiagResponseParameterField(parentDiagResponse, mcdResponseParameter);
		case 16: // MULTIPLEXER
		case 17: // STRUCTURE
		case 23: // TABLE
			return new EcuComDiagResponseParameterComplex(parentDiagResponse, mcdResponseParameter);
		default:
			return new EcuComDiagResponseParameterSimple(parentDiagResponse, mcdResponseParameter);
		}
	}
}
