/*
 * Runs the life cycle information service once on the job's logical link and keeps its first
 * result as the job result. executeSync clears the result and sets the status to 0, creates the
 * service, runs it and copies its status into the job status. Result set 0 is read only when that
 * status is 0. getLifeCycleData returns the value afterwards. If the service cannot be created,
 * the job ends with status 3.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadLifeCycleInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the life cycle information with service $1A through the ReadLifeCycleInformation service.
 * The service-22 counterpart is ReadLifeCycleInformationS22.
 */
public class ReadLifeCycleInformation extends EcuComJobKWP2000 implements IReadLifeCycleInformation {

    private static final Log LOG = LogFactory.getLog(ReadLifeCycleInformation.class);

    /**
     * Reset at the start of every run, so it is null after a failed run.
     */
    private String lifeCycleData;

    protected ReadLifeCycleInformation(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync() {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadLifeCycleInformation");
            LOG.info("   No Arguments");
        }

        lifeCycleData = null;
        setJobStatusCode(0);

        de.daldazo.ecf.services.kwp2000.ReadLifeCycleInformation readLifeCycle;
        try {
            readLifeCycle = (de.daldazo.ecf.services.kwp2000.ReadLifeCycleInformation) getLogicalLink()
                    .createEcuComService("ReadLifeCycleInformation");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Status 3 marks a framework error while creating the service. setJobStatus is still
            // called before returning, as on the normal path.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        readLifeCycle.executeSync();
        // The service status becomes the job status even when it is an error, so a caller sees the
        // service's own code rather than a generic one.
        setJobStatusCode(readLifeCycle.getServiceStatusCode());
        // A successful service run yields exactly one result set.
        if (readLifeCycle.getServiceStatusCode() == 0 && readLifeCycle.getResultSets() > 0) {
            lifeCycleData = readLifeCycle.getLifeCycleInformation(0);
        }
        setJobStatus();
    }

    /**
     * Null before the first run and after any run whose service status is nonzero or that has no
     * result set.
     */
    @JobResult
    public String getLifeCycleData() {
        return lifeCycleData;
    }
}
