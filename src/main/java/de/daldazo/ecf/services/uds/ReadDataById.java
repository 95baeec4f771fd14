package de.daldazo.ecf.services.uds;

import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDRequest;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDValue;

import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.odx.EcuComDiagResponse;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadDataById extends EcuComMcdJob {

	public static final int PARSER_STATUS_ACK = 0;

	public static final int PARSER_STATUS_NAK = 1;

	public static final int PARSER_STATUS_EXCEPTION = 2;

	public static final int PARSER_STATUS_NO_RESULTS = 3;

	private static final Log LOG = LogFactory.getLog(ReadDataById.class);

	/**
	 * Holds only the first response of the last send. It is cleared at the start of every send, so
	 * a failed send never returns data from an earlier one.
	 */
	private byte[] collectedResponseMessageBytes;

	public ReadDataById(EcuComDiagLogicalLinkUDS parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Sends one raw request and reports the outcome through the job status code. It is 0 only
	 * when a non-empty positive response came back, 4112 on a negative reply (whose bytes are
	 * kept), and stays 2 on every other path.
	 */
	private void sendPDU(byte[] myPdu) {
		// Status starts as a failure so every early return leaves it set. The response log in
		// parseMCDResult also prints this value.
		setJobStatusCode(2);
		collectedResponseMessageBytes = null;

		MCDHexService hexService = null;

		try {
			hexService =
					(MCDHexService) getLogicalLinkODX().getMcdLogicalLink().createDiagComPrimitiveByType(1190);
		} catch (MCDException ex) {
			LOG.error("Fehler bei der Erstellung des MCD-HexService fuer UDS: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3016);
		}

		try { // Versuch: Inhalt des PDUs zusammenzustellen

			final MCDRequest request = hexService.getRequest();
			final MCDValue inputPDU = request.createValue();
			if (CommonMcd.isLogEcuRequests()) {
				LOG.info(
						(getLogicalLinkODX().getLogicalLinkName() + "." + getShortName() + "\n")
								+ getLogicalLinkODX().getLogicalLinkIdentifier() + " Tester-Request :\n"
								+ FrameworkUtils.getBytesAsHexdump(myPdu, myPdu.length));
			}
			inputPDU.setBytefield(myPdu);
			request.enterPDU(inputPDU);

			// PDU jetzt an das Steuergeraet senden
			try {
				final MCDResult mcdResult = hexService.executeSync();
				// The primitive is removed as soon as executeSync returns, before the result is
				// examined.
				getLogicalLinkODX().getMcdLogicalLink().removeDiagComPrimitive(hexService);

				// Kommunikationsfehler analysieren
				if (mcdResult.hasError()) {
					setLastError(new EcuComDiagError(mcdResult.getError()));
					setJobStatusCode(2); // Kommunikationsfehler
											// -->
											// Abbruch
					return;
				}

				final List<IEcuComDiagResponse> responses = new ArrayList<IEcuComDiagResponse>();
					// Nun das MCDResult analysieren
					switch (parseMCDResult(mcdResult, responses)) {
					case PARSER_STATUS_ACK:
						if (CommonMcd.isLogEcuRequests()) {
							for (int i = 0; (responses != null) && (i < responses.size()); i++) {
								LOG.info("Response[" + i + "] = "
										+ FrameworkUtils.byteArrayToHexStringWithSpaces(
												responses.get(i).getCollectedResponseMessageBytes()));
							}
						}

						// When several ECUs answered, only the first response is kept; the others
						// are only logged.
						if ((responses != null) && (responses.size() >= 1)) {
							collectedResponseMessageBytes = responses.get(0).getCollectedResponseMessageBytes();
							setJobStatusCode(0);
							return;
						}
						// ACK with an empty list means every response had an empty byte field; it
						// is treated like no results.
						break; // weil keine Responses vorhanden sind
					// A negative reply keeps the first response, so callers can read its NRC.
					case PARSER_STATUS_NAK:
						LOG.error("*** NOT ACKNOWLEDGED ***");
						collectedResponseMessageBytes = responses.get(0).getCollectedResponseMessageBytes();
						setJobStatusCode(4112);
						return;
					case PARSER_STATUS_NO_RESULTS:
						break; // weil keine Responses vorhanden sind
					default:
						LOG.error("*** EXCEPTION in DECODER ***");
						return;
					}
					LOG.error("*** NO RESULTS ***");
					setJobStatusCode(2);
					return;
			} catch (MCDException ex) {
				removeHexService(hexService);
				LOG.error(CommonMcd.mkString(ex));
				setLastError(new EcuComDiagError(ex));
				return;
			}
		} catch (MCDException ex) {
			removeHexService(hexService);
			LOG.error(CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			return;
		}
	}

	/**
	 * Adds a copy of every non-empty response message to responses. Returns NAK when any response
	 * of at least 3 bytes starts with 0x7F, even if others are positive; shorter responses count
	 * as positive whatever their first byte. Returns EXCEPTION on any MCD or ECF error, keeping
	 * the responses added so far.
	 */
	private int parseMCDResult(MCDResult mcdResult, List<IEcuComDiagResponse> responses) {
		int status = PARSER_STATUS_ACK;
		try {
			MCDResponses mcdResponses = mcdResult.getResponses();
			/*
			 * Anzahl der Responses bestimmen. Dies entspricht z.B. der Anzahl
			 * der Steuergeraete, die im Funktionsabsprung adressiert wurden
			 * (meistens ist dies die Anzahl = 1, ausser es wird z.B. adr.
			 * Broadcast verwendet)
			 */
			long numberOfResponses = mcdResponses.getCount();
			if (numberOfResponses == 0) {
				// Keine gueltigen Rueckantworten
				LOG.info("Number of responses = " + numberOfResponses);
				status = PARSER_STATUS_NO_RESULTS;
				return (status);
			}

			for (int j = 0; j < numberOfResponses; j++) {
				MCDResponse mcdResponse = mcdResponses.getItemByIndex(j);
				MCDValue mcdValueResponse = mcdResponse.getResponseMessage();
				byte[] responseAsByteArray = mcdValueResponse.getBytefield();
				if (responseAsByteArray.length > 0) {
					// einzelne Antworten behandeln
					EcuComDiagResponse ecuComDiagResponse = new EcuComDiagResponse(this, mcdResponse);
					ecuComDiagResponse.setResponseMessageBytes(
							FrameworkUtils.datacopy(responseAsByteArray, 0, responseAsByteArray.length));
					/*
					 * Hier wurde eine Antwort vom Steuergeraet
					 * zurueckgeliefert. Nun ist noch zu pruefen, ob es eine
					 * positive (ACK) oder negative (NACK) Antwort ist.
					 */
					if ((responseAsByteArray.length >= 3) && responseAsByteArray[0] == (byte) 0x7F) {
						/*
						 * es wurde eine NACK-Antwort (negativ quittiert)
						 * detektiert, die Antwort des Steuergeraets wird nun
						 * analysiert
						 */
						LOG.info("0x7F in ECU-Response erkannt");
						// Behandlung der NACK-Antwort des Steuergeraets
						ecuComDiagResponse.setAcknowledged(false);
						status = PARSER_STATUS_NAK;
					} else {
						// Steuergeraet hat positiv quittiert
						ecuComDiagResponse.setAcknowledged(true);
					}
					responses.add(ecuComDiagResponse);
					// Loggen der Rueckantworten des Steuergeraets
					if (CommonMcd.isLogEcuResponses()) {
						LOG.info(
								(getLogicalLinkODX().getLogicalLinkName() + "." + getShortName())
										+ "(" + EcuComErrors.getErrorName(getJobStatusCode()) + ")\n" + getLogicalLinkODX().getLogicalLinkIdentifier() + " ECU-Response["
										+ j + "]:\n"
										+ FrameworkUtils.getBytesAsHexdump(
												ecuComDiagResponse.getCollectedResponseMessageBytes(),
												ecuComDiagResponse.getCollectedResponseMessageBytes().length));
					}
				}
			}
		} catch (MCDException ex) {
			LOG.error("Fehler beim Parsen des der MCDResult-Liste fuer UDS: " + CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			status = PARSER_STATUS_EXCEPTION;
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Fehler beim Parsen des der MCDResult-Liste fuer UDS");
			status = PARSER_STATUS_EXCEPTION;
		}
		return (status);
	}

	/**
	 * Builds a UDS ReadDataByIdentifier request by putting service ID 0x22 in front of the
	 * identifier bytes. For example, {0xF1, 0x87} becomes {0x22, 0xF1, 0x87}. Results are read
	 * through getJobStatusCode and getCollectedResponseMessageBytes.
	 */
	public void executeSync(byte[] serviceParameter) {

		byte[] myPdu = new byte[1 + serviceParameter.length];
		myPdu[0] = (byte) 0x22;

		for (int i = 0; i < serviceParameter.length; i++) {
			myPdu[i + 1] = serviceParameter[i];
		}
		sendPDU(myPdu);
	}

	/**
	 * @return ein Wert den sie gelesen haben.
	 */
	public byte[] getCollectedResponseMessageBytes() {
		// Returns the internal array; it is null unless the last call ended with status 0 or 4112.
		return collectedResponseMessageBytes;
	}
}
