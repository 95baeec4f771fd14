/*
 * Runs the KWP1281 clear-diagnostic-information service once per executeSync call and records
 * whether it succeeded. The job status code is copied from the service status, and isSuccessful
 * returns true only when that status was OKAY on the last run.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IClearDiagnosticInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Konkrete Abbildung des Jobs ClearDiagnosticInformation mit dem Dienst ClearDiagnosticInformation.
 *
 */
public class ClearDiagnosticInformation extends EcuComJobKWP1281 implements IClearDiagnosticInformation {

    private static final Log LOG = LogFactory.getLog(ClearDiagnosticInformation.class);

    /**
     * Reset to false at the start of every run, so a failed service creation or a negative reply
     * leaves it false.
     */
    private boolean success;

    /**
     * Konstruktor. Erzeugt eine Instanz, die ihrer direkten übergeordneten Instanz zugeordnet wird.
     *
     * @param parentLogicalLink
     *            die Instanz des übergeordneten Elements
     * @throws EcuComException
     *             falls ein Laufzeitfehler (Exception) erkannt wurde
     */
    protected ClearDiagnosticInformation(final EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync() {

        success = false;
        if (JobLogger.isActive()) {
            LOG.info("JOB: ClearDiagnosticInformation");
            LOG.info("   No Arguments");
        }

        // The fully qualified name is required because the service class has the same simple name
        // as this job class.
        de.daldazo.ecf.services.kwp1281.ClearDiagnosticInformation clearDTC;
        try {
            clearDTC = (de.daldazo.ecf.services.kwp1281.ClearDiagnosticInformation) getLogicalLink()
                    .createEcuComService(de.daldazo.ecf.services.kwp1281.ClearDiagnosticInformation.class
                            .getSimpleName());
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Creation failure ends with status 3 and success still false, without any
            // communication.
            setJobStatusCode(3);

            setJobStatus();
            return;
        }

        // Dienst beauftragen
        clearDTC.executeSync();

        // success nur true, wenn Dienst positiv ausgeführt wurde
        success = clearDTC.getServiceStatusCode() == EcuComErrors.OKAY;

        // Both success and the job code come from the service status, so isSuccessful is true
        // exactly when this code is OKAY.
        setJobStatusCode(clearDTC.getServiceStatusCode());

        setJobStatus();
    }

    @Override
    @JobResult
    public boolean isSuccessful() {
        // Result of the last executeSync; it is false before any run because boolean fields
        // default to false.
        return success;
    }
} // End of: ClearDiagnosticInformation
