package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

/**
 * KWP1281 job: tests an adaption value.
 */
public interface ITestAdaption extends IEcuComJob {

    /**
     * Tests the value on the channel; control is one of the {@link TestAdaptionControls1281} values.
     */
    void executeSync(int channelNumber, int channelValue, int control);

    /**
     * Returns the adaption channel.
     */
    int getAdaptionChannel();

    /**
     * Returns the adaption value.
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
