/*
 * Runs an ICA training as a job through the same TrainGvaOrIca service that TrainGVA uses, but
 * with TRAIN_ICA as the train type. The status is reset to 0, the service is created and executed,
 * and its status code becomes the job status. A failure to create the service ends with status 3.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.TrainGvaOrIca;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ITrainICA;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Trains the ICA through the TrainGvaOrIca service. The service's status becomes the job status.
 */
public class TrainICA extends EcuComJobKWP2000 implements ITrainICA {

    private static final Log LOG = LogFactory.getLog(TrainICA.class);

    protected TrainICA(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * @param icaData ICA data, exactly 34 bytes; any other length ends with status 5
     */
    public void executeSync(byte[] icaData) {
        // The hex dump of the argument is built only while the job logger is active.
        if (JobLogger.isActive()) {
            LOG.info("JOB: TrainICA");
            LOG.info("   Argument 'icaData' = " + FrameworkUtils.byteArrayToHexStringWithSpaces(icaData));
        }

        // Starting from 0 means every path below ends with a status set in this run.
        setJobStatusCode(0);

        TrainGvaOrIca trainIca;
        try {
            trainIca = (TrainGvaOrIca) getLogicalLink().createEcuComService("TrainGvaOrIca");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Status 3 marks a service that could not be created; setJobStatus publishes it before
            // the early return.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        trainIca.executeSync(icaData, TrainGvaOrIca.TrainType.TRAIN_ICA);
        setJobStatusCode(trainIca.getServiceStatusCode());
        setJobStatus();
    }
}
