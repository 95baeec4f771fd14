package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

/**
 * KWP2000 reading of a measurement value block (2) of the engine electronics compound, as ready
 * scheduler job.
 */
public interface IReadMeasurementValueBlock2MOV31 {

    /**
     * Sets the parameters of the next run: block number, control value and the variant whose result
     * is selected.
     */
    public void setExecuteSyncParameter(int myBlockNo, int myControl, String mySelectedVariantName);

    /**
     * Returns the name of the job status.
     */
    public String getJobStatus();

    /**
     * Returns the job status code; 0 means success.
     */
    public int getJobStatusCode();

    /**
     * Returns the number of measurement values.
     */
    public int getResultSets();

    /**
     * Returns the measurement value of the given index.
     */
    public IMeasurementValue getMeasurementValue(int index);
}
