package de.daldazo.ecf.logicallinks;

import asam.d.MCDDbJobs;
import asam.d.MCDDbLocation;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDException;
import asam.d.MCDJob;
import asam.d.MCDResponse;
import asam.d.MCDResult;
import asam.d.MCDStartCommunication;
import asam.d.MCDStopCommunication;

import de.daldazo.ecf.EcuComLLHandler;
import de.daldazo.ecf.jobs.lt3.EcuComMcdJobLT3;
import de.daldazo.ecf.jobs.lt3.EcuComMcdJobProducerLT3;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComCommunicationException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.ecuinfo.ProtocolSymbols;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logical link for LT3 ECUs. After going online it raises the request retry counter and switches
 * to the extended session. Before stopping communication it may switch back to the default
 * session. For MOST ECUs it fixes the CAN IDs before going online. Jobs come either from a
 * producer, called by reflection, or straight from the database.
 */
public class EcuComDiagLogicalLinkLT3 extends EcuComDiagLogicalLinkODX {

	/*****************************************************************************/
	/* Konstanten/Parameter                                                      */
	/*****************************************************************************/

	/**
	 * ServiceName fuer Extended Session-Start von KWP-Steuergeraeten laut ODX-DB
	 */
	private static final String ODX_SERVICE_NAME_EXTD_SESSION_KWP = "Extended_Diagnostic_Session_Start";

	/**
	 * ServiceName fuer Default Session-Start von KWP-Steuergeraeten laut ODX-DB
	 */
	private static final String ODX_SERVICE_NAME_NORM_SESSION_KWP = "Normal_Default_Session_Start";

	/**
	 * ServiceName fuer Extended Session-Start von UDS-Steuergeraeten laut ODX-DB
	 */
	private static final String ODX_SERVICE_NAME_EXTD_SESSION_UDS = "Extended_Start";

	/**
	 * ServiceName fuer Default Session-Start von UDS-Steuergeraeten laut ODX-DB
	 */
	private static final String ODX_SERVICE_NAME_NORM_SESSION_UDS = "Default_Start";

	/**
	 * Jobname fuer spezielles Auslesen der CanIDs (Sonderfall MOST-Steuergeraete) laut ODX-DB
	 */
	private static final String ODX_JOB_NAME_GET_CAN_ID = "JobGetCANid";

	/**
	 * Response-Parameter "RETURNCODE" fuers spezielle Auslesen der CanIDs (Sonderfall MOST-Steuergeraete) laut ODX-DB
	 */
	private static final String ODX_RESP_PARAM_JOB_GET_CAN_ID_RETURNCODE = "RETURNCODE";

	/**
	 * Request-Parameter "REQUESTCANID" fuers spezielle Auslesen der CanIDs (Sonderfall MOST-Steuergeraete) laut ODX-DB
	 */
	private static final String ODX_RESP_PARAM_JOB_GET_CAN_ID_REQ_ID = "REQUESTCANID";

	/**
	 * Response-Parameter "RESPONSECANID" fuers spezielle Auslesen der CanIDs (Sonderfall MOST-Steuergeraete) laut ODX-DB
	 */
	private static final String ODX_RESP_PARAM_JOB_GET_CAN_ID_RESP_ID = "RESPONSECANID";

	/**
	 * ComParam CP_RepeatReqCountApp fuer Applikationsrequests
	 */
	private static final String ODX_COM_PARAM_REQUEST_RETRY_COUNTER = "CP_RepeatReqCountApp";

	/**
	 * ComParam CP_CanPhysReqId
	 */
	private static final String ODX_COM_PARAM_REQ_CAN_ID = "CP_CanPhysReqId";

	/**
	 * ComParam CP_CanRespUSDTId
	 */
	private static final String ODX_COM_PARAM_RESP_CAN_ID = "CP_CanRespUSDTId";

	/**
	 * private enum fuer Session-Wechsel
	 */
	private enum SessionType {
		/**
		 * The session is tracked only on the tester side; it is set by this class and is not read
		 * back from the ECU.
		 */
		NORMAL, EXTENDED
	}

	/**
	 * ServiceName fuer den Wechsel in die Extended Session (abhaengig vom Protokoll)
	 */
	private final String serviceNameExtendedSession;
	/**
	 * ServiceName fuer den Wechsel in die Default Session (abhaengig vom Protokoll)
	 */
	private final String serviceNameNormalSession;
	/**
	 * current diagnostic session (as established by tester)
	 */
	private SessionType currentSession = SessionType.NORMAL;

