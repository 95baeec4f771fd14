package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISpecialLogin2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * KWP2000 counterpart of the KWP1281 SpecialLogin: decodes the login value from the help code with
 * the current date and the fingerprint's workshop and importer codes and logs in with it through
 * the Login job, which tries every access level.
 */
public class SpecialLogin2 extends EcuComJobKWP2000 implements ISpecialLogin2 {

    private static final Log LOG = LogFactory.getLog(SpecialLogin2.class);

    protected SpecialLogin2(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * @param fingerprintString fingerprint
     * @param loginCode Anpasscode oder Hilfscode
     */
    public void executeSync(String fingerprintString, long loginCode) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: SpecialLogin2");
            LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
            LOG.info("   Argument 'loginCode' = ********");
        }

        Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);
        if (!fingerprint.isValid()) {
            setJobStatusCodeAndStatus(5);
            return;
        }

        // Hilfscode mit Datum, Betriebs- und Importeursnummer dekodieren
        int ergebnis = fingerprint.getHelpCode((int) loginCode);

        Login login;
        try {
            login = (Login) getLogicalLink().createEcuComJob("Login");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCodeAndStatus(3);
            return;
        }
        // An access mode outside the Login job's list makes it try every level in turn.
        login.executeSync(fingerprintString, ergebnis, 0L);
        setJobStatusCodeAndStatus(login.getJobStatusCode());
    }
}
