package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: sends the key.
 */
public interface ISendKey extends IEcuComJob {

    /**
     * Sends the key.
     */
    void executeSync(long key);
}
