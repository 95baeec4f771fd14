/*
 * Reads error paths with mode 1 of the ReadErrorPaths service and copies each returned entry into
 * the list held by ReadErrorPathsBase; apart from the mode and the log text it runs like the
 * ReadErrorPaths job. super.executeSync() comes first because it empties the list and sets the
 * status to 0, so each run starts without earlier entries.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataReadErrorPaths;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadErrorPathsBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job "ReadErrorPathsSAE".
 * 
 * Liest Fehlerpfade ueber das Service "ReadErrorPaths" mit SAE
 * 
 */
public class ReadErrorPathsSAE extends ReadErrorPathsBase implements IReadErrorPathsBase {

	private static final Log LOG = LogFactory.getLog(ReadErrorPathsSAE.class);

	/**
	 * Konstruktor. Sollte nur ueber
	 * EcuComLogicalLink.createEcuComJob(jobName) aufgerufen werden.
	 * 
	 * @param parentLogicalLink
	 * 
	 * @throws EcuComException
	 *             verbindungsabhaengige Zuordnung einer Job-Variante nicht
	 *             moeglich
	 */
	protected ReadErrorPathsSAE(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	@Override
	public void executeSync() {
		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadErrorPathsSAE");
			LOG.info("   No Arguments");
		}
		super.executeSync();

		// Erzeugen des Service Read Error Paths

		de.daldazo.ecf.services.kwp2000.ReadErrorPaths readErrPaths;
		
		try {
			// A failed creation sets status 3 and returns with the list still empty.
			readErrPaths = (de.daldazo.ecf.services.kwp2000.ReadErrorPaths) getLogicalLink().createEcuComService("ReadErrorPaths");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}
		
		// Lesen der Fehlerpfade mit Modus 1 des Service

		readErrPaths.executeSync(1);
		// The service status becomes the job status and decides whether anything is copied.
		setJobStatusCode(readErrPaths.getServiceStatusCode());

		if (getJobStatusCode() == 0) {
			// uebernehmen der Daten in den Job
			for (int i = 0; i < readErrPaths.getResultSets(); i++) {
				// Entry i of the job gets all six fields of service entry i, in the service's
				// order.
				DataReadErrorPaths dataSet = new DataReadErrorPaths();

				dataSet.setFnrValue(readErrPaths.getFnrValue(i));
				dataSet.setTotalStatus(readErrPaths.getTotalStatus(i));
				dataSet.setMilActive(readErrPaths.isMilActive(i));
				dataSet.setMemoryState(readErrPaths.getMemoryState(i));
				dataSet.setTestFinished(readErrPaths.isTestFinished(i));
				dataSet.setErrorSymptom(readErrPaths.getErrorSymptom(i));

				getDataReadErrorPaths().add(dataSet);
			}
		}

		// Runs after both the success and the non-zero status path, so the job status is published
		// either way.
		setJobStatus();
	}
}
