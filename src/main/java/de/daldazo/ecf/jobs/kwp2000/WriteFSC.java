/*
 * Writes a new FSC to a KWP2000 control unit in one synchronous job, then reads the stored FSC and
 * lock times back. executeSync checks the fingerprint and PIN and runs WriteFSC1. Only a 4147
 * reply from WriteFSC1 leads to a seed/key exchange on level 0x38 and then WriteFSC2. Each step
 * runs only while the job status code holds the value it expects, so that code carries control
 * from step to step. The readback fills the three result fields behind the getters, and a last
 * seed/key exchange runs after status 0 or 902.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadFSCLockTime;
import de.daldazo.ecf.services.kwp2000.RequestSeedGeneric;
import de.daldazo.ecf.services.kwp2000.SendKeyGeneric;
import de.daldazo.ecf.services.kwp2000.WriteFSC1;
import de.daldazo.ecf.services.kwp2000.WriteFSC2;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteFSC;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dieser Job erlaubt das Setzen des FSC für KWP2000-Steuergeräte.
 */
public class WriteFSC extends EcuComJobKWP2000 implements IWriteFSC {

	private static final Log LOG = LogFactory.getLog(WriteFSC.class);

	/**
	 * Readback results, reset to 0 at the start of each executeSync and left at 0 unless
	 * ReadFSCLockTime succeeds.
	 */
	private long newFSC;
	private long blockingTimeSA;
	private long blockingTimeCAN;

	/**
	 * @throws EcuComException
	 */
	protected WriteFSC(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
		newFSC = 0;
		blockingTimeSA = 0;
		blockingTimeCAN = 0;
	}

	/**
	 * @param fingerprintString       Steuergerätefingerprint
	 * @param myFSC                   Der FSC
	 * @param myPIN                   PIN für Steuergeräte-FSC von 0 bis 9999999
	 * @param pinEncoded              Gibt an, ob die PIN kodiert ist
	 */
	@Override
  public void executeSync(String fingerprintString, int myFSC, int myPIN, boolean pinEncoded) {

		if (JobLogger.isActive()) {
			LOG.info("JOB: WriteFSC");
			LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
			LOG.info("   Argument 'myFSC' = " + myFSC);
			LOG.info("   Argument 'myPIN' = " + myPIN);
			LOG.info("   Argument 'pinEncoded' = " + pinEncoded);
		}

		// logcode comes from WriteFSC1 and is added to each seed to form the key; it stays 0 if
		// WriteFSC1 never ran, e.g. after an invalid fingerprint.
		int logcode = 0;
		long seed = 0;
		long key = 0;
		// Resetting here keeps results from an earlier call on the same job object from showing
		// when this call's readback fails or is skipped.
		newFSC = 0;
		blockingTimeSA = 0;
		blockingTimeCAN = 0;
		setJobStatusCode(0);

		// einlesen und prüfen des Fingerprint
		Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);
		// An invalid fingerprint sets 5 but does not return, so every write step is skipped, yet
		// the readback below still runs because 5 is not 2.
		setJobStatusCode((fingerprint.isValid()) ? 0 : 5);
		// The limit matches the PIN range 0 to 9999999; 10000000 ends the job at once with status
		// 7.
		if ((getJobStatusCode() == 0) && (myPIN > 9999999)) {
			// PIN pruefen
			setJobStatusCode(7);
			setJobStatus();
			return;
		}

