/*
 * Writes a string of bytes to control-unit memory in one KWP2000 download. The writeData string is
 * converted to bytes, and a download of that many bytes is requested at the address. The bytes are
 * then transferred using the block size the control unit reports, and the transfer is closed. Each
 * step runs only while the job status code is 0.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.RequestDownload;
import de.daldazo.ecf.services.kwp2000.RequestTransferExit;
import de.daldazo.ecf.services.kwp2000.TransferDataDownload;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteMemoryBlock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mit WriteMemoryBlock werden mehrere Datenbytes in das Steuergerät geschrieben.
 */
public class WriteMemoryBlock extends EcuComJobKWP2000 implements IWriteMemoryBlock {

	private static final Log LOG = LogFactory.getLog(WriteMemoryBlock.class);

	/**
	 * @throws EcuComException
	 */
	protected WriteMemoryBlock(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	@Override
  public void executeSync(int address, String writeData) {

		// trace core
		if (JobLogger.isActive()) {
			LOG.info("JOB: WriteMemoryBlock");
			LOG.info("   Argument 'address' = " + address);
			LOG.info("   Argument 'writeData' = " + writeData);
		}

		// interne daten
		int bytesPerBlock = 0;
		byte[] cellBuff = null;
		// The initial 1 is never sent, because whenever the conversion does not replace it the
		// status is already nonzero and all steps are skipped.
		int noOfCells = 1; // anzahl der zu schreibenden bytes

		// jobstatus initialisieren
		setJobStatusCode(0);

		// eingaben prüfen
		if (address > 0xFFFFFF) {
			// Addresses above 0xFFFFFF give status 6 before writeData is converted.
			setJobStatusCode(6);
		} else {
			cellBuff = FrameworkUtils.ascii2hex(writeData);
			if (cellBuff == null) {
				// A null conversion result gives status 7; an empty array passes this check and
				// sets noOfCells to 0.
				setJobStatusCode(7);
			} else
				noOfCells = cellBuff.length;
		}

		// send service
		if (getJobStatusCode() == 0) {
			RequestDownload requestDownload;
			try {
				requestDownload = (RequestDownload)
				getLogicalLink().createEcuComService("RequestDownload");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			// The requested length equals the number of converted bytes, so the control unit
			// expects exactly what is transferred next.
			requestDownload.executeSync(address, 0, noOfCells);
			int statusCode = requestDownload.getServiceStatusCode();
			if (statusCode != 0) {
				// A refused download ends the job at once, unlike the later steps, which only
				// record their code and fall through.
				setJobStatusCode(2, statusCode);
				setJobStatus();
				return;
			} else {
				bytesPerBlock = requestDownload.getBytesPerBlock();
			}
		}

		if (getJobStatusCode() == 0) {
			TransferDataDownload download;
			try {
				download = (TransferDataDownload)
				getLogicalLink().createEcuComService("TransferDataDownload");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			// All noOfCells bytes of cellBuff are passed with the block size taken from the
			// RequestDownload reply.
			download.executeSync(cellBuff, noOfCells, bytesPerBlock);
			int statusCode = download.getServiceStatusCode();
			if (statusCode != 0) {
				setJobStatusCode(3, statusCode);
			}
		}

		if (getJobStatusCode() == 0) {
			RequestTransferExit requestTransferExit;
			try {
				requestTransferExit = (RequestTransferExit)
				getLogicalLink().createEcuComService("RequestTransferExit");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			requestTransferExit.executeSync();
			int statusCode = requestTransferExit.getServiceStatusCode();
			if (statusCode != 0) {
				// Code 4 records a failed transfer exit together with the service's status.
				setJobStatusCode(4, statusCode);
			}
		}

		setJobStatus();
		return;

	}
}
