package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the coding value of a subsystem over service 2E (second variant).
 */
public interface IWriteCodingValue2S2E extends IEcuComJob {

    /**
     * Writes the coding value.
     */
    void executeSync(String fingerprintString, String myCodingValue, int list, int subSystemIndex);

    /**
     * Returns the coding value written.
     */
    byte[] getCodingValue();
}
