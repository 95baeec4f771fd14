package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes a data identifier over service 2E.
 */
public interface IService2EGeneric extends IEcuComJob {

    /**
     * Writes the value to the identifier.
     */
    void executeSync(int id, String value);
}
