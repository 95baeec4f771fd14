package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the ECU identification.
 */
public interface IReadECUIdentification extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync(String control);

    /**
     * Selects the result of the variant; returns false if it has none.
     */
    boolean selectEcuComJobResultByName(String variantName);

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the coding table.
     */
    int getCodingTable(int index);

    /**
     * Returns the coding value.
     */
    String getCodingValue(int index);

    /**
     * Returns the highest coding value.
     */
    int getCodingValueMax(int index);

    /**
     * Returns whether the ECU is flashable.
     */
    boolean isFlashable(int index);

    /**
     * Returns the fingerprint.
     */
    IFingerprint getFingerprint(int index);

    /**
     * Returns whether the ECU is part of a compound.
     */
    boolean isInCompound(int index);

    /**
     * Returns the software part number.
     */
    String getPartNumberSW(int index);

    /**
     * Returns the system identification.
     */
    String getSystemIdentification(int index);

    /**
     * Returns the programming state.
     */
    int getProgrammingState(int index);
}
