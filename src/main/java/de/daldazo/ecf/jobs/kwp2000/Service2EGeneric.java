package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByIdentifier;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IService2EGeneric;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for the java implementation of the job Service2EGeneric.
 *
 * */
public class Service2EGeneric extends EcuComJobKWP2000 implements IService2EGeneric {

    private static final Log LOG = LogFactory.getLog(Service2EGeneric.class);

    /**
     * Constructor.<br>
     * 
     * @param parentLogicalLink
     *            An object of type {@link EcuComDiagLogicalLinkKWP2000} to determine the parent logical link.<br>
     * */
    protected Service2EGeneric(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * This method transmits data to an ECU according to Service 2E<br>
     * (specification detailed in the jobs description file of the parent logical link) <br>
     * 
     * @param id id property (type Integer)
     * @param value value property (type String) 
     * */
    public void executeSync(int id, String value) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: Service2EGeneric");
            LOG.info("   Argument 'id' = " + id);
            LOG.info("   Argument 'value' = " + value);

        }

        WriteDataByIdentifier writeDataById;

        // Check parameter id:
        if (!(id <= 0xFFFF)) {
            // Identifiers above 0xFFFF are rejected with code 5 before the value is checked.
            setJobStatusCodeAndStatus(5);
            return;
        }

        // Check parameter value:
        if (value == null) {
            // A null value gets the same code 6 as a value of bad length.
            setJobStatusCodeAndStatus(6);
            return;
        }

        int length_value = value.length();

        // value must be an even-length hex string of at most 504 characters
        if (!(length_value <= 504 && (length_value / 2) * 2 == length_value)) {
            setJobStatusCodeAndStatus(6);
            return;
        }

        byte[] data = FrameworkUtils.ascii2hex(value);

        // execute required services:

        // Create and execute service 2E
        try {
            writeDataById = (WriteDataByIdentifier) getLogicalLink().createEcuComService("WriteDataByIdentifier");

            // Unlike service 22, the identifier is passed as an int, not split into bytes here.
            writeDataById.executeSync(id, data);
            setJobStatusCode(writeDataById.getServiceStatusCode());

        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");

            // Code 3 covers an exception from either creating or executing the service, and the
            // job status is still set below.
            setJobStatusCode(3);
        }

        setJobStatus();
    }

} // end class
