package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: clears the fault memory.
 */
public interface IClearDiagnosticInformation extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns whether the fault memory was cleared.
     */
    boolean isSuccessful();
}
