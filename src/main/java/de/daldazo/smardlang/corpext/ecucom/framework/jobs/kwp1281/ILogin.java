package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: login.
 */
public interface ILogin extends IEcuComJob {

    /**
     * Runs the login with the fingerprint and the login code.
     */
    void executeSync(String fingerprintString, long loginCode);

    /**
     * Returns the cell contents returned by the ECU.
     */
    byte[] getCellContent();

    /**
     * Returns whether the ECU returned cell contents.
     */
    boolean isContainsCellContents();
}
