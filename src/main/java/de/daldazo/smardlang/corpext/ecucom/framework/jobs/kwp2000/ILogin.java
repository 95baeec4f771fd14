package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: login.
 */
public interface ILogin extends IEcuComJob {

    /**
     * Runs the login with the fingerprint, login code and access mode.
     */
    void executeSync(String fingerprintString, long loginCode, long accessMode);
}
