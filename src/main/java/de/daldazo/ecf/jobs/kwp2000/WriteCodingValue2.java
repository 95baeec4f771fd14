package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.CheckService22Availability;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValue2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Write counterpart of ReadECUIdentification2: writes the coding value of the control unit with
 * service $2E (WriteCodingValueS2E, coding value as hex string) when the link uses service $22,
 * otherwise with service $1A (WriteCodingValue, coding value as decimal string).
 */
public class WriteCodingValue2 extends EcuComJobKWP2000 implements IWriteCodingValue2 {

    private static final Log LOG = LogFactory.getLog(WriteCodingValue2.class);

    /** Coding value read back after the write, in the format of the path used. */
    private String codingValueNew;

    protected WriteCodingValue2(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(String fingerprintString, String codingValue) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: WriteCodingValue2");
            LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
            LOG.info("   Argument 'codingValue' = " + codingValue);
        }

        codingValueNew = null;
        setJobStatusCode(0);

        // Settles the link's service $22 flag; nothing is sent when it is already 1.
        CheckService22Availability checkService22;
        try {
            checkService22 = (CheckService22Availability) getLogicalLink().createEcuComService("CheckService22Availability");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCodeAndStatus(3);
            return;
        }
        checkService22.executeSync();

        if (getLogicalLink().getS22().getService22x114() == 1) {
            WriteCodingValueS2E writeS2E;
            try {
                writeS2E = (WriteCodingValueS2E) getLogicalLink().createEcuComJob("WriteCodingValueS2E");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCodeAndStatus(3);
                return;
            }
            // Subsystem index -1 addresses the control unit itself.
            writeS2E.executeSync(fingerprintString, codingValue, -1);
            setJobStatusCode(writeS2E.getJobStatusCode());
            byte[] readBack = writeS2E.getCodingValue();
            if (readBack != null) {
                codingValueNew = FrameworkUtils.hex2ascii(readBack, 0, readBack.length);
            }
        } else if (getLogicalLink().getS22().getService22x114() == 0) {
            int value;
            try {
                value = Integer.parseInt(codingValue);
            } catch (NumberFormatException e) {
                setJobStatusCodeAndStatus(6);
                return;
            }
            WriteCodingValue write1A;
            try {
                write1A = (WriteCodingValue) getLogicalLink().createEcuComJob("WriteCodingValue");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setJobStatusCodeAndStatus(3);
                return;
            }
            write1A.executeSync(fingerprintString, value);
            setJobStatusCode(write1A.getJobStatusCode());
            codingValueNew = write1A.getCodingValueNew();
        } else {
            // Neither service could be settled: the check's own status is reported.
            setJobStatusCode(checkService22.getServiceStatusCode());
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
