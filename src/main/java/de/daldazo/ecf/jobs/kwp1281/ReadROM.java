/*
 * Runs a job that reads a range of ROM cells through the ReadROM service created from the logical
 * link, and keeps the returned bytes for getData. Start address and cell count are logged and
 * passed on unchecked. The job status is 3 when the service cannot be created and otherwise
 * mirrors the service status.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadROM;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadROM extends EcuComJobKWP1281 implements IReadROM {

	private static final Log LOG = LogFactory.getLog(ReadROM.class);
	
	/**
	 * Stays null until a call succeeds; a failed call keeps the bytes from the previous success.
	 */
	private byte[] data;

	protected ReadROM(EcuComDiagLogicalLinkKWP1281 myParent) throws EcuComException {
		super(myParent);
	}

	public void executeSync(int startAddress, int numberOfCells) {
		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadROM");
			LOG.info("   Argument 'startAddress' = " + startAddress);
			LOG.info("   Argument 'numberOfCells' = " + numberOfCells);
		}
		
		
		de.daldazo.ecf.services.kwp1281.ReadROM readROM;
		try {
			readROM = (de.daldazo.ecf.services.kwp1281.ReadROM) this.getLogicalLink().createEcuComService("ReadROM");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		// The job status copies the service status, and the bytes are stored only when that status
		// is OKAY.
		readROM.executeSync(startAddress, numberOfCells);
		setJobStatusCode(readROM.getServiceStatusCode());

		if (readROM.getServiceStatusCode() == EcuComErrors.OKAY) {
			this.data = readROM.getData();
		}

		setJobStatus();
	}

	@JobResult
	public byte[] getData() {
		return this.data;
	}

}
