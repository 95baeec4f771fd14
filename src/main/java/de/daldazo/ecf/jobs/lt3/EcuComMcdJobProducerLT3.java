package de.daldazo.ecf.jobs.lt3;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkLT3;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Creates LT3 jobs that all share the logical link given to the constructor.
 */
public class EcuComMcdJobProducerLT3 {
    private final EcuComDiagLogicalLinkLT3 logicalLink;
    
    public EcuComMcdJobProducerLT3(EcuComDiagLogicalLinkLT3 parentLogicalLink)
    {
        logicalLink = parentLogicalLink;
    }
    
    /**
     * Call this method once, to create the flash-OBD-ECU MCDJob.
     *
     * @return EcuComMcdJob
     * @throws EcuComException
     */
    public FlashEcuLT3 createFlashEcu() throws EcuComException
    {
        // Each call builds a new job instance, and nothing is cached here.
        return new FlashEcuLT3(logicalLink);
    }

    /**
     * Call this method once, to create the CheckFlashSessions MCDJob.
     *
     * @return EcuComMcdJob
     * @throws EcuComException
     */
    public CheckFlashSessionsLT3 createCheckFlashSessions() throws EcuComException
    {
        return new CheckFlashSessionsLT3(logicalLink);
    }

}
