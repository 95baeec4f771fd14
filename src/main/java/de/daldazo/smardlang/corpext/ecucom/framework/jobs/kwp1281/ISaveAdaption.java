package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: saves an adaption value.
 */
public interface ISaveAdaption extends IEcuComJob {

    /**
     * Saves the value on the channel.
     */
    void executeSync(String fingerprintString, int channelNumber, int channelValue);

    /**
     * Returns the adaption channel.
     */
    int getAdaptionChannel();

    /**
     * Returns the saved adaption value.
     */
    int getAdaptionValue();
}
