/*
 * Writes a fingerprint to the ECU as a KWP2000 job. The argument string is parsed into a
 * Fingerprint2000 and checked, and its bytes are sent through a WriteDataByIdentifier service,
 * created on the job's logical link, under identifier 61848. The job status code ends as 5 for an
 * invalid fingerprint, as 3 when the service cannot be created, and otherwise as the service's own
 * status code.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByIdentifier;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteRepairShopCodeOrTesterSerialNumber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job writes Repair shop code or tester serial number.
 */
public class WriteRepairShopCodeOrTesterSerialNumber extends EcuComJobKWP2000 implements IWriteRepairShopCodeOrTesterSerialNumber {

    private final static Log LOG = LogFactory.getLog(WriteRepairShopCodeOrTesterSerialNumber.class);

    protected WriteRepairShopCodeOrTesterSerialNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(String fingerprintString) {
        if(JobLogger.isActive()) {
            LOG.info("JOB: WriteRepairShopCodeOrTesterSerialNumber");
            LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
        }

        // Resets the status code to 0 before any check; each return path below replaces it.
        setJobStatusCode(0);

        // Fingerprint-Object anlegen und mit Daten fuellen
        Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);

        // A rejected fingerprint ends the job before any service is created, so nothing is sent to
        // the ECU.
        if(!fingerprint.isValid()) {
            setJobStatusCodeAndStatus(5);
            return;
        }

        WriteDataByIdentifier service;

        try {
            service = (WriteDataByIdentifier) getLogicalLink().createEcuComService("WriteDataByIdentifier");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">" );
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        // Sends the fingerprint bytes under identifier 61848; the service's status code then
        // becomes the job's result.
        service.executeSync(61848, fingerprint.getAsBytes());
        this.setJobStatusCodeAndStatus(service.getServiceStatusCode());
    }
}
