package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

/**
 * KWP1281 job: basic setting of a group.
 */
public interface IBasicSetting extends IEcuComJob {

    /**
     * Runs the job for the group (0 selects hex mode); control is one of the {@link BasicSettingsModes1281} values.
     */
    void executeSync(int groupNumber, int control);

    /**
     * Returns the number of measurement values.
     */
    int getResultSets();

    /**
     * Returns the measurement value with the given index.
     */
    IMeasurementValue getMeasurementValue(int resultSetIndex);
}
