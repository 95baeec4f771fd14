package de.daldazo.ecf.jobs.uds;

import asam.d.MCDDataPrimitive;
import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbFlashIdent;
import asam.d.MCDDbFlashIdents;
import asam.d.MCDDbFlashSession;
import asam.d.MCDDbFlashSessions;
import asam.d.MCDDbIdentDescription;
import asam.d.MCDDbLocation;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDException;
import asam.d.MCDLogicalLink;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDValue;
import asam.d.MCDValues;

import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.generic.EcuComDiagRequest;
import de.daldazo.ecf.runtime.generic.EcuComDiagRequestParameterDynamicField;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponse;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterField;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterDynamicField;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	Job "Check Flash Sessions": <br/>
 *	Prüft die übergebenen Flash-Sessions gegen die in der SGBD definierten EXPECTED-IDENTS. <br/>
 */

public class CheckFlashSessions extends EcuComMcdJob implements IEcuComMcdJob {
	private static final Log LOG = LogFactory.getLog(CheckFlashSessions.class);
	private static final String JOB_SHORT_NAME = "CheckFlashSessions";		// Short-Name des Jobs. <br/>	
	private static final String JOB_LONG_NAME = "Check Flash Sessions";		// Long-Name des Jobs. <br/>	
	private static final String JOB_DESC = "Job zur Ueberpruefung der Flash-Sessions gegen die definierten EXPECTED-IDENTS.";		// Beschreibung des Jobs. <br/>	
	private static final String REQUEST_SHORT_NAME = "Req_CheckFlashSessions";		// Short-Name des Request-Objektes. <br/>	 	
	private static final String REQUEST_LONG_NAME = "Request Check Flash Sessions";		// Long-Name des Request-Objektes. <br/>	 	
	private static final String REQUEST_DESC = "Request zur Ueberpruefung der Flash-Sessions.";		// Beschreibung des Request-Objektes. <br/>	 	
	private static final String REQUEST_PARAM_SHORT_NAME= "Param_FlashSessions";		// Short-Name des Parameter-Objektes. <br/>	 	
	private static final String REQUEST_PARAM_LONG_NAME= "Flash Sessions";		// Long-Name des Parameter-Objektes. <br/>	 	
	private static final String REQUEST_PARAM_DESC= "Liste der zu pruefenden Flash-Sessions.";		// Beschreibung des Parameter-Objektes. <br/>	 	
	private static final String RESPONSE_SHORT_NAME = "Res_CheckFlashSessions";		// Short-Name des Response-Objektes. <br/>	 	
	private static final String RESPONSE_LONG_NAME = "Response Check Flash Sessions";		// Long-Name des Resposne-Objektes. <br/>	 	
	private static final String RESPONSE_DESC = "Response zur Ueberpruefung der Flash-Sessions.";		// Beschreibung des Response-Objektes. <br/>	 	
	private static final String RESPONSE_PARAM_SHORT_NAME = "Param_FlashSessions";		// Short-Name des Parameter-Objektes. <br/>	 	
	private static final String RESPONSE_PARAM_LONG_NAME = "Flash Sessions";		// Long-Name des Parameter-Objektes. <br/>	 	
	private static final String RESPONSE_PARAM_DESC = "Liste akzeptierten Flash-Sessions."; 
	
	private final EcuComDiagLogicalLinkUDS diagLogicalLink;
	private final EcuComDiagRequest diagRequest;					// der - in diesem Konstruktor erzeugte - Request des Jobs 
	private final List<IEcuComDiagResponse> ecuComDiagResponses;	// die Liste der Jobresponses	
	
	/**
	 * Konstruktor des Jobs. <br/>
	 * Hier wird der Request und der Parameter dazu zusammengebaut. <br/>
	 *
	 * @param parentLogicalLink der übergeordnete LogicalLink zu diesem Job
	 *
	 * @throws EcuComException wenn Fehler bei der Konfiguration des Jobs auftreten.
	 */	
	public CheckFlashSessions( final EcuComDiagLogicalLinkUDS parentLogicalLink ) throws EcuComException {			
		super( parentLogicalLink );
		this.diagLogicalLink = parentLogicalLink;
		// Request erzeugen
		diagRequest = new EcuComDiagRequest( REQUEST_SHORT_NAME, REQUEST_LONG_NAME, REQUEST_DESC );				
		// Parameter zum Request anlegen
		EcuComDiagRequestParameterDynamicField dynamicField = new EcuComDiagRequestParameterDynamicField( REQUEST_PARAM_SHORT_NAME, REQUEST_PARAM_LONG_NAME, REQUEST_PARAM_DESC );
		// executeJobSync casts every element of this field to IEcuComDiagRequestParameterSimple
		// and reads it with getString(), so the element type set here must produce such
		// string-readable elements.
		dynamicField.setParameterTypeOfFieldElements( 11 );
		diagRequest.addParameter( dynamicField );
		ecuComDiagResponses = new ArrayList<IEcuComDiagResponse>();
	}

