package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadExhaustRegulationOrTypeApprovalNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job "ReadExhaustRegulationOrTypeApprovalNumber".
 * 
 * Liest Zulassungsnummer oder Abgasnorm.
 * 
 */
public class ReadExhaustRegulationOrTypeApprovalNumber extends EcuComJobKWP2000 implements IReadExhaustRegulationOrTypeApprovalNumber {

	private static final Log LOG = LogFactory.getLog(ReadExhaustRegulationOrTypeApprovalNumber.class);

	/**
	 * executeSync clears this list at the start of each run, so it holds only the entries of the
	 * latest run.
	 */
	private List<DataReadExhaustRegulationOrTypeApprovalNumber> dataReadExhaustRegulationOrTypeApprovalNumber = new ArrayList<DataReadExhaustRegulationOrTypeApprovalNumber>();

	/**
	 * Holds one result set of the service: the number as a string.
	 */
	private final class DataReadExhaustRegulationOrTypeApprovalNumber {
		private String exhaustRegulationOrTypeApprovalNumber = null;
	}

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
	protected ReadExhaustRegulationOrTypeApprovalNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync() {
		dataReadExhaustRegulationOrTypeApprovalNumber.clear();
		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadExhaustRegulationOrTypeApprovalNumber");
			LOG.info("   No Arguments");
		}

		// Erzeugen des Service-Objektes
		de.daldazo.ecf.services.kwp2000.ReadExhaustRegulationOrTypeApprovalNumber readTypeApprovalNumber;
		
		try {
			readTypeApprovalNumber = (de.daldazo.ecf.services.kwp2000.ReadExhaustRegulationOrTypeApprovalNumber) getLogicalLink().createEcuComService("ReadExhaustRegulationOrTypeApprovalNumber");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			// Status 3 means the service could not be created, and no entries are added.
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		readTypeApprovalNumber.executeSync();
		setJobStatusCode(readTypeApprovalNumber.getServiceStatusCode());

		// Only a successful read is copied; on failure the list stays empty.
		if (readTypeApprovalNumber.getServiceStatusCode() == 0) {
			int resultSets = readTypeApprovalNumber.getResultSets();
			for (int t = 0; t < resultSets; t++) {
				DataReadExhaustRegulationOrTypeApprovalNumber dataSet = new DataReadExhaustRegulationOrTypeApprovalNumber();
				// Index t matches the service's result sets, running from 0 to resultSets - 1.
				dataSet.exhaustRegulationOrTypeApprovalNumber = readTypeApprovalNumber.getExhaustRegulationOrTypeApprovalNumber(t);
				dataReadExhaustRegulationOrTypeApprovalNumber.add(dataSet);
			}
		}

		setJobStatus();
	}

	/**
	 * Counts the entries added by the latest run.
	 */
	public int getResultSets() {
		return dataReadExhaustRegulationOrTypeApprovalNumber.size();
	}

	@JobResult
	public String getExhaustRegulationOrTypeApprovalNumber(int index) {
		// Valid indexes run from 0 to getResultSets() - 1, and others throw
		// IndexOutOfBoundsException.
		return dataReadExhaustRegulationOrTypeApprovalNumber.get(index).exhaustRegulationOrTypeApprovalNumber;
	}
}
