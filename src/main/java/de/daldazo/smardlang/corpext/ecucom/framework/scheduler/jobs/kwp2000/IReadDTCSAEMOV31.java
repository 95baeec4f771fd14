package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

/**
 * KWP2000 reading of the SAE fault memory of the engine electronics compound, as ready
 * scheduler job.
 */
public interface IReadDTCSAEMOV31 {

    /**
     * Sets the control value and the variant whose result the next run selects.
     */
    public void setExecuteSyncParameter(String myControl, String mySelectedVariantName);

    /**
     * Returns the name of the job status.
     */
    public String getJobStatus();

    /**
     * Returns the job status code; 0 means success.
     */
    public int getJobStatusCode();

    /**
     * Returns the code of the fault memory entry.
     */
    public int getCode(int index);

    /**
     * Returns one environmental condition of a fault memory entry.
     */
    public IMeasurementValue getMeasurementValue(int indexDTC, int indexMeasurementValue);

    /**
     * Returns the environmental conditions of the fault memory entry.
     */
    public List<IMeasurementValue> getMeasurementValueList(int index);

    /**
     * Returns the number of fault memory entries.
     */
    public int getResultSets();

    /**
     * Returns the number of environmental conditions of the fault memory entry.
     */
    public int getResultSets(int index);

    /**
     * Returns the type 1 value of the fault memory entry.
     */
    public int getType1Value(int index);

    /**
     * Returns the type 2 value of the fault memory entry.
     */
    public int getType2Value(int index);
}
