package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the built-in slave systems over service 22 (second variant).
 */
public interface IReadBuildInSlaveSystems2S22 extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the number of slave systems.
     */
    int getResultSets();

    /**
     * Returns the subsystem index of the slave system.
     */
    int getSubSysIndex(int index);

    /**
     * Returns the list read.
     */
    int getList();
}
