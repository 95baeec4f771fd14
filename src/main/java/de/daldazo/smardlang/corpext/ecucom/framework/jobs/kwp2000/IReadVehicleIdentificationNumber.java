package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the vehicle identification number.
 */
public interface IReadVehicleIdentificationNumber extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the vehicle identification number.
     */
    String getVehicleIdentificationNumber(int resultSet);
}
