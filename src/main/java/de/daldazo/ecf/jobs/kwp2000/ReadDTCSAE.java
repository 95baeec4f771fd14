/*
 * Runs the shared fault-memory read from ReadDTCBase with type 0 after logging its argument. The
 * control string is passed through unchanged, so "MW_LESEN" also requests freeze-frame values for
 * each entry.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Liest die Fehlerspeichereinträge im Steuergerät. Das Ergebnis der Ausführung wird durch den Aufruf
 * weiterer Methoden gewonnen.
 * 
 */
public class ReadDTCSAE extends ReadDTCBase implements IReadDTCBase {
    private static final Log LOG = LogFactory.getLog(ReadDTCSAE.class);

    protected ReadDTCSAE(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync(String control) {
        if(JobLogger.isActive()) {
            LOG.info("JOB: ReadDTCSAE");
            LOG.info("   Argument 'control' = " + control);
        }

        // Type 0 is passed, where ReadDTC passes 0x02; everything else is handled in the base job.
        super.executeSync(control, 0);
    }
}
