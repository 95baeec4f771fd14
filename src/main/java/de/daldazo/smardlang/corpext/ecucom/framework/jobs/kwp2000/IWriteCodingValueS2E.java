package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the coding value of a subsystem over service 2E.
 */
public interface IWriteCodingValueS2E extends IEcuComJob {

    /**
     * Writes the coding value.
     */
    void executeSync(String fingerprintString, String myCodingValue, int subSystemIndex);

    /**
     * Returns the coding value written.
     */
    byte[] getCodingValue();
}
