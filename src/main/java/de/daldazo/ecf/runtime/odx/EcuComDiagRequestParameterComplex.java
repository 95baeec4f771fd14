/*
 * Wraps a request parameter that contains further parameters and rebuilds its child list from the
 * MCD parameter on every getParameters call. size, getParameterByIndex and getParameterByName each
 * start their own rebuild, so two calls never share child objects. Children are made by
 * EcuComDiagParameterFactory against the parent request, so a nested complex child builds its own
 * children the same way. getParameters turns any failure into an empty list and records only MCD
 * failures as the last error. The lookup methods throw 1001 for a bad argument and 3020 for an
 * unknown name.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDParameter;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Request-Parameter, der selbst Parameter enthaelt (Struktur, Multiplexer, Feld). Die enthaltenen
 * Parameter werden bei jedem Aufruf von {@link #getParameters()} neu aus dem MCD-Parameter erzeugt.
 */
public class EcuComDiagRequestParameterComplex extends EcuComDiagRequestParameter implements
		IEcuComDiagRequestParameterComplex {

	private static final Log LOG = LogFactory.getLog(EcuComDiagRequestParameterComplex.class);

	protected EcuComDiagRequestParameterComplex(final IEcuComDiagRequest parentDiagRequest,
			final MCDParameter mcdParameterReference) throws EcuComException {
		super(parentDiagRequest, mcdParameterReference);
	}

	protected EcuComDiagRequestParameterComplex(final IEcuComDiagRequest parentDiagRequest,
			final MCDParameter mcdParameterReference, final String shortName, final String longName,
			final String textId, final String description) throws EcuComException {
		super(parentDiagRequest, mcdParameterReference, shortName, longName, textId, description);
	}

	/**
	 * Erzeugt die enthaltenen Parameter aus den MCD-Parametern dieses Parameters. Children are
	 * attached to the parent request, as in the table row.
	 * 
	 * @return die enthaltenen Parameter
	 * @throws EcuComException
	 *             3018 bei einem MCD-Fehler
	 */
	protected List<IEcuComDiagRequestParameter> createParameterList() throws EcuComException {
		final List<IEcuComDiagRequestParameter> diagParameterList = new ArrayList<IEcuComDiagRequestParameter>();
		try {
			// The wrapped parameter must be an MCDRequestParameter, or this cast throws a
			// ClassCastException, which is not caught here.
			final MCDRequestParameters mcdRequestParameters = ((MCDRequestParameter) getMcdParameter()).getParameters();
			for (int i = 0; i < mcdRequestParameters.getCount(); i++) {
				// Children come out in MCD index order 0 to count-1. An EcuComException from the
				// factory, such as 3019 for an unreadable child type, passes through unchanged,
				// since only MCDException is caught below.
				diagParameterList.add(EcuComDiagParameterFactory.createRequestParameter(getParentRequest(),
						mcdRequestParameters.getItemByIndex(i)));
			}
			return diagParameterList;
		} catch (final MCDException ex) {
			LOG.error("Fehler bei Initialisierung der Parameter fuer <" + getShortName() + ">: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3018);
		}
	}

	/**
	 * Both failure paths return an empty list; only an EcuComMcdException sets the last error, as in
	 * EcuComDiagRequest.
	 */
	@Override
	public List<IEcuComDiagRequestParameter> getParameters() {
		// Clearing first means a build that succeeds leaves no error from an earlier call.
		resetLastError();
		try {
			return Collections.unmodifiableList(createParameterList());
		} catch (final EcuComMcdException ex) {
			LOG.error("Fehler bei Erstellung der Request-Parameter: " + ex.getMessage());
			setLastError(new EcuComDiagError(ex));
			return Collections.unmodifiableList(new ArrayList<IEcuComDiagRequestParameter>());
		} catch (final EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			return Collections.unmodifiableList(new ArrayList<IEcuComDiagRequestParameter>());
		}
	}

	@Override
	public IEcuComDiagRequestParameter getParameterByName(final String shortName) throws EcuComException {
		// Both null and "" are rejected with code 1001 before any child list is built.
		if ((shortName == null) || (shortName.length() == 0)) {
			LOG.error("Argument <shortName> ist ungueltig");
			throw new EcuComArgumentException("Argument <shortName> ist ungueltig.", 1001);
		}

		// The first exact, case-sensitive match wins.
		for (final IEcuComDiagRequestParameter p : getParameters()) {
			// Calling equals on the argument, not on the child, copes with a child whose short
			// name could not be read and is null.
			if (shortName.equals(p.getShortName())) {
				return p;
			}
		}
		// An empty list from a failed build also ends here, so a build failure is reported as
		// 3020, not as its own error.
		LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden: " + shortName);
		throw EcuComMcdExceptionFactory.createEcuComMcdException(new EcuComException(
				"Parameter fuer einen MCD-Service/Job nicht vorhanden: " + shortName), 3020);
	}

	@Override
	public IEcuComDiagRequestParameter getParameterByIndex(final int index) throws EcuComException {
		final List<IEcuComDiagRequestParameter> parameters = getParameters();
		// With three children, -1 and 3 are rejected with 1001, and 0 to 2 are accepted.
		if ((index < 0) || (index >= parameters.size())) {
			LOG.error("Argument <" + index + "> ist ungueltig");
			throw new EcuComArgumentException("Argument <" + index + "> ist ungueltig.", 1001);
		}
		return parameters.get(index);
	}

	@Override
	public int size() {
		// A failed build gives 0 here, because getParameters returns an empty list instead of
		// throwing.
		return getParameters().size();
	}
}
