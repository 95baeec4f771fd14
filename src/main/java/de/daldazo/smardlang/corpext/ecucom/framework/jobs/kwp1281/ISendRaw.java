package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: sends raw data.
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
