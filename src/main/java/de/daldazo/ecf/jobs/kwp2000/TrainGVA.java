/*
 * Runs a GVA training as a job: the status is reset to 0, a TrainGvaOrIca service is created from
 * the logical link and executed with TRAIN_GVA, and that service's status code becomes the job
 * status. Only a failure to create the service is handled here, with status 3.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.TrainGvaOrIca;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ITrainGVA;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Trains the GVA through the TrainGvaOrIca service. The service's status becomes the job status.
 */
public class TrainGVA extends EcuComJobKWP2000 implements ITrainGVA {

    private static final Log LOG = LogFactory.getLog(TrainGVA.class);

    protected TrainGVA(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * @param gvaData GVA data, exactly 34 bytes; any other length ends with status 5
     */
    public void executeSync(byte[] gvaData) {
        // The hex dump of the argument is built only while the job logger is active.
        if (JobLogger.isActive()) {
            LOG.info("JOB: TrainGVA");
            LOG.info("   Argument 'gvaData' = " + FrameworkUtils.byteArrayToHexStringWithSpaces(gvaData));
        }

        // Starting from 0 means every path below ends with a status set in this run.
        setJobStatusCode(0);

        TrainGvaOrIca trainGva;
        try {
            trainGva = (TrainGvaOrIca) getLogicalLink().createEcuComService("TrainGvaOrIca");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Status 3 marks a service that could not be created; setJobStatus publishes it before
            // the early return, as the normal path does at its end.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        trainGva.executeSync(gvaData, TrainGvaOrIca.TrainType.TRAIN_GVA);
        setJobStatusCode(trainGva.getServiceStatusCode());
        setJobStatus();
    }
}
