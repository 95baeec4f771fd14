package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the life cycle information over service 22.
 */
public interface IReadLifeCycleInformationS22 extends IEcuComJob {

    /**
     * Reads the block.
     */
    void executeSync(int blockIndex);

    /**
     * Returns the life cycle data.
     */
    String getLifeCycleData();
}
