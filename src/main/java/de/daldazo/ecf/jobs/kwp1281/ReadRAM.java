/*
 * Runs a job that reads a range of RAM cells through the ReadRAM service created from the logical
 * link, and keeps the returned bytes for getData. The arguments are logged and passed through to
 * the service unchecked. The job status is 3 when the service cannot be created and otherwise
 * mirrors the service status.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadRAM;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadRAM extends EcuComJobKWP1281 implements IReadRAM {

	private static final Log LOG = LogFactory.getLog(ReadRAM.class);
	
	/**
	 * Stays null until a call succeeds; a failed call leaves the bytes from the previous success.
	 */
	private byte[] data;

	protected ReadRAM(EcuComDiagLogicalLinkKWP1281 myParent) throws EcuComException {
		super(myParent);
	}

	public void executeSync(int startAddress, int numberOfCells, String control) {
		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadRAM");
			LOG.info("   Argument 'startAddress' = " + startAddress);
			LOG.info("   Argument 'numberOfCells' = " + numberOfCells);
			LOG.info("   Argument 'control' = " + control);
		}
		
		
		de.daldazo.ecf.services.kwp1281.ReadRAM readRAM;
		try {
			readRAM = (de.daldazo.ecf.services.kwp1281.ReadRAM) this.getLogicalLink().createEcuComService("ReadRAM");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		// The job status copies the service status, and the data is stored only when that status
		// is OKAY.
		readRAM.executeSync(startAddress, numberOfCells, control);
		setJobStatusCode(readRAM.getServiceStatusCode());

		if (readRAM.getServiceStatusCode() == EcuComErrors.OKAY) {
			this.data = readRAM.getData();
		}

		setJobStatus();
	}

	@JobResult
	public byte[] getData() {
		return this.data;
	}

}
