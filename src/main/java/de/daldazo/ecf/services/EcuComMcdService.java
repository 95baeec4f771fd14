/*
 * Wraps one MCD diagnostic service of a logical link. executeServiceSync first checks the tester
 * interface and the link. It resets the error state and, when the request PDU is empty, fills
 * parameters that lack values before running the service through executeService. The MCD result
 * then passes through evaluateResult and parseMCDResult, which turn it into IEcuComDiagResponse
 * objects. If auto handling is enabled and a response is a certain three-byte negative answer, it
 * opens an extended session with a separately created service and reruns itself once.
 * executeServiceAsync starts a run, and getAsyncResponses must be called later to collect it.
 */
package de.daldazo.ecf.services;

import asam.d.MCDDbDiagService;
import asam.d.MCDDbRequestParameter;
import asam.d.MCDDbService;
import asam.d.MCDDiagService;
import asam.d.MCDException;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.d.MCDTextTableElement;
import asam.d.MCDTextTableElements;
import asam.d.MCDValue;
import asam.d.MCDValues;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.logicallinks.AbstractEcuComDiagLogicalLink;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.odx.EcuComDiagResponse;
import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.services.IServiceStatusCodeResolver;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterTexttable;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese Klasse bildet einen Ecf-MCD-Service ab. Sie stellt somit die
 * Service-Funktionalitäten von in der ODX-Datei hinterlegten Services im
 * Laufzeitsystem zur Verfügung. Die Ausführung erfolgt über
 * {@link #executeServiceSync()} bzw. {@link #executeServiceAsync()}.
 *
 */
public class EcuComMcdService extends AbstractEcuComDiagService implements IEcuComMcdService {

	private static final Log LOG = LogFactory.getLog(EcuComMcdService.class);

	/**
	 * Connected tester interface. Both constructors set it to null, and validateConnection looks
	 * it up lazily and keeps it once it is non-null.
	 */
	private IEcuComStandardInterfaceIntern ecfInterface;
	
	/**
	 * Set to true just before executeServiceSync calls itself. The next call reads it and clears
	 * it at once, so only one extended-session retry can happen per outer call.
	 */
	private boolean executeServiceSyncCalledRecursive = false;

	/**
	 * Konstruktor für {@link IEcuComMcdService}
	 *
	 * @param parentLogicalLink - Zeiger auf den übergeordneten LogicalLink
	 * @throws EcuComException Programmfehler
	 */
	public EcuComMcdService(IAbstractEcuComDiagLogicalLink parentLogicalLink)
			throws EcuComException {
		// This constructor never calls initializeService, so no MCD service is bound here.
		super(parentLogicalLink);
		ecfInterface = null;
	}

	/**
	 * Konstruktor für {@link IEcuComMcdService}
	 *
	 * @param parentLogicalLink         - Zeiger auf den übergeordneten LogicalLink
	 * @param mcdDiagServiceReference - MCD-Service
	 * @throws EcuComException Programmfehler
	 */
	public EcuComMcdService(
			IAbstractEcuComDiagLogicalLink parentLogicalLink,
			MCDDiagService mcdDiagServiceReference) throws EcuComException {
		super(parentLogicalLink);

		// The check runs after super has already received parentLogicalLink. Either null argument
		// aborts with program-violation code 1001.
		if ((parentLogicalLink == null) || (mcdDiagServiceReference == null)) {
			throw new EcuComProgramViolationException(
					"Ungueltiges Argument uebergeben (null)",
					1001);
		}

		initializeService(mcdDiagServiceReference);

		ecfInterface = null;
	}

	/**
	 * The cast assumes the parent link is an AbstractEcuComDiagLogicalLink. Any other
	 * implementation makes this throw ClassCastException.
	 */
	protected AbstractEcuComDiagLogicalLink getAbstractLogicalLink() {
		return ((AbstractEcuComDiagLogicalLink) getParentLogicalLink());
	}

	/**
	 * Führt den aktuellen Service synchron an der Zielsteuereinheit aus.
	 * Antwortet das SG mit einer negativen Antwort, die eine Extended Session
	 * erfordert, wird in die Extended Session umgeschaltet und der Service
	 * einmal erneut ausgeführt.
	 *
	 * @return Liste der Antworten der ausgeführten Service
	 */
	@Override
	public List<IEcuComDiagResponse> executeServiceSync() {
		boolean isRecursiveCall = false;
		
		LOG.info("Execute Service <" + getShortName() + ">");

		// The flag is captured and cleared before any early return, so it can never stay true into
		// a later, independent call.
		isRecursiveCall = executeServiceSyncCalledRecursive ;
		executeServiceSyncCalledRecursive = false;

		// Zunächst den LastError zurücksetzen...
		resetLastError();

		// Ergebnis des Service zunächst auf Fehler setzen...
		setServiceStatusCode(2);

		// Alte Daten eines evtl. schon benutzten Services entfernen
		cleanUpService();
		// validateConnection sets its own status code (500 or 501), which replaces the 2 set just
		// above. The caller then gets an empty list.
		if (!validateConnection()) {
			return new ArrayList<>();
		}

		try {
			boolean wasZeroLen = false;
			////////////////////////////////////////////////////////////
			// Fix für Fehler in Datenbank => PDU = 0 Bytes
			////////////////////////////////////////////////////////////
			MCDRequest mcdRequest = getMcdDiagService().getRequest();
			// A request whose encoded PDU has zero bytes cannot be sent as is. Its parameters are
			// therefore inspected and filled below.
			byte[] requestMessagePDU = mcdRequest.getPDU().getBytefield();
			int pduLen = requestMessagePDU.length;

			if (pduLen == 0) {
				LOG.error("Found illegal PDU (len==0)");
				fixRequest(mcdRequest);
				wasZeroLen = true;
			}

			// The request is fetched again because the changed parameter values can produce a new
			// PDU. Only the new length is logged.
			if (wasZeroLen) {
				mcdRequest = getMcdDiagService().getRequest();
				requestMessagePDU = mcdRequest.getPDU().getBytefield();
				pduLen = requestMessagePDU.length;

				LOG.debug("New PDU-LEN = " + pduLen);

			}

			// The request is fetched again for logging, so the hexdump shows the PDU as it stands
			// right before execution.
			if (CommonMcd.isLogEcuRequests()) {
				mcdRequest = getMcdDiagService().getRequest();
				requestMessagePDU = mcdRequest.getPDU().getBytefield();
				LOG.info(getAbstractLogicalLink().getLogicalLinkName() + "."
						+ getShortName() + "\n"
						+ getAbstractLogicalLink().getLogicalLinkIdentifier()
						+ " Tester-Request :\n"
						+ FrameworkUtils.getBytesAsHexdump(
						requestMessagePDU, requestMessagePDU.length));
			}


			
			List<IEcuComDiagResponse> rsps = executeService();

			// Special Handling Extended Session Required
			// Nur, wenn nicht schon dieser Service rekursiv aufgerufen wurde.
			if (!isRecursiveCall && Common.isExtendedSessionAutoHandling() && rsps != null && rsps.size() > 0){
				long numberOfResponses = rsps.size();
				IEcuComDiagResponse rsp = null;
				byte[] responseAsByteArray = null;
				int byte1AsInt, byte2AsInt, byte3AsInt;
				
				for (int j = 0; j < numberOfResponses; j++) {
					rsp = rsps.get(j);
					responseAsByteArray = rsp.getCollectedResponseMessageBytes();
					// Only responses of exactly three bytes are examined. Longer or shorter
					// negative answers never trigger the session switch.
					if (responseAsByteArray != null && responseAsByteArray.length == 3){
						byte1AsInt= FrameworkUtils.unsignedByteToInt(responseAsByteArray[0]);
						byte2AsInt= FrameworkUtils.unsignedByteToInt(responseAsByteArray[1]);
						byte3AsInt= FrameworkUtils.unsignedByteToInt(responseAsByteArray[2]);
						
						// Example: bytes 7F 22 7F give byte1 0x7F, byte2 0x22 (not 0x10) and byte3
						// 0x7F, so the switch is attempted. Bytes 7F 10 7E are skipped because the
						// second byte is 0x10. Bytes 7F 22 31 are skipped because the third byte
						// is neither 0x7E nor 0x7F.
						if (byte1AsInt == 0x7F && byte2AsInt != 0x10){
							if (byte3AsInt == 0x7E || byte3AsInt == 0x7F){
								LOG.info("Verwende Extended Session Special Handling ...");
								LOG.info("Umschalten in die Extended Session...");
								// If the session switch fails, the responses and status of the
								// first run are returned unchanged.
								if(!switchToExtendedSession()) {
									LOG.info("Umschalten auf Extended Session fehlgeschlagen.");
									return rsps;
								}
								
								LOG.info("Restart Service ...");
								// The nested call's responses and status code replace this run's
								// result. That call sees isRecursiveCall as true and does not
								// retry again.
								executeServiceSyncCalledRecursive = true;
								return executeServiceSync();
							}
						}
					}
				}
			} else {
				LOG.info("isRecursiveCall = "+isRecursiveCall);
				LOG.info("extSessHandling = "+Common.isExtendedSessionAutoHandling());
			}
			
			return rsps;

		} catch (MCDException ex) {
			LOG.error("Ausfuehrung ist fehlgeschlagen: "
					+ CommonMcd.mkString(ex));

			setLastError(new EcuComDiagError(ex));
			setServiceStatusCode(2);
			return new ArrayList<>();
		}
	}

	/**
	 * An MCDException while reading the parameters is swallowed, so the request stays as it was
	 * and execution continues.
	 */
	private void fixRequest(MCDRequest mcdRequest){
		try {
			MCDRequestParameters parameters = mcdRequest.getRequestParameters();
			fixRequestParameters(parameters);
		} catch (MCDException x) {

		}

	}
	/**
	 * Walks the parameters by index, logging each name, type and value. testValue may assign a
	 * dummy value and recurses into child parameters. An exception from getCount or getItemByIndex
	 * ends the walk at that parameter, while exceptions from the type or value logging are ignored
	 * per item.
	 */
	private void fixRequestParameters(MCDRequestParameters parameters) {
		try {
			for (int t = 0; t < parameters.getCount(); t++) {
				MCDRequestParameter item = parameters.getItemByIndex(t);
				String name = item.getShortName();
				LOG.debug(t + ": Name = " + name);
				try {
					LOG.debug("    " + getTypeofParameter(item.getType()));
				} catch (MCDException exception) {

				}
				// Runs before the value is logged, so the logged value already includes any dummy
				// value set here.
				testValue(item);
				try {
					LOG.debug("   Value = " + item.getValue().getValueAsString());
				} catch (MCDException x) {

				}
			}
		} catch (MCDException x) {
			LOG.info("Exception: " + x.getLocalizedMessage());
		}
	}

	/**
	 * A dummy value is set only when both getValue and getCodedValue throw. The recursion into
	 * child parameters runs whether or not a value was present. Any other exception is printed and
	 * stops this parameter's handling.
	 */
	private void testValue(MCDRequestParameter param) {
		// Ein Dummy-Wert wird nur gesetzt, wenn weder Wert noch Default-Wert vorhanden ist.
		try {
			try {
				param.getValue();
			} catch (MCDException ex) {
				LOG.info("No value");
				try {
					param.getCodedValue();
				}
				catch (MCDException x) {
					LOG.error("No default-value");
					try {
						LOG.error("Request Parameter '" + param.getShortName() + "' has no value!");
					}
					catch (MCDException ex2) {
						LOG.error("Crashed");
					}
					setDummyValue(param);
				}
			}

			try {
				// If the parameter has no child collection, the MCDException is only logged as a
				// warning.
				MCDRequestParameters parameters = param.getParameters();
				fixRequestParameters(parameters);
			} catch (MCDException x) {
				LOG.warn("Not recursive!");
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Maps the MCD parameter type code to a readable name, used only for debug logging. For
	 * example, 18 gives "eTEXTTABLE". Codes not listed, such as 20 or 21, give "UNKNOWN".
	 */
	private String getTypeofParameter(int type) {
		switch (type) {

			case 1:
				return "eA_ASCIISTRING";
			case 2:
				return "eA_BITFIELD";
			case 3:
				return "eA_BYTEFIELD";
			case 4:
				return "eA_FLOAT32";
			case 5:
				return "eA_FLOAT64";

			case 6:
				return "eA_INT16";
			case 7:
				return "eA_INT32";
			case 8:
				return "eA_INT64";
			case 9:
				return "eA_INT8";

			case 10:
				return "eA_UINT16";
			case 11:
				return "eA_UINT32";
			case 12:
				return "eA_UINT64";
			case 13:
				return "eA_UINT8";
			case 14:
				return "eA_UNICODE2STRING";

			case 18:
				return "eTEXTTABLE";
			case 19:
				return "eA_BOOLEAN";

			case 25:
				return ("eKEY");

			case 16:
				return "eMULTIPLEXER";
			case 17:
				return "eSTRUCTURE";
			case 23:
				return "eTABLE";
			case 24:
				return "RESERVED";
			case 26:
				return "eLENGTHKEY";
			case 22:
				return "eEND_OF_PDU";
			case 15:
				return "eFIELD";

			default:
				return "UNKNOWN";
		}
	}

	/**
	 * Chooses a neutral value by type code. Text and byte types get empty content, numeric types
	 * zero and Boolean false. Key and text-table types get their single available entry. Field,
	 * length-key, multiplexer, structure, table and reserved types stay without a value. An
	 * MCDException from getType or setValue is printed.
	 */
	private void setDummyValue(MCDRequestParameter param) {
		try {
			switch (param.getType()) {
				/** ASCII-String. */
				case 1: {
					MCDValue value = param.createValue();
					value.setAsciistring("");
					param.setValue(value);
					break;
				}

				/** Bitfield. */
				case 2: {
					MCDValue value = param.createValue();
					value.setBitfield(new byte[0]);
					param.setValue(value);
					break;
				}

				/** Bytefield. */
				case 3: {
					MCDValue value = param.createValue();
					value.setBytefield(new byte[0]);
					param.setValue(value);
					break;
				}

				/** Floating-point 32. */
				case 4: {
					MCDValue value = param.createValue();
					value.setFloat32(0.0f);  // float32
					param.setValue(value);
					break;
				}

				/** Floating-point 64. */
				case 5: {
					MCDValue value = param.createValue();
					value.setFloat64(0.0); // double
					param.setValue(value);
					break;
				}

				/** Signed Integer. */
				case 6: {
					MCDValue value = param.createValue();
					value.setInt16((short) 0); // short
					param.setValue(value);
					break;
				}

				/** Signed Integer. */
				case 7: {
					MCDValue value = param.createValue();
					value.setInt32(0);  // int
					param.setValue(value);
					break;
				}

				/** Signed Integer. */
				case 8: {
					MCDValue value = param.createValue();
					value.setInt64(0); // long
					param.setValue(value);
					break;
				}

				/** Signed Integer. */
				case 9: {
					MCDValue value = param.createValue();
					value.setInt8((byte) 0); // byte
					param.setValue(value);
					break;
				}

				/** Unsigned Integer. */
				case 10: {
					MCDValue value = param.createValue();
					value.setUint16(0); // int
					param.setValue(value);
					break;
				}

				/** Unsigned Integer. */
				case 11: {
					MCDValue value = param.createValue();
					value.setUint32(0); // long
					param.setValue(value);
					break;
				}

				/** Unsigned Integer. */
				case 12: {
					MCDValue value = param.createValue();
					// 64-bit unsigned values are set as BigInteger, so zero is built from the
					// string "0".
					value.setUint64(new BigInteger("0")); // BigInteger
					param.setValue(value);
					break;
				}

				/** Unsigned Integer. */
				case 13: {
					MCDValue value = param.createValue();
					value.setUint8((short) 0); // short
					param.setValue(value);
					break;
				}

				/** Unicode-Charset. */
				case 14: {
					MCDValue value = param.createValue();
					value.setUnicode2string(""); // String
					param.setValue(value);
					break;
				}

				/** Boolean. */
				case 19: {
					MCDValue value = param.createValue();
					value.setBoolean(false);
					param.setValue(value);
					break;
				}

				/** eKEY: einziger vorhandener Key wird gesetzt. */
				case 25: {
					MCDDbRequestParameter mcdParam = (MCDDbRequestParameter)param.getDbObject();
					try {
						MCDValues vals = mcdParam.getKeys();
						long valsLen = vals.getCount();
						// The value is set only when exactly one key exists. With zero or several
						// keys the parameter stays without a value, and an MCDException is
						// ignored.
						if (valsLen == 1) {
							MCDValue value = vals.getItemByIndex(0);
							String key = value.getValueAsString();
							MCDValue newvalue = param.createValue();
							newvalue.setValueAsString(key);
							LOG.info("#################### Patche eKEY auf '" + key + "' ############################");
							param.setValue(newvalue);
						}
					}
					catch (MCDException exception) {

					}
					break;
				}

				/** eEND_OF_PDU. */
				case 22: {
					// The end-of-PDU type is filled like a byte field, with an empty array.
					MCDValue value = param.createValue();
					value.setBytefield(new byte[0]);
					param.setValue(value);
					break;
				}

				/** eFIELD. */
				case 15: {
					// No value is set for this type.
					break;
				}

				/** eLENGTHKEY. */
				case 26: {
					// No value is set for this type either.
					break;
				}

				/** eTEXTTABLE: einziges vorhandenes Element wird gesetzt. */
				case 18: {
					MCDDbRequestParameter mcdParam = (MCDDbRequestParameter) param.getDbObject();
					try {
						MCDTextTableElements elements = mcdParam.getTextTableElements();
						long len = elements.getCount();
						// The element's long name is used as the value string, and only when the
						// table has exactly one element. For example, a table with two elements
						// leaves the parameter unchanged.
						if (len == 1) {
							MCDTextTableElement element = elements.getItemByIndex(0);
							String name = element.getLongName();
							MCDValue value = param.createValue();
							value.setValueAsString(name);
							LOG.info("#################### Patche eTEXTTABLE auf '" + name + "' ############################");
							param.setValue(value);
						}
					} catch (MCDException x) {

					}
					break;
				}
				// Structured and reserved types are deliberately left without a value, while
				// unknown codes are logged as errors.
				case 16: // eMULTIPLEXER
				case 17: // eSTRUCTURE
				case 23: // eTABLE
				case 24: // RESERVED
					break;
				default:
					LOG.error("Unknown datatype to RequestParameter");
					break;
			}
		} catch (MCDException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the named session-control service on the parent link and sets its text-table
	 * parameter to the given session text. It then runs that service synchronously. The method
	 * returns true only when the status code is 0 and the first response is acknowledged without
	 * an error. Every missing link, service, request, parameter or response leads to a log entry
	 * and false.
	 */
	private boolean switchToExtendedSession(){
		String nameOfService = "DiagnServi_DiagnSessiContr";
		String paramName = "Param_DiagnSessiType";
		String paramValue = "Extended Diagnostic Session";
		
		IEcuComMcdService service = null;
		List<IEcuComDiagResponse> rsps = null;
		IEcuComDiagRequestParameterTexttable parameterByName = null;

		if (getAbstractLogicalLink() == null) {
			LOG.error("getAbstractLogicalLink() lieferte null. Abbruch der Sonderbehandlung");
			return false;
		}

		try {
			service = getAbstractLogicalLink().createEcuComMcdService(nameOfService);
			LOG.info("Service <" + nameOfService+ "> angelegt.");
		} catch (EcuComException e) {
			LOG.error("Service <" + nameOfService + "> konnte nicht angelegt werden: " + e.getMessage());
			return false;
		}
		
		if (service == null) {
			LOG.error("createEcuComMcdService lieferte null. Abbruch der Sonderbehandlung");
			return false;
		}

		
		IEcuComDiagRequest request = service.getRequest();
		if ( request == null){
			LOG.error("Kein Request in Service <" + nameOfService + "> gefunden.");
			return false;
		} else {
			// The parameter found by name is cast to the text-table interface, because setValue
			// takes the session's text here.
			parameterByName = (IEcuComDiagRequestParameterTexttable) request.getParameterByName(paramName);
			if (parameterByName == null) {
				LOG.error("Kein Parameter in Service <" + nameOfService + "> gefunden.");
				return false;
			}
			if (!parameterByName.setValue(paramValue)){
				LOG.error("Setzen des Parameters in Service <" + nameOfService + "> fehlgeschlagen.");
				return false;
			}
			try {
				rsps = service.executeServiceSync();
			} catch (EcuComException e) {
				LOG.error("Fehler bei Ausführen von Service <" + nameOfService + "> : "+ e.getMessage());
				return false;
			}
			// The status code is checked before the responses. A nonzero status ends the attempt
			// even if responses exist.
			if (service.getServiceStatusCode() != 0){
				LOG.error("ServicestatusCode des Service <" + nameOfService + "> ist "+ service.getServiceStatusCode());
				return false;
			} else if (rsps == null || rsps.size() <= 0) {
				return false;
			} else {
				// Only the first response decides success, and any further responses are ignored.
				IEcuComDiagResponse rsp = rsps.get(0);
				if (rsp == null) {
					LOG.error("Kein Response in Service <" + nameOfService+ "> gefunden.");
					return false;
				} else if (rsp.isAcknowledged() && !rsp.isErrorOccurred()) {
					// Erfolg
					return true;
				} else 
					return false; // Fehler
			}
		}
		
	}
	
	/**
	 * Führt den aktuellen Service an der Zielsteuereinheit aus und wertet das
	 * Ergebnis aus.
	 *
	 * @return Liste der Antworten der ausgeführten Service
	 */
	protected List<IEcuComDiagResponse> executeService() {
		// Runtime mode 26882 leads to asynchronous execution with polling, and any other mode
		// leads to executeSync. Both paths hand the result to evaluateResult. Positive-response
		// suppression is applied to the service before either path runs.
		MCDDiagService mcdService = null;
		MCDResult mcdResult = null;

		try {

			mcdService = getMcdDiagService();

			getMcdServer().suppressPositiveResponseHandling(mcdService);

			int runtimeMode = ((MCDDbDiagService) mcdService.getDbObject()).getRuntimeMode();
			if (runtimeMode == 26882) {
				/* Asynchronously executed */
				mcdService.executeAsync();

				// Solange warten, bis ein Ergebnis vorhanden ist.
				int serviceState = mcdService.getState();
				// Each pass reads the state, fetches results, and sleeps 500 ms if none are there.
				// A non-empty set ends the loop, and its last result is taken. A state of 25089
				// read in one pass ends the loop after that pass. In that case mcdResult can stay
				// null, and evaluateResult returns an empty list. Example: results first appear on
				// the third pass after two sleeps, about 1000 ms.
				while (serviceState != 25089) {
					serviceState = mcdService.getState();

					MCDResults mcdResults = mcdService.fetchResults(0);

					long resultCount = mcdResults.getCount();
					if (resultCount > 0) {

						// Ergebnis vorhanden
						mcdResult = mcdResults.getItemByIndex(resultCount - 1);
						break;
					}

					// 1/2 Sekunde warten
					FrameworkUtils.sleep(500);
				}

				// Damit der Dienst freigegeben wird...
				mcdService.cancel();
			}
			else {
				/* Execute service synchronously */
				mcdResult = getMcdDiagService().executeSync();
			}

			return evaluateResult(mcdResult);

		} catch (MCDException ex) {
			LOG.error("Ausfuehrung ist fehlgeschlagen: "
					+ CommonMcd.mkString(ex));

			setLastError(new EcuComDiagError(ex));
			setServiceStatusCode(2);
			return new ArrayList<>();
		}
	}

	/**
	 * Führt den aktuellen Service asynchron an der Zielsteuereinheit aus.
	 *
	 */
	public void executeServiceAsync() {

		// Status 0 here only means the start was accepted. Unlike the synchronous path, no
		// connection check or error reset runs. Results must be collected afterwards with
		// getAsyncResponses.
		try {
			// Alte Daten eines evtl. schon benutzten Services entfernen
			cleanUpService();
			MCDDiagService mcdService = getMcdDiagService();
			mcdService.executeAsync();
			setServiceStatusCode(0);
		} catch (MCDException ex) {
			LOG.error("Ausfuehrung ist fehlgeschlagen");

			setLastError(new EcuComDiagError(ex));
			setServiceStatusCode(2);
		}
	}

	/**
	 * Holt die Antworten des ersten Ergebnisses der asynchronen Ausführung ab
	 *
	 * @return Liste von Antworten
	 */

	public List<IEcuComDiagResponse> getAsyncResponses() {
		/* Get responses from values */
		MCDDiagService mcdService = null;
		MCDResult mcdResult = null;
		try {
			mcdService = getMcdDiagService();

			// Only the first fetched result (index 0) is evaluated, even if several are available.
			MCDResults mcdResults = mcdService.fetchResults(0);

			mcdResult = mcdResults.getItemByIndex(0);

			return evaluateResult(mcdResult);

		} catch (MCDException ex) {
			LOG.error("Ausfuehrung ist fehlgeschlagen: "
					+ CommonMcd.mkString(ex));

			setLastError(new EcuComDiagError(ex));
			setServiceStatusCode(2);
			return new ArrayList<>();
		}
	}

	/**
	 * A null result gives an empty list and leaves the status as it was. Otherwise the status
	 * comes from the execution state, and parseMCDResult fills the responses. If parsing succeeds
	 * but no response was collected, any state other than 25353 forces status 2. Example: state
	 * 25355 first maps to 0, but with no non-empty response it ends as 2. If parsing fails, the
	 * status is 2 and an empty list is returned.
	 */
	private final List<IEcuComDiagResponse> evaluateResult(MCDResult mcdResult) throws MCDException {
		if (mcdResult == null) {
			return new ArrayList<>();
		}

		setServiceStatusCode(mcdExecutionStateToServcieStatusCode(mcdResult));

		// Werte/Antworten in ECF-Datenformat kopieren
		if (parseMCDResult(mcdResult)) {
			// Der Benutzer kann prüfen, ob es eine evtl. vorhandene negative Antwort gab
			// (durch explizite Prüfung der Antwort)
			if (getResponses().isEmpty()) {
				int mcdExecutionState = mcdResult.getResultState().getExecutionState();
				if (mcdExecutionState != 25353) {
					setServiceStatusCode(2);
				}
			}


			return getResponses();
		}

		setServiceStatusCode(2);

		return new ArrayList<>();
	}

	/**
	 * Maps the result's execution state to a service status. 25346, 25347, 25350 and unlisted
	 * states give 2. 25352 is delegated to the server's resolver. 25348, 25351, 25353, 25354 and
	 * 25355 give 0. So negative or invalid answers still count as executed, and callers must check
	 * the responses themselves.
	 */
	private final int mcdExecutionStateToServcieStatusCode(MCDResult mcdResult) throws MCDException {
		switch (mcdResult.getResultState().getExecutionState()) {
			case 25346:
			case 25347:
				LOG.info("Execution-State: eFAILED");
				return 2;

			case 25350:
				LOG.info("Execution-State: eALL_FAILED");
				return 2;

			case 25352:
				LOG.info("Execution-State: eALL_INVALID_RESPONSE");
				return getServiceStatusCodeResolver().serviceStatus_eALL_INVALID_RESPONSE(mcdResult);

			case 25355:
				LOG.info("Execution-State: eALL_NEGATIVE");
				return 0;

			case 25353:
				LOG.info("Execution-State: eALL_POSITIVE");
				return 0;

			case 25348:
				LOG.info("Execution-State: eFAILED");
				return 0;

			case 25351:
				LOG.info("Execution-State: eINVALID_RESPONSE");
				return 0;

			case 25354:
				LOG.info("Execution-State: eNEGATIVE");
				return 0;

			default:
				return 2;
		}
	}

	/**
	 * The resolver comes from the MCD server and decides the status for the all-invalid-response
	 * state.
	 */
	private final IServiceStatusCodeResolver getServiceStatusCodeResolver() {
		return getMcdServer().getServiceStatusCodeResolver();
	}

	/**
	 * Auslesen des aktuellen Status des Services
	 *
	 * @return Status
	 * @throws MCDException Technische Fehler
	 */
	public int getServiceStatus() throws MCDException {
		// Returns the raw MCD state of the service, not the ECF service status code.
		MCDDiagService mcdService = getMcdDiagService();

		return mcdService.getState();
	}

	/**
	 * Kopiert die Daten des MCD-Ergebnisses in das ECF-Datenformat
	 * (Responses,...)
	 *
	 * @return Ergebnis der Operation
	 */
	private boolean parseMCDResult(MCDResult mcdResult) {
		// Each MCD response with a non-empty message becomes an EcuComDiagResponse, and responses
		// with empty messages are skipped. A response counts as acknowledged only when its state
		// is 26625. An MCDException sets the last error and returns false. An EcuComException is
		// only logged and also returns false, so responses added before the failure remain.
		try {
			MCDResponses mcdResponses = mcdResult.getResponses();
			long numberOfResponses = mcdResponses.getCount();
			MCDResponse mcdResponse = null;

			if (CommonMcd.isLogEcuResponses()) {
				LOG.info("Anzahl ECU-Responses <" + numberOfResponses + ">");
			}

			byte[] responseAsByteArray = null;
			MCDValue mcdValueResponse = null;

			for (int j = 0; j < numberOfResponses; j++) {
				mcdResponse = mcdResponses.getItemByIndex(j);

				// Response-Nachricht besorgen
				mcdValueResponse = mcdResponse.getResponseMessage();

				responseAsByteArray = mcdValueResponse.getBytefield();

				if (responseAsByteArray.length > 0) {
					EcuComDiagResponse ecuComDiagResponse = new EcuComDiagResponse(
							this, mcdResponse);

					if (CommonMcd.isLogEcuResponses()) {
						LOG.info("ECU-Variant = <"
								+ ecuComDiagResponse.getVariantName() + ">");
					}

					if (mcdResponse.getState() == 26625) {
						ecuComDiagResponse.setAcknowledged(true);
					} else {
						if (CommonMcd.isLogEcuResponses()) {
							LOG.warn("*** NOT ACKNOWLEDGED ***");
						}

						ecuComDiagResponse.setAcknowledged(false);
					}

					// The response keeps its own copy of the message bytes made by datacopy, not
					// the array from the MCD value.
					ecuComDiagResponse.setResponseMessageBytes(FrameworkUtils
							.datacopy(responseAsByteArray, 0,
									responseAsByteArray.length));

					if (CommonMcd.isLogEcuResponses()) {
						// The logged error name uses the status code that evaluateResult set
						// before parsing.
						LOG.info(getAbstractLogicalLink().getLogicalLinkName()
								+ "."
								+ getShortName()
								+ "("
								+ EcuComErrors
								.getErrorName(getServiceStatusCode())
								+ ")\n"
								+ getAbstractLogicalLink()
								.getLogicalLinkIdentifier()
								+ " ECU-Response["
								+ j
								+ "]:\n"
								+ FrameworkUtils
								.getBytesAsHexdump(
										ecuComDiagResponse
												.getCollectedResponseMessageBytes(),
										ecuComDiagResponse
												.getCollectedResponseMessageBytes().length));
					}



					// Responses accumulate in the list returned by getResponses, and
					// cleanUpService empties it before each run.
					addResponse(ecuComDiagResponse);
				}
			}

			return true;
		} catch (MCDException ex) {
			LOG.error("Fehler beim Parsen des MCDResult");
			setLastError(new EcuComDiagError(ex));
			return false;
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
					+ ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
					+ ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Fehler beim Erstellen des EcuComDiagResponse-Objekts");
			return false;
		}
	}

	/**
	 * Prüft, ob eine Verbindung zum SG besteht
	 *
	 * @return Ergebnis der Operation
	 */
	protected boolean validateConnection() {
		// The interface is looked up only while none is cached. A failed lookup is logged but does
		// not stop execution.
		if (ecfInterface == null) {
			try {
				ecfInterface = getMcdServer().getConnectedInterface();
				if (ecfInterface == null) {
					LOG.error("No Interface-Informations available");
				}

			} catch (EcuComException ex) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
						+ ex.getMessage());
				LOG.error("Code = <" + ex.getEcfErrorCode()
						+ "> Beschreibung = <"
						+ ex.getEcfErrorCodeDescription() + ">");

				LOG.error("No Interface-Informations available");
				// Wir brauchen hier keinen Abbruch durchführen, denn dann
				// hätten wir nicht die Möglichkeit evtl. Informationen
				// auszuwerten (gilt nur für ECUs).
			}
		}

		// The battery check runs only when an interface is known and battery checking is enabled.
		// Off or faulty voltage gives status 500.
		if (ecfInterface != null && Common.getCheckBattery() && ecfInterface
				.getBatteryVoltageIntern().isOffOrError()) {
			// Abbruch, da nicht von Spannung auszugehen
			setServiceStatusCode(500);
			return false;
		}

		// Prüfen, ob SG online ist...
		if (getParentLogicalLink().isCommunicating() == false) {
			// Abbruch, da nicht online
			if (CommonMcd.isLogEcuRequests()) {
				LOG.error("LogicalLink ist Offline");
			}
			// A link that is not communicating gives status 501. The error is logged only when
			// request logging is on.
			setServiceStatusCode(501);
			return false;
		}
		return true;
	}

	/**
	 * Maps the database addressing mode to a small code: 24578 gives 2, 24579 gives 1, 24580 gives
	 * 3. Any other mode, and any MCDException while reading it, gives 0.
	 */
	public int getAddressingMode() {
		try {
			MCDDbService mcdDiagComObject = (MCDDbService) getMcdDiagService().getDbObject();

			int addressingMode = mcdDiagComObject.getAddressingMode();

			switch (addressingMode) {
				case 24578:
					return 2;

				case 24579:
					return 1;

				case 24580:
					return 3;

				default:
					break;
			}
			return 0;

		}
		catch (MCDException mcdEx) {
			LOG.error("Exception bei Ermittlung des AddressingMode: "
					+ mcdEx.getMessage());
		}
		return 0;
	}

}
