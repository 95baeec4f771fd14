package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: GVA training.
 */
public interface ITrainGVA extends IEcuComJob {

    /**
     * Runs the training with the data.
     */
    void executeSync(byte[] gvaData);
}
