package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads identification data of a slave over service 22.
 */
public interface IReadIdentDataSlaveS22 extends IEcuComJob {

    /**
     * Reads the record data identifier with the given name.
     */
    void executeSync(int subSysIndex, String rdiName);

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the result state.
     */
    int getResultState(int index);

    /**
     * Returns the result value.
     */
    String getResultValue(int index);

    /**
     * Returns the ECU answer.
     */
    String getEcuAnswer();
}
