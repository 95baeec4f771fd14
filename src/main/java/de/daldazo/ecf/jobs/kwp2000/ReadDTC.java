/*
 * Runs the shared fault-memory read from ReadDTCBase with type 0x02 after logging its argument.
 * The control string is passed through unchanged, so "MW_LESEN" also fetches freeze-frame
 * measurement values for each entry.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Liest die Fehlerspeichereintr채ge im Steuerger채t. Das Ergebnis der Ausf체hrung wird durch den Aufruf
 * weiterer Methoden gewonnen.
 * 
 */
public class ReadDTC extends ReadDTCBase implements IReadDTCBase {

    private static final Log LOG = LogFactory.getLog(ReadDTC.class);

    protected ReadDTC(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync(String control) {
        if(JobLogger.isActive()) {
            LOG.info("JOB: ReadDTC");
            LOG.info("   Argument 'control' = " + control);
        }

        // KWP2000 Subfunction = 02
        super.executeSync(control, 0x02);
    }
}
