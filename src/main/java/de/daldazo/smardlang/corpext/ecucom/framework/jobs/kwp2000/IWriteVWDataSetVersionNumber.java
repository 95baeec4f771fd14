package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the data set version number.
 */
public interface IWriteVWDataSetVersionNumber extends IEcuComJob {

    /**
     * Writes the version.
     */
    void executeSync(String version);
}
