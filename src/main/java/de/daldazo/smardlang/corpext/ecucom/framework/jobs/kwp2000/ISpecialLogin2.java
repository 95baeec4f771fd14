package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: special login.
 */
public interface ISpecialLogin2 extends IEcuComJob {

    /**
     * Runs the login with the fingerprint and the login code.
     */
    void executeSync(String fingerprintString, long loginCode);
}
