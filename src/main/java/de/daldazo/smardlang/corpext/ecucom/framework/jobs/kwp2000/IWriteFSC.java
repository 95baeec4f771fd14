package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the FSC.
 */
public interface IWriteFSC extends IEcuComJob {

    /**
     * Writes the FSC with the PIN.
     */
    void executeSync(String fingerprintString, int myFSC, int myPIN, boolean pinEncoded);

    /**
     * Returns the CAN blocking time.
     */
    long getBlockingTimeCAN();

    /**
     * Returns the security access blocking time.
     */
    long getBlockingTimeSA();

    /**
     * Returns the new FSC.
     */
    long getNewFSC();
}
