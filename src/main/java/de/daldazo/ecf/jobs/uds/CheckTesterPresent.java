package de.daldazo.ecf.jobs.uds;

import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.runtime.generic.EcuComDiagRequest;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponse;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple;
import de.daldazo.ecf.services.uds.RawService;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	Job "Tester Present": <br/>
 *	Prüft, ob eine Kommunikation mit dem Steuergerät möglich ist. <br/>
 */

public class CheckTesterPresent extends EcuComMcdJob implements IEcuComMcdJob {
	private static final Log LOG = LogFactory.getLog(CheckTesterPresent.class);
	private static final String JOB_SHORT_NAME = "TestePrese";		// Short-Name des Jobs. <br/>	
	private static final String JOB_LONG_NAME = "Tester Present";		// Long-Name des Jobs. <br/>	
	private static final String JOB_DESC = "Job zum Überprüfen der Fahrzeug-Kommunikation";		// Beschreibung des Jobs. <br/>	
	private static final String REQUEST_SHORT_NAME = "Req_TestePrese";		// Short-Name des Request-Objektes. <br/>	 	
	private static final String REQUEST_LONG_NAME = "Request Tester Present";		// Long-Name des Request-Objektes. <br/>	 	
	private static final String REQUEST_DESC = "Request zum Überprüfen der Fahrzeug-Kommunikation.";		// Beschreibung des Request-Objektes. <br/>	 	
	private static final String RESPONSE_SHORT_NAME = "Res_TestePrese";
	private static final String RESPONSE_LONG_NAME = "Response zum Überprüfen der Fahrzeug-Kommunikation";
	private static final String RESPONSE_DESC = "Response zum Überprüfen der Fahrzeug-Kommunikation.";
	private static final String RESPONSE_PARAM_SHORT_NAME = "Param_AnsweRecei";
	private static final String RESPONSE_PARAM_LONG_NAME = "Answer Received";
	private static final String RESPONSE_PARAM_DESC = "Flag, ob geantwortet wurde.";

	
	private final EcuComDiagLogicalLinkUDS parentLogicalLink;
	private final EcuComDiagRequest diagRequest;					// der - in diesem Konstruktor erzeugte - Request des Jobs <br/>

	/**
	 * Konstruktor des Jobs. <br/>
	 * <br/>
	 *
	 * @param parentLogicalLink der übergeordnete LogicalLink zu diesem Job
	 *
	 * @throws EcuComException wenn Fehler bei der Konfiguration des Jobs auftreten.
	 */	
	public CheckTesterPresent( final EcuComDiagLogicalLinkUDS parentLogicalLink ) throws EcuComException {			
		super( parentLogicalLink );
		this.parentLogicalLink = parentLogicalLink;
		// Request erzeugen
		diagRequest = new EcuComDiagRequest( REQUEST_SHORT_NAME, REQUEST_LONG_NAME , REQUEST_DESC );				
	}

