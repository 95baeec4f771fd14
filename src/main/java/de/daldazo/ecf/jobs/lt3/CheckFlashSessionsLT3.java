/*
 * Checks each requested flash session against the ECU: a session is kept only if, for every one of
 * its expected idents, the value read live from the ECU equals one of the values stored for that
 * ident in the diagnostic database. The constructor builds a request with one dynamic field of
 * session names, which callers fill through getRequest before calling executeJobSync.
 * executeJobSync collects the names and passes them to checkExpectedIdents, which runs one data
 * primitive per ident and hands the read value to compareIdentValue. MCDExceptions are recorded
 * with setLastError, and executeJobSync returns an empty list instead of a response whenever
 * isErrorOccurred reports an error.
 */
package de.daldazo.ecf.jobs.lt3;

import asam.d.MCDDataPrimitive;
import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbFlashIdent;
import asam.d.MCDDbFlashIdents;
import asam.d.MCDDbFlashSession;
import asam.d.MCDDbFlashSessions;
import asam.d.MCDDbIdentDescription;
import asam.d.MCDDbLocation;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDException;
import asam.d.MCDLogicalLink;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDValue;
import asam.d.MCDValues;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkLT3;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.generic.EcuComDiagRequest;
import de.daldazo.ecf.runtime.generic.EcuComDiagRequestParameterDynamicField;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponse;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterField;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterDynamicField;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class implementing the MCDJob "CheckFlashSessions".
 *
 */
public class CheckFlashSessionsLT3 extends EcuComMcdJobLT3 implements IEcuComMcdJob {
    private static final Log LOG = LogFactory.getLog(CheckFlashSessionsLT3.class);

    // Definition of the MCDJob
    // ------------------------------------
    private static final String JOB_SHORT_NAME = "CheckFlashSessions";
    private static final String JOB_LONG_NAME = "Check Flash Sessions";
    private static final String JOB_DESC = "Job zur Ueberpruefung der Flash-Sessions gegen die definierten EXPECTED-IDENTS.";

    private static final String REQUEST_SHORT_NAME = "Req_CheckFlashSessions";
    private static final String REQUEST_LONG_NAME = "Request Check Flash Sessions";
    private static final String REQUEST_DESC = "Request zur Ueberpruefung der Flash-Sessions.";

    /**
     * executeJobSync uses this short name to find the field in the request, so changing it changes
     * the parameter name callers must fill.
     */
    private static final String REQUEST_PARAM_SHORT_NAME = "Param_FlashSessions";
    private static final String REQUEST_PARAM_LONG_NAME = "Flash Sessions";
    private static final String REQUEST_PARAM_DESC = "Liste der zu pruefenden Flash-Sessions.";

    private static final String RESPONSE_SHORT_NAME = "Res_CheckFlashSessions";
    private static final String RESPONSE_LONG_NAME = "Response Check Flash Sessions";
    private static final String RESPONSE_DESC = "Response zur Ueberpruefung der Flash-Sessions.";

    /**
     * Reuses the request parameter's short name for the response field that lists the accepted
     * sessions.
     */
    private static final String RESPONSE_PARAM_SHORT_NAME = "Param_FlashSessions";
    private static final String RESPONSE_PARAM_LONG_NAME = "Flash Sessions";
    private static final String RESPONSE_PARAM_DESC = "Liste akzeptierten Flash-Sessions.";
    // ------------------------------------

    // MCDJob attributes
    // ------------------------------------
    private final EcuComDiagLogicalLinkLT3 diagLogicalLink;

    /** The expected request */
    private final EcuComDiagRequest diagRequest;

    /** List of the respective diagnostic responses */
    private final List<IEcuComDiagResponse> ecuComDiagResponses;
    // ------------------------------------

    // Constructor
    // ------------------------------------
    /**
     * This is the constructor of the this class.
     *
     * @param parentLogicalLink diagnostic logical link
     * @throws EcuComException
     */
    public CheckFlashSessionsLT3(final EcuComDiagLogicalLinkLT3 parentLogicalLink) throws EcuComException {
        // Uses the base constructor without an MCDJob reference; this job does its work in
        // executeJobSync and never calls the base class's executeJobAsync.
        super(parentLogicalLink);
        // Kept with its concrete type because checkExpectedIdents needs both getMcdLogicalLink and
        // getMcdServer from it.
        diagLogicalLink = parentLogicalLink;
        // Initialize the request-parameters
        diagRequest = new EcuComDiagRequest(REQUEST_SHORT_NAME, REQUEST_LONG_NAME, REQUEST_DESC);

        // Dynamic field for the list of flash sessions to check
        final EcuComDiagRequestParameterDynamicField dynamicField = new EcuComDiagRequestParameterDynamicField(
                REQUEST_PARAM_SHORT_NAME, REQUEST_PARAM_LONG_NAME, REQUEST_PARAM_DESC);
        // executeJobSync casts each element of this field to IEcuComDiagRequestParameterSimple and
        // reads it with getString, so elements must hold session names as strings.
        dynamicField.setParameterTypeOfFieldElements(11);
        diagRequest.addParameter(dynamicField);

        // Initialize the responses
        ecuComDiagResponses = new ArrayList<IEcuComDiagResponse>();
    }

