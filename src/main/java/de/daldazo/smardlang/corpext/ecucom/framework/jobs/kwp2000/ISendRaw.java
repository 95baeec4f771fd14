package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: sends raw data.
 */
public interface ISendRaw extends IEcuComJob {

    /**
     * Sends the data.
     */
    void executeSync(byte[] sendData);

    /**
     * Returns the data received.
     */
    byte[] getData();
}
