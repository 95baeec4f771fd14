package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

/**
 * KWP1281 job: reads an adaption channel.
 */
public interface IReadAdaption extends IEcuComJob {

    /**
     * Runs the job on the channel; control is one of the {@link ReadAdaptionControls1281} values.
     */
    void executeSync(int channelNumber, int control);

    /**
     * Returns the adaption channel read.
     */
    int getAdaptionChannel();

    /**
     * Returns the adaption value read.
     */
    int getAdaptionValue();

    /**
     * Returns the number of measurement values.
     */
    int getResultSets();

    /**
     * Returns the measurement value with the given index.
     */
    IMeasurementValue getMeasurementValue(int index);
}
