/*
 * Sends a key to the ECU through the SendKeyGeneric service and reports that service's status code
 * as this job's status.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.SendKeyGeneric;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISendKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This job class SendKey implements the method executeSync for sending a key
 * via the service SendKeyGeneric.
 */
public class SendKey extends EcuComJobKWP2000 implements ISendKey {

    private static final Log LOG = LogFactory.getLog(SendKey.class);

    protected SendKey(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }
    
    /**
     * Executing job SendKey synchronous.
     * @param key Key to use
     */
    @Override
    public void executeSync(long key) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: SendKey");
            LOG.info("   Argument 'key' = " + key);
        }

        // Reset first so a previous call's status cannot leak into this one.
        setJobStatusCode(0);
        SendKeyGeneric sendKey;
        try {
            sendKey = (SendKeyGeneric) getLogicalLink().createEcuComService("SendKeyGeneric");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");        
            // Status 3 marks a failure to create the service; no key is sent in that case.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        // The first argument is fixed at 12 on every call; only the key comes from the caller.
        sendKey.executeSync(12L, key);
        setJobStatusCode(sendKey.getServiceStatusCode());
        setJobStatus();
    }

}
