/*
 * Flashes an ECU over a KWP 2000 logical link. executeSync checks the fingerprint, saves the com
 * params and hands the work to a runnable that runs asynchronously. The runnable loads the flash
 * container and reopens the link after an ignition toggle with a KWP 1281 then a KWP 2000
 * initialisation. It then starts a diagnostic session, performs seed and key security access and
 * writes exactly four data blocks. Each block uses RequestDownload, TransferDataDownload per
 * segment and RequestTransferExit, with erase and checksum routines polled until a deadline. Block
 * 3 stores its checksum range in fields that block 4 reads, so blocks must run in order 1 to 4.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.events.EcuComExtendedIgnitionToggleEvent;
import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.ComParams;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.CalculateChecksumMOT1V01;
import de.daldazo.ecf.services.kwp2000.EraseFlashMOT1V01;
import de.daldazo.ecf.services.kwp2000.RequestDownload;
import de.daldazo.ecf.services.kwp2000.RequestRoutineResultsChecksumCorrectMOT1V01;
import de.daldazo.ecf.services.kwp2000.RequestRoutineResultsEraseFlashMOT1V01;
import de.daldazo.ecf.services.kwp2000.RequestSeedGeneric;
import de.daldazo.ecf.services.kwp2000.RequestTransferExit;
import de.daldazo.ecf.services.kwp2000.SendKeyGeneric;
import de.daldazo.ecf.services.kwp2000.StopDiagnosticSession;
import de.daldazo.ecf.services.kwp2000.TransferDataDownload;
import de.daldazo.ecf.utils.flashfileparser.KwpDecodedData;
import de.daldazo.ecf.utils.flashfileparser.SecurityAccessJob;
import de.daldazo.ecf.utils.flashfileparser.SgoParser;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.events.EcuComEventTextIDs;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedIgnitionToggleEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashEcu;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the logic for ECU procedure Flash MOT 1.01 / MOT 2.02
 */
public class FlashEcuIsoMOT1V01MOT2V02 extends FlashEcuBase implements IFlashEcu {

	private static final Log LOG = LogFactory.getLog(FlashEcuIsoMOT1V01MOT2V02.class);

	/**
	 * checksum information of data block 3, checked in data block 4
	 */
	private int datablock1CheckStartAdr;
	/**
	 * Written only at the end of flashEdc15pDataBlock3WriteData and read only by
	 * flashEdc15pDataBlock4ChecksumRoutine; as int fields they hold 0 until block 3 has passed its
	 * transfer exit.
	 */
	private int datablock1CheckEndAdr;
	private int datablock1Checksum;

	/**
	 * Used in this class only to create the KWP 1281 logical link by name during the double
	 * initialisation.
	 */
	protected IEcuComLLHandler llHandler;

	/**
	 * Constructor, references the parent logical link (used internally only).
	 * 
	 * @param parentLogicalLink Logical link referenced by this job object.
	 * @throws EcuComException Thrown on ECF runtime error.
	 */
	protected FlashEcuIsoMOT1V01MOT2V02(final EcuComDiagLogicalLinkKWP2000 parentLogicalLink, IEcuComLLHandler llHandler)
		throws EcuComException {
		super(parentLogicalLink);
		this.llHandler=llHandler;
	}

