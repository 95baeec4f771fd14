package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: flash programming (second variant).
 */
public interface IFlashProg2 extends IEcuComJob {

    /**
     * Flashes the file.
     */
    void executeSync(String filename);

    /**
     * Returns the new software version.
     */
    String getNewSoftwareVersion();

    /**
     * Returns the flash duration.
     */
    int getFlashDuration();

    /**
     * Returns the raw flash state.
     */
    int getFlashStateRaw();

    /**
     * Returns the programming state.
     */
    int getProgrammingState();

    /**
     * Returns the inconsistency bit.
     */
    int getInconsistencyBit();

    /**
     * Returns the number of programming attempts.
     */
    int getProgrammingAttempts();

    /**
     * Returns the number of successful programming attempts.
     */
    int getSuccessfullProgrammingAttempts();

    /**
     * Returns the programming preconditions.
     */
    int getPreconditions();

    /**
     * Returns the number of programming preconditions.
     */
    int getNumberOfPreconditions();

    /**
     * Returns programming precondition 1.
     */
    int getPrecondition1();

    /**
     * Returns programming precondition 2.
     */
    int getPrecondition2();

    /**
     * Returns programming precondition 3.
     */
    int getPrecondition3();

    /**
     * Returns programming precondition 4.
     */
    int getPrecondition4();

    /**
     * Returns programming precondition 5.
     */
    int getPrecondition5();

    /**
     * Returns programming precondition 6.
     */
    int getPrecondition6();

    /**
     * Returns programming precondition 7.
     */
    int getPrecondition7();

    /**
     * Returns programming precondition 8.
     */
    int getPrecondition8();

    /**
     * Returns the update programming value.
     */
    int getUpdateProgramming();

    /**
     * Returns the error from loading the flash file.
     */
    String getDatabaseError();
}
