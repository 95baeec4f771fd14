package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

/**
 * KWP1281 job: ABS bleeding over an adaption channel.
 */
public interface IAbsBleed extends IEcuComJob {

    /**
     * Runs the job on the channel; control is one of the {@link ReadAdaptionControls1281} values.
     */
    void executeSync(int channelNumber, int control);

    /**
     * Returns the number of measurement values.
     */
    int getResultSets();

    /**
     * Returns the measurement value with the given index.
     */
    IMeasurementValue getMeasurementValue(int resultSetIndex);
}