	/**
	 * Instanz des JobProducerLT3
	 */
	private final EcuComMcdJobProducerLT3 diagnosticMcdJobProducer = new EcuComMcdJobProducerLT3(
			this);

	/**
	 * Liste aller Job-Namen, für die im McdJobProducer ein createXYZ() existiert.
	 */
	private List<String> diagnosticEcfJobNames = null;

	private static final Log LOG = LogFactory
			.getLog(EcuComDiagLogicalLinkLT3.class);

	/*****************************************************************************/
	/* Konstruktor                                                               */
	/*****************************************************************************/
	/**
	 * Konstruktor.
	 * 
	 * @param mcdServer
	 * @param logicalLinkName
	 * @param llHandler
	 * @throws EcuComException
	 */
	public EcuComDiagLogicalLinkLT3(@Nonnull final IEcuComMcdServer mcdServer,
			@Nonnull final String logicalLinkName,
			@Nonnull final EcuComLLHandler llHandler) throws EcuComException {
		// The protocol ID is read only after the base constructor has run, because
		// getLogicalLinkProtocol() relies on the link it sets up.
		super(mcdServer, logicalLinkName, Option.none(), llHandler);

		LOG.info("Instanziiere LT3-LogicalLink " + logicalLinkName);

		final int protocolID = getLogicalLinkProtocol();
		LOG.info("LogicalLinkProtocol: " + protocolID + "("
				+ ProtocolSymbols.convertSymbolToString(protocolID) + ")");

		// 7 = UDS, 6 = KWP2000
		if (protocolID == 7) {
			LOG.info("-> LT3-UDS-Link");
			this.serviceNameExtendedSession = ODX_SERVICE_NAME_EXTD_SESSION_UDS;
			this.serviceNameNormalSession = ODX_SERVICE_NAME_NORM_SESSION_UDS;
		} else if (protocolID == 6) {
			LOG.info("-> LT3-KWP2000-Link");
			this.serviceNameExtendedSession = ODX_SERVICE_NAME_EXTD_SESSION_KWP;
			this.serviceNameNormalSession = ODX_SERVICE_NAME_NORM_SESSION_KWP;
		} else {
			LOG.error("Unknown Link Protocol");

			// Any protocol other than 6 or 7 aborts construction, so no instance ever has unset
			// session service names.
			throw new EcuComException(getClass().getSimpleName() + " "
					+ getLogicalLinkName() + " has unsupported protocol"
					+ "; ProtocolID="
					+ protocolID, -1);
		}

	}

	/*****************************************************************************/
	/* Implementierung abstrakter Methoden der Basis-Klasse                      */
	/*****************************************************************************/
	/**
	 * Diese wird vor stopComm auf dem LogicalLink aufgerufen
	 *
	 * @param myLogicalLinkName
	 */
	@Override
	protected void preStopComm(final String myLogicalLinkName) {
		// The default session is requested only when the server reports exactly this vendor name.
		// For any other vendor the method returns at once and currentSession stays unchanged.
		if (!"Softing AG".equals(this.mcdServer.getMcdInfo().getVendorName())) {
			LOG.info("NormalSession für DC-Steuergeräte für VW-MCD nicht einleiten");
			return;
		}

		LOG.info("NormalSession für DC-Steuergeräte einleiten");
		final boolean switchSessionSuccess = switchToSessionService(SessionType.NORMAL);
		if (!switchSessionSuccess) {
			LOG.info("Wechsel auf NormalSession nicht erfolgreich.");
		} else {
			LOG.info("Wechsel auf NormalSession erfolgreich.");
		}
	}

	/*****************************************************************************/
	/* Implementierung abstrakter Methoden der Basis-Klasse                      */
	/*****************************************************************************/
	/**
	 * Keine Aktion beim Stoppen der Kommunikation.
	 *
	 * @param stopCom
	 */
	@Override
	protected void doStopCom(final MCDStopCommunication stopCom) {
		// empty
	}

