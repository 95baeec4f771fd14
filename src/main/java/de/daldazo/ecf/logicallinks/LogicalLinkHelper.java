package de.daldazo.ecf.logicallinks;

import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDLogicalLinkState;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDValue;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class LogicalLinkHelper.
 */
public class LogicalLinkHelper {

    /** The Constant LOG. */
    private static final Log LOG = LogFactory.getLog(LogicalLinkHelper.class);

    /**
     * Verhindert die Instanziierung.
     */
    private LogicalLinkHelper() throws InstantiationException {
        // Throwing here also stops instantiation through reflection, not only through the private
        // constructor's visibility.
        throw new InstantiationException("Class cannot be instantiated.");
    }

    /**
     * Log ecu responses.
     *
     * @param mcdResult the mcd result
     */
    protected static final void logEcuResponses(final MCDResult mcdResult) {
        try {
            final MCDResponses mcdResponses = mcdResult.getResponses();
            final long numberOfResponses = mcdResponses.getCount();
            LOG.info("Anzahl ECU-Responses <" + numberOfResponses + ">");

            for (int j = 0; j < numberOfResponses; j++) {
                final MCDResponse mcdResponse = mcdResponses.getItemByIndex(j);
                final MCDValue mcdValueResponse = mcdResponse.getResponseMessage();
                final byte[] responseAsByteArray = mcdValueResponse.getBytefield();

                // Responses with an empty byte field are skipped entirely: they are neither
                // checked for acknowledgement nor dumped.
                if (responseAsByteArray.length > 0) {
                    // Response wurde auch von ECU gesendet:
                    // 26625 -- Response acknowledged
                    if (mcdResponse.getState() != 26625) {
                        // A missing acknowledgement only produces a warning; the loop goes on with
                        // the next response.
                        LOG.warn("*** NOT ACKNOWLEDGED ***");
                    }
                    // The hex dump is written only when CommonMcd enables ECU response logging.
                    // The response count and the warnings are logged regardless.
                    if (CommonMcd.isLogEcuResponses()) {
                        LOG.info("\n{--} ECU-Response[" + j + "]:\n"
                                + FrameworkUtils.getBytesAsHexdump(responseAsByteArray, responseAsByteArray.length));
                    }
                }
            }
        } catch (MCDException ex) {
            // An MCDException at any point ends the loop, so responses after the failing one are
            // not logged.
            LOG.error("Fehler beim Logging der ECU-Responses: " + CommonMcd.mkString(ex));
        }
    }

    /**
     * Evaluate whether one and only one response is in the service response and it is an ACK (no error occurred).
     *
     * @param isErrorOccurred Whether an error occurred
     * @param statusCode The status code
     * @param responses A list of responses
     * @return True, if service was ok
     */
    protected static final boolean evaluateCommResult(final boolean isErrorOccurred, final int statusCode,
                                                      final List<IEcuComDiagResponse> responses) {
        // Zunaechst wird geprueft ob Responses ueberhaupt da sind...
        if (responses == null) {
            return false;
        }
        // ...jetzt muss noch geprueft werden ob anzahl der Responses 1 ist.
        if (responses.size() != 1) {
            return false;
        }
        // Success needs all of: exactly one response, no service error, status code 0, and that
        // one response both error-free and acknowledged. Two responses yield false even if both
        // are acknowledged.
        if (isErrorOccurred) {
            return false;
        }
        if (statusCode != 0) {
            return false;
        }
        if (responses.get(0).isErrorOccurred()) {
            return false;
        }
        if (!responses.get(0).isAcknowledged()) {
            return false;
        }
        return true;
    }

