package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: reads the ECU identification.
 */
public interface IReadECUIdentification extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync(String control);

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the byte coding type.
     */
    String getByteCodingType(int index);

    /**
     * Returns the highest coding value.
     */
    int getCodingValueMax(int index);

    /**
     * Returns the coding value.
     */
    String getCodingValue(int index);

    /**
     * Returns the coding table.
     */
    int getCodingTable(int index);

    /**
     * Returns the flashability.
     */
    int getFlashable(int index);

    /**
     * Returns whether the ECU is part of a compound.
     */
    boolean isInCompound(int index);

    /**
     * Returns the software part number.
     */
    String getPartNumberSW(int index);

    /**
     * Returns the part number of the flash module.
     */
    String getPartNumberFlashModul(int index);

    /**
     * Returns the programming state.
     */
    int getProgrammingState(int index);

    /**
     * Returns the software number.
     */
    String getSoftwareNumber(int index);

    /**
     * Returns the system identification.
     */
    String getSystemIdentification(int index);

    /**
     * Returns the fingerprint.
     */
    IFingerprint getFingerprint(int index);
}
