package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

/**
 * KWP2000 jobs: basic setting of a channel (BasicSetting2, BasicSetting3).
 */
public interface IBasicSettingBase extends IEcuComJob {

    /**
     * Runs the basic setting step given by modus on the channel.
     */
    void executeSync(int channelNumber, int modus);

    /**
     * Selects the result of the variant; returns false if it has none.
     */
    boolean selectEcuComJobResultByName(String variantName);

    /**
     * Returns the basic setting group.
     */
    int getBasicSettingsGroupNumber();

    /**
     * Returns whether measurement values are available.
     */
    boolean isMeasurementValuesAvailable();

    /**
     * Returns the state of the routine.
     */
    int getRoutineState();

    /**
     * Returns the basic setting state.
     */
    int getState();

    /**
     * Returns the number of measurement values.
     */
    int getResultSets();

    /**
     * Returns the measurement value with the given index.
     */
    IMeasurementValue getMeasurementValue(int index);

    /**
     * Returns the measurement values.
     */
    List<IMeasurementValue> getMeasurementValueList();
}
