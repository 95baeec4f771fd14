package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the challenge.
 */
public interface IReadChallenge extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns byte 1 of the challenge.
     */
    int getChallengeByte1();

    /**
     * Returns byte 2 of the challenge.
     */
    int getChallengeByte2();

    /**
     * Returns byte 3 of the challenge.
     */
    int getChallengeByte3();

    /**
     * Returns byte 4 of the challenge.
     */
    int getChallengeByte4();
}
