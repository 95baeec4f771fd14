package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: starts a diagnostic session.
 */
public interface IStartDiagnosticSession extends IEcuComJob {

    /**
     * Starts the session.
     */
    void executeSync(short sessionType);
}
