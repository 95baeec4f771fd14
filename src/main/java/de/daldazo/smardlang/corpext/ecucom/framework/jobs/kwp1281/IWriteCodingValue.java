package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: writes the coding value.
 */
public interface IWriteCodingValue extends IEcuComJob {

    /**
     * Writes the coding value.
     */
    void executeSync(String fingerprintString, int codingValue);

    /**
     * Returns the coding value before writing.
     */
    String getCodingValueOld();

    /**
     * Returns the coding value after writing.
     */
    String getCodingValueNew();

    /**
     * Returns the part number.
     */
    String getPartNumber();

    /**
     * Returns the system identification.
     */
    String getSystemIdentification();

    /**
     * Returns the fingerprint after writing.
     */
    IFingerprint getFingerprintNew();
}
