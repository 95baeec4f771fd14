package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: reads the fault memory.
 */
public interface IReadDTC extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the number of fault memory entries.
     */
    int getResultSets();

    /**
     * Returns the code of the fault memory entry.
     */
    int getCode(int index);

    /**
     * Returns the type 1 value of the fault memory entry.
     */
    int getType1Value(int index);

    /**
     * Returns the type 2 value of the fault memory entry.
     */
    int getType2Value(int index);
}