    // Methods
    // ------------------------------------
    /**
     * This method executes the MCDJob.
     *
     */
    @Override
    public List<IEcuComDiagResponse> executeJobSync() {
        // Clear MCDJob status before new execution of the MCDJob
        resetLastError();
        // The status stays at this value unless execution reaches the success branch, which
        // replaces it with EcuComErrors.OKAY.
        setJobStatusCode(2);
        // Remove all old responses
        ecuComDiagResponses.clear();

        // Read out the request parameters
        final List<String> reqFlashSessionNames = new ArrayList<String>();
        // Always replaced by the result of checkExpectedIdents, which never returns null, even
        // after an exception.
        List<String> resFlashSessionNames = null;
        // getRequest returns the same request object that callers filled, so the names read here
        // are the ones they set.
        final IEcuComDiagRequestParameterDynamicField dynamicField = (IEcuComDiagRequestParameterDynamicField) getRequest()
                .getParameterByName(REQUEST_PARAM_SHORT_NAME);
        // Read out all flash session names to check
        for (int i = 0; i < dynamicField.size(); i++) {
            final IEcuComDiagRequestParameterSimple flashSessionName = (IEcuComDiagRequestParameterSimple) dynamicField
                    .getParameterByIndex(i);
            // Order and duplicates are kept: a name given twice is checked twice and can appear
            // twice in the result.
            reqFlashSessionNames.add(flashSessionName.getString());
        }

        // Check the EXPECTED-IDENTs of the flash sessions
        resFlashSessionNames = checkExpectedIdents(reqFlashSessionNames);

        // Write response data
        if (isErrorOccurred()) {
            // Generate empty list of responses
            final List<IEcuComDiagResponse> emptyList = new ArrayList<IEcuComDiagResponse>();
            emptyList.clear();
            // Any recorded error discards the whole result, including sessions that had already
            // been accepted before the failure.
            return emptyList;
        } else {
            // Generate the response content / create a simple response with one parameter
            final EcuComDiagResponse diagResponse = new EcuComDiagResponse(RESPONSE_SHORT_NAME,
                    RESPONSE_LONG_NAME, RESPONSE_DESC);
            ecuComDiagResponses.add(diagResponse);
            final EcuComDiagResponseParameterField field = new EcuComDiagResponseParameterField(
                    RESPONSE_PARAM_SHORT_NAME, RESPONSE_PARAM_LONG_NAME, RESPONSE_PARAM_DESC);
            diagResponse.addParameter(field);
            // One string element per accepted session, in request order; for a request [A, B, C]
            // where B fails, the field holds A then C.
            for (final String resFlashSessionName : resFlashSessionNames) {
                // Every element has the same short name, so elements are told apart only by their
                // position.
                field.addParameter(EcuComDiagResponseParameterSimple.ResponseParamString.create(
                        "Param_SimpleDefault", resFlashSessionName).build());
            }
            setJobStatusCode(EcuComErrors.OKAY);
            // The returned list is a read-only view of the internal list, so the next execution
            // clears and refills what an earlier caller still holds.
            return Collections.unmodifiableList(ecuComDiagResponses);
        }
    }

    @Override
    public String getDescription() {
        return JOB_DESC;
    }

    @Override
    public String getLongName() {
        return JOB_LONG_NAME;
    }

    @Override
    public IEcuComDiagRequest getRequest() throws EcuComException {
        // The same request instance is returned on every call, so parameter values persist between
        // executions until a caller changes them.
        return this.diagRequest;
    }

    @Override
    public String getShortName() {
        return JOB_SHORT_NAME;
    }

