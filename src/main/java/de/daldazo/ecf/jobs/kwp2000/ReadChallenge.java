/*
 * Reads the four challenge bytes from the control unit through the service of the same name on the
 * parent logical link and keeps them as job results. executeSync resets the four fields to -1 and
 * the status to 0, then creates the service by name, runs it and copies its status code into the
 * job. The bytes are copied only when that status is 0, so after any failure the getters return
 * -1. The getters only read the fields set by the most recent executeSync call.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadChallenge;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Der Job liest die 4 ChallengeBytes vom Steuergerät aus. Es wird auf den ECF-Dienst
 * <b>ReadChallenge</b> zurückgegriffen.
 *
 */
public class ReadChallenge extends EcuComJobKWP2000 implements IReadChallenge {

    private static final Log LOG = LogFactory.getLog(ReadChallenge.class);

    /**
     * -1 means no byte has been read; it stays until a run succeeds and is set again at the start
     * of each run.
     */
    private int challengeByte1 = -1;
    private int challengeByte2 = -1;
    private int challengeByte3 = -1;
    private int challengeByte4 = -1;

    /**
     * Constructor of this job.<br>
     * <br>
     * This constructor must not be called directly.
     *
     * @param parentLogicalLink the parent logical link to which this job belongs
     */
    protected ReadChallenge(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }


    @Override
    public void executeSync() {
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadChallenge");
            LOG.info("   No Arguments");
        }
        // Resetting here keeps bytes from an earlier successful run from being reported after a
        // later run fails.
        challengeByte1 = -1;
        challengeByte2 = -1;
        challengeByte3 = -1;
        challengeByte4 = -1;
        setJobStatusCode(0);
        de.daldazo.ecf.services.kwp2000.ReadChallenge readChallange;
        try {
            // The service class has the same simple name as this job, so it is fully qualified;
            // the cast relies on the link returning that type for the name "ReadChallenge".
            readChallange = (de.daldazo.ecf.services.kwp2000.ReadChallenge) getLogicalLink().createEcuComService("ReadChallenge");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <"
                    + e.getEcfErrorCodeDescription() + ">");
            // Status 3 marks that the service could not be created; setJobStatus runs before the
            // early return so this status is still published.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }
        // Ausführen
        readChallange.executeSync();
        // Statuscode holen
        setJobStatusCode(readChallange.getServiceStatusCode());
        // Any non-zero service status leaves all four bytes at -1.
        if (readChallange.getServiceStatusCode() == 0) {
            // Ergebnis sichern
            challengeByte1 = readChallange.getChallengeByte1();
            challengeByte2 = readChallange.getChallengeByte2();
            challengeByte3 = readChallange.getChallengeByte3();
            challengeByte4 = readChallange.getChallengeByte4();
        }
        // Publishes the final status after both a successful and a failed service run.
        setJobStatus();
    }

    @Override
    @JobResult
    public int getChallengeByte1() {
        return challengeByte1;
    }

    @Override
    @JobResult
    public int getChallengeByte2() {
        return challengeByte2;
    }

    @Override
    @JobResult
    public int getChallengeByte3() {
        return challengeByte3;
    }

    @Override
    @JobResult
    public int getChallengeByte4() {
        return challengeByte4;
    }
}
