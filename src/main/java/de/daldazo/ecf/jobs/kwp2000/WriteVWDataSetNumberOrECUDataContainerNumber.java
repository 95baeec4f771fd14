/*
 * Writes a part number of at most 11 characters to the ECU through a WriteDataByIdentifier service
 * under identifier 61856. The argument is checked first, then right-padded with blanks to exactly
 * 11 characters and turned into bytes with the platform default charset. Only after that is the
 * service created on the job's logical link. Status code 5 marks a null or too long argument and 3
 * a failure to create the service; otherwise the service's status code is kept.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByIdentifier;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVWDataSetNumberOrECUDataContainerNumber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriteVWDataSetNumberOrECUDataContainerNumber extends EcuComJobKWP2000 implements IWriteVWDataSetNumberOrECUDataContainerNumber {

    private final static Log LOG = LogFactory.getLog(WriteVWDataSetNumberOrECUDataContainerNumber.class);

    protected WriteVWDataSetNumberOrECUDataContainerNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(String partNumber) {

        if(JobLogger.isActive()) {
            LOG.info("JOB: WriteVWDataSetNumberOrECUDataContainerNumber");
            LOG.info("   Argument 'partNumber' = " + partNumber);
        }

        setJobStatusCode(0);

        // Null or more than 11 characters ends the job with code 5; an empty string passes and is
        // sent as 11 blanks.
        if (partNumber == null || partNumber.length() > 11) {
            setJobStatusCode(5);
            setJobStatus();
            return;
        }

        byte[] byteData;

        if (partNumber.length() < 11) {
            LOG.info("partNumber auf 11 Zeichen mit Blanks gef\u00fcllt");
            // Appends 11 blanks and cuts back to 11 characters, so "AB12" becomes "AB12" followed
            // by 7 blanks.
            byteData = (partNumber + "           ").substring(0, 11).getBytes();
        } else {
            byteData = partNumber.getBytes();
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

        writeDataByIdentifier.executeSync(61856, byteData);

        setJobStatusCode(writeDataByIdentifier.getServiceStatusCode());
        setJobStatus();
    }
}
