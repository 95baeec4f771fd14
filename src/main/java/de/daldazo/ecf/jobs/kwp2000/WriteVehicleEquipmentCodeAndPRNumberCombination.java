/*
 * Writes a PR index to the ECU through a WriteDataByIdentifier service under identifier 61860. The
 * argument is never rejected: null or empty becomes "0", and the value is left-padded with zeros
 * to 16 characters and cut to its first 16. It is then converted by FrameworkUtils.ascii2hex and
 * sent. The job status code is 3 when the service cannot be created, and otherwise the service's
 * status code.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByIdentifier;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVehicleEquipmentCodeAndPRNumberCombination;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for job "WriteVehicleEquipmentCodeAndPRNumberCombination"
 */
public class WriteVehicleEquipmentCodeAndPRNumberCombination extends EcuComJobKWP2000 implements IWriteVehicleEquipmentCodeAndPRNumberCombination {

    private final static Log LOG = LogFactory.getLog(WriteVehicleEquipmentCodeAndPRNumberCombination.class);

    protected WriteVehicleEquipmentCodeAndPRNumberCombination(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync(String prIndex) {

        if(JobLogger.isActive()) {
            LOG.info("JOB: WriteVehicleEquipmentCodeAndPRNumberCombination");
            LOG.info("   Argument 'prIndex' = " + prIndex);
        }

        setJobStatusCode(0);

        if (prIndex == null || prIndex.length() <= 0) {
            // Null and empty input count as 0 instead of failing, so the padding below always has
            // a string to work on.
            prIndex = "0";
        }

        // Mit fuehrenden Nullen auf 16 Zeichen auffuellen
        while (prIndex.length() < 16) {
            // Example: "123" grows to "0000000000000123".
            prIndex = "0" + prIndex;
        }

        // Cuts input longer than 16 characters to its first 16; for example, the 20 characters
        // "12345678901234567890" become "1234567890123456", dropping the last 4.
        prIndex = prIndex.substring(0, 16);

        // Convert String to byte-array
        byte[] prIndexData = FrameworkUtils.ascii2hex(prIndex);

        WriteDataByIdentifier writeDataByIdentifier;

        try {
            writeDataByIdentifier = (WriteDataByIdentifier) getLogicalLink().createEcuComService("WriteDataByIdentifier");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">" );
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        writeDataByIdentifier.executeSync(61860, prIndexData);

        setJobStatusCode(writeDataByIdentifier.getServiceStatusCode());
        setJobStatus();
    }
}
