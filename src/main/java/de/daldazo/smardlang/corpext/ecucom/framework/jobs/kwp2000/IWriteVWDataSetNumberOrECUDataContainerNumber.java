package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the data set number or ECU data container number.
 */
public interface IWriteVWDataSetNumberOrECUDataContainerNumber extends IEcuComJob {

    /**
     * Writes the number.
     */
    void executeSync(String partNumber);
}
