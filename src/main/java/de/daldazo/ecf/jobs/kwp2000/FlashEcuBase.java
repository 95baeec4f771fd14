/*
 * Runs a KWP2000 flash job against one ECU over the parent logical link. executeSync checks the
 * workshop fingerprint, saves the current com parameters and hands a runnable to execAsynchron.
 * That runnable loads the flash container, checks programming preconditions, prepares the ECU
 * (diagnostic session, optional link reopen, seed and key), sets P-timings on protocol 3, flashes
 * every data block and stops the session. Each block runs request download, erase with result
 * polling, segment transfer, transfer exit and checksum polling in that order. The steps share the
 * inherited container parser, job status code, routine time and the link's com parameters, which
 * later steps read and overwrite.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.ComParams;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.AccessTimingParameter;
import de.daldazo.ecf.services.kwp2000.CalculateChecksum;
import de.daldazo.ecf.services.kwp2000.EraseFlash;
import de.daldazo.ecf.services.kwp2000.RequestDownload;
import de.daldazo.ecf.services.kwp2000.RequestRoutineResultsChecksumCorrect;
import de.daldazo.ecf.services.kwp2000.RequestRoutineResultsEraseFlash;
import de.daldazo.ecf.services.kwp2000.RequestSeedGeneric;
import de.daldazo.ecf.services.kwp2000.RequestTransferExit;
import de.daldazo.ecf.services.kwp2000.SendKeyGeneric;
import de.daldazo.ecf.services.kwp2000.StopDiagnosticSession;
import de.daldazo.ecf.services.kwp2000.TransferDataDownload;
import de.daldazo.ecf.utils.flashfileparser.KwpDecodedData;
import de.daldazo.ecf.utils.flashfileparser.KwpSequence;
import de.daldazo.ecf.utils.flashfileparser.SecurityAccessJob;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.events.EcuComEventTextIDs;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashEcu;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.ecuinfo.ProtocolSymbols;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.flash.KwpBaud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds two flags, high baudrate and CAN ECU, that flashPreparation sets and that the erase and
 * timing steps read later. All other job state is inherited from FlashEcu.
 */
public class FlashEcuBase extends FlashEcu implements IFlashEcu {
	private static final Log LOG = LogFactory.getLog(FlashEcuBase.class);

	/**
	 * Set by flashPreparation when the diagnostic session reports a non-zero FBoot, and forced to
	 * false on high baudrate and at the start of each executeSync. eraseFlash reads its inverse
	 * through isKLineEcuOverKWP2000KLINE.
	 */
	private boolean canEcu = false; // true, wenn die ECU ueber CAN kommuniziert
	
	/**
	 * True only after a protocol 3 session was started with both a tester baudrate and an ECU
	 * baudrate ID that are non-zero. It is cleared again when the ECU answers that start with
	 * status 4113. When true, the boot wait is skipped and CP_P4Min is set to 0.
	 */
	private boolean highBaudrate = false;

	private final boolean use93PercentFlashProblemWorkaround = false;

	protected FlashEcuBase(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Setzt die ComParams fuer die Diagnose-Variante MOT1SKO_MOT2V01.
	 */
	private void setComParamsMOT1SKOMOT2V01() {
		// The same address serves as the physical request target and as the expected response
		// source, so requests and responses are matched to one ECU.
		int targetAddress = 0x01;

		HashMap<String, Object> comParams = new HashMap<String, Object>();
		// Com parameter times in this class are in microseconds, so 2,500,000 is a 2.5 s tester
		// present interval.
		comParams.put("CP_TesterPresentTime", (long) 2500000);
		comParams.put("CP_PhysReqTargetAddr", (long) targetAddress);
		comParams.put("CP_EcuRespSourceAddress", (long) targetAddress);
		this.getLogicalLink().getComParams().setComParams(comParams);
	}

	/**
	 * Schaltet die Verbindung von CAN auf K-Leitung um (Diagnose-Varianten
	 * MOT6V01 und GET6V01).
	 * 
	 * @return true, wenn die neue Verbindung aufgebaut wurde
	 */
	public boolean myReopenLogicalLinkWithSwitchFromCanToK() {
		boolean success = true;

		// The link name is rewritten by plain substring replacement. A name containing
		// "KWP2000CAN20" or "KWP1281CAN16" comes out with "KWP2000KLINE" in that place, and any
		// "6000" becomes "2000" first. A name matching none of the patterns is reopened unchanged.
		String myLogicalLinkName = getLogicalLink().getLogicalLinkName();
		String logicalLinkName = FrameworkUtils.searchReplace(
				"6000", "2000", myLogicalLinkName);
		logicalLinkName = FrameworkUtils.searchReplace(
				"KWP1281CAN16", "KWP2000KLINE", logicalLinkName);
		
		logicalLinkName = FrameworkUtils.searchReplace(
				"KWP2000CAN16", "KWP2000KLINE", logicalLinkName);
		logicalLinkName = FrameworkUtils.searchReplace(
				"KWP2000CAN20", "KWP2000KLINE", logicalLinkName);

		// P3Min is lowered to 50,000 µs (50 ms) on the current link before it is closed.
		getLogicalLink().getComParams().setUint32ComParamX("CP_P3Min", 50000);
		updateProgressInfo(EcuComEventTextIDs.SWITCH_FROM_CAN_TO_K);

		LOG.info("Switch von CAN auf K-Leitung ausfuehren...");

		try {
			LOG.info("Bestehende KWP 2000 Verbindung schliessen ...");
			// A failing close is only logged, because the link is reopened by name in the next
			// step anyway. The 500 ms pause gives the interface time before the new open.
			getLogicalLink().close();
		} catch (EcuComException e1) {
			LOG.info("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e1.getMessage());
			LOG.info("Code = <" + e1.getEcfErrorCode()
					+ "> Beschreibung = <" + e1.getEcfErrorCodeDescription()
					+ ">");
			LOG.info("close() failed");
		}
		FrameworkUtils.sleep(500);

		success = true;
		try {
			// The link is opened under the rewritten name without going online, then taken online.
			// Any exception from either step, not only EcuComException, makes the result false
			// without setting a job status code.
			getLogicalLink().openWithoutGotoOnline(logicalLinkName);
			getLogicalLink().gotoOnline();
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Fuer die Diagnose-Variante MOT1SKO_MOT2V01 verwenden wir hier ein
	 * besonderes Reopen.
	 * 
	 * @param timeToSleepInMs Wartezeit vor dem erneuten Oeffnen
	 * @return true, wenn die Verbindung wieder geoeffnet wurde
	 */
	private boolean myReOpenLogicalLink(int timeToSleepInMs) {
		boolean success = true;
		// Most variants use the link's own reopen, and a failure there sets job status 76.
		// MOT1SKO_MOT2V01 instead closes, waits, opens and goes online by hand, and a failure in
		// that branch leaves the status code untouched.
		if (!"MOT1SKO_MOT2V01".equals(getLogicalLink().getVariant())) {
			try {
				getLogicalLink().reopenLogicalLink(timeToSleepInMs);
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
						+ e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode()
						+ "> Beschreibung = <"
						+ e.getEcfErrorCodeDescription() + ">");
				LOG.error("Reopen Connection failed !");
				setJobStatusCode(76);
				success = false;
			}
		} else {
			try {
				LOG.info("Bestehende KWP 2000 Verbindung schliessen ...");
				getLogicalLink().close();
			} catch (EcuComException e1) {
				LOG.info("ECF-Laufzeitfehler (Exception) erkannt: "
						+ e1.getMessage());
				LOG.info("Code = <" + e1.getEcfErrorCode()
						+ "> Beschreibung = <" + e1.getEcfErrorCodeDescription()
						+ ">");
				LOG.info("close() failed");
			}

			// A zero or negative wait skips the sleep, which is how reopenInIntervall and
			// seedAndKey call this method.
			if (timeToSleepInMs > 0) {
				FrameworkUtils.sleep(timeToSleepInMs);
			}

			updateProgressInfo(EcuComEventTextIDs.REOPEN);

			try {
				getLogicalLink().openWithoutGotoOnline();
				// The variant's address and tester-present values are set between open and going
				// online, and set again once online.
				setComParamsMOT1SKOMOT2V01();
				getLogicalLink().gotoOnline();
				setComParamsMOT1SKOMOT2V01();
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
						+ e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode()
						+ "> Beschreibung = <"
						+ e.getEcfErrorCodeDescription() + ">");
				success = false;
			}
		}
		return success;
	}

	/**
	 * Fuehrt den Security Access (Seed anfordern, Key berechnen und senden)
	 * mit dem uebergebenen Algorithmus aus.
	 * 
	 * @param algo Algorithmus fuer die Key-Berechnung
	 * @return true, wenn der Security Access erfolgreich war
	 */
	public boolean seedAndKey(byte[] algo) {
		// TNetworkLatency erhoehen
		LOG.info("Vor seedAndKey TNetworkLatency erh\u00f6hen.");
		// These transport values are raised before the seed request and are not restored here, so
		// they stay in force for every later service on this link. TN becomes 1 s, while MNCT and
		// MNTB take the inherited CPM_VWTP_MNX_MAX.
		HashMap<String, Object> comParams = new HashMap<String, Object>();
		comParams.put("CPM_VWTP_TN", (long) 1 * 1000 * 1000); // 1 s
		comParams.put("CPM_VWTP_MNCT", (long) CPM_VWTP_MNX_MAX);
		
		comParams.put("CPM_VWTP_MNTB", (long) CPM_VWTP_MNX_MAX);

		this.getLogicalLink().getComParams().setComParams(comParams);

		// Seed besorgen -------------------------------------------------
		LOG.info("===== Request Seed - Job ===== ");

		updateProgressInfo(EcuComEventTextIDs.SECURITY_ACCESS);

		// seedAndKey runs from flashPreparation with the algorithm bytes taken from the
		// container's KWP SA2 field. A false result always comes with a job status code set here
		// or by the reopen.
		RequestSeedGeneric rqSeed;
		try {
			rqSeed = (RequestSeedGeneric) this.getLogicalLink()
					.createEcuComService("RequestSeedGeneric");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode()
					+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
					+ ">");
			setJobStatusCode(3);
			return false;
		}
		rqSeed.executeSync(12L);

		setJobStatusCode(rqSeed.getServiceStatusCode());

		// Status 501 or a transport error triggers one link reopen and a single direct retry of
		// the same seed request. A second error ends with status 76.
		if (rqSeed.getServiceStatusCode() == 501
				|| rqSeed.isErrorOccurred()) {
			if (!myReOpenLogicalLink(0)) {
				return false;
			}

			// direkter Neuversuch:

			rqSeed.executeSync(12L);

			setJobStatusCode(rqSeed.getServiceStatusCode());
			if (rqSeed.isErrorOccurred()) {
				setJobStatusCode(76);
				return false;
			}
		}

		// A non-zero status is settled from the raw response. An empty response or one not
		// starting with 0x7F gives status 2. A 0x7F response of up to two bytes gives status 3. A
		// longer 0x7F response whose third byte is 0x31 counts as success with status 0 and sends
		// no key, for example 7F xx 31. Any other third byte gives status 3.
		if (rqSeed.getServiceStatusCode() != 0) {
			byte[] respMsgBytes = rqSeed.getCollectedResponseMessageBytes();
			if (respMsgBytes != null && respMsgBytes.length > 0) {
				int negRespCode = 0x7F;
				if (respMsgBytes[0] == negRespCode) {
					if (respMsgBytes.length <= 2) {
						setJobStatusCode(3);
						return false;
					}
					if (respMsgBytes[0] == negRespCode) {
						if (respMsgBytes[2] == 0x31) {
							setJobStatusCode(0);
							return true;
						} else {
							setJobStatusCode(3);
							return false;
						}
					} else {
						setJobStatusCode(2);
						return false;
					}
				} else {
					setJobStatusCode(2);
					return false;
				}
			} else {
				setJobStatusCode(2);
				return false;
			}
		}

		long seed = rqSeed.getSeed();
		// The seed is masked to its low 32 bits for logging, so a negative long prints as eight
		// hex digits.
		LOG.info("Seed = 0x" + Long.toHexString(seed & 0xFFFFFFFFl));
		// A zero seed ends the security access with success, and no key is computed or sent.
		if (seed == 0) {
			// Seed 0: kein Key noetig
			setJobStatusCode(0);
			return true;
		}

		// Key aus Seed berechnen --------------------------------------

		SecurityAccessJob sa = new SecurityAccessJob();
		// SecurityAccessJob derives the key from the seed and the container's algorithm bytes.
		// This method only forwards the result.
		long key = sa.execute(seed, algo);
		LOG.info("Key = 0x" + Long.toHexString(key & 0xFFFFFFFFl));

		// Key senden ----------------------------------------------------------
		LOG.info("===== Send Key - " + key + " ===== ");
		SendKeyGeneric sndKey;
		try {
			sndKey = (SendKeyGeneric) this.getLogicalLink().createEcuComService(
					"SendKeyGeneric");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode()
					+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
					+ ">");
			setJobStatusCode(3);
			return false;
		}
		sndKey.executeSync(12L, key);
		setJobStatusCode(sndKey.getServiceStatusCode());

		// After the key is sent, a transport error gives status 76 and a 0x7F first byte gives
		// status 3. A missing or empty response gives status 2. Success needs service status 0,
		// which then stays as the job status.
		if (sndKey.isErrorOccurred()) {
			setJobStatusCode(76);
			return false;
		}

		byte[] respMsgBytes = sndKey.getCollectedResponseMessageBytes();
		if (respMsgBytes != null && respMsgBytes.length > 0) {
			if (respMsgBytes[0] == 0x7F) {
				setJobStatusCode(3);
				return false;
			}
			if (sndKey.getServiceStatusCode() == 0) {
				LOG.info("");
				return true;
			} else {
				setJobStatusCode(2);
				return false;
			}
		} else {
			setJobStatusCode(2);
			return false;
		}
	}

