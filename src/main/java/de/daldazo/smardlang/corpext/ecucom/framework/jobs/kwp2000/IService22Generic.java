package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads a data identifier over service 22.
 */
public interface IService22Generic extends IEcuComJob {

    /**
     * Reads the identifier.
     */
    void executeSync(int id);

    /**
     * Returns the result state.
     */
    int getResultState();

    /**
     * Returns the value read.
     */
    byte[] getResultValue();
}
