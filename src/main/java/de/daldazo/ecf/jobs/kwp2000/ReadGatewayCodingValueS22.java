/*
 * Base job for reading the gateway coding value through the S22 route. executeSync sends nothing;
 * it only reports job status 1. codingValue stays null unless a subclass fills it through
 * setCodingValue, which lets subclasses reuse the getter and its job-result annotation.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadGatewayCodingValueS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gateway component list (Kwp: GetGWCL), including codings and tables
 */
public class ReadGatewayCodingValueS22 extends EcuComJobKWP2000 implements IReadGatewayCodingValueS22 {
    private static final Log LOG = LogFactory.getLog(ReadGatewayCodingValueS22.class);
    /**
     * Null until a subclass stores a value; the getter returns the array reference itself.
     */
    private byte[] codingValue = null;

    protected ReadGatewayCodingValueS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Ausführung des Jobs über das BCE.
     */
    @Override
    public void executeSync() {

        // Logging happens only while JobLogger is active; the status below is set regardless.
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadGatewayCodingValueS22");
            LOG.info("   No Arguments");
        }

        // Job Ergebnis noch nicht implementiert
        this.setJobStatusCode(1);

        // JobStatus setzen
        this.setJobStatus();

    }

    @JobResult
    @Override
    public byte[] getCodingValue() {
        return this.codingValue;
    }

    /**
     * Subclasses such as the DID6000 variant use this to publish their result and to clear it
     * before each run.
     */
    protected void setCodingValue(byte[] codingValue) {
        this.codingValue = codingValue;
    }

}
