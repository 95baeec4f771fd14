package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

/**
 * KWP2000 reading of the vehicle manufacturer's ECU hardware number of the engine electronics
 * compound, as ready scheduler job.
 */
public interface IReadVehicleManufacturerECUHardwareNumberMOV31 {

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
     * Returns the hardware component code.
     */
    public String getComponentCodeHW(int index);

    /**
     * Returns the hardware part number.
     */
    public String getPartNumber(int index);

    /**
     * Returns the hardware variety key.
     */
    public String getVarietyKeyHW(int index);
}
