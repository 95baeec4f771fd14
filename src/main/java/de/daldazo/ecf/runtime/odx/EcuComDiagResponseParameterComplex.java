/*
 * Wraps an MCD response parameter that has child parameters and exposes those children as ECF
 * response parameters. getParameters builds the child list through EcuComDiagParameterFactory and
 * caches it. Lookup by name, lookup by index and size all read that same list. Whichever of them
 * is called first triggers the MCD read of the children.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDParameter;
import asam.d.MCDResponseParameters;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterComplex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Response-Parameter, der selbst Parameter enthaelt (Struktur, Multiplexer, Tabelle). Die
 * enthaltenen Parameter werden beim ersten Zugriff aus dem MCD-Parameter erzeugt.
 */
public class EcuComDiagResponseParameterComplex extends EcuComDiagResponseParameter implements
		IEcuComDiagResponseParameterComplex {

	private static final Log LOG = LogFactory.getLog(EcuComDiagResponseParameterComplex.class);

	/**
	 * Null until the first successful read. A failed read leaves it null, so the next call tries
	 * again.
	 */
	private List<IEcuComDiagResponseParameter> diagParameterList = null;

	public EcuComDiagResponseParameterComplex(final IEcuComDiagResponse parentDiagResponse,
			final MCDParameter mcdParameterReference) throws EcuComException {
		super(parentDiagResponse, mcdParameterReference);
	}

	/**
	 * A child the factory cannot wrap is skipped, as in EcuComDiagResponse. A failure to read the
	 * MCD children yields an empty list and sets the last error.
	 */
	@Override
	public List<IEcuComDiagResponseParameter> getParameters() {
		if (diagParameterList == null) {
			try {
				final MCDResponseParameters mcdResponseParameters = getMCDResponseParameter().getParameters();
				final List<IEcuComDiagResponseParameter> parameters = new ArrayList<IEcuComDiagResponseParameter>();
				// A skipped child shifts the later positions. If MCD children 0, 1 and 2 exist and
				// child 1 fails, the list holds children 0 and 2, so getParameterByIndex(1)
				// returns MCD child 2.
				for (int i = 0; i < mcdResponseParameters.getCount(); i++) {
					try {
						parameters.add(EcuComDiagParameterFactory.createResponseParameter(getParentResponse(),
								mcdResponseParameters.getItemByIndex(i)));
					} catch (final EcuComException ex) {
						LOG.error("Fehlerhaften Parameter mit Index " + i + " ignorieren: " + ex.getMessage());
					}
				}
				// The list is cached only after the loop completes. It is unmodifiable, so callers
				// cannot change the shared cache.
				diagParameterList = Collections.unmodifiableList(parameters);
			} catch (final MCDException ex) {
				LOG.error("Fehler bei Initialisierung der Parameter fuer <" + getShortName() + ">: "
						+ CommonMcd.mkString(ex));
				setLastError(new EcuComDiagError(ex));
				// Callers cannot tell this empty list from a parameter that has no children. Only
				// the last error shows that the read failed.
				return Collections.unmodifiableList(new ArrayList<IEcuComDiagResponseParameter>());
			}
		}
		return diagParameterList;
	}

	@Override
	public IEcuComDiagResponseParameter getParameterByName(final String shortName) throws EcuComException {
		// A null or empty name is rejected with code 1001 before getParameters runs, so no MCD
		// read happens for it.
		if ((shortName == null) || (shortName.length() == 0)) {
			LOG.error("Argument <shortName> ist ungueltig");
			throw new EcuComArgumentException("Argument <shortName> ist ungueltig.", 1001);
		}

		// The first exact, case-sensitive match wins.
		for (final IEcuComDiagResponseParameter p : getParameters()) {
			if (shortName.equals(p.getShortName())) {
				return p;
			}
		}
		// This error also arises when the children could not be read, because the search then runs
		// over an empty list.
		LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden: " + shortName);
		throw EcuComMcdExceptionFactory.createEcuComMcdException(new EcuComException(
				"Parameter fuer einen MCD-Service/Job nicht vorhanden: " + shortName), 3020);
	}

	@Override
	public IEcuComDiagResponseParameter getParameterByIndex(final int index) throws EcuComException {
		final List<IEcuComDiagResponseParameter> parameters = getParameters();
		// Valid indexes run from 0 to size minus 1. On an empty list every index fails with code
		// 1001.
		if ((index < 0) || (index >= parameters.size())) {
			LOG.error("Argument <" + index + "> ist ungueltig");
			throw new EcuComArgumentException("Argument <" + index + "> ist ungueltig.", 1001);
		}
		return parameters.get(index);
	}

	@Override
	public int size() {
		// Size can trigger the first read. It returns zero both when there are no children and
		// when the read failed.
		return getParameters().size();
	}
}