    /**
     * Evaluate comm result.
     *
     * @param result the result
     * @return true, if successful
     */
    protected static final boolean evaluateCommResult(final MCDResult result) {
        // Zunaechst wird geprueft ob ein MCDResult ueberhaupt da ist
        if (result == null) {
            return false;

        }
        // ...jetzt muss noch geprueft werden ob anzahl der Responses 1 ist.
        try {
            // The rule matches the list-based overload, applied to MCD objects: exactly one
            // response, no job error, no response error, and response state 26625.
            if (result.getResponses().getCount() != 1) {
                return false;
            }

            // Auf Job-Fehler abfragen...
            if (result.hasError()) {
                return false;
            }

            // Auf Fehler innerhalb der Response abfragen...
            if (result.getResponses().getItemByIndex(0).hasError()) {
                return false;
            }

            // Auf ACK der Response abfragen (26625 -- Response acknowledged)...
            if (result.getResponses().getItemByIndex(0).getState() == 26625) {
                return true;
            }
        } catch (final MCDException e) {
            // Any MCDException while querying counts as failure instead of propagating to the
            // caller.
            return false;
        }
        // Reached when the single response is error-free but its state is not 26625.
        return false;
    }

    /**
     * Log comm result.
     *
     * @param isErrorOccurred the is error occurred
     * @param error the error
     * @param statusCode the status code
     * @param responses the responses
     */
    protected static final void logCommResult(final boolean isErrorOccurred, final IEcuComDiagError error,
                                              final int statusCode, final List<IEcuComDiagResponse> responses) {
        // With null responses nothing else is logged, not even the status code or the service
        // error.
        if (responses == null) {
            // wenn keine Antworten vorhanden sind, sollte zumindest der Fehler geloggt werden
            LOG.error("- Error: Responses are null!");
            return;
        }

        LOG.info("- ServiceStatusCode             : " + statusCode + " (" + EcuComErrors.getErrorName(statusCode) + ")");
        if (error != null) {
            LOG.info("- isErrorOccurred in Service    : " + isErrorOccurred + " ("
                    + error.getMcdErrorCodeDescription() + " / " + error.getMcdVendorErrorCodeDescription() + ")");
        } else {
            LOG.info("- isErrorOccurred in Service    : " + isErrorOccurred);
        }
        LOG.info("- Anzahl Antworten              : " + responses.size());
        // Only the first response is detailed, even when several were received.
        if (responses.size() > 0) {
            if (responses.get(0).getLastError() != null) {
                LOG.info("- isErrorOccurred in Service    : " + responses.get(0).isErrorOccurred() + " ("
                        + responses.get(0).getLastError().getMcdErrorCodeDescription() + " / "
                        + responses.get(0).getLastError().getMcdVendorErrorCodeDescription() + ")");
            } else {
                LOG.info("- isErrorOccurred in Service    : " + responses.get(0).isErrorOccurred());
            }
        }
    }

    /**
     * Log comm result.
     *
     * @param result the result
     */
    protected static final void logCommResult(final MCDResult result) {
        if (result == null) {
            // wenn keine Antworten vorhanden sind, sollte zumindest der Fehler geloggt werden
            LOG.error("- Error: Result ist null!");
            return;
        }

        try {
            final boolean jobHasError = result.hasError();
            LOG.info("- Job-Error?                   : " + jobHasError);
        } catch (final MCDException e) {
            LOG.info("- Job-Error?                   : <unknown>");
        }

        if (result.getError() != null) {
            LOG.info("- Job-Error-Description        : " + result.getError().getCodeDescription() + " / "
                    + result.getError().getVendorCodeDescription());
        }

        // -1 marks a count that could not be read. It is logged as such, and since it is not
        // positive the response details below are skipped.
        long respCount = -1;
        try {
            respCount = result.getResponses().getCount();
        } catch (final MCDException e) {
            // Do nothing
        }
        LOG.info("- Anzahl Antworten             : " + respCount);
        if (respCount > 0) {
            try {
                final boolean respHasError = result.getResponses().getItemByIndex(0).hasError();
                LOG.info("- Response-Error?              : " + respHasError);
            } catch (final MCDException e) {
                LOG.info("- Response-Error?              : <unknown>");
            }
            try {
                final MCDError error = result.getResponses().getItemByIndex(0).getError();
                if (error != null) {
                    LOG.info("- Response-Error-Description   : " + error.getCodeDescription() + " / "
                            + error.getVendorCodeDescription());
                }
            } catch (final MCDException e) {
                LOG.info("- Response-Error-Description       : <unknown>");
            }
        }
    }