	/**
	 * Sync-Methode des Jobs. <br/>
	 * Hier werden die zu überprüfenden Flash-Sessions gegen die in der SGBD definierten EXPECTED-IDENTS überprüft.
	 *
	 * @return List<IEcuComDiagResponse> die Liste der ECF-Responses des Job. <br/>
	 */	
	@Override
	public List<IEcuComDiagResponse> executeJobSync()  {
		// The job object keeps its response list between runs, so the error state, the status and
		// the list are reset before each execution. Status 2 stays in place on the error return
		// below.
		resetLastError();
		setJobStatusCode(2);
		this.ecuComDiagResponses.clear();

		List< String > flashSessionNames = new ArrayList<String>();
		List< String > acceptedFlashSessionNames = null;
		
		// Die Parameter des Requests auslesen und in Java-Datentypen wandeln
		IEcuComDiagRequestParameterDynamicField dynamicField = (IEcuComDiagRequestParameterDynamicField)getRequest().getParameterByName( REQUEST_PARAM_SHORT_NAME );
		for ( int iterFlashSession=0;iterFlashSession<dynamicField.size();iterFlashSession++ ) {
			String flashSessionName;
			IEcuComDiagRequestParameterSimple flashSessionParam = (IEcuComDiagRequestParameterSimple) dynamicField.getParameterByIndex( iterFlashSession );
			flashSessionName = flashSessionParam.getString();
			flashSessionNames.add( flashSessionName );
		}

		// This never returns null. Failures are reported only through setLastError, which the
		// check below reads.
		acceptedFlashSessionNames = checkExpectedIdents( flashSessionNames );

		// Im Fehlerfall werden keine Responses abgegeben.
		if ( isErrorOccurred() ) {
			final List<IEcuComDiagResponse> emptyList = new ArrayList<IEcuComDiagResponse>();
			emptyList.clear();
			return emptyList; // leere Response-Liste
		}

		// Response generieren
		final EcuComDiagResponse diagResponse = new EcuComDiagResponse( RESPONSE_SHORT_NAME, RESPONSE_LONG_NAME, RESPONSE_DESC );
		ecuComDiagResponses.add(diagResponse);
	
		// Response-Parameter generieren und dem Response hinzufügen
		// eine Liste nur mit den Namen der akzeptierten Flash-Sessions
		EcuComDiagResponseParameterField field = new EcuComDiagResponseParameterField(RESPONSE_PARAM_SHORT_NAME, RESPONSE_PARAM_LONG_NAME, RESPONSE_PARAM_DESC );
		diagResponse.addParameter(field);
		// Accepted names keep the order of the request, and duplicates appear once per occurrence.
		// Every element has the same short name "Param_SimpleDefault", so callers have to read
		// them by index.
		for (String acceptedFlashSessionName : acceptedFlashSessionNames) {
			field.addParameter(EcuComDiagResponseParameterSimple.ResponseParamString.create("Param_SimpleDefault", acceptedFlashSessionName).build());
		}

		setJobStatusCode(EcuComErrors.OKAY);

		// This is a read-only view of the field, not a copy. The next executeJobSync clears it
		// under any caller still holding it.
		return Collections.unmodifiableList(ecuComDiagResponses);
	}

	/** Liefert die Beschreibung des Jobs. <br/>
	 *
	 * @return die Beschreibung des Jobs
	 */
	@Override
	public String getDescription() {
		return JOB_DESC;
	}

	/** Liefert den Long-Name des Jobs. <br/>
	 *
	 * @return der Long-Name des Jobs
	 */
	@Override
	public String getLongName() {
		return JOB_LONG_NAME;
	}
	
	/**
	 * <p>
	 * Liefert die ECF-Request für diesen Job. <br/>
	 * </p>
	 * Requestaufbau: ein dynamisches Feld mit den Namen der zu prüfenden Flash-Sessions <br/>
	 *
	 * @return die ECF-Request als IEcuComDiagRequest Implementation
	 */
	@Override
	public IEcuComDiagRequest getRequest() throws EcuComException {
		return diagRequest;
	}

	/** <br/> Liefert den Short-Name des Jobs. <br/>
	 *
	 * @return der Short-Name des Jobs. <br/>
	 */
	@Override
	public String getShortName() {
		return JOB_SHORT_NAME;
	}
	
