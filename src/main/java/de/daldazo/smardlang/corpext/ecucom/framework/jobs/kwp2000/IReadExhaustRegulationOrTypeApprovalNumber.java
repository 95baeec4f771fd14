package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the exhaust regulation or type approval number.
 */
public interface IReadExhaustRegulationOrTypeApprovalNumber extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the exhaust regulation or type approval number.
     */
    String getExhaustRegulationOrTypeApprovalNumber(int index);
}
