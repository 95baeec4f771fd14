package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDParameter;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterSimple;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Unstrukturierter Response-Parameter; sein Wert wird beim Erzeugen aus dem MCD-Parameter
 * uebernommen.
 */
public class EcuComDiagResponseParameterSimple extends EcuComDiagResponseParameter implements
		IEcuComDiagResponseParameterSimple {

	private static final Log LOG = LogFactory.getLog(EcuComDiagResponseParameterSimple.class);

	/** Wert des Parameters */
	private final EcuComDiagValueReadOnly diagValue;

	/**
	 * @throws EcuComException
	 *             3033, wenn der Wert des MCD-Parameters nicht gelesen werden kann
	 */
	public EcuComDiagResponseParameterSimple(final IEcuComDiagResponse parentDiagResponse,
			final MCDParameter mcdParameterReference) throws EcuComException {
		super(parentDiagResponse, mcdParameterReference);
		try {
			diagValue = new EcuComDiagValueReadOnly(getMcdParameter().getValue(), getMcdParameter().getValueRangeInfo());
		} catch (final MCDException ex) {
			LOG.error("Fehler bei der Erstellung eines Response-Parameters: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3033);
		}
	}

	/**
	 * Null means the value could not be read; the value's error is then the last error.
	 */
	@Override
	public Object getValueAsObject() {
		resetLastError();
		final Object value = diagValue.getValue();
		if (value == null) {
			LOG.error("Fehler beim Lesen des Werts: " + getShortName());
			setLastError(diagValue.getLastError());
		}
		return value;
	}

	@Override
	public String getValueAsString() {
		return diagValue.getValueAsString();
	}
}
