package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the coding value of a subsystem over service 22.
 */
public interface IReadCodingValueS22 extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync(int subSystemIndex);

    /**
     * Returns the coding value.
     */
    byte[] getCodingValue();
}