	/**
	 * Sync-Methode des Jobs. <br/>
	 * <br/>
	 *
	 * @return List<IEcuComDiagResponse> die Liste der ECF-Responses des Job. <br/>
	 */	
	@Override
	public List<IEcuComDiagResponse> executeJobSync()  {
		
		// This must name a service in the ODX data of this link. If it cannot be created, the raw
		// fallback below runs instead.
		String serviceName = "DiagnServi_TestePrese";
		List<IEcuComDiagResponse> ecuComDiagResponses = new ArrayList<IEcuComDiagResponse>();
		
		resetLastError();
		
		// Ausliaszustand setzen
		setJobStatusCode(2);
		
		IEcuComMcdService service = null;
		// The catch covers both creation and execution, so an EcuComException from
		// executeServiceSync also triggers the raw fallback.
		try {
			service = parentLogicalLink.createEcuComMcdService(serviceName);
			final List<IEcuComDiagResponse> serviceResponses = service.executeServiceSync();

            // A created service that finishes with a non-zero status, or that the ECU answers only
            // negatively, gives no response and no fallback. The job then returns an empty list with status 2.
            if (service.getServiceStatusCode() != EcuComErrors.OKAY || serviceResponses.stream().noneMatch(IEcuComDiagResponse::isAcknowledged)) {
                LOG.fatal("Ausführung des Service '" + serviceName + "' fehlgeschlagen.");
                setJobStatusCode(2);

            } else { // Service erfolgreich, daher Auslasustand OK und Ergebnis in der response ablegen
        		setJobStatusCode(EcuComErrors.OKAY);
        		ecuComDiagResponses.clear();
        	
        		// Response generieren
        		final EcuComDiagResponse diagResponse = new EcuComDiagResponse( RESPONSE_SHORT_NAME, RESPONSE_LONG_NAME, RESPONSE_DESC );
        		ecuComDiagResponses.add(diagResponse);
        		// Auf Response wird lediglich das Vorhandensein eines gültigen positiven Antworttelegrammes signalisiert.
        		// Response Parameter angelegt
        		diagResponse.addParameter( EcuComDiagResponseParameterSimple.ResponseParamBoolean.create(RESPONSE_PARAM_SHORT_NAME, true)
        				.longName(RESPONSE_PARAM_LONG_NAME)
        				.description(RESPONSE_PARAM_DESC)
        				.build() );
            }	
			
 	    } catch (EcuComException ex) {     	    	
            LOG.fatal("Konnte den Service '" + serviceName + "' nicht anlegen, Service für dieses SG nicht in den ODX-Daten hinterlegt. Teste Ausführung über Raw-Service");
	    	// runFallbackRawService resets the last error and sets its own status, replacing
	    	// whatever the failed service attempt left.
	    	if(!runFallbackRawService(ecuComDiagResponses)){
	            // On fallback failure this overwrites the status set by runFallbackRawService. It
	            // is 2 when the service was never created, otherwise the status of the service
	            // that threw.
	            if ( service == null ) { // Fehler bei erzeugen des Service
	                setJobStatusCode( 2 );
	            } else { // Service selbst liefert Laufzeitfehler 
	                setJobStatusCode( service.getServiceStatusCode() );
	            }
	           	LOG.fatal("Ausführung über Raw-Service ebenfalls fehlerhaft!");
	    	}
			
 	    }		
 	    	    
		// The list is empty when neither path produced an answer. It is created anew on each call,
		// so results from earlier runs are never shared.
		return Collections.unmodifiableList(ecuComDiagResponses);
	}

	/**
	 * Fallback-Methode, um bei CheckTesterPresent per Raw-Service zu arbeiten
	 * @param ecuComDiagResponses die Liste, in der bei Erfolg die Response abgelegt wird
	 * @return true - bei Erfolg
	 * 		   false - bei Fehler
	 */
	private boolean runFallbackRawService(List<IEcuComDiagResponse> ecuComDiagResponses) {
		// These bytes are sent as-is through RawService, without the ODX service lookup used by
		// the normal path.
		byte[] requestMessagePDU = {0x3E,0x00};

		// Ausliaszustand setzen
		resetLastError();
		setJobStatusCode(2);
		
		RawService testerPresent = new RawService(parentLogicalLink);
		testerPresent.executeSync(requestMessagePDU);
		byte[] collectedBytes = testerPresent.getCollectedResponseMessageBytes();
		// Success needs status 0 and a non-null byte collection. The bytes themselves are not
		// inspected, so any collected answer sets the flag to true.
		if(testerPresent.getJobStatusCode() == EcuComErrors.OKAY){
			if(collectedBytes != null){				
        		setJobStatusCode(EcuComErrors.OKAY);
        		ecuComDiagResponses.clear();
        	
        		// Response generieren
        		final EcuComDiagResponse diagResponse = new EcuComDiagResponse( RESPONSE_SHORT_NAME, RESPONSE_LONG_NAME, RESPONSE_DESC );
        		ecuComDiagResponses.add(diagResponse);
        		// Auf Response wird lediglich das Vorhandensein eines gültigen positiven Antworttelegrammes signalisiert.
        		// Response Parameter angelegt
        		diagResponse.addParameter( EcuComDiagResponseParameterSimple.ResponseParamBoolean.create(RESPONSE_PARAM_SHORT_NAME, true)
        				.longName(RESPONSE_PARAM_LONG_NAME)
        				.description(RESPONSE_PARAM_DESC)
        				.build() );
        		
			} else {
				setJobStatusCode(2);
				return false;
			}
		} else {
			// The RawService status is passed through, so the caller sees the code of the fallback
			// that failed.
			setJobStatusCode(testerPresent.getJobStatusCode());
			return false;
		}
		
		return true;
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
	 * Prüft ob eine Kommunikation mit dem ECU möglich ist 	<br/>	
	 * Requestaufbau: keine Elemente		<br/>	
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
	


}
