package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the coding value (second variant).
 */
public interface IWriteCodingValue2 extends IEcuComJob {

    /**
     * Writes the coding value.
     */
    void executeSync(String fingerprintString, String codingValue);

    /**
     * Returns the coding value after writing.
     */
    String getCodingValueNew();
}
