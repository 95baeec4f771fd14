package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;
import java.util.Map;

/**
 * KWP2000 basic setting 2 for the engine electronics compound, as ready scheduler job.
 */
public interface IBasicSetting2MOV31 {

    /**
     * Sets the channel number, the control value and the variant whose result the next run selects.
     */
    public void setExecuteSyncParameter(int myChannelNumber, int myControl, String mySelectedVariantName);

    /**
     * Returns the name of the job status.
     */
    public String getJobStatus();

    /**
     * Returns the job status code; 0 means success.
     */
    public int getJobStatusCode();

    /**
     * Returns the basic setting group number.
     */
    public int getBasicSettingsGroupNumber();

    /**
     * Returns the measurement values.
     */
    public List<IMeasurementValue> getMeasurementValueList();

    /**
     * Returns the number of result sets.
     */
    public int getResultSets();

    /**
     * Returns the routine state.
     */
    public int getRoutineState();

    /**
     * Returns the state.
     */
    public int getState();

    /**
     * Returns whether measurement values are available.
     */
    public boolean isMeasurementValuesAvailable();

    /**
     * Returns the measurement value of the given index.
     */
    public IMeasurementValue getMeasurementValue(int index);

    /**
     * Returns whether the basic setting is state dependent.
     */
    public boolean isStateDependend();

    /**
     * Returns the index of the control parameter.
     */
    public int getControlParameterIndex();

    /**
     * Returns the special diagnostic states by their value.
     */
    public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates();
}
