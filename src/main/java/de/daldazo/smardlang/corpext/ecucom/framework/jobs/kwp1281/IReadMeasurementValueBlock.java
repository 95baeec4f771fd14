package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

/**
 * KWP1281 job: reads a measurement value block.
 */
public interface IReadMeasurementValueBlock extends IEcuComJob {

    /**
     * Runs the job on the block.
     */
    void executeSync(int blockNo, int control);

    /**
     * Returns the number of measurement values.
     */
    int getResultSets();

    /**
     * Returns the measurement value with the given index.
     */
    IMeasurementValue getMeasurementValue(int index);
}
