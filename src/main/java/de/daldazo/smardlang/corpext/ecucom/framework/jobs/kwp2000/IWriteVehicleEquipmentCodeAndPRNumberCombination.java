package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the vehicle equipment code and PR number combination.
 */
public interface IWriteVehicleEquipmentCodeAndPRNumberCombination extends IEcuComJob {

    /**
     * Writes the combination.
     */
    void executeSync(String prIndex);
}
