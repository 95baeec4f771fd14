package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the repair shop code or tester serial number.
 */
public interface IWriteRepairShopCodeOrTesterSerialNumber extends IEcuComJob {

    /**
     * Writes the fingerprint.
     */
    void executeSync(String fingerprintString);
}
