package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the system name or engine type.
 */
public interface IReadSystemNameOrEngineType extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the system name or engine type.
     */
    String getSystemNameOrEngineType(int resultSet);
}
