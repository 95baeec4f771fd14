/*
 * Reads a range of EEPROM cells over a KWP1281 logical link using the ReadEEPROMSerial service.
 * executeSync creates the service, runs it synchronously with the start address and cell count,
 * copies the service status into the job status, and on OKAY stores and logs the returned bytes. A
 * failure to create the service sets status 3 and returns early; all paths end with setJobStatus.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadEEPROMSerial;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadEEPROMSerial extends EcuComJobKWP1281 implements IReadEEPROMSerial {
    private static final Log LOG = LogFactory.getLog(ReadEEPROMSerial.class);

    /**
     * Stays null until a successful read and is not cleared at the start of a call, so after a
     * failure it still holds the previous successful result.
     */
    private byte[] data;

    protected ReadEEPROMSerial(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * @param startAddress
     *            Startaddresse ab welcher gelesen werden soll
     * @param numberOfCells
     *            Anzahl der zu lesenden Speicherzellen
     */
    public void executeSync(int startAddress, int numberOfCells) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadEEPROMSerial");
            LOG.info("   Argument 'startAddress' = " + startAddress);
            LOG.info("   Argument 'numberOfCells' = " + numberOfCells);
        }

        de.daldazo.ecf.services.kwp1281.ReadEEPROMSerial readEEPROMSerial;

        try {
            readEEPROMSerial = (de.daldazo.ecf.services.kwp1281.ReadEEPROMSerial)this.getLogicalLink()
                    .createEcuComService("ReadEEPROMSerial");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        // Start address and cell count go to the service unvalidated.
        readEEPROMSerial.executeSync(startAddress, numberOfCells);

        this.setJobStatusCode(readEEPROMSerial.getServiceStatusCode());
        if (readEEPROMSerial.getServiceStatusCode() == EcuComErrors.OKAY) {
            data = readEEPROMSerial.getData();
            // Logged at info level as a hex string on every successful read, whether or not
            // JobLogger is active.
            LOG.info(FrameworkUtils.byteArrayToHexString(data));
        }

        this.setJobStatus();
    }

    @JobResult
    public byte[] getData() {
        // Hands out the stored array itself, not a copy.
        return this.data;
    }
}