	/**
	 * <br/>
	 * Überprüft die zu prüfenden Flash-Sessions, indem für jeden der EXPECTED-IDENTS das zugehörige Service ausgeführt wird.
	 * Stimmt der Wert überein, wird die Flash-Session zurückgegeben, ansonsten wird die Flash-Session "aussortiert".
	 *
	 * @return die Liste der akzeptierten Flash-Sessions.
	 */
	private List<String> checkExpectedIdents( List< String > flashSessionNames ) {
		// A session is accepted only if every one of its EXPECTED-IDENTS matches, and a session
		// without EXPECTED-IDENTS is accepted without any service call. Example: with idents A and
		// B, A matches but B reads a value not in its list, so the session is dropped.
		List<String> acceptedFlashSessions = new ArrayList<String>();
		acceptedFlashSessions.clear();
		
		// Die EXPECTED-IDENTS der übergebenen Flash-Sessions abfragen
		try {
			// An MCDException thrown outside the per-ident try lands in the outer catch and ends
			// the check for all remaining sessions. Sessions accepted up to that point are still
			// returned.
			MCDLogicalLink mcdLogicalLink = this.diagLogicalLink.getMcdLogicalLink();
			MCDDbLocation mcdDbLocation = mcdLogicalLink.getDbObject().getDbLocation();
			
			MCDDbFlashSessions mcdDbFlashSessions = mcdDbLocation.getDbFlashSessions();
			int numberOfFlashSessions = flashSessionNames.size();
			for ( int flashSessionIndex=0;flashSessionIndex<numberOfFlashSessions;flashSessionIndex++ ) {
				LOG.info("Ueberpruefe FLASH-SESSION = <" + flashSessionNames.get( flashSessionIndex ) + ">" );
				MCDDbFlashSession mcdDbFlashSession = mcdDbFlashSessions.getItemByName( flashSessionNames.get( flashSessionIndex ) );
				MCDDbFlashIdents mcdDbFlashIdents = mcdDbFlashSession.getDbExpectedIdents();
				long noOfDbFlashIdents = mcdDbFlashIdents.getCount();
				boolean discardFlashSession = false;
				// The loop stops at the first ident that discards the session, so later idents are
				// never read from the ECU.
				for ( long flashIdentsIndex=0;flashIdentsIndex<noOfDbFlashIdents&& !discardFlashSession;flashIdentsIndex++ ) {
					MCDDbFlashIdent mcdDbFlashIdent = mcdDbFlashIdents.getItemByIndex( flashIdentsIndex );
					LOG.info("Ueberpruefe EXPECTED-IDENT = <" + mcdDbFlashIdent.getShortName() + ">");
					MCDDataPrimitive mcdDataPrimitive = null;
					try {
						MCDDbIdentDescription mcdDbIdentDescription = mcdDbFlashIdent.getReadDbIdentDescription();
						MCDDbDataPrimitive mcdDbDataPrimitive = mcdDbIdentDescription.getDbDataPrimitive();	
						
						// Each ident runs its own read service on the link. The value compared is
						// the response parameter the server maps to this ident description.
						mcdDataPrimitive = (MCDDataPrimitive) mcdLogicalLink.createDiagComPrimitiveByDbObject( mcdDbDataPrimitive );
						MCDDbResponseParameter mcdDbResponseParameter = diagLogicalLink.getMcdServer().getDbResponseParameter(mcdDbIdentDescription);
						String compareParameterName = mcdDbResponseParameter.getShortName();
						LOG.info("Service = <" + mcdDbDataPrimitive.getShortName() + "> ausfuehren");
						MCDResult mcdResult = mcdDataPrimitive.executeSync();
						if ( !mcdResult.hasError() ) {
							MCDResponses mcdResponses = mcdResult.getResponses();
							
							// Anzahl an diesem Service beteiligter Steuergeräte bestimmen
							long numberOfResponses = mcdResponses.getCount();
							LOG.info("Anzahl ECU-Responses <" + numberOfResponses + ">");
							
							// Only the first response is evaluated, even when numberOfResponses
							// reports several.
							for ( int j=0;j<1;j++ ) { // nur das erste Responseobjekt wird ausgewertet
								LOG.info("Auswertung Response " + j);
								MCDResponse mcdResponse = mcdResponses.getItemByIndex( j );
								// Only a response in state 26625 is evaluated. Any other state
								// discards the session.
								if ( mcdResponse.getState() == 26625 ) {
									MCDResponseParameters mcdResponseParameters = mcdResponse.getResponseParameters();
									MCDResponseParameter mcdResponseParameter = mcdResponseParameters.getItemByName( compareParameterName );
									MCDValue mcdValue = mcdResponseParameter.getValue();
									// Responsewert aus dem IDENT-Feld des PositiveResponses auslesen
									String identValueFromEcu = CommonMcd.getValueAsString( mcdValue );
									// A null value is still passed to compareIdentValue.
									// String.equals(null) is false, so it matches no expected
									// value and the session is discarded.
									if ( identValueFromEcu==null ) {
										LOG.error("Nicht unterstuetzter Response-Parametertyp = <" + mcdResponseParameter.getType() + ">");
										LOG.error("EXPECTED-IDENT-Pruefung ist fehlgeschlagen");
									}
									// An ident passes when its ECU value equals at least one of
									// its expected values.
									if ( !compareIdentValue(mcdDbFlashIdent, identValueFromEcu) ) {
										discardFlashSession = true;
									}
								} else { // kein gültiges Antworttelegramm erhalten
									LOG.warn("*** NOT ACKNOWLEDGED ***");
									LOG.warn("EXPECTED-IDENT-Pruefung ist fehlgeschlagen");
									discardFlashSession = true;
								}
							}
						} else {
							LOG.warn("Service mit Fehler beendet");
							LOG.warn("EXPECTED-IDENT-Pruefung ist fehlgeschlagen");
							discardFlashSession = true;
						}
					} catch (MCDException ex) {
						LOG.error("EXPECTED-IDENT-Pruefung ist fehlgeschlagen: " + CommonMcd.mkString(ex));
						// Setting the last error here makes executeJobSync return no response at
						// all, rather than only dropping this session.
						setLastError(new EcuComDiagError(ex));
						discardFlashSession = true;
					} finally {
						if ( mcdDataPrimitive != null ) {
							try {
								mcdLogicalLink.removeDiagComPrimitive( mcdDataPrimitive );
							} catch (MCDException ex) {
								LOG.warn("Service konnte nicht entfernt werden: " + CommonMcd.mkString(ex));
							}
						}
					}
				}
				if ( !discardFlashSession ) {
					acceptedFlashSessions.add(flashSessionNames.get( flashSessionIndex ));
				}
			}
		} catch (MCDException ex) {
			LOG.error("Fehler bei Abfrage der FLASH-SESSIONS: " + CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
		}
		return acceptedFlashSessions;
	}

	/**
	 * Liefert das Ergebnis der Pruefung des vom Steuergerät gelesenen Identwertes gegen alle hinterlegten Soll-Identwerte.
	 * Es wird true geliefert, wenn mindestens einer der Soll-Identwerte übereinstimmt, ansonsten wird false geliefert.
	 * 
	 * @param mcdDbFlashIdent Flash-Ident aus der SGBD, gegen die vom Steuergerät gelesene Identwerte verglichen werden
	 * @param identValueFromEcu gelesener Identwert vom Steuergerät
	 * @return true, wenn der gelesen Identwert mit mindestens einem Soll-Ident-Wert übereinstimmt, ansonsten false
	 */
	private boolean compareIdentValue( MCDDbFlashIdent mcdDbFlashIdent, String identValueFromEcu ) {		
		// Both sides are turned into strings by CommonMcd.getValueAsString and compared with
		// exact, case-sensitive equals, so their formatting must agree. Expected values that
		// convert to null are logged and skipped. An empty value list yields false. An
		// MCDException also yields false and sets the last error, which cancels the job's whole
		// response.
		try {
			// Werte des EXPECTED-IDENT aus der SGBD ermitteln
			MCDValues identValues = mcdDbFlashIdent.getIdentValues();
			// Anzahl an EXPECTED-IDENT-Werten bestimmen
			long identValueCount = identValues.getCount();
			// einzelne EXPECTED-IDENT-Werte durchlaufen
			for ( long identValueIndex=0;identValueIndex<identValueCount;identValueIndex++ ) {
				MCDValue identValue = identValues.getItemByIndex( identValueIndex );
				/* Umwandeln in Stringwert. */
				String identValueString = CommonMcd.getValueAsString( identValue );
				if ( identValueString!=null ) {
					LOG.info("Ident-Wert vom ECU = <" + identValueFromEcu + ">");
					LOG.info("Erwarteter Ident-Wert = <" + identValueString+ ">");											
					if ( identValueString.equals( identValueFromEcu ) ) {
						LOG.info("Ident-Vergleich erfolgreich");
						return true;
					}
				} else {
					LOG.error("Nicht unterstuetzter Response-Parametertyp = <" + identValue.getDataType() + ">");
					LOG.error("EXPECTED-IDENT-Pruefung ist fehlgeschlagen");
				}
			}
		} catch (MCDException ex) {
			LOG.error("EXPECTED-IDENT-Pruefung ist fehlgeschlagen: " + CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
		}
		return false;
	}

}
