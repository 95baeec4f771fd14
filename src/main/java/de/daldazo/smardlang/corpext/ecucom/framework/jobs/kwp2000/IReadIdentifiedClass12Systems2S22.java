package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the identified class 1/2 systems over service 22 (second variant).
 */
public interface IReadIdentifiedClass12Systems2S22 extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns the number of systems.
     */
    int getResultSets();

    /**
     * Returns the list read.
     */
    int getList();

    /**
     * Returns the subsystem index.
     */
    int getSubSysIndex(int index);

    /**
     * Returns the software part number.
     */
    String getPartNumberSW(int index);

    /**
     * Returns the hardware part number.
     */
    String getPartNumberHW(int index);

    /**
     * Returns the software version.
     */
    String getVersionSW(int index);

    /**
     * Returns the hardware version.
     */
    String getVersionHW(int index);

    /**
     * Returns the coding value.
     */
    String getCodingValue(int index);

    /**
     * Returns the system identification.
     */
    String getSystemIdentification(int index);
}
