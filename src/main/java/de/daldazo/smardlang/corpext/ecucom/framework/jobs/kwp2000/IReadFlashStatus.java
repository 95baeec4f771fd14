package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the flash status.
 */
public interface IReadFlashStatus extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the flash date.
     */
    String getFlashDate();

    /**
     * Returns the number of programming attempts.
     */
    int getProgrammingAttempts();

    /**
     * Returns the programming preconditions.
     */
    int getProgrammingPreconditions();

    /**
     * Returns the programming state.
     */
    int getProgrammingState();

    /**
     * Returns the response format.
     */
    int getResponseFormat();

    /**
     * Returns the number of successful programming attempts.
     */
    int getSuccessfullProgrammingAttempts();

    /**
     * Returns the fingerprint.
     */
    IFingerprint getFingerprint();
}
