/*
 * Passes the caller's unlock data for the immobiliser to the UnlockImmobiliser service of the
 * logical link and reports that service's status as the job status. The status is reset to 0
 * first. If the service cannot be created, the job ends with status 3 without sending anything.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IUnlockImmobiliser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends the given unlock data for the immobiliser through the UnlockImmobiliser service.
 * The service's status becomes the job status.
 */
public class UnlockImmobiliser extends EcuComJobKWP2000 implements IUnlockImmobiliser {

    private static final Log LOG = LogFactory.getLog(UnlockImmobiliser.class);

    protected UnlockImmobiliser(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * @param unlockData data sent to the control unit to unlock the immobiliser
     */
    public void executeSync(byte[] unlockData) {
        // The hex dump of the argument is built only while the job logger is active.
        if (JobLogger.isActive()) {
            LOG.info("JOB: UnlockImmobiliser");
            LOG.info("   Argument 'unlockData' = " + FrameworkUtils.byteArrayToHexStringWithSpaces(unlockData));
        }

        setJobStatusCode(0);

        // The service class has the same simple name as this job class, so it is named with its
        // full package here and in the cast.
        de.daldazo.ecf.services.kwp2000.UnlockImmobiliser unlock;
        try {
            unlock = (de.daldazo.ecf.services.kwp2000.UnlockImmobiliser) getLogicalLink()
                    .createEcuComService("UnlockImmobiliser");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Status 3 marks a service that could not be created; setJobStatus publishes it before
            // the early return.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        unlock.executeSync(unlockData);
        // The service's status code is taken over unchanged as the job status.
        setJobStatusCode(unlock.getServiceStatusCode());
        setJobStatus();
    }
}
