package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadECUIdentification;
import de.daldazo.ecf.services.kwp2000.WriteDataByLocalIdentifier;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValue;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the ECU-Job "WriteCodingValue" (short coding, service $1A).<br>
 * The coding type and software version are read with ReadECUIdentification, the coding value is
 * written with WriteDataByLocalIdentifier in the record layout of WriteCodingValueLong, and the
 * value is read back for the check.
 */
public class WriteCodingValue extends EcuComJobKWP2000 implements IWriteCodingValue {

    private static final Log LOG = LogFactory.getLog(WriteCodingValue.class);

    /** Largest short coding value the identification reports (23 bits). */
    private static final int CODING_VALUE_MAX = 0x7FFFFF;

    /** Coding value read back after the write; null until a check back has read it. */
    private String codingValueNew;

    protected WriteCodingValue(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * @param fingerprintString fingerprint
     * @param codingValue short coding value, 0 to 8388607
     */
    public void executeSync(String fingerprintString, int codingValue) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: WriteCodingValue");
            LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
            LOG.info("   Argument 'codingValue' = " + codingValue);
        }

        codingValueNew = null;
        setJobStatusCode(0);

        Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);
        if (!fingerprint.isValid()) {
            setJobStatusCodeAndStatus(5);
            return;
        }
        if (codingValue < 0 || codingValue > CODING_VALUE_MAX) {
            setJobStatusCodeAndStatus(6);
            return;
        }

        // The same service object is executed again for the check back.
        ReadECUIdentification readIdent;
        try {
            readIdent = (ReadECUIdentification) getLogicalLink().createEcuComService("ReadECUIdentification");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCodeAndStatus(3);
            return;
        }

        readIdent.executeSync();
        setJobStatusCode(readIdent.getServiceStatusCode());
        if (getJobStatusCode() != 0) {
            setJobStatus();
            return;
        }
        if (readIdent.getResultSets() == 0) {
            // no coding set found
            setJobStatusCodeAndStatus(7);
            return;
        }
        // Only coding type 0x03 and the types 32 to 47 carry a plain short coding value.
        int codingType = readIdent.getCodingType(0);
        if (codingType != 0x03 && (codingType < 32 || codingType > 47)) {
            setJobStatusCodeAndStatus(12);
            return;
        }
        String softwareVersion = readIdent.getVersionSW(0);

        // fingerprint (6), software version (4), coding type (1), coding value (3, big-endian)
        byte[] fingerprintBytes = fingerprint.getAsBytes();
        byte[] data = new byte[14];
        for (int t = 0; t < 6; t++) {
            data[t] = fingerprintBytes[t];
        }
        // The service delivers the version as four characters, each narrowed to its low byte.
        for (int t = 0; t < 4; t++) {
            data[6 + t] = (byte) softwareVersion.charAt(t);
        }
        data[10] = (byte) codingType;
        data[11] = (byte) (codingValue >> 16);
        data[12] = (byte) (codingValue >> 8);
        data[13] = (byte) codingValue;

        WriteDataByLocalIdentifier writeData;
        try {
            writeData = (WriteDataByLocalIdentifier) getLogicalLink().createEcuComService("WriteDataByLocalIdentifier");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCodeAndStatus(3);
            return;
        }
        writeData.executeSync(data);
        setJobStatusCode(2, writeData.getServiceStatusCode());
        if (getJobStatusCode() != 0) {
            setJobStatus();
            return;
        }

        // check back
        readIdent.executeSync();
        setJobStatusCode(readIdent.getServiceStatusCode());
        if (getJobStatusCode() == 0) {
            if (readIdent.getResultSets() == 0) {
                setJobStatusCode(7);
            } else {
                codingValueNew = "" + readIdent.getCodingValue(0);
                if (readIdent.getCodingValue(0) != codingValue) {
                    LOG.error("Codierwert wurde beim Schreiben der Codierung nicht \u00fcbernommen.");
                    setJobStatusCode(75);
                }
            }
        }
        setJobStatus();
    }

    /**
     * @return coding value read back after the write
     */
    @JobResult
    public String getCodingValueNew() {
        return codingValueNew;
    }
}
