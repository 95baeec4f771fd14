/*
 * Runs one KWP2000 diagnostic request through a reusable MCD hex service and turns the ECU replies
 * into diagnostic response objects and a numeric service status code. Both execute methods reset
 * the previous call's state, check the connection, optionally log the request PDU and then hand
 * over to commonExecuteServiceSync. That method executes synchronously and passes the result to
 * parseMCDResult, which stores each non-empty reply. Negative replies go through nakDecoder, which
 * records the requested service ID and response code on the logical link and on this object.
 */
package de.daldazo.ecf.services.kwp2000;

import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDRequest;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDValue;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.odx.EcuComDiagResponse;
import de.daldazo.ecf.services.EcuComService;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComServiceKWP2000 extends EcuComService implements IEcuComService {
	/**
	 * Status des KWP2000-Parsers nach einer Exception beim Parsen.
	 */
	public final static int PARSER_STATUS_EXCEPTION = 1;

	/**
	 * Status des KWP2000-Parsers nach erfolgreichem Parsen ohne Fehler.
	 */
	public final static int PARSER_STATUS_OK = 0;

	/**
	 * Status des KWP2000-Parsers nach Auswertung der MCDResult-Liste ohne
	 * Ergebnis (Leere Liste)
	 */
	public final static int PARSER_STATUS_NO_RESULTS = 2;

	private static final Log LOG = LogFactory.getLog(EcuComServiceKWP2000.class);
	
	/**
	 * Index fuer den Zugriff auf Datenbereich des Parameters "BlockLength".
	 */
	public final static int INDEXBLOCKLENPARAMETER = 5;

	/**
	 * Index fuer den Zugriff auf Datenbereich des Parameters "StartParameter".
	 */
	public final static int INDEXSTARTPARAMETER = 8;

	/**
	 * Created once in the constructor and reused by every execution, so each call runs against the
	 * same request object.
	 */
	private MCDHexService hexService;

	private int serviceID;

	/**
	 * Only nakDecoder writes this field and serviceID, so after a positive reply both still hold
	 * the values from the last negative reply.
	 */
	private int responseCode;

	/**
	 * Any MCDException while creating or initialising the primitive is logged and rethrown as an
	 * EcuComException with code 3016, so no instance exists without a hex service.
	 */
	protected EcuComServiceKWP2000(final EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
		try {
			hexService = (MCDHexService) getLogicalLinkKWP2000().getMcdLogicalLink()
					.createDiagComPrimitiveByType(1190);
			initializeService(hexService);

		} catch (MCDException ex) {
			LOG.error("Fehler bei der Erstellung des MCD-HexService fuer KWP2000: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3016);
		}
	}

	protected EcuComDiagLogicalLinkKWP2000 getLogicalLinkKWP2000() {
		return (EcuComDiagLogicalLinkKWP2000) getParentLogicalLink();
	}

	/**
	 * Every failure path returns a new empty list instead of null. The caller has already set
	 * status 2, so a missing result keeps that code unless a branch here overwrites it.
	 */
	private List<IEcuComDiagResponse> commonExecuteServiceSync() {
		try {
			final MCDResult mcdResult = hexService.executeSync();
			// A result-level error is stored as the last error and no responses are parsed.
			if (mcdResult.hasError()) {
				setLastError(new EcuComDiagError(mcdResult.getError()));
				setServiceStatusCode(2);
				return new ArrayList<IEcuComDiagResponse>();
			}
			// Durchlauf der Response-Liste fuer die weitere Bearbeitung.
			switch (parseMCDResult(mcdResult)) {
			// The list comes from getResponses(), so it holds only what parseMCDResult added
			// during this call.
			case PARSER_STATUS_OK:
				// Alles OK
				return getResponses();
			// The status code is not set here and stays at the caller's value of 2.
			case PARSER_STATUS_NO_RESULTS:
				// Keine Results von der ECU
				LOG.error("*** NO RESULTS FROM ECU ***");
				return new ArrayList<IEcuComDiagResponse>();
			default:
				// EXCEPTION in DECODER
				setServiceStatusCode(2);
				LOG.error("*** EXCEPTION in DECODER ***");
				return new ArrayList<IEcuComDiagResponse>();
			}
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			return new ArrayList<IEcuComDiagResponse>();
		}
	}

	/**
	 * Sends whatever request the hex service already holds; this overload enters no PDU itself.
	 */
	public List<IEcuComDiagResponse> executeServiceSync() {
		resetLastError();
		// Presetting 2 means an early return or a run with no usable reply reports 2. Only parsing
		// an acknowledged reply sets it to 0.
		setServiceStatusCode(2);
		// Service-Daten des vorherigen Aufrufs zuruecksetzen
		cleanUpService();
		// When validateConnection fails, the empty list is returned without running anything.
		if (!validateConnection()) {
			return new ArrayList<IEcuComDiagResponse>();
		}
		try {
			if (CommonMcd.isLogEcuRequests()) {
				MCDRequest request = hexService.getRequest();
				final byte[] requestMessagePDU = request.getPDU().getBytefield();
				LOG.info(getLogicalLinkKWP2000().getLogicalLinkName() + "." + getShortName() + "\n" 
							+ getLogicalLinkKWP2000().getLogicalLinkIdentifier() 
							+ " Tester-Request :\n"
							+ FrameworkUtils.getBytesAsHexdump(requestMessagePDU, requestMessagePDU.length));
			}
			return commonExecuteServiceSync();
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			return new ArrayList<IEcuComDiagResponse>();
		}
	}

	/**
	 * Sends the given raw bytes as the request PDU. It clears the last service and response IDs on
	 * the link before any validation, so a rejected call leaves them at 0.
	 */
	protected List<IEcuComDiagResponse> executeServiceSync(final byte[] requestMessagePDU) {
		resetLastError();
		setServiceStatusCode(2);
		getLogicalLinkKWP2000().setLastServiceID(0);
		getLogicalLinkKWP2000().setLastResponseID(0);
		// Service-Daten des vorherigen Aufrufs zuruecksetzen
		cleanUpService();
		if (!validateConnection()) {
			return new ArrayList<IEcuComDiagResponse>();
		}
		// A null or empty PDU sets status 5 and returns before the hex service is touched.
		if ((requestMessagePDU == null) || (requestMessagePDU.length == 0)) {
			setServiceStatusCode(5);
			LOG.error("Ungueltiges Argument <requestMessagePDU> uebergeben");
			return new ArrayList<IEcuComDiagResponse>();
		}
		try {
			final MCDRequest request = hexService.getRequest();
			final MCDValue inputPDU = request.createValue();
			if (CommonMcd.isLogEcuRequests()) {
				LOG.info(getLogicalLinkKWP2000().getLogicalLinkName() + "." + getShortName() + "\n" 
							+ getLogicalLinkKWP2000().getLogicalLinkIdentifier() 
							+ " Tester-Request :\n"
							+ FrameworkUtils.getBytesAsHexdump(requestMessagePDU, requestMessagePDU.length));
			}
			// The bytes must be entered into the request before commonExecuteServiceSync executes
			// the service.
			inputPDU.setBytefield(requestMessagePDU);
			request.enterPDU(inputPDU);
			return commonExecuteServiceSync();
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			return new ArrayList<IEcuComDiagResponse>();
		}
	}


	/**
	 * Returns one of the PARSER_STATUS constants. MCD errors also store the last error, while
	 * EcuComException is only logged.
	 */
	protected int parseMCDResult(final MCDResult mcdResult) {
		int i;
		int status = PARSER_STATUS_OK;

		// Cleared first so a positive-only reply set leaves the link IDs at 0.
		getLogicalLinkKWP2000().setLastServiceID(0);
		getLogicalLinkKWP2000().setLastResponseID(0);

		try {
			final MCDResponses mcdResponses = mcdResult.getResponses();
			final long numberOfResponses = mcdResponses.getCount();

			if (CommonMcd.isLogEcuResponses() && (numberOfResponses != 1)) {
				LOG.info("Anzahl ECU-Responses = <" + numberOfResponses + ">");
			}

			// Zero responses gives NO_RESULTS. If responses exist but all are empty, the status
			// stays OK with nothing added.
			if (numberOfResponses == 0) {
				// Keine Results von der ECU geliefert.
				status = PARSER_STATUS_NO_RESULTS;
			} else {
				String variantName;
				for (i = 0; i < numberOfResponses; i++) {
					final MCDResponse mcdResponse = mcdResponses.getItemByIndex(i);
					final MCDValue mcdValueResponse = mcdResponse.getResponseMessage();
					final byte[] responseAsByteArray = mcdValueResponse.getBytefield();
					// Empty replies are skipped entirely and do not change the status code.
					if (responseAsByteArray.length > 0) {
						final EcuComDiagResponse ecuComDiagResponse = new EcuComDiagResponse(this, mcdResponse);
						addResponse(ecuComDiagResponse);
						variantName = ecuComDiagResponse.getVariantName();
						if (CommonMcd.isLogEcuResponses()) {
							LOG.info("ECU-Variant = <" + variantName + ">");
						}
						// The response keeps its own copy of the bytes, made with datacopy.
						ecuComDiagResponse.setResponseMessageBytes(
								FrameworkUtils.datacopy(responseAsByteArray, 0, responseAsByteArray.length));

						// A negative reply starts with 0x7F and needs at least three bytes. For
						// example, 7F 22 31 gives service ID 0x22 and response code 0x31, which
						// nakDecoder maps to 4145. Shorter 0x7F replies count as acknowledged.
						if ((responseAsByteArray.length >= 3) && (responseAsByteArray[0] == 0x7f)) {
							if (CommonMcd.isLogEcuResponses()) {
								LOG.warn("*** NOT ACKNOWLEDGED ***");
							}
							ecuComDiagResponse.setAcknowledged(false);
							nakDecoder(ecuComDiagResponse.getCollectedResponseMessageBytes());
							getLogicalLinkKWP2000().setLastServiceID(FrameworkUtils.unsignedByteToInt(responseAsByteArray[1]));
							getLogicalLinkKWP2000().setLastResponseID(FrameworkUtils.unsignedByteToInt(responseAsByteArray[2]));
						} else {
							ecuComDiagResponse.setAcknowledged(true);
							// With several replies, each one overwrites the status code, so the
							// last non-empty reply decides the final code.
							setServiceStatusCode(0);
						}
						if (CommonMcd.isLogEcuResponses()) {
							LOG.info(getLogicalLinkKWP2000().getLogicalLinkName() + "." + getShortName() + "\n" 
										+ getLogicalLinkKWP2000().getLogicalLinkIdentifier() 
										+ " ECU-Response[" + i + "]:\n"
										+ FrameworkUtils.getBytesAsHexdump(ecuComDiagResponse.getCollectedResponseMessageBytes(), ecuComDiagResponse.getCollectedResponseMessageBytes().length));
						}
					}
				}
			}

		} catch (final MCDException ex) {
			LOG.error("Fehler beim Parsen des der MCDResult-Liste fuer KWP2000: " + CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			status = PARSER_STATUS_EXCEPTION;
		} catch (final EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Fehler beim Parsen des der MCDResult-Liste fuer KWP2000");
			status = PARSER_STATUS_EXCEPTION;
		}
		return status;
	}


	/**
	 * Reads bytes 1 and 2 without a length check, so the caller must guarantee at least three
	 * bytes. A first byte other than 0x7F leaves the status at 30 and the IDs unchanged.
	 */
	protected void nakDecoder(final byte[] respMsgBytes) {
		// Set before the check so any input ends with a negative status.
		setServiceStatusCode(30);

		if (respMsgBytes[0] == (byte) 0x7F) {
			// Service ID aus Response-Message auslesen
			serviceID = FrameworkUtils.unsignedByteToInt(respMsgBytes[1]);
			// NRC aus Response-Message auslesen
			responseCode = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
			getLogicalLinkKWP2000().setLastServiceID(serviceID);
			getLogicalLinkKWP2000().setLastResponseID(responseCode);
			// NRC auf den Service-Statuscode abbilden
			switch (responseCode) {
			// Each mapped response code becomes 0x1000 plus the code. For example, 0x10 becomes
			// 4096 + 16 = 4112, and 0x78 becomes 4096 + 120 = 4216.
			case 0x10:
				setServiceStatusCode(4112);
				break;
			case 0x11:
				setServiceStatusCode(4113);
				break;
			case 0x12:
				setServiceStatusCode(4114);
				break;
			case 0x22:
				setServiceStatusCode(4130);
				break;
			case 0x31:
				setServiceStatusCode(4145);
				break;
			case 0x33:
				setServiceStatusCode(4147);
				break;
			case 0x35:
				setServiceStatusCode(4149);
				break;
			case 0x36:
				setServiceStatusCode(4150);
				break;
			case 0x37:
				setServiceStatusCode(4151);
				break;
			case 0x40:
				setServiceStatusCode(4160);
				break;
			case 0x41:
				setServiceStatusCode(4161);
				break;
			case 0x42:
				setServiceStatusCode(4162);
				break;
			case 0x43:
				setServiceStatusCode(4163);
				break;
			case 0x50:
				setServiceStatusCode(4176);
				break;
			case 0x51:
				setServiceStatusCode(4177);
				break;
			case 0x52:
				setServiceStatusCode(4178);
				break;
			case 0x53:
				setServiceStatusCode(4179);
				break;
			case 0x71:
				setServiceStatusCode(4209);
				break;
			case 0x72:
				setServiceStatusCode(4210);
				break;
			case 0x74:
				setServiceStatusCode(4212);
				break;
			case 0x75:
				setServiceStatusCode(4213);
				break;
			case 0x76:
				setServiceStatusCode(4214);
				break;
			case 0x77:
				setServiceStatusCode(4215);
				break;
			case 0x78:
				setServiceStatusCode(4216);
				break;
			case 0x79:
				setServiceStatusCode(4217);
				break;
			case 0x80:
				setServiceStatusCode(4224);
				break;
			case 0x90:
				setServiceStatusCode(4240);
				break;
			case 0x91:
				setServiceStatusCode(4241);
				break;
			// Codes not listed, such as 0x21, fall back to the generic value 30.
			default:
				setServiceStatusCode(30);
				break;
			}
		}
	}

	/**
	 * Liefert den Fehlercode (NRC) aus der letzten Response-Message.
	 * 
	 * @return Wert des Fehlercodes als Integer.
	 */
	public int getResponseCode() {
		// Returns 0 until the first negative reply has been decoded.
		return responseCode;
	}

	/**
	 * Liefert die ServiceID der Response-Message als Integer.
	 */
	public int getServiceID() {
		return serviceID;
	}
}