	/*****************************************************************************/
	/* Implementierung abstrakter Methoden der Basis-Klasse                      */
	/*****************************************************************************/
	/**
	 * Diese wird vor gotoOnline() auf dem LogicalLink aufgerufen
	 *
	 * @param myLogicalLinkName
	 */
	@Override
	protected void preGotoOnline(final String myLogicalLinkName) {
		// ComParams
		this.comParams.processComParamSetting(myLogicalLinkName);

		if (isMostEcu()) {
			LOG.info("Beim Steuergerät handelt es sich um ein MOST-ECU. Ermittle MOST-ComParams.");
			if (!setSpecialLT3ComParamsJob()) {
				try {
					// On a failed MOST setup the link is closed and the error is recorded before
					// it is thrown. The finally block resets the lock state even if callClose
					// itself throws.
					callClose();

					final EcuComCommunicationException e = new EcuComCommunicationException(
							"Fehler beim Setzen der speziellen MOST-ComParams",
							3011);
					setLastError(new EcuComDiagError(e));
					throw e;
				} finally {
					setLockState(IAbstractEcuComDiagLogicalLink.LockState.NONE);
				}
			}
		}
	}

	/*****************************************************************************/
	/* Implementierung abstrakter Methoden der Basis-Klasse                      */
	/*****************************************************************************/
	/**
	 * Diese wird nach gotoOnline() auf dem LogicalLink aufgerufen
	 *
	 * @param myLogicalLinkName
	 * @return true, wenn der Wechsel in die ExtendedSession erfolgreich war
	 */
	@Override
	protected boolean postGotoOnline(final String myLogicalLinkName) {

		// Request Retry hochsetzen
		setRequestRetryCounter(5);

		// The retry counter set just above is in place before the extended-session request is
		// sent.
		LOG.info("ExtendedSession für DC-Steuergeräte einleiten");
		// A failed switch makes postGotoOnline return false, and currentSession keeps its old
		// value.
		final boolean switchSessionSuccess = switchToSessionService(SessionType.EXTENDED);
		if (switchSessionSuccess) {
			LOG.info("Wechsel auf ExtendedSession erfolgreich.");
		} else {
			LOG.info("Wechsel auf ExtendedSession nicht erfolgreich.");
			return false;
		}
		return true;
	}

	/*****************************************************************************/
	/* Spezielle private Methoden                                                */
	/*****************************************************************************/
	/**
	 * Setzt alle komplizierten MOST-ComParams (CAN-IDs). Dabei wird folgende
	 * Logik verwendet:
	 * <ul>
	 * <li>
	 * aktuelle RequestCANID auslesen</li>
	 * <li>
	 * aktuelle ResponseCANID auslesen</li>
	 * <li>
	 * spezielles ODX-Job (per RequestCANID) ausführen, liefert tats. ResponseID</li>
	 * <li>
	 * akt. gefundene RequestCANID nehmen und CAN-ID's setzen</li>
	 * </ul>
	 * 
	 * @return false wenn alle relevanten Parameter nicht gesetzt werden konnten
	 */
	private boolean setSpecialLT3ComParamsJob() {

		// zu Debugzwecken erst mal die anfänglichen Werte loggen
		LOG.info("ComParams before job:");
		final IEcuComDiagValueReadOnly reqCanIDBefore = getComParamValue(ODX_COM_PARAM_REQ_CAN_ID);
		final IEcuComDiagValueReadOnly respCanIDBefore = getComParamValue(ODX_COM_PARAM_RESP_CAN_ID);
		LOG.info("- " + ODX_COM_PARAM_REQ_CAN_ID + (reqCanIDBefore == null ? "=null"
				: "=0x" + Long.toHexString(reqCanIDBefore.getLong().longValue())));
		LOG.info("- " + ODX_COM_PARAM_RESP_CAN_ID + (respCanIDBefore == null ? "=null"
				: "=0x" + Long.toHexString(respCanIDBefore.getLong().longValue())));

		// Both creating and executing the job map MCD errors to code 3009. They record the error
		// and return false rather than throwing.
		final MCDJob job;
		try {
			job = (MCDJob) getMcdLogicalLink().createDiagComPrimitiveByName(
					ODX_JOB_NAME_GET_CAN_ID);
		} catch (final EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
					+ ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Der Job zur Ermittlung der speziellen LT3-ComParams fuer LogicalLink '"
					+ getLogicalLinkName() + "' konnte nicht erzeut werden");
			setLastError(new EcuComDiagError(ex));
			return false;
		} catch (final MCDException ex) {
			LOG.error("MCD-Laufzeitfehler erkannt: " + CommonMcd.mkString(ex));
			final EcuComMcdException ecf = EcuComMcdExceptionFactory
					.createEcuComMcdException(ex, 3009);
			setLastError(new EcuComDiagError(ecf));
			return false;
		}

