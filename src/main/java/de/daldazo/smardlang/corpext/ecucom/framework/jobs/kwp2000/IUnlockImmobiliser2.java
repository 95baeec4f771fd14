package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: unlocks the immobiliser (second variant).
 */
public interface IUnlockImmobiliser2 extends IEcuComJob {

    /**
     * Runs the job with the unlock data.
     */
    void executeSync(byte[] unlockData);
}
