package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISpecialWriteCodingValue2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes the coding value like WriteCodingValue2 after a login with SpecialLogin2. The coding
 * value is only written when the login ends with status 0.
 */
public class SpecialWriteCodingValue2 extends EcuComJobKWP2000 implements ISpecialWriteCodingValue2 {

    private static final Log LOG = LogFactory.getLog(SpecialWriteCodingValue2.class);

    /** Coding value read back after the write. */
    private String codingValueNew;

    protected SpecialWriteCodingValue2(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * @param fingerprintString fingerprint
     * @param codingValue coding value as for WriteCodingValue2
     * @param loginCode Anpasscode oder Hilfscode as for SpecialLogin2
     */
    public void executeSync(String fingerprintString, String codingValue, long loginCode) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: SpecialWriteCodingValue2");
            LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
            LOG.info("   Argument 'codingValue' = " + codingValue);
            LOG.info("   Argument 'loginCode' = ********");
        }

        codingValueNew = null;

        SpecialLogin2 login;
        WriteCodingValue2 writeCoding;
        try {
            login = (SpecialLogin2) getLogicalLink().createEcuComJob("SpecialLogin2");
            writeCoding = (WriteCodingValue2) getLogicalLink().createEcuComJob("WriteCodingValue2");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCodeAndStatus(3);
            return;
        }

        login.executeSync(fingerprintString, loginCode);
        setJobStatusCode(login.getJobStatusCode());
        if (getJobStatusCode() == 0) {
            writeCoding.executeSync(fingerprintString, codingValue);
            setJobStatusCode(writeCoding.getJobStatusCode());
            codingValueNew = writeCoding.getCodingValueNew();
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
