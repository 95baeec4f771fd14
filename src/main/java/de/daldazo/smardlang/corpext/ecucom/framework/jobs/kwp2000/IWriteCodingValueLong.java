package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the long coding value.
 */
public interface IWriteCodingValueLong extends IEcuComJob {

    /**
     * Writes the coding value.
     */
    void executeSync(String fingerprintString, byte[] codingValue, int userCodingType);

    /**
     * Returns the coding value after writing.
     */
    byte[] getCodingValueNew();
}
