/*
 * Writes one byte to control-unit memory through a KWP2000 download sequence: an optional
 * diagnostic session start, RequestDownload, TransferDataDownload and RequestTransferExit. Each of
 * these download steps runs only while the job status code is 0. When noOfAdressBytes is 2, the
 * job also activates the EEPROM and writes the byte by direct memory access. Failures record a
 * code from 2 to 6 that rises with the step, together with the service's own status.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ActivationEEPROM;
import de.daldazo.ecf.services.kwp2000.RequestDownload;
import de.daldazo.ecf.services.kwp2000.RequestTransferExit;
import de.daldazo.ecf.services.kwp2000.TransferDataDownload;
import de.daldazo.ecf.services.kwp2000.WriteMemoryByAccess;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteMemory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WriteMemory schreibt ein Byte in den Speicher des Steuergeräts.
 */
public class WriteMemory extends EcuComJobKWP2000 implements IWriteMemory {

	private static final Log LOG = LogFactory.getLog(WriteMemory.class);

	/**
	 * @throws EcuComException
	 */
	protected WriteMemory(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	@Override
  public void executeSync(int noOfAdressBytes, int address, byte writeData) {

		// trace core
		if (JobLogger.isActive()) {
			LOG.info("JOB: WriteMemory");
			LOG.info("   Argument 'noOfAdressBytes' = " + noOfAdressBytes);
			LOG.info("   Argument 'address' = " + address);
			LOG.info("   Argument 'writeData' = " + writeData);
		}

		// interne daten
		int bytesPerBlock = 0;

		// jobstatus initialisieren
		setJobStatusCode(0);

		// eingaben prüfen
		if (address > 0xFFFFFF) {
			// Addresses above 0xFFFFFF, the largest 3-byte value, give status 6 and skip every
			// download step; 0x1000000, for example, is rejected.
			setJobStatusCode(6);
		}

		// A session is started only when the link reports session 0; an open session is left as it
		// is.
		if ((getJobStatusCode() == 0) && (getLogicalLink().getDiagnosticSession() == 0)) {
			de.daldazo.ecf.services.kwp2000.StartDiagnosticSession startDiagnosticSession;
			try {
				startDiagnosticSession = (de.daldazo.ecf.services.kwp2000.StartDiagnosticSession)
				getLogicalLink().createEcuComService("StartDiagnosticSession");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			startDiagnosticSession.executeSync((short) 0x86);
			setJobStatusCode(startDiagnosticSession.getServiceStatusCode());
		}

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
			// The last argument 1 matches the one-byte buffer that the next step transfers.
			requestDownload.executeSync(address, 0, 1);
			int statusCode = requestDownload.getServiceStatusCode();
			if (statusCode != 0) {
				// The two-argument form records 2 with the service's own status; the later steps
				// run only if the job code then reads 0.
				setJobStatusCode(2, statusCode);
			} else {
				bytesPerBlock = requestDownload.getBytesPerBlock();
			}
		}

		if (getJobStatusCode() == 0) {
			byte[] data = new byte[1];
			data[0] = writeData;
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
			// The single byte is sent with the block size the control unit gave in the
			// RequestDownload reply.
			download.executeSync(data, 1, bytesPerBlock);
			int statusCode = download.getServiceStatusCode();
			if (statusCode != 0) {
				// Code 3 is also the value set when a service cannot be created.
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
				setJobStatusCode(4, statusCode);
			}
		}

		// Entered when noOfAdressBytes is 2; for any other value the job ends after the transfer
		// exit.
		if (noOfAdressBytes == 2) {
			ActivationEEPROM activationEEPROM;
			try {
				activationEEPROM = (ActivationEEPROM)
				getLogicalLink().createEcuComService("ActivationEEPROM");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			activationEEPROM.executeSync();
			int statusCode = activationEEPROM.getServiceStatusCode();
			if (statusCode != 0) {
				// A failed activation records code 5 and skips the memory write below.
				setJobStatusCode(5, statusCode);
			}

			if (getJobStatusCode() == 0) {
				// eingaben prüfen
				if (address > 0xFFFFFF) {
					setJobStatusCode(6);
				}

				WriteMemoryByAccess writeMemoryByAccess;
				try {
					writeMemoryByAccess = (WriteMemoryByAccess)
					getLogicalLink().createEcuComService("WriteMemoryByAccess");
				} catch (EcuComException e) {
					// keine Service-Handle zurueckgekommen
					LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
					LOG.error("Code = <" + e.getEcfErrorCode() +
							 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
					setJobStatusCode(3);
					setJobStatus();
					return;
				}
				// The same byte goes to the same address once more, now through
				// WriteMemoryByAccess, and a failure records code 6.
				writeMemoryByAccess.executeSync(address, writeData);
				statusCode = writeMemoryByAccess.getServiceStatusCode();
				if (statusCode != 0) {
					setJobStatusCode(6, statusCode);
				}
			}
		}

		// Every path that did not return early ends here, so setJobStatus runs once per call.
		setJobStatus();
		return;

	}
}