		final MCDResult mcdResult;
		try {
			mcdResult = job.executeSync();
		} catch (final EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
					+ ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Der Job zur Ermittlung der speziellen LT3-ComParams fuer LogicalLink '"
					+ getLogicalLinkName() + "' konnte nicht ausgeführt werden");
			setLastError(new EcuComDiagError(ex));
			return false;
		} catch (final MCDException ex) {
			LOG.error("MCD-Laufzeitfehler erkannt: " + CommonMcd.mkString(ex));
			final EcuComMcdException ecf = EcuComMcdExceptionFactory
					.createEcuComMcdException(ex, 3009);
			setLastError(new EcuComDiagError(ecf));
			return false;
		} finally {
			try {
				getMcdLogicalLink().removeDiagComPrimitive(job);
			} catch (final MCDException ex) {
				LOG.warn("REMOVE " + ODX_JOB_NAME_GET_CAN_ID
						+ " failed for LogicalLink '" + getLogicalLinkName()
						+ "': " + CommonMcd.mkString(ex));
			}
		}

		final boolean result = LogicalLinkHelper.evaluateCommResult(mcdResult);
		LOG.info("Resultat des Jobs zur Ermittlung der speziellen LT3-ComParams: Job "
				+ ODX_JOB_NAME_GET_CAN_ID + " erfolgreich? " + result);
		LogicalLinkHelper.logCommResult(mcdResult);

		// A job that reports failure ends here, before any response parameter is read.
		if (!result) {
			return false;
		}

		try {
			// nur die erste Response wird ausgewertet
			final MCDResponse resp0 = mcdResult.getResponses().getItemByIndex(0L);

			/*
			 * Zurückgelieferte Werte aus den Parametern auslesen
			 */
			final byte[] reqCanIDfield = resp0.getResponseParameters()
					.getItemByName(ODX_RESP_PARAM_JOB_GET_CAN_ID_REQ_ID)
					.getValue().getBytefield();
			final byte[] respCanIDfield = resp0.getResponseParameters()
					.getItemByName(ODX_RESP_PARAM_JOB_GET_CAN_ID_RESP_ID)
					.getValue().getBytefield();
			// The unsigned 32-bit return code is held in a long, so large values do not turn
			// negative.
			final long returncode = resp0.getResponseParameters()
					.getItemByName(ODX_RESP_PARAM_JOB_GET_CAN_ID_RETURNCODE)
					.getValue().getUint32();

			// Worked example: the bytes {0x07, 0x1F} become 0x71F, which is 1823.
			final long reqCanIDLong = byteArrayToLong(reqCanIDfield);
			final long respCanIDLong = byteArrayToLong(respCanIDfield);

			LOG.info("Job " + ODX_JOB_NAME_GET_CAN_ID + " ausgeführt.");
			LOG.info("- Return Code     : " + returncode);
			LOG.info("- Request-CanID   : 0x" + Long.toHexString(reqCanIDLong));
			LOG.info("- Response-CanID  : 0x"
					+ Long.toHexString(respCanIDLong));

			// A return code of 0 or a CAN ID of 0 means "not set". An empty bytefield converts to
			// 0, so it is also rejected here.
			if ((returncode == 0) || (reqCanIDLong == 0)
					|| (respCanIDLong == 0)) {
				LOG.info("Request-CanID/Response-CanID wurden durch Job nicht gesetzt.");
				return false;
			}

			// The IDs are written first and then read back. checkCanIDs returns false if the
			// ComParam layer does not hold the written values.
			setCanIDs(reqCanIDLong, respCanIDLong);

			return checkCanIDs(reqCanIDLong, respCanIDLong);

		} catch (final MCDException ex) {
			LOG.error("MCD-Laufzeitfehler erkannt: " + CommonMcd.mkString(ex));
			final EcuComMcdException ecf = EcuComMcdExceptionFactory
					.createEcuComMcdException(ex, 3009);
			setLastError(new EcuComDiagError(ecf));
			return false;
		}
	}

	/**
	 * Setzt die CAN-IDs
	 * 
	 * @param reqCanIDLong
	 * @param respCanIDLong
	 */
	private void setCanIDs(final long reqCanIDLong, final long respCanIDLong) {
		final IEcuComDiagValueReadOnly reqCanID = getComParamValue(ODX_COM_PARAM_REQ_CAN_ID);
		final IEcuComDiagValueReadOnly respCanID = getComParamValue(ODX_COM_PARAM_RESP_CAN_ID);

		// ComParam nur setzen, wenn kein Wert vorliegt oder er vom Job-Ergebnis abweicht
		if ((reqCanID == null)
				|| (reqCanID.getLong().longValue() != reqCanIDLong)) {
			// A missing value (null) or a different value triggers a write. A value that already
			// matches the job result is left untouched.
			LOG.debug("ComParam "
					+ ODX_COM_PARAM_REQ_CAN_ID
					+ " durch JobGatCANid nicht automatisch gesetzt. Setze ComParam auf "
					+ Long.toHexString(reqCanIDLong));
			this.comParams.setComParam(ODX_COM_PARAM_REQ_CAN_ID,
					Long.toString(reqCanIDLong));
		}
		if ((respCanID == null)
				|| (respCanID.getLong().longValue() != respCanIDLong)) {
			LOG.debug("ComParam "
					+ ODX_COM_PARAM_RESP_CAN_ID
					+ " durch JobGatCANid nicht automatisch gesetzt. Setze ComParam auf "
					+ Long.toHexString(respCanIDLong));
			this.comParams.setComParam(ODX_COM_PARAM_RESP_CAN_ID,
					Long.toString(respCanIDLong));
		}
	}

	/**
	 * Überprüft die CAN-IDs
	 * 
	 * @param reqCanIDLong
	 * @param respCanIDLong
	 * @return true, wenn die CAN-IDs stimmen, false, wenn nicht.
	 */
	private boolean checkCanIDs(final long reqCanIDLong,
			final long respCanIDLong) {
		// Both IDs are always checked and logged, even after the first mismatch, so the log shows
		// both values.
		boolean ok = true;

		LOG.info("-> ComParams after job:");
		final IEcuComDiagValueReadOnly reqCanID = getComParamValue(ODX_COM_PARAM_REQ_CAN_ID);
		if (reqCanID != null) {
			LOG.info("- " + ODX_COM_PARAM_REQ_CAN_ID + "=0x"
					+ Long.toHexString(reqCanID.getLong().longValue()));
			if (reqCanID.getLong().longValue() != reqCanIDLong) {
				ok = false;
			}

		} else {
			LOG.info("- " + ODX_COM_PARAM_REQ_CAN_ID + "=null");
			ok = false;
		}
		final IEcuComDiagValueReadOnly respCanID = getComParamValue(ODX_COM_PARAM_RESP_CAN_ID);
		if (respCanID != null) {
			LOG.info("- " + ODX_COM_PARAM_RESP_CAN_ID + "=0x"
					+ Long.toHexString(respCanID.getLong().longValue()));
			if (respCanID.getLong().longValue() != respCanIDLong) {
				ok = false;
			}
		} else {
			LOG.info("- " + ODX_COM_PARAM_RESP_CAN_ID + "=null");
			ok = false;
		}
		return ok;
	}

	/**
	 * Berechnet aus einem Byte-Feld einen Long-Wert.
	 * 
	 * @param by
	 *            uebergebenes Byte-String
	 * @return errechneter Long-Wert
	 */
	private long byteArrayToLong(final byte[] by) {
		// A null field is rejected. An empty field yields 0, which the caller treats as "not set".
		if (by == null) {
			throw new EcuComException(
					"Parameter error, übergebenes Bytearray ist null",
					5);
		}

		long value = 0;
		for (int i = 0; i < by.length; i++) {
			// Big-endian accumulation. The & 0xff stops a byte such as 0xF0 from adding -16
			// instead of 240. With more than 8 bytes, the leading bytes are shifted out of the
			// long.
			value = (value << 8) + (by[i] & 0xff);
		}
		return value;
	}

	/*****************************************************************************/
	/* Methoden fuer spezielle Abweichungen von LT3                              */
	/*****************************************************************************/

	/**
	 * Prueft, ob es sich beim angefragten LogicalLink um ein MOST-ECU handelt.
	 * Es wird die Liste der MCD-Jobs durchsucht; ist der Job zum Auslesen der
	 * CanIDs vorhanden, ist es ein MOST-ECU.
	 * 
	 * @return true, wenn MOST-ECU, false wenn nicht
	 */
	private boolean isMostEcu() {
		// Only the presence of this job name in the job list decides MOST status; nothing is sent
		// to the ECU.
		final boolean most = getEcuComMcdJobNames().contains(
				ODX_JOB_NAME_GET_CAN_ID);

		LOG.info("Link " + getLogicalLinkName() + " (5-Bd-Address=0x"
				+ Integer.toHexString(getFiveBaudAddress()) + ") is MOST ECU? : "
				+ most);
		return most;

	}

	/*****************************************************************************/
	/* Sonstige allgemeine private Methoden                                      */
	/*****************************************************************************/
	/**
	 * setzt RequestRetryCounter (ComParam CP_RepeatReqCountApp) direkt
	 * ueber ECF.
	 * 
	 * @param i
	 *            neuer Wert
	 */
	private void setRequestRetryCounter(final int i) {
		// Negative values are rejected up front. A failing setComParam below is only logged, and
		// the method still returns normally.
		if (i < 0) {
			throw new EcuComArgumentException(
					"RequestRetryCounter darf nicht kleiner als 0 sein!",
					5);
		}

		LOG.info("Setze RequestRetryCounter auf Wert " + i);
		LOG.info("Wert vor dem Setzen: " + ODX_COM_PARAM_REQUEST_RETRY_COUNTER
				+ "=" + getComParamValue(ODX_COM_PARAM_REQUEST_RETRY_COUNTER));
		try {
			this.comParams.setComParam(ODX_COM_PARAM_REQUEST_RETRY_COUNTER,
					Integer.toString(i));
		} catch (final EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
					+ ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Setzen des RequestRetryCounter nicht erfolgreich");
		}
		LOG.info("Wert nach dem Setzen: "
				+ ODX_COM_PARAM_REQUEST_RETRY_COUNTER + "="
				+ getComParamValue(ODX_COM_PARAM_REQUEST_RETRY_COUNTER));

	}

	/**
	 * Tries to switch the ECU into another diagnostic session, viz. extended
	 * diagnostic session or default session. Strategy:
	 * <ul>
	 * <li>
	 * If currentSession is already set to correct value, return true</li>
	 * <li>
	 * determine service for transition</li>
	 * <li>
	 * simply trigger the tester request to the ECU</li>
	 * </ul>
	 * 
	 * @param session
	 * @return true if successful (or if the session is already set), false
	 *         otherwise
	 */
	private boolean switchToSessionService(final SessionType session) {
		// The null check comes before the switch, because a switch on a null enum would throw a
		// NullPointerException.
		if (session == null) {
			throw new EcuComArgumentException("Session darf nicht null sein!",
					5);
		}

		LOG.info("Switch to Session: " + session);

		IEcuComMcdService service = null;
		try {
			switch (session) {
			case EXTENDED:

				// ExtendedSession gesetzt ?
				if (this.currentSession == SessionType.EXTENDED) {
					LOG.info("ExtendedSession bereits gesetzt");
					return true;
				}

				service = createEcuComMcdService(this.serviceNameExtendedSession);
				break;
			case NORMAL:

				// DefaultSession gesetzt?
				if (this.currentSession == SessionType.NORMAL) {
					LOG.info("DefaultSession bereits gesetzt");
					return true;
				}

				service = createEcuComMcdService(this.serviceNameNormalSession);
				break;
			default:
				LOG.error("Ungültiger Übergabeparameter für Sessionwechsel.");
				throw new EcuComArgumentException("Ungültige Session!",
						5);
			}
		} catch (final EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
					+ ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Fehler beim Erzeugen des Service zum Wechseln in die Session "
					+ session);
			setLastError(new EcuComDiagError(ex));
			return false;
		}

		List<IEcuComDiagResponse> responses;
		try {
			responses = service.executeServiceSync();
		} catch (final EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
					+ ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Fehler beim Ausführen des Service zum Wechseln in die Session "
					+ session);
			setLastError(new EcuComDiagError(ex));
			return false;
		}

		final boolean success = LogicalLinkHelper.evaluateCommResult(
				service.isErrorOccurred(), service.getServiceStatusCode(),
				responses);

		if (success) {
			// currentSession changes only on success, so a failed switch is tried again on the
			// next call.
			this.currentSession = session;
		}
		LOG.info("Status Wechsel in Session " + session + ": " + success);
		LogicalLinkHelper.logCommResult(service.isErrorOccurred(),
				service.getLastError(), service.getServiceStatusCode(),
				responses);

		return success;
	}

	/*****************************************************************************/
	/* createEcuComMcdJob()                                                      */
	/*****************************************************************************/
	@Override
	public IEcuComMcdJob createEcuComMcdJob(final String jobName)
			throws EcuComException {

		LOG.info("Erstelle Job <" + jobName + ">");

		try {
			// Argumente pruefen
			final boolean serviceNameIsValid = (jobName != null && jobName
					.length() > 0);

			if (!serviceNameIsValid) {
				LOG.error("Argument <jobName> ist ungueltig fuer LogicalLink '"
						+ getLogicalLinkName() + "'");
				throw new EcuComArgumentException(
						"Argument <jobName> ist ungueltig.",
						1001);
			}

			// The name lists are built on first use. With reInit false, an existing
			// diagnosticJobNames list is kept as it is.
			if (this.diagnosticEcfJobNames == null) {
				createEcuComMcdJobsNameList(false);
			}

			// A name with a producer create method takes precedence over a database job of the
			// same name.
			if (this.diagnosticEcfJobNames.contains(jobName)) {
				return createEcuComMcdJobViaProducer(jobName);
			}

			// sonst direkt als MCD-Job aus der Datenbank erzeugen
			final MCDJob mcdJob = (MCDJob) getMcdLogicalLink()
					.createDiagComPrimitiveByName(jobName);
			return new EcuComMcdJobLT3(this, mcdJob);

		} catch (final MCDException ex) {
			LOG.fatal("Fehler bei der Erstellung eines MCD-Service/Jobs fuer LogicalLink '"
					+ getLogicalLinkName() + "': " + CommonMcd.mkString(ex));

			throw EcuComMcdExceptionFactory
					.createEcuComMcdException(
							ex,
							3016);
		}
	}

	/**
	 * override, modified for LT3
	 */
	@Override
	protected void createEcuComMcdJobsNameList(final boolean reInit) {

		// Without reInit, a list that already exists is reused unchanged.
		if ((this.diagnosticJobNames != null) && (!reInit)) {
			return;
		}

		// Both lists are allocated together, and only when diagnosticJobNames is still null.
		if (this.diagnosticJobNames == null) {
			this.diagnosticJobNames = new ArrayList<String>();
			this.diagnosticEcfJobNames = new ArrayList<String>();
		}

		// Both lists are cleared so that a reInit does not add names twice.
		this.diagnosticJobNames.clear();
		this.diagnosticEcfJobNames.clear();

		try {
			final MCDDbLogicalLink mcdDbLogicalLink = getMcdLogicalLink()
					.getDbObject();
			final MCDDbLocation mcdDbLocation = mcdDbLogicalLink
					.getDbLocation();
			final MCDDbJobs mcdDbJobs = mcdDbLocation.getDbJobs();

			final String[] mcdJobNames = mcdDbJobs.getNames();

			for (int i = 0; i < mcdJobNames.length; i++) {
				final String mcdDiagServiceName = mcdJobNames[i];
				this.diagnosticJobNames.add(mcdDiagServiceName);
			}
		} catch (final MCDException ex) {
			LOG.error("Fehler bei der Erstellung der Liste der MCD-Jobs fuer LogicalLink '"
					+ getLogicalLinkName() + "': " + CommonMcd.mkString(ex));

			setLastError(new EcuComDiagError(ex));
			// After a database error the list is emptied, so no partial set of names is kept.
			// Producer names are still added below.
			this.diagnosticJobNames.clear();
		}

		try {
			// die EcuCom-JobListe wird mit den Namen der im McdJobProducer
			// existierenden create-Methoden (ohne Praefix "create") gefuellt
			final Method[] methods = this.diagnosticMcdJobProducer.getClass()
					.getMethods();
			for (int i = 0; i < methods.length; i++) {
				final String methodsName = methods[i].getName();
				String serviceName;
				// getMethods() returns every public method, inherited ones included. Any of them
				// starting with "create" counts, and overloads add the same name more than once.
				if (methodsName.startsWith("create")) {
					// "create" is 6 characters long, so createFoo yields "Foo". This must stay in
					// step with the prefix added in createEcuComMcdJobViaProducer.
					serviceName = methodsName.substring(6);
					this.diagnosticJobNames.add(serviceName);
					this.diagnosticEcfJobNames.add(serviceName);
				}
			}
		} catch (final Exception ex) {

			LOG.error("Fehler bei der Erstellung der EcuCom-Job-Liste fuer LogicalLink '"
					+ getLogicalLinkName() + "': " + ex.getMessage());

			// On a reflection error only diagnosticJobNames is emptied. diagnosticEcfJobNames
			// keeps whatever names were already added.
			this.diagnosticJobNames.clear();
		}

	}

	/**
	 * ruft die passende create-Methode des Producers auf, um einen Job zu
	 * erzeugen, der auf dem LogicalLink laeuft
	 *
	 * @param jobName
	 * @return erzeugter Job
	 * @throws EcuComException
	 */
	private IEcuComMcdJob createEcuComMcdJobViaProducer(final String jobName)
			throws EcuComException {

		// This rebuilds the method name from the stripped job name. Only a public no-argument
		// create method is looked up.
		final String createMethodName = "create" + jobName;
		LOG.info("Aufruf Producer-Methode <" + createMethodName + ">");

		final Object[] args = new Object[] {};
		final Class<?>[] paramTypes = new Class[] {};
		Method createMethod = null;
		try {
			createMethod = this.diagnosticMcdJobProducer.getClass().getMethod(
					createMethodName, paramTypes);
		} catch (final SecurityException ex) {
			LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '"
					+ getLogicalLinkName() + "': " + ex.getMessage());

			throw new EcuComProgramViolationException(ex,
					1008);
		} catch (final NoSuchMethodException ex) {
			LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '"
					+ getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex,
					1008);
		}
		final IEcuComMcdJob ecuComMcdJob;
		try {
			// An exception thrown inside the producer arrives wrapped in
			// InvocationTargetException. Its cause is logged and the exception is rethrown with
			// code 1008.
			ecuComMcdJob = (IEcuComMcdJob) createMethod.invoke(
					this.diagnosticMcdJobProducer, args);
		} catch (final IllegalArgumentException ex) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '"
					+ getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex,
					1008);
		} catch (final IllegalAccessException ex) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '"
					+ getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex,
					1008);
		} catch (final InvocationTargetException ex) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '"
					+ getLogicalLinkName() + "': " + ex.getMessage());
			LOG.error("Ursache der InvocationTargetException : "
					+ ex.getCause());
			throw new EcuComProgramViolationException(ex,
					1008);
		}
		return ecuComMcdJob;
	}

	/**
	 * startet die Komunikation mit dem ECU
	 *
	 * @return 0 bei Erfolg, sonst Fehlercode
	 */
	@Override
	protected int startComm() {
		return startCommLT3();
	}

	private int startCommLT3() {
		MCDStartCommunication startCom = null;
		try {
			LOG.info("vor startCom     state ="
					+ LogicalLinkHelper
							.decodeMcdLogicalLinkState(getMcdStateOfLL()));
			startCom = (MCDStartCommunication) getMcdLogicalLink()
					.createDiagComPrimitiveByType(1201);
			final MCDResult result = startCom.executeSync();

			// The primitive is removed right after execution so it does not stay attached to the
			// link. Setting startCom to null keeps the catch block from removing it a second time.
			getMcdLogicalLink().removeDiagComPrimitive(startCom);
			startCom = null;
			LOG.info("nach startCom    state ="
					+ LogicalLinkHelper
							.decodeMcdLogicalLinkState(getMcdStateOfLL()));

			// The order matters: an MCD error is decoded first, then the execution state is
			// checked, then the link state. The results are 0 for success, 3 for no positive
			// response, and 4 for the wrong link state.
			if (result.hasError()) {
				LOG.error("startComm: has error for LogicalLink '"
						+ getLogicalLinkName() + "' "
						+ CommonMcd.mkString(result.getError()));
				return StartCommData.decodeStartCommError(getLogicalLinkName(),
						result);
			} else if (result.getResultState().getExecutionState() != 25353) {
				LOG.info("startComm: no positive response for LogicalLink '"
						+ getLogicalLinkName() + "'");
				return StartCommData.START_COMM_NOT_OKAY;
			} else if (getMcdStateOfLL() != 772) {
				LOG.error("startComm: wrong state for LogicalLink '"
						+ getLogicalLinkName() + "'");
				return StartCommData.START_COMM_WRONG_STATE;
			}

			/*
			 * Start Communication Ok
			 */
			return StartCommData.START_COMM_OKAY;
		} catch (final MCDException e) {
			LOG.error("Exception bei startComm() fuer LogicalLink '"
					+ getLogicalLinkName() + "': " + CommonMcd.mkString(e));
			// startCom is still set only if creation succeeded but something failed before the
			// normal removal. Only that case needs cleanup here.
			if (startCom != null) {
				try {
					getMcdLogicalLink().removeDiagComPrimitive(startCom);
				} catch (final MCDException ex) {
					LOG.warn("REMOVE STARTCOM failed for LogicalLink '"
							+ getLogicalLinkName() + "': "
							+ CommonMcd.mkString(ex));
				}
				startCom = null;
			}
			// Every MCDException, including one thrown before startCom exists, is reported as 3.
			return StartCommData.START_COMM_NOT_OKAY;
		}
	}
}
