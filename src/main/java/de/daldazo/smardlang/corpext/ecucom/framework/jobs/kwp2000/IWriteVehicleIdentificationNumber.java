package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the vehicle identification number.
 */
public interface IWriteVehicleIdentificationNumber extends IEcuComJob {

    /**
     * Writes the vehicle identification number.
     */
    void executeSync(String vehicleIdentificationNumber);
}
