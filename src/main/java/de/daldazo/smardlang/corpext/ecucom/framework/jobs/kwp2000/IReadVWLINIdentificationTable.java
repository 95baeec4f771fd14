package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the LIN identification table.
 */
public interface IReadVWLINIdentificationTable extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the number of entries.
     */
    int getResultSets();

    /**
     * Returns the result state of the entry.
     */
    int getResultState(int lin_Identification);

    /**
     * Returns the result value of the entry.
     */
    String getResultValue(int lin_Identification);
}
