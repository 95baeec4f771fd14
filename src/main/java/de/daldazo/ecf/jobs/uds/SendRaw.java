/*
 * Sends caller-supplied raw bytes over a UDS logical link and keeps the reply. executeSync clears
 * the previous reply and runs a RawService on the parent link. It copies that service's status
 * code into the job and stores the collected response bytes only when the status is OKAY. getData
 * then returns those bytes, or null after a failed or not yet run call. Each executeSync replaces
 * the previous result.
 */
package de.daldazo.ecf.jobs.uds;

import de.daldazo.ecf.jobs.EcuComJob;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.services.uds.RawService;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.ISendRaw;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendRaw extends EcuComJob implements ISendRaw {

    private static final Log LOG = LogFactory.getLog(SendRaw.class);
    /**
     * Holds the reply of the last executeSync call; null before the first call and after any
     * non-OKAY run.
     */
    private byte[] data = null;
    private final EcuComDiagLogicalLinkUDS parentLogicalLink;

    /**
     * makes an instance of {@link de.daldazo.ecf.jobs.uds.SendRaw}
     *
     * @throws de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException
     */
    protected SendRaw(EcuComDiagLogicalLinkUDS parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        this.parentLogicalLink = parentLogicalLink;
        this.data = null;
    }

    public void executeSync(byte[] sendData) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: SendRaw");
            LOG.info("   Argument 'sendData' = " + FrameworkUtils.byteArrayToHexStringWithSpaces(sendData));
        }
        setJobStatusCode(EcuComErrors.OKAY);

        // Cleared first so a failed run cannot leave the previous reply visible through getData.
        data = null;

        RawService rawService = new RawService(this.parentLogicalLink);
        rawService.executeSync(sendData);

        this.setJobStatusCode(rawService.getJobStatusCode());

        // Only an OKAY status from the service publishes the collected bytes.
        if (getJobStatusCode() == EcuComErrors.OKAY) {   //success-case
            data = rawService.getCollectedResponseMessageBytes();
        }
        this.setJobStatus();
    }

    /**
     * Getter
     * @return received response bytes, or null if the job failed
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Constant 0; this job does not tie itself to a service ID.
     */
    public int getServiceID() {
        return 0;
    }

    public int getResponseID() {
        return 0;
    }
}