	/**
	 * Dieser Methode trifft alle notwendigen Vorbereitungen am Steuergeraet, um
	 * es flashen zu koennen
	 * 
	 * @return true, wenn alle Vorbereitungen erfolgreich durchgefuehrt wurden
	 *         (dann gilt spaeter getJobStatusCode() == OKAY)
	 */
	public boolean flashPreparation() {
		// The same session value is passed to every StartDiagnosticSession call in this method,
		// including the retries.
		short session = 0x85;
		// Variable um die ResponseMsg zu halten
		byte[] respMsgBytes = null;

		/*
		 * Abfragen fuer positive ResponseMsg 0x50 Abfragen fuer negative
		 * ResponseMsg [0x7F,P3] Responsemessage: [7F][xx][82]
		 */

		byte[] algo = this.getSgoParser().getKWPSA2Hex();

		// Sonderbehandlung
		if ("MOT6V01".equals(this.getLogicalLink().getVariant())
				|| "GET6V01".equals(this.getLogicalLink().getVariant())) {
			// MOT6V01 and GET6V01 are moved from CAN to K-line before anything else. If that
			// fails, preparation stops without setting a job status code.
			System.out.println("Sonderbehandlung");
			// Verbindung von CAN auf K-Leitung umschalten
			if (!this.myReopenLogicalLinkWithSwitchFromCanToK()) {
				return false;
			}
		}

		// CP_RC21Handling/CP_RC78Handling/CP_RC23Handling
		HashMap<String, Object> comParams = new HashMap<String, Object>();
		// The map collects the session-time parameters and is applied once before the session
		// starts. comParamsData is the same live parameter set that later steps change one value
		// at a time.
		ComParams comParamsData = this.getLogicalLink().getComParams();
		// The RC21, RC23 and RC78 cases are each handled until a 100 s completion timeout. RC21
		// and RC23 repeat their request every 100 ms, and P2Star allows 5 s.
		comParams.put("CP_RC21Handling", "Continue until CP_RC21CompletionTimeout");
		comParams.put("CP_RC21CompletionTimeout", (long) 100 * 1000 * 1000); // 100s
		comParams.put("CP_RC21RequestTime", (long) 100 * 1000); // 100 ms
		comParams.put("CP_RC23Handling", "Continue until CP_RC23CompletionTimeout");
		comParams.put("CP_RC23CompletionTimeout", (long) 100 * 1000 * 1000); // 100s
		comParams.put("CP_RC23RequestTime", (long) 100 * 1000); // 100 ms
		comParams.put("CP_RC78Handling", "Continue until CP_RC78CompletionTimeout");
		comParams.put("CP_RC78CompletionTimeout", (long) 100 * 1000 * 1000);
		comParams.put("CP_P2Star", (long) 5 * 1000 * 1000); // 5s

		// Protocol 4 links also get the maximum MNT value before the session starts.
		if (this.getLogicalLink().getLogicalLinkProtocol() == 4) {
			comParams.put("CPM_VWTP_MNT", (long) CPM_VWTP_MNX_MAX);
		}

		if ("EZE6V01".equals(this.getLogicalLink().getVariant())) {
			// EZE6V01 gets MNCT set to 0x14, which is 20, in the same batch.
			comParams.put("CPM_VWTP_MNCT", (long) 0x14);
		}

		comParamsData.setComParams(comParams);

		LOG.info("startDiagSession " + session);

		updateProgressInfo(EcuComEventTextIDs.START_DIAG_SESSION);

		de.daldazo.ecf.services.kwp2000.StartDiagnosticSession diagSession;
		try {
			diagSession = (de.daldazo.ecf.services.kwp2000.StartDiagnosticSession) this
					.getLogicalLink().createEcuComService(
							"StartDiagnosticSession");
		} catch (EcuComException e1) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e1.getMessage());
			LOG.error("Code = <" + e1.getEcfErrorCode()
					+ "> Beschreibung = <" + e1.getEcfErrorCodeDescription()
					+ ">");
			return false;
		}

		if (this.getLogicalLink().getLogicalLinkProtocol() == 3) {
			List<KwpBaud> baudRates = new ArrayList<KwpBaud>();
			for (KwpSequence seq = this.getSgoParser().getFirstKWPSequence(); seq != null; seq = this
					.getSgoParser().getNextKWPSequence()) {
				List<KwpBaud> baudRatesSeq = seq.getBaudrates();
				for (int i = 0; i < baudRatesSeq.size(); i++) {
					baudRates.add(baudRatesSeq.get(i));
				}
			}

			LOG.info("baudECU=" + this.getEcuBaudrateID() + ", baudEDIC="
					+ this.getNewBaudrateTester());

			// A high baudrate session is used only when both the requested tester baudrate and the
			// ECU baudrate ID are non-zero. Concatenation and tester-present messages are then
			// turned off first, and the session request carries both baud values.
			if (this.getNewBaudrateTester() != 0
					&& this.getEcuBaudrateID() != 0) {
				setHighBaudrate(true);
				comParamsData.setStringComParamX("CP_EnableConcatenation",
						"Disabled");

				LOG.info("(1) Disable Testerpresent-Messages");
				comParamsData.setStringComParamX("CP_TesterPresentHandling",
						"Disabled");
				LOG.info("Setting HighBaudrate " + this.getNewBaudrateTester());
				diagSession.executeSync(session, this.getEcuBaudrateID(),
						this.getNewBaudrateTester());
			} else {
				diagSession.executeSync(session);
			}
		} else {
			// Protocols 4 and 2 turn concatenation off before a plain session start.
			if (this.getLogicalLink().getLogicalLinkProtocol() == 4
					|| this.getLogicalLink().getLogicalLinkProtocol() == 2) {
				comParamsData.setStringComParamX("CP_EnableConcatenation",
						"Disabled");
			}
			diagSession.executeSync(session);
		}

		// For protocols other than 3 and 5, the first session result is not copied into the job
		// status code. Only protocol 4 looks at the response, and protocol 2 just waits 2 s.
		if (this.getLogicalLink().getLogicalLinkProtocol() != 3
				&& this.getLogicalLink().getLogicalLinkProtocol() != 5) {
			if (this.getLogicalLink().getLogicalLinkProtocol() == 4) {
				respMsgBytes = diagSession.getCollectedResponseMessageBytes();
				// On protocol 4, a 3-byte 0x7F response with status 4147 (logged as security
				// access denied) leads to seedAndKey and one repeated session start. The status of
				// that repeat becomes the job status.
				if (respMsgBytes != null && respMsgBytes.length == 3
						&& respMsgBytes[0] == 0x7F
						&& diagSession.getServiceStatusCode() == 4147) {
					LOG.error("ERROR_NRC_SECURITYACCESSDENIED while Starting Diagn. Session");
					LOG.info("seedAndKey(algo2)");
					if (!seedAndKey(algo)) {
						LOG.error("Unexpected Error while SeedAndKey.");
						return false;
					}
					diagSession.executeSync(session);
					setJobStatusCode(diagSession.getServiceStatusCode());
				}
			} else if (this.getLogicalLink().getLogicalLinkProtocol() == 2) {
				LOG.info("Sleeping for 2 seconds");
				FrameworkUtils.sleep(2000);
			}
		} else {
			// Protocols 3 and 5 check the result strictly. A transport error or an empty response
			// ends the preparation with status 76.
			setJobStatusCode(diagSession.getServiceStatusCode());
			respMsgBytes = diagSession.getCollectedResponseMessageBytes();
			if (diagSession.getServiceStatusCode() != 0) {
				boolean retryStartDiagSession = false;
				if (diagSession.isErrorOccurred() || respMsgBytes == null
						|| respMsgBytes.length <= 0) {
					setJobStatusCode(76);
					return false;
				}
				// Each retry case is chosen from the response. Status 4147 runs seedAndKey first.
				// Status 4113 (service not supported) clears the high-baud settings so the retry
				// is a plain session. A first byte other than 0x7F or 0x50 sets status 2. Any
				// other negative code, or 0x50 with a non-zero status, fails without a retry.
				if (respMsgBytes[0] == 0x7F) {
					if (diagSession.getServiceStatusCode() == 4147) {
						LOG.error("ERROR_NRC_SECURITYACCESSDENIED while Starting Diagn. Session");
						// seedAndKey
						LOG.info("seedAndKey(algo0)");
						if (!seedAndKey(algo)) {
							LOG.error("Unexpected Error while SeedAndKey. ");
							return false;
						}
						retryStartDiagSession = true;
					} else if (diagSession.getServiceStatusCode() == 4113) {
						LOG.error("EcuComErrors.ERROR_NRC_SERVICENOTSUPPORTED while Starting Diagn. Session");
						setHighBaudrate(false);
						setNewBaudrateTester(0);
						setEcuBaudrateID((short) 0);

						LOG.info("baudECU=" + this.getEcuBaudrateID()
								+ ", baudEDIC=" + this.getNewBaudrateTester());
						retryStartDiagSession = true;
					}
				} else if (respMsgBytes[0] != 0x50) {
					setJobStatusCode(2);
					retryStartDiagSession = true;
				}

				if (!retryStartDiagSession) {
					setJobStatusCode(diagSession.getServiceStatusCode());
					return false;
				}

				// The retry repeats the baud decision. After a 4113 answer both baud values are
				// zero, so a protocol 3 retry falls back to the plain session.
				if (this.getLogicalLink().getLogicalLinkProtocol() == 3) {
					if (this.getNewBaudrateTester() != 0
							&& this.getEcuBaudrateID() != 0) {
						setHighBaudrate(true);
						comParamsData.setStringComParamX(
								"CP_EnableConcatenation", "Disabled");

						LOG.info("(2) Disable Testerpresent-Messages");
						comParamsData.setStringComParamX(
								"CP_TesterPresentHandling", "Disabled");
						LOG.info("Setting HighBaudrate "
								+ this.getNewBaudrateTester());
						diagSession.executeSync(session,
								this.getEcuBaudrateID(),
								this.getNewBaudrateTester());
					} else {
						diagSession.executeSync(session);
					}
				} else {
					diagSession.executeSync(session);
				}
			}

			// The single retry must end with service status 0, or preparation fails. The job
			// status then holds the value set before the retry.
			if (diagSession.getServiceStatusCode() != 0) {
				return false;
			}
		}

		if (this.isApplJobCancelRequest()) {
			updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
			setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER
					.getText());
			return false;
		}

		// Wartezeit ermitteln
		if (isHighBaudrate()) {
			// With high baudrate there is no boot wait and the ECU is not marked as CAN.
			setCanEcu(false);
		} else {
			// FBoot is counted in units of 100 ms and converted to whole seconds by integer
			// division. FBoot 25 gives 2500 / 1000 = 2 s, and FBoot 5 gives 0, which is raised to
			// 1 s. When FBoot is 0, only protocol 5 waits 2 s, and the CAN flag stays as reset.
			int fBoot = diagSession.getFBoot();
			int tBoot = 0;

			if (fBoot == 0) {
				if (this.getLogicalLink().getLogicalLinkProtocol() == 5) {
					tBoot = 0x02;
				}
			} else {
				setCanEcu(true);
				tBoot = fBoot * 100 / 1000; // in Sekunden
				if (tBoot == 0) {
					tBoot = tBoot + 1;
				}
			}

			if (tBoot > 0) {
				// If the ECU still answers, one second is waited and taken off the boot time. A
				// wait of 2 s thus becomes a 1 s check plus a 1000 ms reopen delay. A link that is
				// still online after this check is not reopened.
				if (this.getLogicalLink().isCommunicating()) {
					LOG.info("Sleeping 1s before testing Online-Status");
					FrameworkUtils.sleep(1000);
					tBoot = tBoot - 1;
				} else {
					LOG.info("ECU already offline...");
				}
				LOG.info("OnlineStatus nach StartDiagSession = "
						+ (this.getLogicalLink().isCommunicating() ? "online"
								: "offline"));

				if (!this.getLogicalLink().isCommunicating()) {
					LOG.info("Sleeping TBoot = " + tBoot + " s ...");
					updateProgressInfo(EcuComEventTextIDs.SLEEPING_TBOOT);

					LOG.info("===== Try Reopen with "
							+ this.getLogicalLink().getLogicalLinkName()
							+ " ===== ");

					if (!this.myReOpenLogicalLink(tBoot * 1000)) {
						return false;
					}
				}
			}
		}

		// Security Access
		LOG.info("seedAndKey(algo1)");
		// Security access always runs here, even when a session retry above already ran
		// seedAndKey.
		if (!seedAndKey(algo)) {
			LOG.error("Unexpected Error while SeedAndKey. ");
			return false;
		}

		// CP_RC21Handling/CP_RC78Handling/CP_RC23Handling
		comParamsData.setStringComParamX("CP_RC21Handling",
				"Continue until CP_RC21CompletionTimeout");
		// The response-handling values are written again one by one after security access, so they
		// hold for the flash steps whatever the reopen and seedAndKey left on the link.
		comParamsData.setUint32ComParamX("CP_RC21CompletionTimeout", 100000000); // 100s
		comParamsData.setUint32ComParamX("CP_RC21RequestTime", 100000); // 100 ms
		comParamsData.setStringComParamX("CP_RC23Handling",
				"Continue until CP_RC23CompletionTimeout");
		comParamsData.setUint32ComParamX("CP_RC23CompletionTimeout", 100000000); // 100s
		comParamsData.setUint32ComParamX("CP_RC23RequestTime", 100000); // 100 ms
		comParamsData.setStringComParamX("CP_RC78Handling",
				"Continue until CP_RC78CompletionTimeout");
		comParamsData.setUint32ComParamX("CP_RC78CompletionTimeout", 100000000);
		comParamsData.setUint32ComParamX("CP_P2Star", (long) 5 * 1000 * 1000); // 5s

		if (isHighBaudrate()) {
			comParamsData.setUint32ComParamX("CP_P4Min", 0x00);
		}
		// The job status starts at 0 in executeSync, so the result reflects the last code set by
		// the steps above, normally by seedAndKey.
		return getJobStatusCode() == 0;
	}

	/**
	 * Setzt die P-Timings aus der ersten KWP-Sequenz des Flashcontainers per
	 * AccessTimingParameter und uebernimmt sie bei Erfolg in die ComParams.
	 * Liefert die ECU ERROR_NRC_SERVICENOTSUPPORTED, wird mit P3Max = 1
	 * erneut versucht.
	 * 
	 * @return true, wenn AccessTimingParameter erfolgreich war
	 */
	public boolean accessTimingParameter() {
		// CP_P2Min;CP_P2Max;CP_P3Min;CP_P3Max;CP_P4Min
		int p2min = 0, p2max = 0, p3min = 0, p3max = 0, p4min = 0;
		int p2minSGO = 0, p2maxSGO = 0, p3minSGO = 0, p3maxSGO = 0, p4minSGO = 0;

		// A missing parser or first sequence fails without touching the job status code or the
		// link.
		if (this.getSgoParser() == null) {
			return false;
		}
		if (this.getSgoParser().getFirstKWPSequence() == null) {
			return false;
		}

		// All five timing bytes come from the first KWP sequence as hex strings, whatever sequence
		// is current.
		p2minSGO = FrameworkUtils.hexStringToInt(this.getSgoParser()
				.getFirstKWPSequence().getAcpP2Min());
		p2maxSGO = FrameworkUtils.hexStringToInt(this.getSgoParser()
				.getFirstKWPSequence().getAcpP2Max());
		p3minSGO = FrameworkUtils.hexStringToInt(this.getSgoParser()
				.getFirstKWPSequence().getAcpP3Min());
		p3maxSGO = FrameworkUtils.hexStringToInt(this.getSgoParser()
				.getFirstKWPSequence().getAcpP3Max());
		p4minSGO = FrameworkUtils.hexStringToInt(this.getSgoParser()
				.getFirstKWPSequence().getAcpP4Min());

		// P3Max is raised to at least 0x14 (20) before it is sent or converted.
		if (p3maxSGO < 0x14) {
			p3maxSGO = 0x14;
		}

		// The raw bytes are converted to microseconds as follows. P2Min, P3Min and P4Min use 0.5
		// ms steps, so 0x14 gives 10,000 µs. P2Max uses 25 ms steps, so 0x19 gives 625,000 µs.
		// P3Max uses 250 ms steps, so 0x14 gives 5,000,000 µs.
		p2min = (p2minSGO * 1000) / 2; // us
		p2max = p2maxSGO * 1000 * 25; // us
		// For P2Max values 0xF1 to 0xFE the result is the low nibble × 256 × 25 ms, e.g. 0xF3 gives
		// 3 × 256 × 25 = 19200 ms.
		if ((p2maxSGO >= 0xF1) && (p2maxSGO <= 0xFE)) {
			p2max = ((p2maxSGO & 0xF) * 256 * 25) * 1000; // us
		}
		p3min = (p3minSGO * 1000) / 2; // us
		p3max = p3maxSGO * 1000 * 250; // us

		p4min = (p4minSGO * 1000) / 2; // us

		LOG.info("P2Min = " + p2minSGO + " = " + p2min + " us");
		LOG.info("P2Max = " + p2maxSGO + " = " + p2max + " us");
		LOG.info("P3Min = " + p3minSGO + " = " + p3min + " us");
		LOG.info("P3Max = " + p3maxSGO + " = " + p3max + " us");
		LOG.info("P4Min = " + p4minSGO + " = " + p4min + " us");

		AccessTimingParameter atp;
		try {
			atp = (AccessTimingParameter) this.getLogicalLink()
					.createEcuComService("AccessTimingParameter");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode()
					+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
					+ ">");
			return false;
		}

		LOG.info("--- Setting P-Timings ---");

		HashMap<String, Object> comParams = new HashMap<String, Object>();
		ComParams comParamsData = this.getLogicalLink().getComParams();
		// CP_ModifyTiming stays enabled only for the request. The same map switches it back to
		// disabled at the end, whether or not the request succeeded.
		comParamsData.setStringComParamX("CP_ModifyTiming", "Enabled");

		// The raw container bytes, not the microsecond values, go to the ECU, and the cast keeps
		// only the low 8 bits of each.
		atp.executeSync((byte) 3, (byte) p2minSGO, (byte) p2maxSGO,
				(byte) p3minSGO, (byte) p3maxSGO, (byte) p4minSGO);

		setJobStatusCode(atp.getServiceStatusCode());
		// The retry is made only for status 4113 and changes only P3Max, to 1. The microsecond
		// P3Max logged above still shows the first value.
		if (atp.getServiceStatusCode() == 4113) {
			// zweiter Versuch mit p3maxSGO = 1:
			LOG.warn("AccessTimingParameter lieferte ERROR_NRC_SERVICENOTSUPPORTED -- Retry with p3maxSGO == 1");
			p3maxSGO = 1;

			atp.executeSync((byte) 3, (byte) p2minSGO, (byte) p2maxSGO,
					(byte) p3minSGO, (byte) p3maxSGO, (byte) p4minSGO);
		}

		setJobStatusCode(atp.getServiceStatusCode());
		if (atp.getServiceStatusCode() == 0) {
			// P-Werte erst nach erfolgreicher Anfrage in die ComParams
			// uebernehmen; P3Max wird nicht gesetzt
			comParams.put("CP_P2Min", (long) p2min);
			comParams.put("CP_P2Max", (long) p2max);
			comParams.put("CP_P3Min", (long) p3min);
			comParams.put("CP_P4Min", (long) p4min);

		} else {
			LOG.info("--- atp.getServiceStatusCode() != EcuComErrors.OKAY ---");
		}
		comParams.put("CP_ModifyTiming", "Disabled");
		comParamsData.setComParams(comParams);

		return atp.getServiceStatusCode() == 0;
	}

	/**
	 * Asks the ECU for a download into the current block's start address, with its data format and
	 * decompressed size. The block size from the answer is then given to the parser, which sizes
	 * the segments that transferData sends.
	 */
	private boolean requestDownload() {
		// Event: Download Request
		LOG.info("===== requestDownload - Service ===== ");
		updateProgressInfo(this.getNumberOfDataBlock(),
				this.getNumberOfDataBlocksTotal(), 0, -1,
				EcuComEventTextIDs.RQ_DOWNLOAD);

		RequestDownload rqDownload;
		try {
			// ZST6V03 uses its own download service definition, and all other variants use the
			// generic one.
			if ("ZST6V03".equals(this.getLogicalLink().getVariant())) {
				rqDownload = (RequestDownload) this.getLogicalLink()
						.createEcuComService("RequestDownloadZST6V03");
			} else {
				rqDownload = (RequestDownload) this.getLogicalLink()
						.createEcuComService("RequestDownload");
			}
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode()
					+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
					+ ">");
			setJobStatusCode(3);
			return false;
		}
		rqDownload.executeSync(this.getSgoParser().getKWPDataStartAdr(),
				this.getSgoParser().getKWPDataFormat(),
				this.getSgoParser().getKWPDecompDataSize());
		setJobStatusCode(rqDownload.getServiceStatusCode());
		if (rqDownload.getServiceStatusCode() != 0) {
			LOG.info("requestDownload failed.");
			return false;
		}

		this.setTransferBlockSize(rqDownload.getBytesPerBlock()); // max Blocksize auf ECU
		// A block size of zero or less fails the step while the job status still holds the
		// download's status 0.
		if (this.getTransferBlockSize() <= 0) {
			LOG.info("transferBlockSize unknown.");
			return false;
		}
		LOG.info("transferBlockSize = " + this.getTransferBlockSize());

		this.getSgoParser().setKWPDataSegmentSize(this.getTransferBlockSize());
		return true;
	}

	/**
	 * Retries myReOpenLogicalLink until one attempt succeeds or the time budget is used up. Each
	 * attempt first sleeps the given gap and checks for user cancel. With a budget of 17,000 ms
	 * and 1000 ms gaps, there are at most about 17 attempts. A timeout returns false without a
	 * status code, and callers then set 501.
	 */
	private boolean reopenInIntervall(int maxTimeInMs, int timeBetweenAttempsInMs) {
		String llName = this.getLogicalLink().getLogicalLinkName();
		LOG.info("===== Try Reopen with " + llName + " ===== " + "maxTimeInMs = "
				+ maxTimeInMs + ", timeBetween = " + timeBetweenAttempsInMs);
		long startTime = FrameworkUtils.getTimeInMS();

		while ((FrameworkUtils.getTimeInMS() - startTime) < maxTimeInMs) {
			// check, ob der Benutzer doch abbricht.
			if (this.isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER
						.getText());
				return false;
			}
			FrameworkUtils.sleep(timeBetweenAttempsInMs);

			if (this.myReOpenLogicalLink(0)) {
				return true;
			}
		}
		return false;
	}

	private boolean eraseFlash() {
		// Event: Erase Flash Request
		LOG.info("===== eraseFlash - Service ===== ");
		updateProgressInfo(this.getNumberOfDataBlock(),
				this.getNumberOfDataBlocksTotal(), 0, -1,
				EcuComEventTextIDs.ERASE_FLASH_PREP);

		EraseFlash eraseFlash;

		// CP_P2Max muss mindestens 1000000 uS aufweisen!
		HashMap<String, Object> comParams = new HashMap<String, Object>();
		ComParams comParamsData = this.getLogicalLink().getComParams();
		comParams.put("CP_P2Max", (long) 1 * 1000 * 1000); // 1s

		LOG.info("TP-Time = "
				+ (int) comParamsData.getUint32ComParamX("CP_TesterPresentTime")
				+ " us");
		// A K-line ECU on protocol 3 gets a 4.75 s tester-present time with tester present
		// disabled. Protocol 4 only gets the 4.75 s time.
		if (isKLineEcuOverKWP2000KLINE()) {
			comParams.put("CP_TesterPresentTime", (long) 4750000);
			comParams.put("CP_TesterPresentHandling", "Disabled");
		} else if (this.getLogicalLink().getLogicalLinkProtocol() == 4) {
			comParams.put("CP_TesterPresentTime", (long) 4750000);
		}
		comParams.put("CP_P3Min", (long) 100 * 1000); // 100 ms

		if (this.getLogicalLink().getLogicalLinkProtocol() == 4) {
			comParams.put("CPM_VWTP_T3EcuOverrideHandling", "Enabled");
			comParams.put("CPM_VWTP_T3EcuOverrideValue", (long) 1 * 1000 * 10);
		} else {
			comParams.put("CPM_VWTP_T3", (long) 1 * 1000 * 1);
		}
		comParamsData.setComParams(comParams);

		try {
			eraseFlash = (EraseFlash) this.getLogicalLink()
					.createEcuComService("EraseFlash");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode()
					+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
					+ ">");
			setJobStatusCode(3);
			return false;
		}
		// The erase range comes from the current block, and the last argument is the fingerprint
		// bytes set in executeSync.
		eraseFlash.executeSync(this.getSgoParser().getKWPEraseStartAdr(), this
				.getSgoParser().getKWPEraseEndAdr(), getFtc());
		setJobStatusCode(eraseFlash.getServiceStatusCode());

		// F_ROUTINE und T_ROUTINE ermitteln
		this.setFRoutine(eraseFlash.getFRoutine());
		// TRoutine is in milliseconds and sets the erase polling timeout, the reopen windows, and
		// the checksum polling time of the same block.
		this.setTRoutine(eraseFlash.getTRoutine()); // [ms]

		LOG.info("F_ROUTINE = " + eraseFlash.getFRoutine());
		LOG.info("T_ROUTINE = " + eraseFlash.getTRoutine());

		// On K-line over protocol 3, the ECU's TRoutine is replaced by a fixed 60 s, concatenation
		// is turned off and the repeat count is set to 61.
		if (this.isKLineEcuOverKWP2000KLINE()) {
			// K-Line: feste TRoutine, Concatenation aus, mehr Wiederholungen
			this.setTRoutine(60 * 1000); // [ms]
			HashMap<String, Object> comParamsKWP2000OverKline = new HashMap<String, Object>();
			comParamsKWP2000OverKline.put("CP_EnableConcatenation", "Disabled");
			comParamsKWP2000OverKline.put("CP_RepeatReqCountApp", (long) 61);
			comParamsData.setComParams(comParamsKWP2000OverKline);
		} else {
			// Elsewhere, a positive TRoutine becomes the new P2Max in microseconds, so 8000 ms
			// gives 8,000,000 µs.
			if (this.getTRoutine() > 0) {
				comParamsData.setUint32ComParamX("CP_P2Max",
						this.getTRoutine() * 1000);
			}
		}

		LOG.info("OnlineStatus = "
				+ (this.getLogicalLink().isCommunicating() ? "online"
						: "offline") + " ("
				+ ProtocolSymbols.convertSymbolToString(this.getLogicalLink()
						.getLogicalLinkProtocol()) + ")");

		if (!this.isKLineEcuOverKWP2000KLINE()) {
			FrameworkUtils.sleep(1000);
			LOG.info("OnlineStatus2 = "
					+ (this.getLogicalLink().isCommunicating() ? "online"
							: "offline"));
		}

		// An offline link is reopened within TRoutine + 15,000 ms. EZE6V01 and ZST6V02 wait 4 s
		// between attempts, and all other variants wait 1 s.
		if (!this.getLogicalLink().isCommunicating()) {

			int timeBetweenAttempsInMs = 1 * 1000;
			if ("EZE6V01".equals(this.getLogicalLink().getVariant())
					|| "ZST6V02".equals(this.getLogicalLink().getVariant())) {
				timeBetweenAttempsInMs = 4 * 1000;
			}

			if (!this.reopenInIntervall(this.getTRoutine() + 15000,
					timeBetweenAttempsInMs)) {
				LOG.error("Verbindung konnte nicht reaktiviert werden. Abbruch.");
				setJobStatusCode(501);
				return false;
			}

		}

		// Event: Routine Result: Ergebnis Flash Erase?
		int timeOut = Math.max(1, this.getTRoutine()) + 2000;
		long startTime = FrameworkUtils.getTimeInMS();
		boolean flashErased = false;

		LOG.info("Abfrage, ob Flash gel\u00f6scht");
		LOG.info("StartTime = " + startTime);
		LOG.info("CurrTime  = " + FrameworkUtils.getTimeInMS());
		LOG.info("timeOut   = " + timeOut);

		// Results are polled with no pause between calls. Each pass first handles cancel and
		// reconnects an offline link, then creates a fresh result service.
		while ((FrameworkUtils.getTimeInMS() - startTime) < timeOut) {
			if (this.isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER
						.getText());
				return false;
			}
			if (!this.getLogicalLink().isCommunicating()) {
				// Verbindung wieder aktivieren
				int timeBetweenAttempsInMs = 1 * 1000;
				if (!this.reopenInIntervall(this.getTRoutine() + 15000,
						timeBetweenAttempsInMs)) {
					LOG.error("Verbindung konnte nicht reaktiviert werden. Abbruch.");
					setJobStatusCode(501);
					return false;
				}
			}

			LOG.info("===== RqRout.Res. Erase Flash - Service ===== ");
			updateProgressInfo(this.getNumberOfDataBlock(),
					this.getNumberOfDataBlocksTotal(), 0, -1,
					EcuComEventTextIDs.ERASE_FLASH);

			RequestRoutineResultsEraseFlash rrref;
			try {
				rrref = (RequestRoutineResultsEraseFlash) this.getLogicalLink()
						.createEcuComService("RequestRoutineResultsEraseFlash");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
						+ e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode()
						+ "> Beschreibung = <"
						+ e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				return false;
			}

			rrref.executeSync();

			setJobStatusCode(rrref.getServiceStatusCode());

			if (rrref.getServiceStatusCode() == 0) {
				flashErased = true;
				break;
			}
			LOG.info("Negativer Statuscode = " + rrref.getServiceStatusCode());
			// Result status 2 ends the erase at once with job status 501. Any other non-zero
			// status keeps polling until the budget runs out, which then gives status 85.
			if (rrref.getServiceStatusCode() == 2) {
				setJobStatusCode(501);
				return false;
			}

		}
		if (!flashErased) {
			setJobStatusCode(85);
			return false;
		}
		// After a confirmed erase, P3Min drops back to 1 ms for the data transfer.
		comParamsData.setUint32ComParamX("CP_P3Min", 1000); // 1 ms
		return true;
	}

	private boolean transferData() {
		// Event: Write Data For Block Request
		LOG.info("===== Write Data - Service ===== ");

		ComParams comParams = this.getLogicalLink().getComParams();
		// Every variant except MOT1SKO_MOT2V01 switches to the 4-byte header format before
		// transfer.
		if (!"MOT1SKO_MOT2V01".equals(this.getLogicalLink().getVariant())) {
			// CP_HeaderFormatKW
			comParams.setStringComParamX("CP_HeaderFormatKW",
					"4 Bytes (dependent on length)");
		}
		// Disable Concatenation
		comParams.setStringComParamX("CP_EnableConcatenation", "Disabled");

		updateProgressInfo(this.getNumberOfDataBlock(),
				this.getNumberOfDataBlocksTotal(), 0, -1,
				EcuComEventTextIDs.WRITE_DATA);
		// Segments come from the parser in the block size set by requestDownload. Progress starts
		// from the bytes already counted for earlier blocks.
		KwpDecodedData decodedData = this.getSgoParser()
				.getFirstKWPDataSegment();
		int flashProgressDataBlock = 0;
		int oldFlashProgressDataBlock = flashProgressDataBlock;
		int writtenBytesDataBlock = 0;
		int bytesToWriteDataBlock = this.getSgoParser().getKWPDataSize();
		int writtenBytesTotal = this.getBytesWrittenTotal();
		int flashProgressTotal = (int) ((writtenBytesTotal * 1.0)
				/ (this.getBytesToWriteTotal() * 1.0) * 100);

		// ECU request and response logging is off during the segment loop and switched back on
		// at every return of this method.
		CommonMcd.setLogEcuRequests(false);
		CommonMcd.setLogEcuResponses(false);

		// Alle Datasegmente schreiben
		TransferDataDownload download;
		try {
			download = (TransferDataDownload) this.getLogicalLink()
					.createEcuComService("TransferDataDownload");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode()
					+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
					+ ">");
			CommonMcd.setLogEcuRequests(true);
			CommonMcd.setLogEcuResponses(true);
			comParams.setStringComParamX("CP_EnableConcatenation", "Enabled");
			return false;
		}

		// Sending stops at the first null or empty segment. Every exit path turns request and
		// response logging and concatenation back on.
		while (decodedData != null && decodedData.getSize() > 0) {

			if (this.isApplJobCancelRequest()) {
				CommonMcd.setLogEcuRequests(true);
				CommonMcd.setLogEcuResponses(true);
				comParams.setStringComParamX("CP_EnableConcatenation",
						"Enabled");
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER
						.getText());
				return false;
			}

			// One message is counted per segment sent. The first non-zero service status stops the
			// block with that status as the job status.
			this.incMessageCount();

			download.executeSync(decodedData.getData());
			setJobStatusCode(download.getServiceStatusCode());
			if (download.getServiceStatusCode() != 0) {
				LOG.error("TransferDataDownload failed.");

				CommonMcd.setLogEcuRequests(true);
				CommonMcd.setLogEcuResponses(true);
				comParams.setStringComParamX("CP_EnableConcatenation",
						"Enabled");
				return false;
			}

			writtenBytesDataBlock = writtenBytesDataBlock
					+ decodedData.getSize();
			writtenBytesTotal = writtenBytesTotal + decodedData.getSize();
			// Block progress is an integer percentage. 300 of 1000 bytes gives 30, and an event is
			// sent only when that number changes, so at most about 101 progress events are sent
			// per block.
			flashProgressDataBlock = (int) ((writtenBytesDataBlock * 1.0)
					/ (bytesToWriteDataBlock * 1.0) * 100);
			if (flashProgressDataBlock != oldFlashProgressDataBlock) {
				flashProgressTotal = (int) ((writtenBytesTotal * 1.0)
						/ (this.getBytesToWriteTotal() * 1.0) * 100);
				oldFlashProgressDataBlock = flashProgressDataBlock;
				updateProgressInfo(this.getNumberOfDataBlock(),
						this.getNumberOfDataBlocksTotal(),
						flashProgressDataBlock, flashProgressTotal,
						EcuComEventTextIDs.WRITE_DATA);
			}

			decodedData = this.getSgoParser().getNextKWPDataSegment();
		}

		// Ende alle Segmente schreiben

		CommonMcd.setLogEcuRequests(true);
		CommonMcd.setLogEcuResponses(true);

		// Concatenation wieder aktivieren
		comParams.setStringComParamX("CP_EnableConcatenation", "Enabled");
		return true;
	}

	private boolean transferExit() {
		// A 100 ms pause comes before the transfer exit request. A non-zero status from that
		// request fails the block with that status.
		FrameworkUtils.sleep(100);

		// Event: Request Transfer Exit
		updateProgressInfo(this.getNumberOfDataBlock(),
				this.getNumberOfDataBlocksTotal(), 0, -1,
				EcuComEventTextIDs.TRANSFER_EXIT);

		RequestTransferExit exit;
		try {
			exit = (RequestTransferExit) this.getLogicalLink()
					.createEcuComService("RequestTransferExit");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode()
					+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
					+ ">");
			setJobStatusCode(3);
			return false;
		}

		exit.executeSync();

		setJobStatusCode(exit.getServiceStatusCode());
		if (exit.getServiceStatusCode() != 0) {
			LOG.info("RequestTransferExit failed.");
			return false;
		}
		return true;
	}

	private boolean calculateChecksum() {
		// Calculate Checksum
		LOG.info("===== CalculateChecksum - Service ===== ");
		updateProgressInfo(this.getNumberOfDataBlock(),
				this.getNumberOfDataBlocksTotal(), 0, -1,
				EcuComEventTextIDs.CALCULATE_CHECKSUM);
		FrameworkUtils.sleep(30);

		HashMap<String, Object> comParams = new HashMap<String, Object>();
		ComParams comParamsData = this.getLogicalLink().getComParams();
		// Protocol 5 raises MNCT, MNTB and MNT to the maximum, sets T3 and a 1 s TN, and uses 100
		// ms P3Min with 10 s P2Max while the checksum is computed.
		if (this.getLogicalLink().getLogicalLinkProtocol() == 5) {
			LOG.info("calculateChecksum: Setze KWP2000/TP2.0-ComParams...");
			comParams.put("CPM_VWTP_MNCT", (long) CPM_VWTP_MNX_MAX);
			comParams.put("CPM_VWTP_MNTB", (long) CPM_VWTP_MNX_MAX);

			comParams.put("CPM_VWTP_MNT", (long) CPM_VWTP_MNX_MAX);

			comParams.put("CPM_VWTP_T3", (long) 1 * 1000 * 1);
			comParams.put("CPM_VWTP_TN", (long) 1 * 1000 * 1000); // 1 s
			
			comParams.put("CP_P3Min", (long) 100 * 1000); // 100ms
			comParams.put("CP_P2Max", (long) 10 * 1000 * 1000); // 10s
		}

		// MOT6V02 gets 100 ms P3Min both before the request and after any reopen below.
		if ("MOT6V02".equals(this.getLogicalLink().getVariant())) {
			comParams.put("CP_P3Min", (long) 100 * 1000); // 100 ms
		}
		comParamsData.setComParams(comParams);

		CalculateChecksum calc;
		try {
			calc = (CalculateChecksum) this.getLogicalLink()
					.createEcuComService("CalculateChecksum");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode()
					+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
					+ ">");
			setJobStatusCode(3);
			return false;
		}
		// The ECU is asked to check the current block's check range against the checksum from the
		// container.
		calc.executeSync(this.getSgoParser().getKWPCheckStartAdr(), this
				.getSgoParser().getKWPCheckEndAdr(), this.getSgoParser()
				.getKWPChecksum());

		setJobStatusCode(calc.getServiceStatusCode());
		if (calc.getServiceStatusCode() != 0) {
			LOG.info("CalculateChecksum failed.");
			return false;
		}

		// One second after the request, an offline link is reopened within TRoutine + 2000 ms.
		// TRoutine is the value left by this block's erase step.
		FrameworkUtils.sleep(1000);

		if (!this.getLogicalLink().isCommunicating()) {

			int timeBetweenAttempsInMs = 1 * 1000;
			if ("EZE6V01".equals(this.getLogicalLink().getVariant())
					|| "ZST6V02".equals(this.getLogicalLink().getVariant())) {
				timeBetweenAttempsInMs = 4 * 1000;
			}

			if (!this.reopenInIntervall(this.getTRoutine() + 2000,
					timeBetweenAttempsInMs)) {
				LOG.error("Verbindung konnte nicht reaktiviert werden. Abbruch.");
				setJobStatusCode(501);
				return false;
			}
		}

		if ("MOT6V02".equals(this.getLogicalLink().getVariant())) {
			comParamsData.setUint32ComParamX("CP_P3Min", 100000); // 100 ms
		}

		// Event: Routine Result: Ergebnis Check Checksum?
		int timeOut = Math.max(1, this.getTRoutine());
		long startTime = FrameworkUtils.getTimeInMS();
		boolean checkSumChecked = false;

		while ((FrameworkUtils.getTimeInMS() - startTime) < timeOut) {
			if (isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER
						.getText());
				return false;
			}
			if (!this.getLogicalLink().isCommunicating()) {
				// Verbindung wieder aktivieren
				int timeBetweenAttempsInMs = 1 * 1000;
				if (!this.reopenInIntervall(this.getTRoutine() + 15000,
						timeBetweenAttempsInMs)) {
					LOG.error("Verbindung konnte nicht reaktiviert werden. Abbruch.");
					setJobStatusCode(501);
					return false;
				}
			}

			LOG.info("===== CheckChecksum - Service ===== ");
			updateProgressInfo(this.getNumberOfDataBlock(),
					this.getNumberOfDataBlocksTotal(), 0, -1,
					EcuComEventTextIDs.CHECK_CHECKSUM);
			FrameworkUtils.sleep(100);

			RequestRoutineResultsChecksumCorrect checkChecksum;
			try {
				checkChecksum = (RequestRoutineResultsChecksumCorrect) this
						.getLogicalLink().createEcuComService(
								"RequestRoutineResultsChecksumCorrect");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
						+ e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode()
						+ "> Beschreibung = <"
						+ e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				return false;
			}
			checkChecksum.executeSync();
			setJobStatusCode(checkChecksum.getServiceStatusCode());
			if (checkChecksum.getServiceStatusCode() == 0) {
				checkSumChecked = true;
				break;
			}
		}

		// Running out of time gives status 85. On success, P3Min returns to 1 ms as after the
		// erase.
		if (!checkSumChecked) {
			setJobStatusCode(85);
			return false;
		}
		comParamsData.setUint32ComParamX("CP_P3Min", 1000); // 1 ms
		return true;
	}

	private boolean flashDataBlock() {
		// Flashvorgang fuer einen Datenblock
		ComParams comParamsData = this.getLogicalLink().getComParams();
		// Protocol 5 sets the transport maximums and a 10 s P2Max before the download request of
		// every block.
		if (this.getLogicalLink().getLogicalLinkProtocol() == 5) {
			LOG.info("flashDataBlock: Setze KWP2000/TP2.0-ComParams...");
			HashMap<String, Object> comParams = new HashMap<String, Object>();

			comParams.put("CPM_VWTP_MNCT", (long) CPM_VWTP_MNX_MAX);

			comParams.put("CPM_VWTP_MNTB", (long) CPM_VWTP_MNX_MAX);

			comParams.put("CPM_VWTP_MNT", (long) CPM_VWTP_MNX_MAX);

			comParams.put("CP_P2Max", (long) 10 * 1000 * 1000); // 10s

			comParamsData.setComParams(comParams);
		}

		// execute service
		if (!this.requestDownload()) {
			return false;
		}

		// A 300 ms pause follows the download request, and a user cancel is checked between each
		// pair of steps.
		FrameworkUtils.sleep(300);

		if (this.isApplJobCancelRequest()) {
			updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
			setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER
					.getText());
			return false;
		}

		// P2Max is read after the download but before the erase, because the erase may raise it to
		// the routine time.
		int p2MaxBeforeWriteData = (int) comParamsData
				.getUint32ComParamX("CP_P2Max");

		if (!this.eraseFlash()) {
			return false;
		}

		if (this.isApplJobCancelRequest()) {
			updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
			setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER
					.getText());
			return false;
		}

		if (!this.transferData()) {
			return false;
		}

		// After the transfer, P2Max goes back to the earlier value but never below 1 s. An earlier
		// 500,000 µs becomes 1,000,000 µs, and an earlier 10,000,000 µs stays as it was.
		comParamsData.setUint32ComParamX("CP_P2Max",
				Math.max(p2MaxBeforeWriteData, 1000000));

		if (this.isApplJobCancelRequest()) {
			updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
			setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER
					.getText());
			return false;
		}

		if (!this.transferExit()) {
			return false;
		}

		if (this.isApplJobCancelRequest()) {
			updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
			setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER
					.getText());
			return false;
		}

		if (!this.calculateChecksum()) {
			return false;
		}
		return true;
	}

	/**
	 * Diese Methode flasht alle KWP-Datenbloecke.
	 * 
	 * @see flashPreparation
	 * @see flashPostProcessing
	 * @return true, wenn alle Datenbloecke geflasht wurden
	 */
	private boolean flashDatablocks() {
		boolean success = true;

		// Blocks and sequences are numbered from 1. Sequence 1 is selected, and each pass selects
		// block i so that the parser getters used below refer to that block.
		this.getSgoParser().setCurrentKWPSequence(1);

		int bytesWritten = 0;
		LOG.info("SA2               = " + this.getSgoParser().getKWPSA2());
		LOG.info("SA2Hex            = "
				+ FrameworkUtils.byteArrayToHexString(this.getSgoParser()
						.getKWPSA2Hex()));
		LOG.info("KWPSequenceCount  = "
				+ this.getSgoParser().getKWPSequenceCount());
		LOG.info("KWPDataBlockCount = "
				+ this.getSgoParser().getKWPDataBlockCount());

		// The loop stops after the first failed block, and a user cancel before any block returns
		// false.
		for (int i = 1; i < 1 + this.getSgoParser().getKWPDataBlockCount()
				&& success; i++) { // (1.block=1) ... lastBlock

			// Abbruch des Benutzers abfangen
			if (isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER
						.getText());
				return false;
			}

			this.getSgoParser().setCurrentKWPDataBlock(i);
			this.setNumberOfDataBlock(i);
			LOG.info("==============================================");
			LOG.info("Flashing Datablock " + i + " / "
					+ this.getSgoParser().getKWPDataBlockCount());
			LOG.info("==============================================");
			LOG.info("DataStartAdr   = "
					+ this.getSgoParser().getKWPDataStartAdr());
			LOG.info("DataSize       = "
					+ this.getSgoParser().getKWPDataSize());
			LOG.info("DecompDataSize = "
					+ this.getSgoParser().getKWPDecompDataSize());
			LOG.info("CheckStartAdr  = "
					+ this.getSgoParser().getKWPCheckStartAdr());
			LOG.info("CheckEndAdr    = "
					+ this.getSgoParser().getKWPCheckEndAdr());
			LOG.info("EraseStartAdr  = "
					+ this.getSgoParser().getKWPEraseStartAdr());
			LOG.info("EraseEndAdr    = "
					+ this.getSgoParser().getKWPEraseEndAdr());
			LOG.info("Checksum       = "
					+ this.getSgoParser().getKWPChecksum());
			LOG.info("DataFormat     = "
					+ this.getSgoParser().getKWPDataFormat());
			LOG.info("DataBlockSize  = "
					+ this.getSgoParser().getKWPDataBlockSize(i));
			LOG.info("==============================================");

			success = this.flashDataBlock();
			// The block size is added even when the block failed. transferData uses the running
			// total set here as the starting point for overall progress.
			bytesWritten += this.getSgoParser().getKWPDataSize();

			this.setBytesWrittenTotal(bytesWritten);

			FrameworkUtils.sleep(100);
		}
		return success;
	} // end of flashDatablocks()

	/**
	 * Diese Methode stoppt die Diagnosesession und setzt das Steuergerat damit
	 * in den normalen Applikationsmodus
	 * 
	 * @return false, wenn der Service nicht erzeugt werden konnte, sonst true
	 */
	public boolean flashPostProcessing() {
		boolean success = true;

		// Event: Stop Diag Session request
		LOG.info("===== Stop DiagnosticSession - Service ===== ");

		// Apart from a failure to create the service, the result is always true. A non-zero stop
		// status is only logged, and the job status code is not updated from it.
		FrameworkUtils.sleep(500);

		StopDiagnosticSession stopDiagSession;
		try {
			stopDiagSession = (StopDiagnosticSession) this.getLogicalLink()
					.createEcuComService("StopDiagnosticSession");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode()
					+ "> Beschreibung = <" + e.getEcfErrorCodeDescription()
					+ ">");
			setJobStatusCode(3);
			return false;
		}
		stopDiagSession.executeSync();
		if (stopDiagSession.getServiceStatusCode() != 0) {
			LOG.info("StopDiagnosticSession failed  (as expected!).");
			success = true;
		}

		return success;
	} // end of flashPostProcessing()

	@Override
	public void executeSync(String filename, String workshopIdentification,
			IEcuComJobEventListener listener, int baudrateEDIC, short baudrateECU) {
		// Arguments are logged only while the job logger is active. The flash parameters are
		// logged again below in every case.
		if (JobLogger.isActive()) {
			LOG.info("JOB: FlashEcuBase");
			LOG.info("   Argument 'filename' = " + filename);
			LOG.info("   Argument 'workshopIdentification' = "
					+ workshopIdentification);
			LOG.info("   Argument 'baudrateEDIC' = " + baudrateEDIC);
			LOG.info("   Argument 'baudrateECU' = " + baudrateECU);
		}

		// The message count, cancel request and both link flags are reset before each run, so
		// values left by an earlier job do not carry over.
		this.resetMessageCount();
		this.resetApplJobCancelRequest();

		setHighBaudrate(false);
		setCanEcu(false);

		boolean asyncFlashRunning = false;
		LOG.info("Set isReopening-Flag");
		// The reopening flag is set before anything else. The outer finally clears it only when no
		// asynchronous run was started, and otherwise the runnable's own finally clears it.
		getLogicalLink().setReopening();

		try {
			logFlashParameter(FlashEcuBase.class.getCanonicalName(),
					getLogicalLink().getVariant(), filename,
					workshopIdentification, baudrateEDIC, baudrateECU);

			this.setNewBaudrateTester(baudrateEDIC);
			this.setEcuBaudrateID(baudrateECU);

			this.setEventListener(listener);

			Fingerprint2000 fingerprint = new Fingerprint2000(
					workshopIdentification);
			if (!fingerprint.isValid()) {
				// In this branch the fingerprint is invalid, so status 5 is always set and the job
				// returns before any com parameters are saved.
				setJobStatusCodeAndStatus(fingerprint.isValid() ? 0 : 5);
				return;
			}

			if ("ZST6V02".equals(this.getLogicalLink().getVariant())) {
				byte[] myFingerprint = fingerprint.getAsBytes();

				int fingerprintSumme = 0;
				// For ZST6V02, the first six fingerprint bytes are summed as unsigned values. If
				// the sum ends in 0x00, for example 0x200, the sixth byte is raised by one so the
				// sum becomes 0x201.
				for (int x = 0; x < 6; x++) {
					fingerprintSumme += FrameworkUtils
							.unsignedByteToInt(myFingerprint[x]);
				}

				// Fingerprint-Summe darf nicht auf 0x00 enden
				if ((fingerprintSumme & 0xFF) == 0) {
					myFingerprint[5] += 1;
				}

				setFtc(myFingerprint);
			} else {
				setFtc(fingerprint.getAsBytes());
			}

			// ComParams sichern
			saveCurrentFlashComParams();
			
			// The job status starts at 0 here, and flashPreparation relies on that when it reads
			// the status code at its end.
			setJobStatusCode(0);
			// The runnable runs the whole job on the thread chosen by execAsynchron. Each early
			// return calls restoreSavedFlashComParams and reports its result through setResults,
			// and a user cancel is checked between each pair of phases.
			Runnable flashRunnable = new Runnable() {
				@Override
				public void run() {
					boolean flashable = false;
					try {
						if (FlashEcuBase.this.isApplJobCancelRequest()) {
							FlashEcuBase.this.restoreSavedFlashComParams();
							FlashEcuBase.this
									.updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
							FlashEcuBase.this.setResults(false,
									EcuComEventTextIDs.JOB_CANCELED_BY_USER
											.getText());
							return;
						}

						FlashEcuBase.this
								.updateProgressInfo(EcuComEventTextIDs.READ_FLASH_FILE);

						// A null parser means the container could not be loaded, and every later
						// step depends on the parser.
						FlashEcuBase.this.setSgoParser(FlashEcuBase.this
								.loadFlashFile(filename));
						if (FlashEcuBase.this.getSgoParser() == null) {
							FlashEcuBase.this.restoreSavedFlashComParams();
							FlashEcuBase.this.setResults(false,
									"Fehler beim Laden des Flashcontainers "
											+ filename);
							return;
						}

						if (FlashEcuBase.this.isApplJobCancelRequest()) {
							FlashEcuBase.this.restoreSavedFlashComParams();
							FlashEcuBase.this
									.updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
							FlashEcuBase.this.setResults(false,
									EcuComEventTextIDs.JOB_CANCELED_BY_USER
											.getText());
							return;
						}

						FlashEcuBase.this
								.updateProgressInfo(EcuComEventTextIDs.READ_INFOS_BEFORE_FLASHING);

						// Pruefe Programmiervorbedingungen
						FlashEcuBase.this
								.updateProgressInfo(EcuComEventTextIDs.CHECK_PROGRAMMING_PRECONDITIONS);
						flashable = FlashEcuBase.this
								.checkProgrammingPreconditions();
						if (!flashable) {
							FlashEcuBase.this.restoreSavedFlashComParams();
							FlashEcuBase.this.setResults(false,
									"Programmiervorbedingungen nicht erf\u00fcllt.");
							return;
						}

						if (FlashEcuBase.this.isApplJobCancelRequest()) {
							FlashEcuBase.this.restoreSavedFlashComParams();
							FlashEcuBase.this
									.updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
							FlashEcuBase.this.setResults(false,
									EcuComEventTextIDs.JOB_CANCELED_BY_USER
											.getText());
							return;
						}

						// Preparation for Flashing
						FlashEcuBase.this
								.updateProgressInfo(EcuComEventTextIDs.PREPARE_FOR_FLASHING);

						flashable = FlashEcuBase.this.flashPreparation();
						if (!flashable) {
							// Ausstieg
							FlashEcuBase.this.restoreSavedFlashComParams();
							FlashEcuBase.this.setResults(false,
									"Flash-Vorbereitung fehlgeschlagen.");
							return;
						}

						if (FlashEcuBase.this.isApplJobCancelRequest()) {
							FlashEcuBase.this.restoreSavedFlashComParams();
							FlashEcuBase.this
									.updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
							FlashEcuBase.this.setResults(false,
									EcuComEventTextIDs.JOB_CANCELED_BY_USER
											.getText());
							return;
						}

						// AccessTimingParameter is run only on protocol 3, after preparation and
						// before any block is flashed.
						if (FlashEcuBase.this.getLogicalLink()
								.getLogicalLinkProtocol() == 3) {
							// access timing parameter
							FlashEcuBase.this
									.updateProgressInfo(EcuComEventTextIDs.ACCESS_TIMINGS);
							flashable = FlashEcuBase.this
									.accessTimingParameter();
							if (!flashable) {
								// Ausstieg
								FlashEcuBase.this.restoreSavedFlashComParams();
								FlashEcuBase.this.setResults(false,
										"Flash-Vorbereitung fehlgeschlagen.");
								return;
							}

							if (FlashEcuBase.this.isApplJobCancelRequest()) {
								// Ausstieg
								FlashEcuBase.this.restoreSavedFlashComParams();
								FlashEcuBase.this
										.updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
								FlashEcuBase.this.setResults(false,
										EcuComEventTextIDs.JOB_CANCELED_BY_USER
												.getText());
								return;
							}
						}

						// Eigentliches Flashen der Datenbloecke
						flashable = FlashEcuBase.this.flashDatablocks();
						// After a failed block, a separate failure text is reported only if the
						// user did not cancel, because the cancel path has already reported its
						// own result.
						if (!flashable) {
							FlashEcuBase.this.restoreSavedFlashComParams();
							if (!FlashEcuBase.this.isApplJobCancelRequest()) {
								FlashEcuBase.this
										.setResults(false,
												"Flashen der Datenbl\u00f6cke fehlgeschlagen.");
							}
							FlashEcuBase.this.getLogicalLink()
							.clearReopening();
							return;
						}

						// Postprocessing nach dem Flash ohne Fehlerpruefung
						FlashEcuBase.this.flashPostProcessing();

						// Post-processing is not checked. The saved com parameters are restored
						// before the job status and a successful result are reported.
						FlashEcuBase.this.restoreSavedFlashComParams();
						FlashEcuBase.this.setJobStatus(); 
						FlashEcuBase.this.setResults(true, "");
					}
					finally {
						// The finally block clears the reopening flag on every path out of the
						// runnable, including exceptions.
						getLogicalLink().clearReopening();
					}
				}

			};
			asyncFlashRunning = true;
			execAsynchron(flashRunnable);

		}
		finally {
			// When the job returns before the runnable is handed over, such as after an invalid
			// fingerprint, the flag set at the start is cleared here.
			if (!asyncFlashRunning) {
				getLogicalLink().clearReopening();
			}
		}
	}

	public boolean isHighBaudrate() {
		return highBaudrate;
	}

	public void setHighBaudrate(boolean highBaudrate) {
		this.highBaudrate = highBaudrate;
	}

	public boolean isCanEcu() {
		return canEcu;
	}

	/**
	 * Any ECU not marked as CAN is treated as K-line, including one whose flag was left false by a
	 * high-baudrate session.
	 */
	protected final boolean isKLineEcu() {
		return !isCanEcu();
	}

	/**
	 * Protocol 3 is the only protocol value this check accepts.
	 */
	protected final boolean isUsingKWP2000KLINE() {
		return (this.getLogicalLink().getLogicalLinkProtocol() == 3);
	}

	/**
	 * True only for an ECU not marked as CAN on a protocol 3 link. eraseFlash uses this to choose
	 * its fixed 60 s routine time and its tester-present settings.
	 */
	protected final boolean isKLineEcuOverKWP2000KLINE() {
		return isKLineEcu() && isUsingKWP2000KLINE();
	}

	public void setCanEcu(boolean canEcu) {
		this.canEcu = canEcu;
	}

}
