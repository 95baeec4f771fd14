package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;

/**
 * KWP2000 reading of the ECU identification of the engine electronics compound, as ready
 * scheduler job.
 */
public interface IReadECUIdentificationMOV31 {

    /**
     * Sets the control value and the variant whose result the next run selects.
     */
    public void setExecuteSyncParameter(String myControl, String mySelectedVariantName);

    /**
     * Returns the coding table.
     */
    public int getCodingTable(int index);

    /**
     * Returns the coding value.
     */
    public String getCodingValue(int index);

    /**
     * Returns the maximum coding value.
     */
    public int getCodingValueMax(int index);

    /**
     * Returns the name of the job status.
     */
    public String getJobStatus();

    /**
     * Returns the job status code; 0 means success.
     */
    public int getJobStatusCode();

    /**
     * Returns the part number.
     */
    public String getPartNumber(int index);

    /**
     * Returns the number of result sets.
     */
    public int getResultSets();

    /**
     * Returns the system identification.
     */
    public String getSystemIdentification(int index);

    /**
     * Returns whether the ECU is flashable.
     */
    public boolean isFlashable(int index);

    /**
     * Returns whether the ECU is in a compound.
     */
    public boolean isInCompound(int index);

    /**
     * Returns the fingerprint.
     */
    public IFingerprint getFingerprint(int index);
}
