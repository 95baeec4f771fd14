/*
 * Writes a vehicle identification number to the ECU by creating a WriteVehicleIdentificationNumber
 * service on the job's logical link and passing the argument to it unchanged. Unlike the other
 * write jobs here, this job neither resets the status code first nor checks the argument, so
 * handling of null or of the length rests with the service. The status code is 3 when the service
 * cannot be created, and otherwise the service's status code.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVehicleIdentificationNumber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for job "WriteVehicleIdentificationNumber"
 */
public class WriteVehicleIdentificationNumber extends EcuComJobKWP2000 implements IWriteVehicleIdentificationNumber {

    private final static Log LOG = LogFactory.getLog(WriteVehicleIdentificationNumber.class);

    protected WriteVehicleIdentificationNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync(String vehicleIdentificationNumber) {

        if(JobLogger.isActive()) {
            LOG.info("JOB: WriteVehicleIdentificationNumber");
            LOG.info("   Argument 'vehicleIdentificationNumber' = " + vehicleIdentificationNumber);
        }

        // The service class has the same simple name as this job class, so it has to be written
        // with its full package name.
        de.daldazo.ecf.services.kwp2000.WriteVehicleIdentificationNumber writeVIN;

        try {
            writeVIN = (de.daldazo.ecf.services.kwp2000.WriteVehicleIdentificationNumber) getLogicalLink()
                    .createEcuComService("WriteVehicleIdentificationNumber");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">" );
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        writeVIN.executeSync(vehicleIdentificationNumber);
        setJobStatusCode(writeVIN.getServiceStatusCode());
        setJobStatus();
    }
}
