package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

/**
 * KWP2000 reading of the supported functions of the engine electronics compound, as ready
 * scheduler job.
 */
public interface ISupportedFunctionsMOV31 {

    /**
     * Sets the variant whose result is selected in the next run.
     */
    public void setExecuteSyncParameter(String mySelectedVariantName);

    /**
     * Returns the name of the job status.
     */
    public String getJobStatus();

    /**
     * Returns the job status code; 0 means success.
     */
    public int getJobStatusCode();

    /**
     * Returns the number of supported functions.
     */
    public int getResultSets();

    /**
     * Returns the number of a diagnostic function the ECU supports.
     */
    public int getFunctionCode(int index);
}
