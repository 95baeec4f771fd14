package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: ICA training.
 */
public interface ITrainICA extends IEcuComJob {

    /**
     * Runs the training with the data.
     */
    void executeSync(byte[] icaData);
}
