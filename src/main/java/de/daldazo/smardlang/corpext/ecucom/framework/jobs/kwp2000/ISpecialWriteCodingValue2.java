package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the coding value after a login (special variant).
 */
public interface ISpecialWriteCodingValue2 extends IEcuComJob {

    /**
     * Writes the coding value.
     */
    void executeSync(String fingerprintString, String codingValue, long loginCode);

    /**
     * Returns the coding value after writing.
     */
    String getCodingValueNew();
}
