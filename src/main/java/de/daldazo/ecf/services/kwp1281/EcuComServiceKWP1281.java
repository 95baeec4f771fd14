package de.daldazo.ecf.services.kwp1281;

import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDRequest;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDValue;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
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

/**
 * Runs KWP1281 request blocks through one MCD hex service on the parent link. Each non-empty
 * response block the ECU sends is stored as one response; a NAK block (title 0x0A) sets status
 * 0x2001, every other block status 0.
 */
public class EcuComServiceKWP1281 extends EcuComService implements IEcuComService {
	/**
	 * Status des KWP1281-Parsers nach einer Exception beim Parsen.
	 */
	private final static int PARSER_STATUS_EXCEPTION = 1;

	/**
	 * Status des KWP1281-Parsers nach erfolgreichem Parsen ohne Fehler.
	 */
	private final static int PARSER_STATUS_OK = 0;

	/**
	 * Status des KWP1281-Parsers nach Auswertung der MCDResult-Liste ohne
	 * Ergebnis (Leere Liste)
	 */
	private final static int PARSER_STATUS_NO_RESULTS = 2;

	private static final Log LOG = LogFactory.getLog(EcuComServiceKWP1281.class);

	private MCDHexService hexService;

	protected EcuComServiceKWP1281(final EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
		try {
			// If creating or initializing the hex service throws, the MCDException is rethrown as
			// ECF error 3016, so no instance exists without a hex service.
			hexService = (MCDHexService) getLogicalLinkKWP1281().getMcdLogicalLink()
					.createDiagComPrimitiveByType(1190);
			initializeService(hexService);

		} catch (MCDException ex) {
			LOG.error("Fehler bei der Erstellung des MCD-HexService fuer KWP1281: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3016);
		}
	}

	protected EcuComDiagLogicalLinkKWP1281 getLogicalLinkKWP1281() {
		return (EcuComDiagLogicalLinkKWP1281) getParentLogicalLink();
	}

	/**
	 * Sends the request block and returns the ECU's response blocks. The status is preset to 2 so
	 * every early return reports failure; a null or empty PDU gives status 5 and nothing is sent.
	 * Never returns null.
	 */
	protected List<IEcuComDiagResponse> executeServiceSync(final byte[] requestMessagePDU) {
		resetLastError();
		setServiceStatusCode(2);
		// Service-Daten des vorherigen Aufrufs zuruecksetzen
		cleanUpService();
		if (!validateConnection()) {
			return new ArrayList<IEcuComDiagResponse>();
		}
		if ((requestMessagePDU == null) || (requestMessagePDU.length == 0)) {
			setServiceStatusCode(5);
			LOG.error("Ungueltiges Argument <requestMessagePDU> uebergeben");
			return new ArrayList<IEcuComDiagResponse>();
		}
		try {
			final MCDRequest request = hexService.getRequest();
			final MCDValue inputPDU = request.createValue();
			if (CommonMcd.isLogEcuRequests()) {
				LOG.info(getLogicalLinkKWP1281().getLogicalLinkName() + "." + getShortName() + "\n"
							+ getLogicalLinkKWP1281().getLogicalLinkIdentifier()
							+ " Tester-Request :\n"
							+ FrameworkUtils.getBytesAsHexdump(requestMessagePDU, requestMessagePDU.length));
			}
			inputPDU.setBytefield(requestMessagePDU);
			request.enterPDU(inputPDU);

			final MCDResult mcdResult = hexService.executeSync();
			if (mcdResult.hasError()) {
				setLastError(new EcuComDiagError(mcdResult.getError()));
				setServiceStatusCode(2);
				return new ArrayList<IEcuComDiagResponse>();
			}
			switch (parseMCDResult(mcdResult)) {
			case PARSER_STATUS_OK:
				return getResponses();
			// The status keeps the preset 2.
			case PARSER_STATUS_NO_RESULTS:
				LOG.error("*** NO RESULTS FROM ECU ***");
				return new ArrayList<IEcuComDiagResponse>();
			default:
				setServiceStatusCode(2);
				LOG.error("*** EXCEPTION in DECODER ***");
				return new ArrayList<IEcuComDiagResponse>();
			}
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			setServiceStatusCode(2);
			return new ArrayList<IEcuComDiagResponse>();
		}
	}

	/**
	 * Zero-length response blocks are skipped. Each stored block overwrites the service status
	 * code, so the last non-empty block decides it.
	 */
	private int parseMCDResult(final MCDResult mcdResult) {
		int status = PARSER_STATUS_OK;

		try {
			final MCDResponses mcdResponses = mcdResult.getResponses();
			final long numberOfResponses = mcdResponses.getCount();

			if (CommonMcd.isLogEcuResponses() && (numberOfResponses != 1)) {
				LOG.info("Anzahl ECU-Responses = <" + numberOfResponses + ">");
			}

			if (numberOfResponses == 0) {
				// Keine Results von der ECU geliefert.
				status = PARSER_STATUS_NO_RESULTS;
			} else {
				for (int i = 0; i < numberOfResponses; i++) {
					final MCDResponse mcdResponse = mcdResponses.getItemByIndex(i);
					final MCDValue mcdValueResponse = mcdResponse.getResponseMessage();
					final byte[] responseAsByteArray = mcdValueResponse.getBytefield();
					if (responseAsByteArray.length > 0) {
						final EcuComDiagResponse ecuComDiagResponse = new EcuComDiagResponse(this, mcdResponse);
						addResponse(ecuComDiagResponse);
						ecuComDiagResponse.setResponseMessageBytes(
								FrameworkUtils.datacopy(responseAsByteArray, 0, responseAsByteArray.length));

						// Blocktitel 0x0A: NAK (No Acknowledge)
						if (responseAsByteArray[0] == 0x0A) {
							if (CommonMcd.isLogEcuResponses()) {
								LOG.warn("*** NOT ACKNOWLEDGED ***");
							}
							ecuComDiagResponse.setAcknowledged(false);
							setServiceStatusCode(0x2001);
						} else {
							ecuComDiagResponse.setAcknowledged(true);
							setServiceStatusCode(0);
						}
						if (CommonMcd.isLogEcuResponses()) {
							LOG.info(getLogicalLinkKWP1281().getLogicalLinkName() + "." + getShortName() + "\n"
										+ getLogicalLinkKWP1281().getLogicalLinkIdentifier()
										+ " ECU-Response[" + i + "]:\n"
										+ FrameworkUtils.getBytesAsHexdump(responseAsByteArray, responseAsByteArray.length));
						}
					}
				}
			}

		} catch (final MCDException ex) {
			LOG.error("Fehler beim Parsen des der MCDResult-Liste fuer KWP1281: " + CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			status = PARSER_STATUS_EXCEPTION;
		} catch (final EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Fehler beim Parsen des der MCDResult-Liste fuer KWP1281");
			status = PARSER_STATUS_EXCEPTION;
		}
		return status;
	}
}
