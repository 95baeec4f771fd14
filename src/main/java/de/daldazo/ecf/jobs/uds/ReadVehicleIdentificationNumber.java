/*
 * Reads the vehicle identification number from a UDS control unit as a synchronous job.
 * executeJobSync builds the two-byte data identifier F1 90 and sends it through a ReadDataById
 * service on the parent logical link. It then checks that the collected reply starts with 0x62
 * followed by that same identifier. The bytes after this header become the string value of one
 * parameter inside one response, returned in an unmodifiable list. The job status is copied from
 * the service on failure and set to OKAY on a matching reply; the request object built in the
 * constructor is handed out only by getRequest.
 */
package de.daldazo.ecf.jobs.uds;

import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.runtime.generic.EcuComDiagRequest;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponse;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple;
import de.daldazo.ecf.services.uds.ReadDataById;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadVehicleIdentificationNumber extends EcuComMcdJob implements IEcuComMcdJob {
    private static final Log LOG = LogFactory.getLog(ReadVehicleIdentificationNumber.class);

    private static final String JOB_SHORT_NAME = "ReadVehicleIdentificationNumber";
    private static final String JOB_LONG_NAME = "Read Vehicle Identification Number";
    private static final String JOB_DESC = "Job zum Auslesen der VIN.";

    private static final String REQUEST_SHORT_NAME = "Req_CheckFlashSessions";
    private static final String REQUEST_LONG_NAME = "Request Check Flash Sessions";
    private static final String REQUEST_DESC = "Request zur Ueberpruefung der Flash-Sessions.";

    private static final String RESPONSE_SHORT_NAME = "Res_ReadVehicleIdentificationNumber";
    private static final String RESPONSE_LONG_NAME = "Response Read Vehicle Identification Number";
    private static final String RESPONSE_DESC = "Response zum Lesen der VIN.";

    private static final String RESPONSE_PARAM_SHORT_NAME = "Param_VehicleIdentificationNumber";
    private static final String RESPONSE_PARAM_LONG_NAME = "Vehicle Identification Number";
    private static final String RESPONSE_PARAM_DESC = "Die VIN.";

    /**
     * Created once in the constructor and returned unchanged by getRequest; executeJobSync does
     * not send it.
     */
    private EcuComDiagRequest diagRequest = null;
    /**
     * Each run of executeJobSync creates a new ReadDataById on this link.
     */
    private final EcuComDiagLogicalLinkUDS parentLogicalLink;

    public ReadVehicleIdentificationNumber(EcuComDiagLogicalLinkUDS parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        this.parentLogicalLink = parentLogicalLink;

        diagRequest = new EcuComDiagRequest(REQUEST_SHORT_NAME, REQUEST_LONG_NAME, REQUEST_DESC);
    }

    /**
     * Returns one response holding the decoded VIN parameter on success, or an empty list
     * otherwise; the outcome is reported through the job status code.
     */
    @Override
    public List<IEcuComDiagResponse> executeJobSync() {
        // Low byte of the identifier; it is used both to build the request and to check the
        // identifier echoed in the reply.
        int subID = 0x90;
        byte[] requestMessagePDU;
        byte[] vin = null;
        List<IEcuComDiagResponse> ecuComDiagResponses = new ArrayList<IEcuComDiagResponse>();
        EcuComDiagResponse diagResponse;

        // Reset last error
        resetLastError();

        // Status code 2 is set before the service runs. If the service reports OKAY but the reply
        // header does not match, neither branch below changes it, so the job ends with 2 and an
        // empty list.
        setJobStatusCode(2);

        // DID 0xF190 (VIN)
        requestMessagePDU = new byte[2];

        requestMessagePDU[0] = (byte) 0xF1;
        requestMessagePDU[1] = (byte) subID;

        // A fresh service per call, so the collected bytes always come from this request.
        ReadDataById readDataById = new ReadDataById(parentLogicalLink);
        readDataById.executeSync(requestMessagePDU);
        byte[] collectedBytes = readDataById.getCollectedResponseMessageBytes();

        // The header check needs at least 3 bytes; a shorter or null reply skips the whole block.
        if (readDataById.getJobStatusCode() == EcuComErrors.OKAY) {

            // positive response 0x62 followed by the requested DID
            if (collectedBytes != null && collectedBytes.length >= 3
                    && collectedBytes[0] == 0x62 && collectedBytes[1] == (byte) 0xF1
                    && collectedBytes[2] == (byte) subID) {

                setJobStatusCode(EcuComErrors.OKAY);

                // Everything after the 3-byte header is the VIN. For example, 20 collected bytes
                // give a 17-byte vin; exactly 3 bytes give an empty array and an empty string.
                vin = new byte[collectedBytes.length - 3];
                System.arraycopy(collectedBytes, 3, vin, 0, collectedBytes.length - 3);

                if (vin != null) {
                    ecuComDiagResponses.clear();
                    diagResponse = new EcuComDiagResponse(RESPONSE_SHORT_NAME, RESPONSE_LONG_NAME, RESPONSE_DESC);
                    ecuComDiagResponses.add(diagResponse);

                    // new String(byte[]) decodes with the platform default charset.
                    EcuComDiagResponseParameterSimple<String> ecuComDiagResponseParameterSimple = EcuComDiagResponseParameterSimple.ResponseParamString
                            .create(RESPONSE_PARAM_SHORT_NAME, new String(vin))
                            .longName(RESPONSE_PARAM_LONG_NAME)
                            .description(RESPONSE_PARAM_DESC)
                            .build();
                    diagResponse.addParameter(ecuComDiagResponseParameterSimple);
                }
                // Logs the short name of each response and of each of its parameters.
                for (int t = 0; t < ecuComDiagResponses.size(); t++) {
                    LOG.info("ecuComDiagResponse[" + t + "] = " + ecuComDiagResponses.get(t).getShortName());
                    for (int s = 0; s < ecuComDiagResponses.get(t).getParameters().size(); s++) {
                        LOG.info("parameter[" + s + "] = " + ecuComDiagResponses.get(t).getParameters().get(s).getShortName());
                    }
                }

            }
        } else {
            // The service's error code is passed on, and the list stays empty.
            setJobStatusCode(readDataById.getJobStatusCode());
        }

        // The caller gets a read-only view; on any failure it is empty.
        return Collections.unmodifiableList(ecuComDiagResponses);
    }

    /* (non-Javadoc)
     * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob#getDescription()
     */
    @Override
    public String getDescription() {
        return JOB_DESC;
    }

    /* (non-Javadoc)
     * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob#getLongName()
     */
    @Override
    public String getLongName() {
        return JOB_LONG_NAME;
    }

    @Override
    public IEcuComDiagRequest getRequest() throws EcuComException {
        return diagRequest;
    }

    /* (non-Javadoc)
     * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob#getShortName()
     */
    @Override
    public String getShortName() {
        return JOB_SHORT_NAME;
    }

}
