package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

/**
 * KWP2000 reading of the environmental conditions of a fault memory entry of the engine
 * electronics compound, as ready scheduler job.
 */
public interface IReadDTCEnvironmentalConditionsMOV31 {

    /**
     * Sets the parameters of the next run: the code of the DTC and the variant whose result is
     * selected.
     */
    public void setExecuteSyncParameter(int myCodeOfDTC, String mySelectedVariantName);

    /**
     * Returns the name of the job status.
     */
    public String getJobStatus();

    /**
     * Returns the job status code; 0 means success.
     */
    public int getJobStatusCode();

    /**
     * Returns the number of result sets.
     */
    public int getResultSets();

    /**
     * Returns the FNR value.
     */
    public int getFnrValue();

    /**
     * Returns whether measurement values are available.
     */
    public boolean isMeasurementValuesAvailable();

    /**
     * Returns the measurement value of the given index.
     */
    public IMeasurementValue getMeasurementValue(int index);
}
