package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 jobs: read the error paths (ReadErrorPaths, ReadErrorPathsSAE).
 */
public interface IReadErrorPathsBase extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the number of error paths.
     */
    int getResultSets();

    /**
     * Returns the error symptom.
     */
    int getErrorSymptom(int index);

    /**
     * Returns the FNR value.
     */
    int getFnrValue(int index);

    /**
     * Returns the memory state.
     */
    int getMemoryState(int index);

    /**
     * Returns whether the MIL is active.
     */
    boolean isMilActive(int index);

    /**
     * Returns whether the test is finished.
     */
    boolean isTestFinished(int index);

    /**
     * Returns the total status.
     */
    int getTotalStatus(int index);
}
