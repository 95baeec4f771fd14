package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the coding value.
 */
public interface IWriteCodingValue extends IEcuComJob {

    /**
     * Writes the coding value.
     */
    void executeSync(String fingerprintString, int codingValue);

    /**
     * Returns the coding value after writing.
     */
    String getCodingValueNew();
}