    /**
     * Whether selected link is a KLINE Link.
     *
     * @param logicalLinkName Link to check.
     *
     * @return True, if checked Link is a KLINE Link.
     */
    public static boolean isKlineLogicalLink(final String logicalLinkName) {

        // Matching is by case-sensitive suffix; null and any other name give false.
        boolean result = false;

        if (logicalLinkName != null) {
            if (logicalLinkName.endsWith("KWP1281KLINE") || logicalLinkName.endsWith("KWP2000KLINE")
                    || logicalLinkName.endsWith("KWPCOMBIKLINE") || logicalLinkName.endsWith("OBDKLINE")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns internal FC mapping to McDiag Protocol IDs.
     *
     * @param myLogicalLinkName the my logical link name
     * @return the protocol symbol from logical link
     */
    public static final int getProtocolSymbolFromLogicalLink(final String myLogicalLinkName) {

        // A null name returns 0, the same value as any unrecognised name.
        if (myLogicalLinkName == null) {
            return 0;
        }

        // Checks run top-down and the first matching suffix wins. Matching is case-sensitive.
        // KWPCOMBIKLINE and KWP1281KLINE share the value 1. Example: a name ending in KWP2000CAN20
        // gives 5.
        if (myLogicalLinkName.endsWith("KWPCOMBIKLINE")) {
            return 1;
        }

        if (myLogicalLinkName.endsWith("KWP1281KLINE")) {
            return 1;
        }
        if (myLogicalLinkName.endsWith("KWP1281CAN16")) {
            return 2;
        }
        if (myLogicalLinkName.endsWith("KWP2000KLINE")) {
            return 3;
        }
        if (myLogicalLinkName.endsWith("KWP2000CAN16")) {
            return 4;
        }
        if (myLogicalLinkName.endsWith("KWP2000CAN20")) {
            return 5;
        }
        if (myLogicalLinkName.endsWith("KWP2000CANISO")) {
            return 6;
        }

        if (myLogicalLinkName.endsWith("UDS")) {
            return 7;
        }

        // These functional names end in Syste or digits, not UDS, so the UDS check above does not
        // catch them.
        if (myLogicalLinkName.endsWith("AllUDSSyste") || myLogicalLinkName.endsWith("AllEmissRelatUDSSyste")
                || myLogicalLinkName.endsWith("AllUDSDistrSysteVW80127")
                || myLogicalLinkName.endsWith("AllUDSFunctIdentReadVW80125")) {
            return 9;
        }

        if (myLogicalLinkName.endsWith("AllOBDSyste")) {
            return 9;
        }

        if (myLogicalLinkName.endsWith("OBDKLINE")) {
            return 8;
        }

        if (myLogicalLinkName.endsWith("AllOBDSyste")) {
            return 9;
        }

        return 0;
    }

    /**
     * Dekodiert den Inhalt der primitiven Variable <code>pMcdLogicalLinkState</code> in einen lesbaren String.
     *
     * @param pMcdLogicalLinkState Zustand des LogicalLinks
     * @return Lesbarer LinkState
     */
    @Nonnull
    public static final String decodeMcdLogicalLinkState(final int pMcdLogicalLinkState) {

        // Unknown values are shown in upper-case hex, e.g. 773 gives "*** UNKNOWN
        // asam.d.MCDLogicalLinkState ***: 0x305". Negative values appear in two's complement, so
        // -1 shows as 0xFFFFFFFF.
        switch (pMcdLogicalLinkState) {

        // 769 -- MCDLinkState.CREATED
        case 769:
            return "CREATED";

        // 770 -- MCDLinkState.OFFLINE
        case 770:
            return "OFFLINE";

        // 771 -- MCDLinkState.ONLINE
        case 771:
            return "ONLINE";

        // 772 -- MCDLinkState.COMMUNICATION
        case 772:
            return "COMMUNICATION";

        default:
            return "*** UNKNOWN " + MCDLogicalLinkState.class.getName() + " ***: 0x"
                    + Integer.toHexString(pMcdLogicalLinkState).toUpperCase();
        }
    }
}
