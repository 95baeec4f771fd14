package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the long coding value.
 */
public interface IReadCodingValueLong extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync(int codingType);

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the coding value.
     */
    byte[] getCodingValue(int index);

    /**
     * Returns the coding value in binary notation.
     */
    String getCodingValueBinary(int index);

    /**
     * Returns the coding type.
     */
    int getCodingType(int index);

    /**
     * Returns the program version.
     */
    String getProgramVersion(int index);

    /**
     * Returns the fingerprint.
     */
    IFingerprint getFingerprint(int index);
}