	/**
	 * seedAndKey function
	 * 
	 * @param algo
	 * @return
	 */
	@Override
	public boolean seedAndKey(byte[] algo) {
		// Returns true when access is granted, when the seed is 0, or when the ECU answers the
		// seed request negatively with code 0x31; in those cases the job status code ends at 0.
		// Every other outcome returns false with status 2, 3 or 76 set. If the seed request
		// reports an error, the link is closed, reopened and the request repeated once. The key is
		// computed locally from the seed and algo.
		long seed;
		boolean ok;
		SecurityAccessJob sa;
		long key;
		byte[] respMsgBytes;

		LOG.info("===== Request Seed - Job ===== ");
		updateProgressInfo(EcuComEventTextIDs.SECURITY_ACCESS);
		RequestSeedGeneric rqSeed;
		try {
			// Failure to create a service object is reported as status 3 throughout this class and
			// ends the step at once.
			rqSeed = (RequestSeedGeneric) getLogicalLink().createEcuComService("RequestSeedGeneric");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}
		rqSeed.executeSync(6566L);
		// The job status is overwritten after each service call, so on failure the caller sees the
		// code of the last service that ran, unless a branch replaces it.
		setJobStatusCode(rqSeed.getServiceStatusCode());
		// Only an error flagged by isErrorOccurred leads to the close/reopen and one retry; a
		// non-zero status without that flag is handled by the response inspection further down.
		if (rqSeed.isErrorOccurred()) {
			String llName = getLogicalLink().getLogicalLinkName();
		
			LOG.info("===== Try Reopen with " + llName + " ===== ");

			try {
				LOG.info("Bestehende KWP 2000 Verbindung schliessen ...");
				getLogicalLink().close();
			} catch (EcuComException ex) {
				LOG.info("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
				LOG.info("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
				LOG.info("close() failed");
				// Fehler hier ignorieren, LL ist evtl. schon geschlossen.
			}

			updateProgressInfo(EcuComEventTextIDs.REOPEN);

			ok = true;
			// Kommunikation neu aufbauen.
			try {
				// Same reopen order as used in flashPreparation after a boot wait: open offline,
				// apply com params, go online, apply them again.
				getLogicalLink().openWithoutGotoOnline();
				setComParams();
				getLogicalLink().gotoOnline();
				setComParams();
			} catch (EcuComException ex) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
				LOG.error(
					"Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
				ok = false;
			}

			if (!ok) {
				LOG.error("Reopen Connection in seedAndKey failed !");
				setJobStatusCode(76);
				return false;
			}
			// Second and last attempt; another error gives status 76 with no third try.
			rqSeed.executeSync(6566L);
			setJobStatusCode(rqSeed.getServiceStatusCode());
			if (rqSeed.isErrorOccurred()) {
				setJobStatusCode(76);
				return false;
			}
		}
		if (rqSeed.getServiceStatusCode() != 0) {
			// Hier wurde vom Steuergeraet eine Negative Antwort geschickt,
			// evtl. wird Security Access nicht unterstuetzt.
			// Das Vorgehen bei negativer Antwort:
			// - Ist die Negative Antwort ReturnCode = 0x31 (Request out of
			// range),
			// dann Flashen ohne STW Nr. Pruefung weitermachen, Returncode = OK
			respMsgBytes = rqSeed.getCollectedResponseMessageBytes();
			// A negative response starts with 0x7F and carries its response code at index 2, so a
			// response of two bytes or fewer fails with status 3. Example: bytes 7F xx 31 return
			// true with status 0, while 7F xx 33 returns false with status 3.
			if ((respMsgBytes != null) && (respMsgBytes.length > 0) && (respMsgBytes[0] == (byte) 0x7F)) {
				if (respMsgBytes.length <= 2) {
					setJobStatusCode(3);
					return false;
				} else if (respMsgBytes[2] == (byte) 0x31) {
					setJobStatusCode(0);
					return true; // Flashen ohne STW Nr. Pruefung
					// weitermachen, Returncode = OK
				} else {
					setJobStatusCode(3);
					return false;
				}
			} else {
				setJobStatusCode(2); // Steuergeraet
				// hat
				// keinen
				// vernuenftigen
				// Seed
				// mitgeschickt
				return false;
			}
		}
		seed = rqSeed.getSeed();
		// Masking with 0xFFFFFFFFL prints only the low 32 bits as unsigned hex, so a seed that is
		// negative as a long shows no sign-extended digits.
		LOG.info("Seed = 0x" + Long.toHexString(seed & 0xFFFFFFFFL));
		if (seed == 0) {
			// Falls Seed = 0, dann ist der Security Access schon freigeschaltet
			// worden
			setJobStatusCode(0);
			return true; // Returnwert = OK
		}
		//
		// Seed and Key Algorithmus zur Berechnung des Schluessels aus einem
		// vorgegebenem Seed.
		//

		sa = new SecurityAccessJob();
		// The algorithm bytes come from the flash container at both call sites (getKWPSA2Hex).
		key = sa.execute(seed, algo);

		LOG.info("Key = 0x" + Long.toHexString(key & 0xFFFFFFFFL));

		LOG.info("===== Send Key - " + key + " ===== ");

		SendKeyGeneric sndKey;
		try {
			sndKey = (SendKeyGeneric) getLogicalLink().createEcuComService("SendKeyGeneric");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}
		sndKey.executeSync(6566L, key);
		setJobStatusCode(sndKey.getServiceStatusCode());
		// Unlike the seed request, an error on sending the key gets no reopen or retry and fails
		// at once with status 76.
		if (sndKey.isErrorOccurred()) {
			setJobStatusCode(76);
			return false;
		}
		// The key counts as accepted only with a non-empty response that is not a 0x7F negative
		// response and a service status of 0; an empty response gives status 2, a negative one
		// status 3.
		respMsgBytes = sndKey.getCollectedResponseMessageBytes();
		if ((respMsgBytes == null) || (respMsgBytes.length <= 0)) {
			setJobStatusCode(2);
			return false;
		}
		if (respMsgBytes[0] == (byte) 0x7F) {
			setJobStatusCode(3);
			return false;
		}
		if (sndKey.getServiceStatusCode() == 0) {
			// Returnwert = OK
			LOG.info("");
			return true;
		} else {
			setJobStatusCode(2);
			return false;
		}
	}

	/**
	 * Ueberschreibt die Funktion aus der Flash-Basisklasse
	 */
	@Override
	@JobResult
	public boolean getEcuInformations() {
		// The four base-class queries are combined with |=, which does not short-circuit, so all
		// four always run and the result is true when at least one of them returns true.
		boolean flashable = false;

		// Ermittle die gesamten Infos des SG
		flashable |= getEcuIdentification2();

		flashable |= getFlashStatus();

		flashable |= getVehicleManufacturerECUHardwareNumber();

		flashable |= getECUExtendedIdentification();

		return flashable;
	}

	/**
	 * Sets the communication parameters of the current logical link.
	 */
	public void setComParams() {
		// Writes three com params on the current link: tester-present handling disabled,
		// tester-present time 2500000 and physical request target address 0x01. Each reopen
		// sequence in this class calls it again after open and after going online.
		final int targetAddress = 0x01;
		// Einstellung fuers EDIC Hardware Interface:
		ComParams comParams = getLogicalLink().getComParams();
		// Einstellung fuer KWP2003:
		comParams.setStringComParamX("CP_TesterPresentHandling", "Disabled");
		comParams.setUint32ComParamX("CP_TesterPresentTime", 2500000L);
		// Zieladresse zum Steuergeraet.
		comParams.setUint32ComParamX("CP_PhysReqTargetAddr", targetAddress);
	}

	/**
	 * Reopens the logical link after an ignition toggle with a KWP 1281 initialisation
	 * followed by a KWP 2000 initialisation.
	 * 
	 * @param myLogicalLinkName String
	 * @param listener IEcuComJobEventListener
	 * @return boolean
	 */
	public boolean myReopenLogicalLinkWithDoubleInitialisation(String myLogicalLinkName, IEcuComJobEventListener listener) {
		// Closes the current link, waits for the ignition toggle, opens and closes a KWP 1281 link
		// as a first initialisation, then reopens the current link under its KWP 2000 name.
		// Returns false only when the 1281 open or a KWP 2000 step throws; close failures are
		// logged and ignored.
		String logicalLinkName1281, logicalLinkName2000;

		boolean success;
		// Names are derived by swapping the substrings "1281" and "2000": a name containing
		// KWP1281 yields the 2000 name with KWP2000, and the reverse. The one name compared below
		// is mapped explicitly, since swapping the digits alone would not give its 1281 name.
		logicalLinkName2000 = FrameworkUtils.searchReplace("1281", "2000", myLogicalLinkName);
		if ("LL_EnginContrModul1SkodaKWP2000KLINE".equals(myLogicalLinkName)) {
			logicalLinkName1281 = "LL_EnginContrModul1KWP1281KLINE";
		} else {
			logicalLinkName1281 = FrameworkUtils.searchReplace("2000", "1281", myLogicalLinkName);
		}

		LOG.info("Aktuellen Logical Link schlie\u00dfen...");
		try {
			LOG.info("Bestehende KWP 2000 Verbindung schliessen ...");
			getLogicalLink().close();
		} catch (EcuComException ex) {
			LOG.info("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.info("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.info("close() failed");
			// Fehler hier ignorieren, LL ist evtl. schon geschlossen.
		}

		// Blocks until the listener reports the toggle; with no listener it returns at once after
		// setting status 7, and this method still goes on to the 3 s pause and the 1281 open.
		waitForIgnitionToogle(listener);

		FrameworkUtils.sleep(3000);

		IManagedLogicalLink ll1281;
		try {
			ll1281 = llHandler.createLogicalLinkByName(logicalLinkName1281);
			ll1281.open();
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Steuerger\u00e4t konnte nicht als KWP 1281 ge\u00f6ffnet werden.");
			return false;
		}

		LOG.info("Doppelte Reizung ausfuehren...");
		try {
			// The 1281 link is only opened and closed, with no service sent on it; the 400 ms
			// pause below separates its close from the KWP 2000 open.
			ll1281.close();
		} catch (EcuComException ex) {
			LOG.info("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.info("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.info("close() failed");
			// Fehler hier ignorieren, LL ist evtl. schon geschlossen.
		}
		FrameworkUtils.sleep(400);

		success = true;
		try {
			// Opens under the derived 2000 name and goes online without starting communication.
			// Com params are written before startCommunication, so the target address is in place
			// for the first exchange.
			getLogicalLink().openWithoutGotoOnline(logicalLinkName2000);
			getLogicalLink().gotoOnlineWithoutStartComm();
			setComParams();
			getLogicalLink().startCommunication();
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			success = false;
		}
		return success;
	}

	/**
	 * 
	 * @param algo
	 * @return
	 */
	public boolean flashPreparation(byte[] algo, IEcuComJobEventListener listener) {
		// Runs the double-initialisation reopen, a first StartDiagnosticSession with the session
		// byte alone, then a close, a 600 ms pause and an open. A second session request follows
		// with extra arguments, and if the ECU reports boot timing it may wait and reopen. Last it
		// writes the response-pending com params. The seed and key step itself is done by the
		// caller afterwards.
		short session = 0x85;
		boolean success;
		int tBoot, fBoot;
		byte[] respMsgBytes = null;

		String myLogicalLinkName = getLogicalLink().getLogicalLinkName();

		success = myReopenLogicalLinkWithDoubleInitialisation(myLogicalLinkName,listener);

		if (!success)
		{
			return false;
		}

		de.daldazo.ecf.services.kwp2000.StartDiagnosticSession diagSession;
		try {
			diagSession =
				(de.daldazo.ecf.services.kwp2000.StartDiagnosticSession) getLogicalLink().createEcuComService(
					"StartDiagnosticSession");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}
		// The first session request is judged only by its status code; its response bytes are not
		// inspected.
		diagSession.executeSync(session);
		setJobStatusCode(diagSession.getServiceStatusCode());

		if (diagSession.getServiceStatusCode() != 0) {
			LOG.error("Unexpected Error while Starting Diag. Session: "
				+ EcuComErrors.getErrorName(diagSession.getServiceStatusCode()));
			return false;
		}

		// After the first session the link is closed and opened again with the plain open, and the
		// com params are reapplied right after.
		try {
			EcuComDiagLogicalLinkKWP2000 ll = getLogicalLink();
			LOG.info("Bestehende KWP 2000 Verbindung schliessen ...");
			ll.close();

			FrameworkUtils.sleep(600);

			LOG.info("KWP 2000 Verbindung \u00f6ffnen ...");

			ll.open();
			setComParams();
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		// Concatenation is disabled before the second session request; flashDatablocks disables it
		// again before each block.
		getLogicalLink().getComParams().setStringComParamX("CP_EnableConcatenation", "Disabled");

		LOG.info("startDiagSession " + session);
		updateProgressInfo(EcuComEventTextIDs.START_DIAG_SESSION);
		diagSession.executeSync(session, (short) 0x014, 10400);

		setJobStatusCode(diagSession.getServiceStatusCode());

		respMsgBytes = diagSession.getCollectedResponseMessageBytes();

		// With a non-zero status, a 0x7F negative response fails whether or not the code is 4147,
		// with only the logging differing. A response whose first byte is not 0x50 fails with
		// status 2, and an error or an empty response gives status 76. Only a response starting
		// with 0x50 leaves this branch without returning.
		if (diagSession.getServiceStatusCode() != 0) {
			if (!diagSession.isErrorOccurred() && (respMsgBytes != null) && (respMsgBytes.length > 0)) {
				if (respMsgBytes[0] == (byte) 0x7F) {
					// 4147: security access denied
					if (diagSession.getServiceStatusCode() != 4147) {
						LOG.error("Unexpected Error while Starting Diag. Session: "
							+ EcuComErrors.getErrorName(diagSession.getServiceStatusCode()));
						return false;
					}
					return false;
				} else if (respMsgBytes[0] != (byte) 0x50) {
					setJobStatusCode(2);
					return false;
				}
			} else {
				setJobStatusCode(76);
				return false;
			}
		} else {
			// Falls Antwort mit positiver Antwort und TBoot>0
			// dann nach Ablauf von TBoot und TFBoot Verbindung neu
			// aufbauen.
			if (diagSession.getTBoot() > 0) {
				// The boot wait applies only when both TBoot and FBoot are positive. After 150 ms
				// a link that is still communicating is kept as is; otherwise it is closed, the
				// code sleeps and reopens.
				fBoot = diagSession.getFBoot();
				if (fBoot > 0) {
					// Dann muss vor dem naechsten Request eine Wartezeit
					// eingehalten werden.
					//
					// Warte nun entsprechende Zeit. (Umrechnen von 100ms in ms:
					// *100)
					FrameworkUtils.sleep(150);
					if (getLogicalLink().isCommunicating()) {
						LOG.info("LogicalLink weiterhin online.");
					} else {
						// The wait is in whole seconds and is computed from FBoot, not from the
						// TBoot value tested above. FBoot counts 100 ms units, and integer
						// division then rounds down before 1 is added. Example: fBoot 25 gives
						// 2500 / 1000 + 1 = 3 s; fBoot 5 gives 0 + 1 = 1 s.
						tBoot = (fBoot * 100 / 1000 + 1);
						// Logical Link muss geschlossen werden.

						String llName = getLogicalLink().getLogicalLinkName();
					
						LOG.info("===== Try Reopen with " + llName + " ===== ");

						try {
							getLogicalLink().close();
						} catch (EcuComException ex) {
							LOG.info("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
							LOG.info("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
							LOG.info("close() failed");
							// Fehler hier ignorieren, LL ist evtl. schon
							// geschlossen.
						}

						LOG.info("===== Sleeping TBoot = " + tBoot + "s ... ===== ");

						updateProgressInfo(EcuComEventTextIDs.SLEEPING_TBOOT);
						FrameworkUtils.sleep(tBoot * 1000);

						updateProgressInfo(EcuComEventTextIDs.REOPEN);

						success = true;
						// Kommunikation neu aufbauen.
						try {
							getLogicalLink().openWithoutGotoOnline();
							setComParams();
							getLogicalLink().gotoOnline();
							setComParams();
						} catch (EcuComException ex) {
							LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
							LOG.error("Code = <" + ex.getEcfErrorCode()
								+ "> Beschreibung = <"
								+ ex.getEcfErrorCodeDescription()
								+ ">");
							success = false;
						}

						if (!success) {
							LOG.info("===== Reopen gescheitert ===== ");
							return false;
						}

						// Diagnosesession neu einstellen
						diagSession.executeSync(session, (short) 0x014, 10400);
						// After the reopen the session is requested again, and any non-zero status
						// fails without the response analysis done for the earlier attempt.
						setJobStatusCode(diagSession.getServiceStatusCode());
						if (diagSession.getServiceStatusCode() != 0) {
							return false;
						}
					}
				}
			}
		}

		// Einstellung fuer KWP2003:
		ComParams comParams = getLogicalLink().getComParams();
		// Written last, after every reopen done in this method. RC21, RC23 and RC78 handling is
		// set to continue until a completion timeout of 100000000, with RC21 and RC23 requests
		// every 100000, and P2Star is set to 5000000.
		comParams.setStringComParamX("CP_RC21Handling", "Continue until CP_RC21CompletionTimeout");
		comParams.setUint32ComParamX("CP_RC21CompletionTimeout", 100000000L);
		comParams.setUint32ComParamX("CP_RC21RequestTime", 100000L);
		comParams.setStringComParamX("CP_RC23Handling", "Continue until CP_RC23CompletionTimeout");
		comParams.setUint32ComParamX("CP_RC23CompletionTimeout", 100000000L);
		comParams.setUint32ComParamX("CP_RC23RequestTime", 100000L);
		comParams.setStringComParamX("CP_RC78Handling", "Continue until CP_RC78CompletionTimeout");
		comParams.setUint32ComParamX("CP_RC78CompletionTimeout", 100000000L);
		comParams.setUint32ComParamX("CP_P2Star", 5000000L);

		return true;
	}

	/**
	 * Flash PostProcessing
	 * 
	 * @return boolean
	 */
	@Override
	public boolean flashPostProcessing() {
		// Sends StopDiagnosticSession after a 500 ms pause. It returns false only when the service
		// object cannot be created (status 3). A non-zero stop result is just logged, leaving the
		// job status code as the previous service set it.
		boolean success = true;

		LOG.info("===== Stop DiagnosticSession - Service ===== ");

		FrameworkUtils.sleep(500);

		StopDiagnosticSession stopDiagSession;
		try {
			stopDiagSession =
				(StopDiagnosticSession) getLogicalLink().createEcuComService("StopDiagnosticSession");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}
		stopDiagSession.executeSync(); // STOP DIAGNOSTIC SESSION

		// Es wird hier extra kein Fehlercode gesetzt,
		// Da manche SG keinen StopDiag. Session Service unterstuetzen.
		// Der Fehler wird nur gemeldet, Flashen ist aber OK.
		if (stopDiagSession.getServiceStatusCode() != 0) {
			LOG.info("StopDiagnosticSession failed  (as expected!).");
		}

		return success;
	}

	/*
	 * ======================================================================== =======
	 * 
	 * DOWNLOAD-DATENBLOECKE
	 * 
	 * ======================================================================== ========
	 */

	/**
	 * 1) Datenblock (KEY)
	 * 
	 * @param bytesWrittenTotal int
	 * @param bytesToWriteTotal int
	 * @param myParser SgoParser
	 * @param numberOfDataBlock int
	 * @return boolean
	 */
	private boolean flashEdc15pDataBlock1KeyRoutine(SgoParser myParser,
		int bytesWrittenTotal,
		int bytesToWriteTotal,
		int numberOfDataBlock,
		int numberOfDataBlocksTotal) {
		// Block 1 downloads its data, asks the ECU to calculate a checksum over the block's check
		// range and polls the result for up to 60 s. A 4147 answer to RequestDownload triggers one
		// more seed and key and one repeated download request. Progress is reported in whole
		// percent, for this block and for all blocks.
		int transferBlockSize;
		int writtenBytesDataBlock, bytesToWriteDataBlock;
		int writtenBytesTotal;
		int flashProgressDataBlock, oldFlashProgressDataBlock;
		int flashProgressTotal;
		KwpDecodedData decodedData;

		LOG.info("===== requestDownload - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.RQ_DOWNLOAD);
		
		RequestDownload rqDownload;
		try {
			rqDownload =
				(RequestDownload) getLogicalLink().createEcuComService("RequestDownload");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}
		rqDownload.executeSync(myParser.getKWPDataStartAdr(),
			myParser.getKWPDataFormat(),
			myParser.getKWPDecompDataSize());

		setJobStatusCode(rqDownload.getServiceStatusCode());

		// 4147: security access denied
		if (rqDownload.getServiceStatusCode() == 4147) {
			LOG.info("EcuComErrors.ERROR_NRC_SECURITYACCESSDENIED -> Wiederhole Seed'N'Key.");
			// On failure the saved com params are restored here, and the runnable in executeSync
			// restores them again once flashDatablocks returns false.
			if (!seedAndKey(myParser.getKWPSA2Hex())) {
				// seedAndKey returns with error code.
				restoreSavedFlashComParams();
				LOG.error("Unexpected Error while SeedAndKey. ");
				return false;
			}
			rqDownload.executeSync(myParser.getKWPDataStartAdr(),
				myParser.getKWPDataFormat(),
				myParser.getKWPDecompDataSize());

			setJobStatusCode(rqDownload.getServiceStatusCode());
		}

		if (rqDownload.getServiceStatusCode() != 0) {
			LOG.info("requestDownload failed.");
			return false;
		}
		// The ECU's bytes-per-block value sets the segment size the parser cuts the data into;
		// zero or below fails the block because no segment size can be set.
		transferBlockSize = rqDownload.getBytesPerBlock();
		if (transferBlockSize <= 0) {
			LOG.info("transferBlockSize unknown.");
			return false;
		}
		LOG.info("transferBlockSize = " + transferBlockSize);
		myParser.setKWPDataSegmentSize(transferBlockSize);

		LOG.info("===== Write Data - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.WRITE_DATA);

		decodedData = myParser.getFirstKWPDataSegment();

		writtenBytesDataBlock = 0;
		bytesToWriteDataBlock = myParser.getKWPDataSize();

		writtenBytesTotal = bytesWrittenTotal;

		// Integer percent from a floating-point division, truncated by the cast. Example: 1500 of
		// 4000 bytes gives 0.375 * 100 = 37. If the block size is 0 the division gives NaN and the
		// cast yields 0.
		flashProgressDataBlock =
			(int) (((writtenBytesDataBlock * 1.0) / (bytesToWriteDataBlock * 1.0)) * 100);
		oldFlashProgressDataBlock = flashProgressDataBlock;

		// The total starts from bytesWrittenTotal, the summed sizes of the blocks already flashed,
		// so the overall bar continues across blocks.
		flashProgressTotal =
			(int) (((writtenBytesTotal * 1.0) / (bytesToWriteTotal * 1.0)) * 100);

		// Logging der ECU-Requests und -Responses waehrend der Datenuebertragung
		// voruebergehend abschalten.
		CommonMcd.setLogEcuRequests(false);
		// ECU request and response logging stays off for the whole transfer loop. It is switched
		// back on at every return from here on.
		CommonMcd.setLogEcuResponses(false);

		TransferDataDownload download;
		try {
			download =
				(TransferDataDownload) getLogicalLink().createEcuComService("TransferDataDownload");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			CommonMcd.setLogEcuRequests(true);
			CommonMcd.setLogEcuResponses(true);
			return false;
		}
		// Ends when the parser returns null or an empty segment. Cancellation is checked before
		// each segment, so a cancel takes effect within one segment's transfer.
		while ((decodedData != null) && (decodedData.getSize() > 0)) {
			if (isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
				CommonMcd.setLogEcuRequests(true);
				CommonMcd.setLogEcuResponses(true);
				return false;
			}
			incMessageCount();
			download.executeSync(decodedData.getData());

			setJobStatusCode(download.getServiceStatusCode());
			if (download.getServiceStatusCode() != 0) {
				LOG.info("TransferDataDownload failed.");
				CommonMcd.setLogEcuRequests(true);
				CommonMcd.setLogEcuResponses(true);
				return false;
			}
			// Every segment counts with the bytes actually sent, so a shorter last segment adds
			// only its own size.
			writtenBytesDataBlock = writtenBytesDataBlock + decodedData.getSize();
			writtenBytesTotal = writtenBytesTotal + decodedData.getSize();

			flashProgressDataBlock =
				(int) (((writtenBytesDataBlock * 1.0) / (bytesToWriteDataBlock * 1.0)) * 100);
			// A progress event is sent only when the truncated block percent changes, not once per
			// segment.
			if (flashProgressDataBlock != oldFlashProgressDataBlock) {

				flashProgressTotal =
					(int) (((writtenBytesTotal * 1.0) / (bytesToWriteTotal * 1.0)) * 100);
				oldFlashProgressDataBlock = flashProgressDataBlock;

				updateProgressInfo(numberOfDataBlock,
					numberOfDataBlocksTotal,
					flashProgressDataBlock,
					flashProgressTotal,
					EcuComEventTextIDs.WRITE_DATA);
			}

			// Advances within the current block using the segment size set from the
			// RequestDownload answer.
			decodedData = myParser.getNextKWPDataSegment();
		}

		// Wieder einstellen:
		CommonMcd.setLogEcuRequests(true);
		CommonMcd.setLogEcuResponses(true);

		// short pause before transfer exit
		FrameworkUtils.sleep(100);

		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.TRANSFER_EXIT);

		RequestTransferExit exit;
		try {
			exit =
				(RequestTransferExit) getLogicalLink().createEcuComService("RequestTransferExit");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		// The checksum routine starts only after the transfer exit has succeeded.
		exit.executeSync();
		setJobStatusCode(exit.getServiceStatusCode());
		if (exit.getServiceStatusCode() != 0) {
			LOG.info("RequestTransferExit failed.");
			return false;
		}

		LOG.info("===== CalculateChecksumMOT1V01 - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.CALCULATE_CHECKSUM);

		CalculateChecksumMOT1V01 calc;
		try {
			calc =
				(CalculateChecksumMOT1V01) getLogicalLink().createEcuComService(
					"CalculateChecksumMOT1V01");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}
		// Block 1 checks its own range and checksum from the parser's current block, unlike block
		// 4, which uses block 3's saved values.
		calc.executeSync(myParser.getKWPCheckStartAdr(),
			myParser.getKWPCheckEndAdr(),
			myParser.getKWPChecksum());

		setJobStatusCode(calc.getServiceStatusCode());
		if (calc.getServiceStatusCode() != 0) {
			LOG.info("CalculateChecksumMOT1V01 failed.");
			return false;
		}

		// startTime is taken before the result service is created, so creation time counts toward
		// the 60 s window.
		long startTime = FrameworkUtils.getTimeInMS();
		RequestRoutineResultsChecksumCorrectMOT1V01 checkChecksum;
		try {
			checkChecksum =
				(RequestRoutineResultsChecksumCorrectMOT1V01) getLogicalLink().createEcuComService(
					"RequestRoutineResultsChecksumCorrectMOT1V01");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		// Polls about once per second while at most 60000 ms have passed, retrying every non-zero
		// status. Whatever status the last poll left decides the result. Example: if the ECU
		// answers non-zero for the whole window, the loop ends and the method returns false with
		// that status kept.
		while (FrameworkUtils.getTimeInMS() - startTime <= (60 * 1000)) {
			if (isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
				return false;
			}
			updateProgressInfo(numberOfDataBlock,
				numberOfDataBlocksTotal,
				0,
				-1,
				EcuComEventTextIDs.CHECK_CHECKSUM);

			LOG.info("===== RequestRoutineResultsChecksumCorrect - Service ===== ");

			checkChecksum.executeSync();
			setJobStatusCode(checkChecksum.getServiceStatusCode());

			if (checkChecksum.getServiceStatusCode() == 0) {
				break;
			} else {
				FrameworkUtils.sleep(1000);
			}
		}

		if (checkChecksum.getServiceStatusCode() != 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 2) Datenblock
	 * 
	 * @param bytesWrittenTotal int
	 * @param bytesToWriteTotal int
	 * @param myParser SgoParser
	 * @param numberOfDataBlock int
	 * @return boolean
	 */
	private boolean flashEdc15pDataBlock2EraseFlashRoutine(SgoParser myParser,
		int bytesWrittenTotal,
		int bytesToWriteTotal,
		int numberOfDataBlock,
		int numberOfDataBlocksTotal) {
		// Block 2 uses the same download, segment loop and transfer exit as block 1 but has no
		// 4147 retry, no logging switch and no checksum routine; it ends after
		// RequestTransferExit.
		int transferBlockSize;
		int writtenBytesDataBlock, bytesToWriteDataBlock;
		int writtenBytesTotal;
		int flashProgressDataBlock, oldFlashProgressDataBlock;
		int flashProgressTotal;
		KwpDecodedData decodedData;

		LOG.info("===== requestDownload - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.RQ_DOWNLOAD);

		RequestDownload rqDownload;
		try {
			rqDownload =
				(RequestDownload) getLogicalLink().createEcuComService("RequestDownload");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}
		rqDownload.executeSync(myParser.getKWPDataStartAdr(),
			myParser.getKWPDataFormat(),
			myParser.getKWPDecompDataSize());

		setJobStatusCode(rqDownload.getServiceStatusCode());
		if (rqDownload.getServiceStatusCode() != 0) {
			LOG.info("requestDownload failed.");
			return false;
		}
		transferBlockSize = rqDownload.getBytesPerBlock();
		if (transferBlockSize <= 0) {
			LOG.info("transferBlockSize unknown.");
			return false;
		}
		LOG.info("transferBlockSize = " + transferBlockSize);
		myParser.setKWPDataSegmentSize(transferBlockSize);

		LOG.info("===== Write Data - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.WRITE_DATA);

		decodedData = myParser.getFirstKWPDataSegment();

		writtenBytesDataBlock = 0;
		bytesToWriteDataBlock = myParser.getKWPDataSize();

		writtenBytesTotal = bytesWrittenTotal;

		// Only the denominator is a double here, but the division is still done in floating point,
		// so the result matches block 1's formula.
		flashProgressDataBlock =
			(int) ((writtenBytesDataBlock / (bytesToWriteDataBlock * 1.0)) * 100);
		oldFlashProgressDataBlock = flashProgressDataBlock;

		flashProgressTotal =
			(int) ((writtenBytesTotal / (bytesToWriteTotal * 1.0)) * 100);

		TransferDataDownload download;
		try {
			download =
				(TransferDataDownload) getLogicalLink().createEcuComService("TransferDataDownload");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}
		// Same segment loop as block 1: cancel check, one TransferDataDownload per segment, and
		// progress only when the percent changes.
		while ((decodedData != null) && (decodedData.getSize() > 0)) {
			if (isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
				return false;
			}
			download.executeSync(decodedData.getData());

			setJobStatusCode(download.getServiceStatusCode());
			if (download.getServiceStatusCode() != 0) {
				LOG.info("TransferDataDownload failed.");
				return false;
			}
			writtenBytesDataBlock = writtenBytesDataBlock + decodedData.getSize();
			writtenBytesTotal = writtenBytesTotal + decodedData.getSize();

			flashProgressDataBlock =
				(int) ((writtenBytesDataBlock / (bytesToWriteDataBlock * 1.0)) * 100);
			if (flashProgressDataBlock != oldFlashProgressDataBlock) {
				flashProgressTotal =
					(int) ((writtenBytesTotal / (bytesToWriteTotal * 1.0)) * 100);
				oldFlashProgressDataBlock = flashProgressDataBlock;
				updateProgressInfo(numberOfDataBlock,
					numberOfDataBlocksTotal,
					flashProgressDataBlock,
					flashProgressTotal,
					EcuComEventTextIDs.WRITE_DATA);
			}

			decodedData = myParser.getNextKWPDataSegment();
		}

		// short pause before transfer exit
		FrameworkUtils.sleep(100);

		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.TRANSFER_EXIT);

		RequestTransferExit exit;
		try {
			exit =
				(RequestTransferExit) getLogicalLink().createEcuComService("RequestTransferExit");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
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

	/**
	 * 3) Datenblock
	 * 
	 * @param myParser SgoParser
	 * @param numberOfDataBlock int
	 * @param numberOfDataBlocksTotal int
	 * @param bytesToWriteTotal int
	 * @param bytesWrittenTotal int
	 * @return boolean
	 */
	private boolean flashEdc15pDataBlock3WriteData(SgoParser myParser,
		int bytesWrittenTotal,
		int bytesToWriteTotal,
		int numberOfDataBlock,
		int numberOfDataBlocksTotal) {
		// Block 3 starts the erase routine over the container's erase range and polls its result
		// for at least one minute. It then downloads the block data as block 2 does, and at the
		// end stores this block's check range and checksum for block 4.
		int transferBlockSize;
		int writtenBytesDataBlock, bytesToWriteDataBlock;
		int writtenBytesTotal;
		int flashProgressDataBlock, oldFlashProgressDataBlock;
		int flashProgressTotal;
		KwpDecodedData decodedData;

		// 1. eraseFlash

		LOG.info("===== eraseFlash - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.ERASE_FLASH_PREP);

		EraseFlashMOT1V01 eraseFlash;
		try {
			eraseFlash =
				(EraseFlashMOT1V01) getLogicalLink().createEcuComService("EraseFlashMOT1V01");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		eraseFlash.executeSync(myParser.getKWPEraseStartAdr(),
			myParser.getKWPEraseEndAdr(),
			getFtc());

		setJobStatusCode(eraseFlash.getServiceStatusCode());
		if (eraseFlash.getServiceStatusCode() != 0) {
			LOG.info("eraseFlash failed.");
			return false;
		}

		final int minTimeout = 1 * 60 * 1000; // Mindestens 1 Minute warten:
		LOG.info("F_ROUTINE = " + eraseFlash.getFRoutine());
		LOG.info("T_ROUTINE = " + eraseFlash.getTRoutine());
		// The poll deadline is the ECU's T_ROUTINE value raised to at least 60000 ms. Example:
		// T_ROUTINE 20000 gives 60000; 90000 stays 90000.
		int tRoutine = eraseFlash.getTRoutine();
		if (tRoutine < minTimeout) {
			tRoutine = minTimeout;
		}

		long startTime = FrameworkUtils.getTimeInMS();

		RequestRoutineResultsEraseFlashMOT1V01 rqRoutineResults;
		try {
			rqRoutineResults =
				(RequestRoutineResultsEraseFlashMOT1V01) getLogicalLink().createEcuComService(
					"RequestRoutineResultsEraseFlashMOT1V01");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		// Polls about once per second until the deadline; a non-zero status at the end fails the
		// block before any data is sent.
		while (FrameworkUtils.getTimeInMS() - startTime <= tRoutine) {
			if (isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
				return false;
			}
			updateProgressInfo(numberOfDataBlock,
				numberOfDataBlocksTotal,
				0,
				-1,
				EcuComEventTextIDs.ERASE_FLASH);

			LOG.info("===== RqRout.Res. Erase Flash - Service ===== ");

			rqRoutineResults.executeSync();
			setJobStatusCode(rqRoutineResults.getServiceStatusCode());

			if (rqRoutineResults.getServiceStatusCode() == 0) {
				break;
			} else {
				FrameworkUtils.sleep(1000);
			}
		}

		if (rqRoutineResults.getServiceStatusCode() != 0) {
			LOG.info("RRR EraseFlashMOT1V01 failed.");
			return false;
		}

		LOG.info("===== requestDownload - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.RQ_DOWNLOAD);

		RequestDownload rqDownload;
		try {
			rqDownload =
				(RequestDownload) getLogicalLink().createEcuComService("RequestDownload");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		rqDownload.executeSync(myParser.getKWPDataStartAdr(),
			myParser.getKWPDataFormat(),
			myParser.getKWPDecompDataSize());

		setJobStatusCode(rqDownload.getServiceStatusCode());
		if (rqDownload.getServiceStatusCode() != 0) {
			LOG.info("requestDownload failed.");
			return false;
		}
		// As in block 1, a non-positive block size leaves no segment size for the parser and fails
		// the block.
		transferBlockSize = rqDownload.getBytesPerBlock();
		if (transferBlockSize <= 0) {
			LOG.info("transferBlockSize unknown.");
			return false;
		}
		LOG.info("transferBlockSize = " + transferBlockSize);
		myParser.setKWPDataSegmentSize(transferBlockSize);

		LOG.info("===== Write Data - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.WRITE_DATA);

		decodedData = myParser.getFirstKWPDataSegment();

		writtenBytesDataBlock = 0;
		bytesToWriteDataBlock = myParser.getKWPDataSize();

		writtenBytesTotal = bytesWrittenTotal;

		flashProgressDataBlock =
			(int) ((writtenBytesDataBlock / (bytesToWriteDataBlock * 1.0)) * 100);
		oldFlashProgressDataBlock = flashProgressDataBlock;

		flashProgressTotal =
			(int) ((writtenBytesTotal / (bytesToWriteTotal * 1.0)) * 100);

		TransferDataDownload download;
		try {
			download =
				(TransferDataDownload) getLogicalLink().createEcuComService("TransferDataDownload");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}
		// Same cancel-checked segment loop as the other blocks; progress continues from the bytes
		// of blocks 1 and 2.
		while ((decodedData != null) && (decodedData.getSize() > 0)) {
			if (isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
				return false;
			}
			download.executeSync(decodedData.getData());

			setJobStatusCode(download.getServiceStatusCode());
			if (download.getServiceStatusCode() != 0) {
				LOG.info("TransferDataDownload failed.");
				return false;
			}
			writtenBytesDataBlock = writtenBytesDataBlock + decodedData.getSize();
			writtenBytesTotal = writtenBytesTotal + decodedData.getSize();

			flashProgressDataBlock =
				(int) ((writtenBytesDataBlock / (bytesToWriteDataBlock * 1.0)) * 100);
			if (flashProgressDataBlock != oldFlashProgressDataBlock) {
				flashProgressTotal =
					(int) ((writtenBytesTotal / (bytesToWriteTotal * 1.0)) * 100);
				oldFlashProgressDataBlock = flashProgressDataBlock;
				updateProgressInfo(numberOfDataBlock,
					numberOfDataBlocksTotal,
					flashProgressDataBlock,
					flashProgressTotal,
					EcuComEventTextIDs.WRITE_DATA);
			}

			decodedData = myParser.getNextKWPDataSegment();
		}

		// short pause before transfer exit
		FrameworkUtils.sleep(100);

		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.TRANSFER_EXIT);

		RequestTransferExit exit;
		try {
			exit =
				(RequestTransferExit) getLogicalLink().createEcuComService("RequestTransferExit");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		exit.executeSync();
		setJobStatusCode(exit.getServiceStatusCode());
		if (exit.getServiceStatusCode() != 0) {
			LOG.info("RequestTransferExit failed.");
			return false;
		}

		// Im nachfolgenden Datenblock wird eine Checksummenpruefung von
		// Datenblock 3 ausgefuehrt. Diese wird bereits hier vorbereitet.
		datablock1CheckStartAdr = myParser.getKWPCheckStartAdr();
		datablock1CheckEndAdr = myParser.getKWPCheckEndAdr();
		datablock1Checksum = myParser.getKWPChecksum();

		return true;
	}

	/**
	 * 4) Datenblock
	 * 
	 * @param myParser SgoParser
	 * @param numberOfDataBlock int
	 * @param numberOfDataBlocksTotal int
	 * @param bytesToWriteTotal int
	 * @param bytesWrittenTotal int
	 * @return boolean
	 */
	private boolean flashEdc15pDataBlock4ChecksumRoutine(SgoParser myParser,
		int bytesWrittenTotal,
		int bytesToWriteTotal,
		int numberOfDataBlock,
		int numberOfDataBlocksTotal) {
		// Block 4 downloads its data and then runs CalculateChecksumMOT1V01 over block 3's saved
		// range and checksum. It polls that result for up to 20 s and handles each kind of
		// response differently.
		int transferBlockSize;
		int writtenBytesDataBlock, bytesToWriteDataBlock;
		int writtenBytesTotal;
		int flashProgressDataBlock, oldFlashProgressDataBlock;
		int flashProgressTotal;
		KwpDecodedData decodedData;
		byte[] respMsgBytes;

		LOG.info("===== requestDownload - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.RQ_DOWNLOAD);

		// 1. requestDownload

		RequestDownload rqDownload;
		try {
			rqDownload =
				(RequestDownload) getLogicalLink().createEcuComService("RequestDownload");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		rqDownload.executeSync(myParser.getKWPDataStartAdr(),
			myParser.getKWPDataFormat(),
			myParser.getKWPDecompDataSize());

		setJobStatusCode(rqDownload.getServiceStatusCode());
		if (rqDownload.getServiceStatusCode() != 0) {
			LOG.info("requestDownload failed.");
			return false;
		}
		transferBlockSize = rqDownload.getBytesPerBlock();
		if (transferBlockSize <= 0) {
			LOG.info("transferBlockSize unknown.");
			return false;
		}
		LOG.info("transferBlockSize = " + transferBlockSize);
		myParser.setKWPDataSegmentSize(transferBlockSize);

		// 2. Write Data

		LOG.info("===== Write Data - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.WRITE_DATA);

		decodedData = myParser.getFirstKWPDataSegment();

		writtenBytesDataBlock = 0;
		bytesToWriteDataBlock = myParser.getKWPDataSize();

		writtenBytesTotal = bytesWrittenTotal;

		flashProgressDataBlock =
			(int) ((writtenBytesDataBlock / (bytesToWriteDataBlock * 1.0)) * 100);
		oldFlashProgressDataBlock = flashProgressDataBlock;

		flashProgressTotal =
			(int) ((writtenBytesTotal / (bytesToWriteTotal * 1.0)) * 100);

		TransferDataDownload download;
		try {
			download =
				(TransferDataDownload) getLogicalLink().createEcuComService("TransferDataDownload");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}
		while ((decodedData != null) && (decodedData.getSize() > 0)) {
			if (isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
				return false;
			}
			download.executeSync(decodedData.getData());

			setJobStatusCode(download.getServiceStatusCode());
			if (download.getServiceStatusCode() != 0) {
				LOG.info("TransferDataDownload failed.");
				return false;
			}
			writtenBytesDataBlock = writtenBytesDataBlock + decodedData.getSize();
			writtenBytesTotal = writtenBytesTotal + decodedData.getSize();

			flashProgressDataBlock =
				(int) ((writtenBytesDataBlock / (bytesToWriteDataBlock * 1.0)) * 100);
			if (flashProgressDataBlock != oldFlashProgressDataBlock) {
				flashProgressTotal =
					(int) ((writtenBytesTotal / (bytesToWriteTotal * 1.0)) * 100);
				oldFlashProgressDataBlock = flashProgressDataBlock;
				updateProgressInfo(numberOfDataBlock,
					numberOfDataBlocksTotal,
					flashProgressDataBlock,
					flashProgressTotal,
					EcuComEventTextIDs.WRITE_DATA);
			}

			decodedData = myParser.getNextKWPDataSegment();
		}

		// short pause before transfer exit
		FrameworkUtils.sleep(100);

		// 3. Transfer Exit

		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.TRANSFER_EXIT);

		RequestTransferExit exit;
		try {
			exit =
				(RequestTransferExit) getLogicalLink().createEcuComService("RequestTransferExit");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		// The checksum request follows only a successful transfer exit of this block.
		exit.executeSync();
		setJobStatusCode(exit.getServiceStatusCode());
		if (exit.getServiceStatusCode() != 0) {
			LOG.info("RequestTransferExit failed.");
			return false;
		}

		// 4. checksum calculation

		LOG.info("===== CalculateChecksumMOT1V01 - Service ===== ");
		updateProgressInfo(numberOfDataBlock,
			numberOfDataBlocksTotal,
			0,
			-1,
			EcuComEventTextIDs.CALCULATE_CHECKSUM);

		CalculateChecksumMOT1V01 calc;
		try {
			calc =
				(CalculateChecksumMOT1V01) getLogicalLink().createEcuComService(
					"CalculateChecksumMOT1V01");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		// Uses block 3's range and checksum saved in the fields; this block's own check values
		// from the parser are not used.
		calc.executeSync(datablock1CheckStartAdr,
			datablock1CheckEndAdr,
			datablock1Checksum);

		setJobStatusCode(calc.getServiceStatusCode());
		if (calc.getServiceStatusCode() != 0) {
			LOG.info("CalculateChecksumMOT1V01 failed.");
			return false;
		}

		// 5. CheckChecksum

		long startTime = FrameworkUtils.getTimeInMS();

		RequestRoutineResultsChecksumCorrectMOT1V01 checkChecksum;
		try {
			checkChecksum =
				(RequestRoutineResultsChecksumCorrectMOT1V01) getLogicalLink().createEcuComService(
					"RequestRoutineResultsChecksumCorrectMOT1V01");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			return false;
		}

		// 20 s window. Because status 0x1E retries do not sleep, the result service can be sent
		// back to back in that case.
		while (FrameworkUtils.getTimeInMS() - startTime <= (20 * 1000)) {
			if (isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
				return false;
			}
			LOG.info("===== RequestRoutineResultsChecksumCorrectMOT1V01 - Service ===== ");

			checkChecksum.executeSync();
			setJobStatusCode(checkChecksum.getServiceStatusCode());

			// Status 0 ends the loop and 0x1E repeats at once. For any other status the response
			// is inspected: first byte 0x7F fails with status 3, 0x73 fails with status 2, and
			// other or empty responses wait 1 s and retry.
			if ((checkChecksum.getServiceStatusCode() == 0)) {
				break;
			} else if (checkChecksum.getServiceStatusCode() == 0x1E) {
				// NRC das STG hat noch nicht geendet mit der Checksummenpruefung
				// - Wiederholen.
				LOG.info("===== Repeat RequestRoutineResultsChecksumCorrectMOT1V01 ===== ");
				// keine Pause erforderlich
			} else {
				respMsgBytes = checkChecksum.getCollectedResponseMessageBytes();
				if ((respMsgBytes != null) && (respMsgBytes.length > 0)) {
					if (respMsgBytes[0] == (byte) 0x7F) {
						setJobStatusCode(3);
						return false;
					} else if (respMsgBytes[0] == (byte) 0x73) {
						setJobStatusCode(2);
						return false;
					}
					// alle anderen Faelle lassen wir in Ruhe und erlauben nochmaliges
					// Anfragen.
				}

				// zwischen jedem Check 1s warten
				FrameworkUtils.sleep(1000);
			}
		}

		if (checkChecksum.getServiceStatusCode() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fuehrt einen kompletten Flash-Vorgang durch. Arbeitet alle Flash-Datenbloecke nacheinander
	 * mit verschiedenen Services ab.
	 * 
	 * @param myParser SgoParser
	 * @return boolean
	 */
	private boolean flashDatablocks(SgoParser myParser) {
		// Runs the four block methods in order, passing running byte counts for progress, and on
		// success ends the session through flashPostProcessing.
		int i;
		boolean success;

		success = true;

		// Only sequence 1 is selected; the block settings below are read within it.
		myParser.setCurrentKWPSequence(1);

		int bytesToWriteTotal;
		int bytesWritten;

		// Gesamte Bytes des SG berechnen
		bytesToWriteTotal = 0;
		bytesWritten = 0;

		LOG.info("SA2               = " + myParser.getKWPSA2());
		LOG.info("SA2Hex            = " + FrameworkUtils.byteArrayToHexString(myParser.getKWPSA2Hex()));
		LOG.info("KWPSequenceCount  = " + myParser.getKWPSequenceCount());
		LOG.info("KWPDataBlockCount = " + myParser.getKWPDataBlockCount());

		// The first pass only sums the data sizes of all blocks for total progress; success is
		// still true here, so the && never stops it early. Example: sizes 16, 1000, 200000 and 16
		// give a total of 201032.
		for (i = 1; (i < (1 + myParser.getKWPDataBlockCount())) && success; i++) {
			myParser.setCurrentKWPDataBlock(i);
			bytesToWriteTotal = bytesToWriteTotal + myParser.getKWPDataSize();
		}

		// Nur 4 Datenbloecke:

		if (myParser.getKWPDataBlockCount() != 4) {
			// A container with any other block count is rejected before anything is sent to the
			// ECU.
			LOG.fatal("Dieser Datencontainer erh\u00e4lt nicht 4 Datenbl\u00f6cke.");
			return false;
		}

		for (i = 1; (i < (1 + myParser.getKWPDataBlockCount())) && success; i++) {
			if (isApplJobCancelRequest()) {
				updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
				setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
				return false;
			}
			myParser.setCurrentKWPDataBlock(i);

			LOG.info("==============================================");
			LOG.info("Flashing Datablock " + i + " / " + myParser.getKWPDataBlockCount());
			LOG.info("==============================================");

			// Daten ausgeben:
			LOG.info("DataStartAdr   = " + myParser.getKWPDataStartAdr());
			LOG.info("DataSize       = " + myParser.getKWPDataSize());
			LOG.info("DecompDataSize = " + myParser.getKWPDecompDataSize());
			LOG.info("CheckStartAdr  = " + myParser.getKWPCheckStartAdr());
			LOG.info("CheckEndAdr    = " + myParser.getKWPCheckEndAdr());
			LOG.info("EraseStartAdr  = " + myParser.getKWPEraseStartAdr());
			LOG.info("EraseEndAdr    = " + myParser.getKWPEraseEndAdr());
			LOG.info("Checksum       = " + myParser.getKWPChecksum());
			LOG.info("DataFormat     = " + myParser.getKWPDataFormat());

			LOG.info("DataBlockSize  = " + myParser.getKWPDataBlockSize(i));
			LOG.info("==============================================");

			// These two com params are written again before each of the four blocks, not once for
			// the whole transfer.
			getLogicalLink().getComParams().setStringComParamX("CP_HeaderFormatKW", "4 Bytes (dependent on length)");
			getLogicalLink().getComParams().setStringComParamX("CP_EnableConcatenation", "Disabled");

			switch (i) {
				case 1:
					// Nun kommt der erste Datenblock, in dem der Seed/Key-Algorithmus schon
					// ausgefuehrt wurde.
					success = flashEdc15pDataBlock1KeyRoutine(myParser,
						bytesWritten,
						bytesToWriteTotal,
						i,
						myParser.getKWPDataBlockCount());
					break;
				case 2:
					success =
						flashEdc15pDataBlock2EraseFlashRoutine(myParser,
							bytesWritten,
							bytesToWriteTotal,
							i,
							myParser.getKWPDataBlockCount());

					break;
				case 3:
					success =
						flashEdc15pDataBlock3WriteData(myParser,
							bytesWritten,
							bytesToWriteTotal,
							i,
							myParser.getKWPDataBlockCount());

					break;
				case 4:
					success =
						flashEdc15pDataBlock4ChecksumRoutine(myParser,
							bytesWritten,
							bytesToWriteTotal,
							i,
							myParser.getKWPDataBlockCount());

					break;
				// Not reached with exactly four blocks, as the count check above limits i to 1
				// through 4.
				default:
					LOG.fatal("Dieser Datencontainer erh\u00e4lt nicht 4 Datenbl\u00f6cke.");
					return false;
			}

			// Advances by the full block size after each block, so the next block's total progress
			// starts from the sum of all earlier block sizes.
			bytesWritten = bytesWritten + myParser.getKWPDataSize();
		}

		if (success) {
			// Its return value is ignored, so a failed stop request does not change the job
			// result.
			flashPostProcessing();
		}

		return success;
	}

	/**
	 * Flasht das Steuergeraet asynchron mit dem angegebenen Flash-Container.
	 * 
	 * @param filename Name der Flash-Container-Datei
	 * @param fingerprintString Fingerprint
	 * @param listener job event listener
	 * @param baudrateEDIC e.g. "57600"
	 * @param baudrateECU e.g. "33000"
	 */
	@Override
	public void executeSync(String filename, String fingerprintString, IEcuComJobEventListener listener, int baudrateEDIC, short baudrateECU) {
		// On the caller's thread this method only validates, saves state and hands the runnable to
		// execAsynchron; the flash runs in the runnable and reports through setResults.
		if (JobLogger.isActive()) {
			LOG.info("JOB: FlashEcuIsoMOT1V01MOT2V02");
			LOG.info("   Argument 'filename' = " + filename);
			LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
			LOG.info("   Argument 'baudrateEDIC' = " + baudrateEDIC);
			LOG.info("   Argument 'baudrateECU' = " + baudrateECU);
		}

		// Message count and cancel flag are reset for each job, so a cancel requested during an
		// earlier job does not stop this one.
		resetMessageCount();
		resetApplJobCancelRequest();

		boolean asyncFlashRunning = false;
		// The reopening flag is cleared by the outer finally only while asyncFlashRunning is still
		// false, that is when the job returns before the runnable is handed over; otherwise the
		// runnable's finally clears it.
		getLogicalLink().setReopening();
		try
		{
			logFlashParameter(FlashEcuIsoMOT1V01MOT2V02.class.getCanonicalName(),
				this.getLogicalLink().getVariant(),
				filename, fingerprintString, baudrateEDIC, baudrateECU);
			// adjust tester baudrate to the value passed
			setNewBaudrateTester(baudrateEDIC);
			// adjust ECU baudrate to the value passed
			setEcuBaudrateID(baudrateECU);
			// The listener is also captured by the runnable and passed on to flashPreparation for
			// the ignition toggle request.
			setEventListener(listener);
			// Evaluate fingerprint
			Fingerprint2000 fingerprint = new Fingerprint2000(fingerprintString);
			// An invalid fingerprint ends the job with status 5 before any communication and
			// before the com params are saved.
			if (!fingerprint.isValid()) {
				setJobStatusCodeAndStatus(5);
				return;
			}
			// copy fingerprint as binary string
			setFtc(fingerprint.getAsBytes());
			// backup the start values of the physical configuration
			saveCurrentFlashComParams();
			// save the initial status code (success)
			setJobStatusCode(0);
			// Each exit from here on restores the saved com params, and cancellation is checked
			// between the major steps.
			Runnable flashRunnable = new Runnable() {

				@Override
				public void run() {
					try {
					// check for cancelation button pushed
					if (isApplJobCancelRequest()) {
						restoreSavedFlashComParams();
						updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
						setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
						return;
					}

					updateProgressInfo(EcuComEventTextIDs.READ_FLASH_FILE);

					// load the flash container
					SgoParser parser = loadFlashFile(filename);
					// A null parser means the container could not be loaded; the result message
					// names the file.
					if (parser !=null) {
						setSgoParser(parser);
					}
					else {
						restoreSavedFlashComParams();
						setResults(false, "Fehler beim Laden des Flashcontainers "+ filename);
						return;
					}

					if (isApplJobCancelRequest()) {
						restoreSavedFlashComParams();
						updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
						setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
						return;
					}

					updateProgressInfo(EcuComEventTextIDs.READ_INFOS_BEFORE_FLASHING);
					updateProgressInfo(EcuComEventTextIDs.CHECK_PROGRAMMING_PRECONDITIONS);
					boolean flashable = true;
					if (isApplJobCancelRequest()) {
						restoreSavedFlashComParams();
						updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
						setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
						return;
					}

					// flash preparation
					updateProgressInfo(EcuComEventTextIDs.PREPARE_FOR_FLASHING);
					// Preparation includes the ignition toggle, so this call blocks until the
					// listener reports the toggle.
					flashable = flashPreparation(parser.getKWPSA2Hex(),listener);
					if (!flashable) {
						restoreSavedFlashComParams();
						setResults(false, "Flash-Vorbereitung fehlgeschlagen.");
						return;
					}
					if (isApplJobCancelRequest()) {
						restoreSavedFlashComParams();
						updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
						setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
						return;
					}

					// The timing step's failure reports the same result text as a failed
					// preparation.
					updateProgressInfo(EcuComEventTextIDs.ACCESS_TIMINGS);
					// apply parameters for timings (conditionally)
					flashable = accessTimingParameter();
					if (!flashable) {
						restoreSavedFlashComParams();
						setResults(false, "Flash-Vorbereitung fehlgeschlagen.");
						return;
					}

					if (isApplJobCancelRequest()) {
						restoreSavedFlashComParams();
						updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
						setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
						return;
					}

					// On failure the job status code stays as seedAndKey set it.
					if (!seedAndKey(parser.getKWPSA2Hex())) {
						// seedAndKey returns with error code.
						restoreSavedFlashComParams();
						LOG.error("Unexpected Error while SeedAndKey. ");
						return;
					}

					// flashing
					if (isApplJobCancelRequest()) {
						restoreSavedFlashComParams();
						updateProgressInfo(EcuComEventTextIDs.JOB_CANCELED_BY_USER);
						setResults(false, EcuComEventTextIDs.JOB_CANCELED_BY_USER.getText());
						return;
					}
					
					// If the failure came from a cancel, setResults was already called inside
					// flashDatablocks or a block method, so it is not called a second time here.
					if (!flashDatablocks(parser)) {
						restoreSavedFlashComParams();
						if (!isApplJobCancelRequest()) {
							setResults(false, "Flashen der Datenbl\u00f6cke fehlgeschlagen.");
						}
						return;
					}

					// Com params are restored on success as well, then the job status is set and a
					// positive result reported.
					restoreSavedFlashComParams();
					setJobStatus();
					setResults(true, "");
					}
					finally
					{
						// Runs on the worker thread whatever the outcome, including exceptions, so
						// the reopening flag set in executeSync is cleared when the flash ends.
						getLogicalLink().clearReopening();
					}
				}
			};
			// the runnable clears the reopening flag itself when it finishes
			asyncFlashRunning = true;
			execAsynchron(flashRunnable);
		}
		finally
		{
			if (!asyncFlashRunning) {
				getLogicalLink().clearReopening();
			}
		}

	}

	/**
	 * This method notifies the listener about a pending ignition toggle.<br />
	 * Then it waits until the ignition was actually toggled - checked every 100 ms.
	 */
	protected void waitForIgnitionToogle(IEcuComJobEventListener listener)
	{
		// Without a listener the method sets status 7 and returns at once instead of waiting.
		if (listener == null)
		{
			//there's no listener attached => no UI connected
			setJobStatusCode(7);
			setJobStatus();
			return;
		}
		// The loop polls isIgnitionToggled every 100 ms with no timeout and no cancel check; it
		// ends only when that returns true.
		IEcuComExtendedIgnitionToggleEvent event = new EcuComExtendedIgnitionToggleEvent();
		listener.onIgnitionToggleNeeded(event);

		//wait until the ignition has been toggled
		while (!event.isIgnitionToggled())
		{
			//check for ignition toggle in intervals
			FrameworkUtils.sleep(100);
		}
	}
}