    /**
     * Returns the names of sessions whose expected idents all matched. An MCDException thrown
     * outside the per-ident try ends the loop early; the names accepted up to that point are still
     * returned, but the recorded error makes executeJobSync discard them.
     */
    private List<String> checkExpectedIdents(final List<String> reqFlashSessionNames) {
        final List<String> resFlashSessionNames = new ArrayList<String>();
        resFlashSessionNames.clear();
        try {
            final MCDLogicalLink mcdLogicalLink = diagLogicalLink.getMcdLogicalLink();

            MCDDataPrimitive mcdDataPrimitive;
            int responseState;

            // Flash sessions are looked up in the database location of this link's DB object, not
            // globally.
            final MCDDbLocation mcdDbLocation = mcdLogicalLink.getDbObject().getDbLocation();
            final MCDDbFlashSessions mcdDbFlashSessions = mcdDbLocation.getDbFlashSessions();

            // Check all flash sessions if they fullfill the EXPECTED-IDENT-Conditions
            final int numberOfFlashSessions = reqFlashSessionNames.size();

            String identValueFromEcu;
            // Sessions are checked one at a time in request order; a failure in one session does
            // not stop the checks of the later ones.
            for (int flashSessionIndex = 0; flashSessionIndex < numberOfFlashSessions; flashSessionIndex++) {
                LOG.info("Ueberpruefe FLASH-SESSION = <" + reqFlashSessionNames.get(flashSessionIndex) + ">");
                // An MCDException from this lookup, for example for a name the database does not
                // know, leaves the per-ident try and ends the whole loop through the outer catch.
                final MCDDbFlashSession mcdDbFlashSession = mcdDbFlashSessions
                        .getItemByName(reqFlashSessionNames.get(flashSessionIndex));
                final MCDDbFlashIdents mcdDbFlashIdents = mcdDbFlashSession.getDbExpectedIdents();
                final long noOfDbFlashIdents = mcdDbFlashIdents.getCount();

                // A session is accepted unless an ident fails, so a session with zero expected
                // idents is accepted without any ECU communication.
                boolean discardFlashSession = false;
                // The loop stops at the first failing ident, so later idents of a discarded
                // session are never read from the ECU.
                for (long flashIdentsIndex = 0L; (flashIdentsIndex < noOfDbFlashIdents) && !discardFlashSession; flashIdentsIndex++) {
                    final MCDDbFlashIdent mcdDbFlashIdent = mcdDbFlashIdents.getItemByIndex(flashIdentsIndex);
                    LOG.info("Ueberpruefe EXPECTED-IDENT = <" + mcdDbFlashIdent.getShortName() + ">");

                    // Reset on each pass so the finally block removes only the primitive created
                    // in this iteration.
                    mcdDataPrimitive = null;
                    try {
                        final MCDDbIdentDescription mcdDbIdentDescription = mcdDbFlashIdent.getReadDbIdentDescription();
                        final MCDDbDataPrimitive mcdDbDataPrimitive = mcdDbIdentDescription.getDbDataPrimitive();
                        // A fresh primitive is created for each ident and removed again in the
                        // finally block, whatever the outcome.
                        mcdDataPrimitive = (MCDDataPrimitive) mcdLogicalLink.createDiagComPrimitiveByDbObject(mcdDbDataPrimitive);
                        // The database response parameter tells which parameter of the ECU
                        // response holds the ident value.
                        final MCDDbResponseParameter mcdDbResponseParameter = diagLogicalLink
                                .getMcdServer().getDbResponseParameter(mcdDbIdentDescription);

                        final String compareParameterName = mcdDbResponseParameter.getShortName();
                        LOG.info("Service = <" + mcdDbDataPrimitive.getShortName() + "> ausfuehren");

                        final MCDResult mcdResult = mcdDataPrimitive.executeSync();
                        // A result with an error discards the session but, unlike an exception,
                        // records no last error, so the job as a whole can still succeed.
                        if (!mcdResult.hasError()) {
                            final MCDResponses mcdResponses = mcdResult.getResponses();
                            final long numberOfResponses = mcdResponses.getCount();
                            LOG.info("Anzahl ECU-Responses <" + numberOfResponses + ">");
                            // Only the first response is evaluated
                            for (int j = 0; j < 1; j++) {
                                LOG.info("Auswertung Response " + j);
                                // Only the response at index 0 is read, whatever count was logged
                                // above.
                                final MCDResponse mcdResponse = mcdResponses.getItemByIndex(j);
                                responseState = mcdResponse.getState();
                                // Only a response in state 26625 is evaluated; any other state
                                // discards the session.
                                if (responseState == 26625) {
                                    final MCDResponseParameters mcdResponseParameters = mcdResponse
                                            .getResponseParameters();
                                    final MCDResponseParameter mcdResponseParameter = mcdResponseParameters
                                            .getItemByName(compareParameterName);
                                    final asam.d.MCDValue mcdValue = mcdResponseParameter.getValue();
                                    // A null here means the value's type could not be converted;
                                    // compareIdentValue then matches nothing, because
                                    // String.equals returns false for null, so the session is
                                    // discarded.
                                    identValueFromEcu = CommonMcd.getValueAsString(mcdValue);
                                    if (identValueFromEcu == null) {
                                        LOG.error("Nicht unterstuetzter Response-Parametertyp = <"
                                                + mcdResponseParameter.getType() + ">");
                                        LOG.error("EXPECTED-IDENT-Pruefung ist fehlgeschlagen");
                                    }

                                    // Compare the value with the values stored in the PDX
                                    if (!this.compareIdentValue(mcdDbFlashIdent, identValueFromEcu)) {
                                        // Error in comparison
                                        discardFlashSession = true;
                                    }
                                } else {
                                    LOG.warn("*** NOT ACKNOWLEDGED ***");
                                    LOG.warn("EXPECTED-IDENT-Pruefung ist fehlgeschlagen");
                                    discardFlashSession = true;
                                }
                            }
                        } else {
                            LOG.warn("EXPECTED-IDENT-Pruefung ist fehlgeschlagen");
                            discardFlashSession = true;
                        }
                    } catch (final MCDException ex) {
                        LOG.error("EXPECTED-IDENT-Pruefung ist fehlgeschlagen: " + CommonMcd.mkString(ex));
                        // The recorded error later makes executeJobSync return an empty list for
                        // the whole job, not just discard this session.
                        setLastError(new EcuComDiagError(ex));
                        discardFlashSession = true;
                    } finally {
                        if (mcdDataPrimitive != null) {
                            try {
                                // A failed removal is only logged; it neither discards the session
                                // nor records a last error.
                                mcdLogicalLink.removeDiagComPrimitive(mcdDataPrimitive);
                            } catch (final MCDException ex) {
                                LOG.error("Fehler beim Entfernen des Services: " + CommonMcd.mkString(ex));
                            }
                        }
                    }
                }

                // Check result -> Session accepted or discarded
                if (!discardFlashSession) {
                    // Reached only when every ident matched or the session had no idents.
                    resFlashSessionNames.add(reqFlashSessionNames.get(flashSessionIndex));
                }
            }
        } catch (final MCDException ex) {
            LOG.error("Fehler bei Abfrage der FLASH-SESSIONS: " + CommonMcd.mkString(ex));
            setLastError(new EcuComDiagError(ex));
        }

        // Never null: the list is created at the start of the method and returned even after an
        // outer exception.
        return resFlashSessionNames;
    }

