package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

/**
 * KWP2000 jobs: long adaption of a channel (LongAdaption, LongAdaption2).
 */
public interface ILongAdaptionBase extends IEcuComJob {

    /**
     * Runs the adaption step given by modus on the channel.
     */
    void executeSync(String fingerprintString, int channelNumber, int modus, byte[] myNewAdaptionValue, int myNewAdaptionValueType);

    /**
     * Returns the adaption channel.
     */
    int getAdaptionChannelNumber();

    /**
     * Returns the adaption value.
     */
    byte[] getAdaptionValue();

    /**
     * Returns the adaption value at the start of the adaption.
     */
    int getAdaptionValueAtStart();

    /**
     * Returns whether the adaption routine is started.
     */
    boolean isRoutineStarted();

    /**
     * Returns the adaption state.
     */
    int getAdaptionState();

    /**
     * Returns the type of the adaption value.
     */
    int getAdaptionValueType();

    /**
     * Returns the measurement values.
     */
    List<IMeasurementValue> getMeasurementValueList();

    /**
     * Returns the length of the new adaption value.
     */
    int getNewAdaptionValueLength();

    /**
     * Returns the type of the new adaption value.
     */
    int getNewAdaptionValueType();

    /**
     * Returns the state of the adaption routine.
     */
    int getRoutineState();

    /**
     * Returns the new adaption value.
     */
    byte[] getNewAdaptionValue();

    /**
     * Returns the measurement value with the given index.
     */
    IMeasurementValue getMeasurementValue(int index);

    /**
     * Returns whether measurement values are available.
     */
    boolean isMeasurementValuesAvailable();

    /**
     * Returns the number of measurement values.
     */
    int getResultSets();
}
