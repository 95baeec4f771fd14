package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: clears the life cycle information.
 */
public interface IClearLifeCycleInformationS22 extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();
}
