package de.daldazo.smardlang.corpext.ecucom.framework.events;

/**
 * Empfaenger der Events von MCD-Jobs (UDS, LT3).
 */
public interface IEcuComMcdJobEventListener {

    void onProgressInfo(IEcuComProgressInfoEvent event);

    void onProgressFinished(IEcuComProgressFinishedEvent event);

    void onJobInfo(IEcuComJobInfoEvent event);
}
