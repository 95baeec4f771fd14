package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the gateway coding value over service 2E.
 */
public interface IWriteGatewayCodingValueS2E extends IEcuComJob {

    /**
     * Writes the coding value.
     */
    void executeSync(String codingValue);
}
