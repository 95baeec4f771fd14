package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the software version number.
 */
public interface IReadSoftwareVersionNumber extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the software version number.
     */
    String getSoftwareVersionNumber(int resultSet);

    /**
     * Returns the availability of the software version number.
     */
    int isAvailable();
}
