/*
 * Builds the child parameter list for one table-row request parameter. When the list is built, it
 * first writes this row's long name into the parent request's table key parameter, then wraps each
 * MCD sub-parameter through EcuComDiagParameterFactory and collects them in MCD index order. Any
 * MCDException raised along the way is logged and rethrown as an EcuComException with code 3018.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDDbParameter;
import asam.d.MCDException;
import asam.d.MCDParameter;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterTexttable;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComDiagRequestParameterTableRow extends EcuComDiagRequestParameterComplex {

	private static final Log LOG = LogFactory.getLog(EcuComDiagRequestParameterTableRow.class);


	/**
	 * Sets parameterType to 14 after the superclass constructor has run, so the value written here
	 * is the one the object keeps.
	 */
	protected EcuComDiagRequestParameterTableRow(final IEcuComDiagRequest parentDiagRequest, final MCDParameter mcdParameterReference) throws EcuComException
	{
		super(parentDiagRequest, mcdParameterReference);
		this.parameterType = 14;
	}

	/**
	 * Unlike the first constructor, this one does not assign parameterType; it passes the explicit
	 * names on to the superclass and then clears the last error.
	 */
	protected EcuComDiagRequestParameterTableRow(final IEcuComDiagRequest parentDiagRequest, MCDParameter mcdParameterReference, 
			String shortName, String longName, String textId, String description) throws EcuComException {
		super(parentDiagRequest, mcdParameterReference, shortName, longName, textId, description);
		resetLastError();
	}

	@Override
	protected List<IEcuComDiagRequestParameter> createParameterList() throws EcuComException {

		// Assumes the wrapped MCD parameter is a request parameter; any other kind fails here with
		// a ClassCastException, which the MCDException handler below does not catch.
		final MCDRequestParameter mcdRequestParameter = (MCDRequestParameter)getMcdParameter();
		final List<IEcuComDiagRequestParameter> diagParameterList = new ArrayList<IEcuComDiagRequestParameter>();

		try {

			// The key parameter is looked up in the database definition of this row's parameter,
			// and its short name is then used to find the matching runtime parameter on the parent
			// request.
			final MCDDbParameter keyParam = mcdRequestParameter.getDbObject().getDbTableKeyParam();

			// set the table key parameter of the parent request to this row's long name
			IEcuComDiagRequest request = (IEcuComDiagRequest)getParentDiagObject();
			IEcuComDiagRequestParameter paramIdent = request.getParameterByName(keyParam.getShortName());
			// The parent's key parameter must be a texttable parameter; otherwise this cast throws
			// a ClassCastException rather than an EcuComException.
			IEcuComDiagRequestParameterTexttable param = (IEcuComDiagRequestParameterTexttable)paramIdent;
			IEcuComDiagValue value = param.getValue();
			value.setValue(getLongName());
			// The value is read, changed and then passed back through setValue, so the parameter
			// gets the new value.
			param.setValue(value);
			
			final MCDRequestParameters mcdRequestParameters = mcdRequestParameter.getParameters();

			for (int i = 0; i < mcdRequestParameters.getCount(); i++) {

				final MCDRequestParameter mcdRequestParameterSub = mcdRequestParameters.getItemByIndex(i);
				// Each child is created against the parent request, not against this row, and is
				// stored at the same index as its MCD sub-parameter.
				final IEcuComDiagRequestParameter diagRequestParameter = EcuComDiagParameterFactory.createRequestParameter(getParentRequest(), mcdRequestParameterSub);
				diagParameterList.add(diagRequestParameter);

			}
			return diagParameterList;
		}
		catch (MCDException ex) {

			LOG.error("Fehler bei Initialisierung der TableRow Parameter fuer einen MCD-Service/Job: " + CommonMcd.mkString(ex));
			// Only MCDException is converted here; runtime exceptions from the casts above
			// propagate unchanged.
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3018);

		}
	}

}