    /**
     * This method compares the IdentValue from ECU with the respective stored IdentValues in the PDX
     *
     * @param mcdDbFlashIdent
     * @param identValueFromEcu
     * @return true if match found, otherwise false
     */
    private boolean compareIdentValue(final MCDDbFlashIdent mcdDbFlashIdent, final String identValueFromEcu) {
        // Check the IDENT-values from ECU with the IDENT-values stored in the PDX
        String identValueString;
        // Succeeds as soon as any stored value matches; with stored values [A, B] and ECU value B,
        // the first comparison fails and the second returns true. An empty value list returns
        // false.
        try {
            final MCDValues identValues = mcdDbFlashIdent.getIdentValues();
            final long identValueCount = identValues.getCount();
            for (long identValueIndex = 0L; identValueIndex < identValueCount; identValueIndex++) {
                final MCDValue identValue = identValues.getItemByIndex(identValueIndex);
                identValueString = CommonMcd.getValueAsString(identValue);
                // Stored values that cannot be converted to a string are logged and skipped; the
                // remaining values are still compared.
                if (identValueString != null) {
                    LOG.info("Ident-Wert vom ECU = <" + identValueFromEcu + ">");
                    LOG.info("Erwarteter Ident-Wert = <" + identValueString + ">");
                    // Exact, case-sensitive comparison of the two string forms produced by
                    // CommonMcd.getValueAsString.
                    if (identValueString.equals(identValueFromEcu)) {
                        LOG.info("Ident-Vergleich erfolgreich");
                        return true;
                    }
                } else {
                    LOG.error("Nicht unterstuetzter Response-Parametertyp = <" + identValue.getDataType() + ">");
                    LOG.error("EXPECTED-IDENT-Pruefung ist fehlgeschlagen");
                }
            }
            return false;
        } catch (final MCDException ex) {
            LOG.error("EXPECTED-IDENT-Pruefung ist fehlgeschlagen: " + CommonMcd.mkString(ex));
            // Besides failing this ident, the recorded error makes executeJobSync return an empty
            // list for the whole job.
            setLastError(new EcuComDiagError(ex));
            return false;
        }
    }
}
