package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

/**
 * KWP2000 reading of the extended ECU identification of the engine electronics compound, as
 * ready scheduler job.
 */
public interface IReadECUExtendedIdentificationMOV31 {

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
     * Returns the number of result sets.
     */
    public int getResultSets();

    /**
     * Returns the company identifier.
     */
    public String getCompanyIdentifier(int index);

    /**
     * Returns the component code.
     */
    public String getComponentCode(int index);

    /**
     * Returns the factory number.
     */
    public String getFactoryNumber(int index);

    /**
     * Returns the modification state.
     */
    public String getModificationState(int index);

    /**
     * Returns the production date.
     */
    public String getProductionDate(int index);

    /**
     * Returns the response format.
     */
    public int getResponseFormat(int index);

    /**
     * Returns the test bench number.
     */
    public String getTestBenchNumber(int index);
}
