package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reinitialises the ECU.
 */
public interface IReinitECU extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();
}
