package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes the EOL configuration.
 */
public interface IWriteVWEOLConfiguration extends IEcuComJob {

    /**
     * Writes the configuration.
     */
    void executeSync(String eolConf);
}
