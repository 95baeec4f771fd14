package de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * UDS job: sends raw data.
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
