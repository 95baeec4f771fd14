package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the identification of the master over service 22.
 */
public interface IReadIdentMasterS22 extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the software part number.
     */
    String getPartNumberSW(int index);

    /**
     * Returns the hardware part number.
     */
    String getPartNumberHW(int index);

    /**
     * Returns the software version.
     */
    String getVersionSW(int index);

    /**
     * Returns the hardware version.
     */
    String getVersionHW(int index);

    /**
     * Returns the coding value.
     */
    String getCodingValue(int index);

    /**
     * Returns the system identification.
     */
    String getSystemIdentification(int index);

    /**
     * Returns the fingerprint.
     */
    IFingerprint getFingerprint(int index);
}
