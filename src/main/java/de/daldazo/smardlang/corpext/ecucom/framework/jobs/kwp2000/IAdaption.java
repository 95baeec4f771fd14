package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

/**
 * KWP2000 job: adaption of a channel.
 */
public interface IAdaption extends IEcuComJob {

    /**
     * Runs the adaption step given by modus on the channel.
     */
    void executeSync(String fingerprintString, int channelNumber, int modus, int newAdaptionValue);

    /**
     * Returns the adaption channel.
     */
    int getAdaptionChannelNumber();

    /**
     * Returns the adaption value.
     */
    int getAdaptionValue();

    /**
     * Returns the adaption value at the start of the adaption.
     */
    int getAdaptionValueAtStart();

    /**
     * Returns whether the adaption routine is started.
     */
    boolean isRoutineStarted();

    /**
     * Returns the state of the adaption routine.
     */
    int getRoutineState();

    /**
     * Returns whether measurement values were read.
     */
    boolean isReadMeasurementValues();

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

    /**
     * Returns whether the adaption value is an error value.
     */
    boolean isErrorValue();
}
