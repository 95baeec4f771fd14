package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the coding value of a subsystem over service 22 (second variant).
 */
public interface IReadCodingValue2S22 extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync(int list, int subSystemIndex);

    /**
     * Returns the coding value.
     */
    byte[] getCodingValue();
}
