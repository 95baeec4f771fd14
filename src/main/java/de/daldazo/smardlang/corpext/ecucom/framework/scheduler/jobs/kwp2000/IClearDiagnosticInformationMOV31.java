package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

/**
 * KWP2000 clearing of the fault memory of the engine electronics compound, as ready scheduler job.
 */
public interface IClearDiagnosticInformationMOV31 {

    /**
     * Sets the variant whose result the next run selects.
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
     * Returns whether the fault memory was cleared.
     */
    public boolean isSuccessful();
}
