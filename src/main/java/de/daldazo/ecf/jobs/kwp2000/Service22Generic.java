package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IService22Generic;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for the java implementation of the job Service22Generic.
 *
 * */
public class Service22Generic extends EcuComJobKWP2000 implements IService22Generic {

    private static final Log LOG = LogFactory.getLog(Service22Generic.class);

    /**
     * result value property
     * 
     * */
    private byte[] resultValue;

    /**
     * result state property
     * 
     * */
    private int resultState;

    /**
     * Constructor.<br>
     * 
     * @param parentLogicalLink
     *            An object of type {@link EcuComDiagLogicalLinkKWP2000} to determine the parent logical link.<br>
     * */
    protected Service22Generic(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * This method requests data of an ECU according to Service 22<br>
     * (specification detailed in the jobs description file of the parent logical link) <br>
     * 
     * @param id id property (type Integer) 
     * */
    public void executeSync(int id) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: Service22Generic");
            LOG.info("   Argument 'id' = " + id);
        }


        ReadDataById readDataById;

        // Check parameter id:
        if (!(id <= 0xFFFF)) {
            // Identifiers above 0xFFFF do not fit the two-byte request, so the job fails with code
            // 5 before any service is created, and the result fields are left untouched.
            setJobStatusCode(5);
            setJobStatus();
            return;
        }

        byte[] service22Args = new byte[2];

        // The identifier is sent big-endian. For example, 0x1234 becomes the bytes 0x12, 0x34.
        service22Args[0] = (byte)(id >> 8); // high-order byte
        service22Args[1] = (byte)id; // low-order byte

        // execute required services:

        // Create and execute service 22
        try {
            readDataById = (ReadDataById) getLogicalLink().createEcuComService("ReadDataById");

        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Code 3 marks a failure to create the service. The method returns early, so no
            // request is sent.
            setJobStatusCodeAndStatus(3);
            return;
        }

        readDataById.executeSync(service22Args);
        // The service's own status becomes the job status, whether or not it succeeded.
        setJobStatusCode(readDataById.getServiceStatusCode());

        // The result fields change only on success. Otherwise they keep whatever an earlier call
        // on this instance stored.
        if( readDataById.getServiceStatusCode() == 0 ) {

            byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();

            if (respMsgBytes == null) {
                // A successful status with no response bytes is reported as code 11.
                setJobStatusCodeAndStatus(11);
                return;
            }

            // Only the bytes left after dataerase over offset 0, length 3 form the result value.
            byte databuff[] = FrameworkUtils.dataerase(respMsgBytes, 0, 3);

            int length_data = Integer.valueOf(databuff.length);


            // An empty remainder gives no result value and result state 12 instead of 1.
            if (length_data > 0) {
                resultValue = databuff;
                resultState = 1;
            }
            else {
                resultValue = null;
                resultState = 12;
            }
        }

        // This is reached after both a successful and a failed service status.
        setJobStatus();
    } // end execute_sync


    /**
     * get result state property
     * 
     * @return value of result state property (type Integer)
     * */
    @JobResult
    public int getResultState() {
        return resultState;
    }


    /**
     * get resultValue property
     * 
     * @return value of resultValue property (type byte[])
     * */
    @JobResult
    public byte[] getResultValue() {
        return resultValue;
    }

} // end class
