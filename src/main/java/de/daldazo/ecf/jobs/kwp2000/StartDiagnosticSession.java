package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IStartDiagnosticSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts a diagnostic session through the StartDiagnosticSession service. The service's status
 * becomes the job status.
 */
public class StartDiagnosticSession extends EcuComJobKWP2000 implements IStartDiagnosticSession {

    private static final Log LOG = LogFactory.getLog(StartDiagnosticSession.class);

    protected StartDiagnosticSession(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * @param sessionType session type as accepted by the service (0x83 to 0x86, 0x89)
     */
    public void executeSync(short sessionType) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: StartDiagnosticSession");
            LOG.info("   Argument 'sessionType' = " + sessionType);
        }

        setJobStatusCode(0);

        de.daldazo.ecf.services.kwp2000.StartDiagnosticSession diagSession;
        try {
            diagSession = (de.daldazo.ecf.services.kwp2000.StartDiagnosticSession) getLogicalLink()
                    .createEcuComService("StartDiagnosticSession");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        // An unsupported session type is rejected by the service with status 5 and nothing is sent.
        diagSession.executeSync(sessionType);
        setJobStatusCode(diagSession.getServiceStatusCode());
        setJobStatus();
    }
}
