/*
 * Writes a version string to the ECU through a WriteDataByIdentifier service under identifier
 * 61857, padding shorter input with blanks so it always has 4 characters. The job status code ends
 * as 5 for a null or too long argument, as 3 when the service cannot be created on the logical
 * link, and otherwise as the service's status code.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByIdentifier;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVWDataSetVersionNumber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriteVWDataSetVersionNumber extends EcuComJobKWP2000 implements IWriteVWDataSetVersionNumber {

    private final static Log LOG = LogFactory.getLog(WriteVWDataSetVersionNumber.class);

    protected WriteVWDataSetVersionNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(String version) {

        if(JobLogger.isActive()) {
            LOG.info("JOB: WriteVWDataSetVersionNumber");
            LOG.info("   Argument 'version' = " + version);
        }

        setJobStatusCode(0);

        // Null or more than 4 characters is rejected with code 5; an empty string is accepted and
        // becomes 4 blanks.
        if (version == null || version.length() > 4) {
            setJobStatusCode(5);
            setJobStatus();
            return;
        }

        byte[] byteData;

        if (version.length() < 4) {
            LOG.info("version auf 4 Zeichen mit Blanks gef\u00fcllt");
            // For example, "12" plus 4 blanks is "12    ", and cutting that to 4 gives "12"
            // followed by 2 blanks, so the ECU always receives 4 characters.
            byteData = (version + "    ").substring(0, 4).getBytes();
        } else {
            byteData = version.getBytes();
        }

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

        writeDataByIdentifier.executeSync(61857, byteData);

        setJobStatusCode(writeDataByIdentifier.getServiceStatusCode());
        setJobStatus();
    }
}
