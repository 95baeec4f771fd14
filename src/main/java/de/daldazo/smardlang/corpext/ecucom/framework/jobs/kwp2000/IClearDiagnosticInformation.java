package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: clears the fault memory.
 */
public interface IClearDiagnosticInformation extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Selects the result of the variant; returns false if it has none.
     */
    boolean selectEcuComJobResultByName(String variantName);

    /**
     * Returns whether the fault memory was cleared.
     */
    boolean isSuccessful();
}
