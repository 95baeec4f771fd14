package de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds;

import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * UDS job: reads the identification and version data of the ECU over service 22.
 */
public interface IReadECUIdentification2 extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync(String control);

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
     * Returns the flashability.
     */
    int getFlashable(int index);

    /**
     * Returns whether the identification is complete.
     */
    boolean isIdentificationComplete(int index);

    /**
     * Returns whether the ECU is part of a compound.
     */
    boolean isInCompound(int index);

    /**
     * Returns the hardware part number.
     */
    String getPartNumberHW(int index);

    /**
     * Returns the software part number.
     */
    String getPartNumberSW(int index);

    /**
     * Returns the programming state.
     */
    int getProgrammingState(int index);

    /**
     * Returns the system identification.
     */
    String getSystemIdentification(int index);

    /**
     * Returns the hardware version.
     */
    String getVersionHW(int index);

    /**
     * Returns the software version.
     */
    String getVersionSW(int index);

    /**
     * Returns the fingerprint.
     */
    IFingerprint getFingerprint(int index);

    /**
     * Returns whether the inconsistency bit is set.
     */
    boolean isInconsistencyBit();

    /**
     * Returns the programming state value.
     */
    long getProgState();

    /**
     * Returns whether an update exists.
     */
    boolean isUpdateExists();

    /**
     * Returns the service type used.
     */
    int getServiceType();

    /**
     * Returns the ID of the service used.
     */
    int getServiceID();

    /**
     * Returns the ID of the expected response.
     */
    int getResponseID();
}
