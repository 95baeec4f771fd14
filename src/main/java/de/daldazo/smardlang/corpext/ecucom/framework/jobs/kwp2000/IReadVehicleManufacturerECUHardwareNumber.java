package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the vehicle manufacturer ECU hardware number.
 */
public interface IReadVehicleManufacturerECUHardwareNumber extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Selects the result of the variant; returns false if it has none.
     */
    boolean selectEcuComJobResultByName(String variantName);

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the part number.
     */
    String getPartNumber(int index);

    /**
     * Returns the hardware component code.
     */
    String getComponentCodeHW(int index);

    /**
     * Returns the hardware variety key.
     */
    String getVarietyKeyHW(int index);

    /**
     * Returns the response format.
     */
    int getResponseFormat(int index);
}