		if (getJobStatusCode() == 0) {
			/**
			 * 1) WriteFSC1 mit Fingerprint, FSC und PIN ausfuehren
			 */
			// do the service
			WriteFSC1 writeFSC1;
			try {
				writeFSC1 = (WriteFSC1) getLogicalLink().createEcuComService("WriteFSC1");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				// If no service handle comes back, the job ends with status 3; each later service
				// creation is handled the same way.
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			writeFSC1.executeSync(fingerprint, myFSC, myPIN, pinEncoded);
			setJobStatusCode(writeFSC1.getServiceStatusCode());
			// A clean WriteFSC1 is turned into 902, which none of the seed, key or WriteFSC2
			// blocks accept, so the job goes straight to readback.
			if (writeFSC1.getServiceStatusCode() == 0) {
				setJobStatusCode(902);
			}
			logcode = writeFSC1.getLogcode();
		}

		// 4147 is the WriteFSC1 reply that leads to the seed/key path; any other nonzero code
		// skips to the readback.
		if (getJobStatusCode() == 4147) {
			RequestSeedGeneric requestSeed;
			try {
				requestSeed = (RequestSeedGeneric) getLogicalLink().createEcuComService("RequestSeedGeneric");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			requestSeed.executeSync(0x38);
			seed = requestSeed.getSeed();
			// The key is the seed plus WriteFSC1's logcode, e.g. seed 1000 and logcode 25 give key
			// 1025.
			key = seed + logcode;
			setJobStatusCode(requestSeed.getServiceStatusCode());
		}

		// With a zero seed no key is sent, and a status of 0 then lets WriteFSC2 run without one.
		if ((getJobStatusCode() == 0) && (seed > 0)) {
			SendKeyGeneric sendKey;
			try {
				sendKey = (SendKeyGeneric) getLogicalLink().createEcuComService("SendKeyGeneric");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			sendKey.executeSync(0x38, key);
			setJobStatusCode(sendKey.getServiceStatusCode());
		}

		if (getJobStatusCode() == 0) {
			/**
			 * 2) WriteFSC2 ausfuehren
			 */
			// do the service
			WriteFSC2 writeFSC2;
			try {
				writeFSC2 = (WriteFSC2) getLogicalLink().createEcuComService("WriteFSC2");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			writeFSC2.executeSync(myFSC);
			setJobStatusCode(writeFSC2.getServiceStatusCode());
			// Success is again stored as 902, so the readback and the final seed/key block treat
			// both write paths alike.
			if (writeFSC2.getServiceStatusCode() == 0) {
				setJobStatusCode(902);
			} else {
				LOG.error("writeFSC fehlgeschlagen: " + writeFSC2.getServiceStatusCode());
			}
		}

		// FSC zuruecklesen, ausser bei Status 2
		if ((getJobStatusCode() != 2) || (getJobStatusCode() == 902)) {
			LOG.info("FSC zurücklesen / Sperrzeiten auslesen");
			/** Steuergerät auslesen */
			ReadFSCLockTime readFSC;
			try {
				readFSC = (ReadFSCLockTime) getLogicalLink()
						.createEcuComService("ReadFSCLockTime");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			readFSC.executeSync();
			if (readFSC.getServiceStatusCode() == 0) {
				LOG.info("Zurücklesen war erfolgreich!");
				/** auswertung */
				newFSC = readFSC.getNewFSC();
				blockingTimeSA = readFSC.getBlockingTimeSA();
				blockingTimeCAN = readFSC.getBlockingTimeCAN();
			} else {
				LOG.info("Zurücklesen gescheitert: " + readFSC.getServiceStatusCode());
				// A failed readback overwrites the job status, so even a successful write then
				// reports the read error.
				setJobStatusCode(readFSC.getServiceStatusCode());
			}
		} else {
			LOG.error("Kein Zurücklesen des FSC ausführen");
		}

		// For 0 or 902 a new seed is requested and a key sent, and the job ends with their status
		// codes, which replace 902.
		if ((getJobStatusCode() == 0) || (getJobStatusCode() == 902)) {
			RequestSeedGeneric requestSeed;
			try {
				requestSeed = (RequestSeedGeneric) getLogicalLink().createEcuComService("RequestSeedGeneric");
			} catch (EcuComException e) {
				// keine Service-Handle zurueckgekommen
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() +
						 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			requestSeed.executeSync(0x38);
			seed = requestSeed.getSeed();
			key = seed + logcode;
			setJobStatusCode(requestSeed.getServiceStatusCode());
			if ((getJobStatusCode() == 0) && (seed > 0)) {
				SendKeyGeneric sendKey;
				try {
					sendKey = (SendKeyGeneric) getLogicalLink().createEcuComService("SendKeyGeneric");
				} catch (EcuComException e) {
					// keine Service-Handle zurueckgekommen
					LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
					LOG.error("Code = <" + e.getEcfErrorCode() +
							 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
					setJobStatusCode(3);
					setJobStatus();
					return;
				}
				sendKey.executeSync(0x38, key);
				setJobStatusCode(sendKey.getServiceStatusCode());
			}
		}

		setJobStatus();
		return;
	}

	@JobResult
	public long getBlockingTimeCAN() {
		return blockingTimeCAN;
	}

	@JobResult
	public long getBlockingTimeSA() {
		return blockingTimeSA;
	}

	@JobResult
	public long getNewFSC() {
		return newFSC;
	}

}
