package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: reads a single measurement value.
 */
public interface IReadMeasurementValue extends IEcuComJob {

    /**
     * Runs the job on the block.
     */
    void executeSync(int blockNo, int modus);

    /**
     * Returns the value read.
     */
    int getValue();
}
