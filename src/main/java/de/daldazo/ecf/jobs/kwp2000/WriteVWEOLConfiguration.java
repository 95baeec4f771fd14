/*
 * Writes an EOL configuration to the ECU under identifier 61868 through a WriteDataByIdentifier
 * service. The argument must be 36 or 40 characters long and is turned into bytes by
 * FrameworkUtils.ascii2hex before it is sent. Status code 5 marks a wrong argument and 3 a failure
 * to create the service on the logical link; otherwise the service's status code is kept.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByIdentifier;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVWEOLConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for job "WriteVWEOLConfiguration"
 */
public class WriteVWEOLConfiguration extends EcuComJobKWP2000 implements IWriteVWEOLConfiguration {

    private final static Log LOG = LogFactory.getLog(WriteVWEOLConfiguration.class);

    protected WriteVWEOLConfiguration(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync(String eolConf) {

        if(JobLogger.isActive()) {
            LOG.info("JOB: WriteVWEOLConfiguration");
            LOG.info("   Argument 'eolConf' = " + eolConf);
        }

        setJobStatusCode(0);

        // Check parameter
        if ((eolConf == null) || (eolConf.length() != 36 && eolConf.length() != 40)) {
            // Reached for null or for any length other than 36 or 40; this method makes no other
            // check of the characters themselves before ascii2hex handles them.
            setJobStatusCode(5);
            setJobStatus();
            return;
        }

        // The byte array returned by ascii2hex is passed to the service as it is.
        byte[] eolConfByte = FrameworkUtils.ascii2hex(eolConf);

        WriteDataByIdentifier writeDataByIdentifier;

        try {
            writeDataByIdentifier = (WriteDataByIdentifier) getLogicalLink().createEcuComService("WriteDataByIdentifier");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">" );
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        writeDataByIdentifier.executeSync(61868, eolConfByte);

        setJobStatusCode(writeDataByIdentifier.getServiceStatusCode());
        setJobStatus();
    }
}
