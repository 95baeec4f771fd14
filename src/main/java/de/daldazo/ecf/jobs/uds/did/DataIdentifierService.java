/*
 * Drives one diagnostic read of a data identifier through a small state machine: Created, then
 * Started once the request is sent asynchronously, then Finished when a ServiceResult is set.
 * create obtains the MCD service from the logical link. If that fails, or the identifier cannot be
 * written into the request, the service finishes straight from Created with error parameters.
 * After start, a poller calls getMcdResponse and passes any response to evalService, which maps
 * the response or a negative response code onto the configured response parameter tree. Every
 * state change is synchronized on the loLiName string object.
 */
package de.daldazo.ecf.jobs.uds.did;

import asam.d.MCDException;

import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterComplex;
import de.daldazo.ecf.runtime.values.ValueError;
import de.daldazo.ecf.services.EcuComMcdService;
import de.daldazo.ecf.utils.Option;
import de.daldazo.ecf.utils.TimePoint;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.Function;
import de.daldazo.framework.utils.IDuration;
import de.daldazo.framework.utils.ITimePoint;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hält alle Attribute und Zustände für die Auswertung des jeweiligen DataIdentifier-Services. 
 */
public class DataIdentifierService {
	
	private static final Log log = LogFactory.getLog( DataIdentifierService.class);
	
	private final DataIdentifier            dataIdentifier;
	private final EcuComMcdService          mcdService;
	private final String                    loLiName;
	/**
	 * Starts as the shared CREATED instance and is replaced only under the loLiName lock, each
	 * transition returning a new state object.
	 */
	private       State                     state      = CREATED;
	
	/**
	 * Each state reports its phase, and start and finish return the next state. Base makes every
	 * transition that is not overridden throw IllegalStateException, so only Created to Started,
	 * Created to Finished and Started to Finished are possible.
	 */
	static interface State {
		boolean             isCreated();
		boolean             isStarted();
		boolean             isFinished();
		Started             start(ITimePoint serviceStart);
		Finished            finish(ServiceResult serviceResult);
		
		/**
		 * Holds no data, so the single CREATED instance is shared by all services.
		 */
		static final class Created extends Base {
			@Override public final boolean isCreated() { return true; }
			@Override public final Started     start(ITimePoint serviceStart) { return new Started(serviceStart); }
			/**
			 * Finishing from Created records no start time, so the resulting Finished has an empty
			 * serviceStart and its serviceRuntime throws.
			 */
			@Override public final Finished    finish(ServiceResult serviceResult) { return new Finished(serviceResult); }
		}
		static final class Started extends Base {
			private final ITimePoint      serviceStart;
			private Started(ITimePoint serviceStart) {
				this.serviceStart = Objects.requireNonNull(serviceStart);
			}
			@Override public final boolean    isStarted() { return true; }
			/**
			 * Carries the start time over, so serviceRuntime still works after finishing.
			 */
			@Override public final Finished   finish(ServiceResult serviceResult) { return new Finished(this, serviceResult); }
			@Override public final ITimePoint serviceStart() { return serviceStart; }
		}
		static final class Finished extends Base {
			private final Option<ITimePoint>  serviceStart;
			private final ServiceResult       serviceResult;
			
			private Finished(ServiceResult serviceResult) {
				this.serviceStart = Option.none();
				this.serviceResult = Objects.requireNonNull(serviceResult);
			}
			
			private Finished(Started started, ServiceResult serviceResult) {
				this.serviceStart = Option.some(started.serviceStart);
				this.serviceResult = Objects.requireNonNull(serviceResult);
			}
			
			@Override public final boolean      isFinished() { return true; }
			/**
			 * Falls back to Base, which throws, when the service finished without ever being
			 * started.
			 */
			@Override public final ITimePoint   serviceStart() {
				if (serviceStart.isEmpty()) {
					return super.serviceStart();
				}
				else {
					return serviceStart.get();
				}
			}
			@Override public final ServiceResult serviceResult() { return serviceResult; }
			
			/**
			 * Used by DataIdentifierServices.results to map finished states onto their results.
			 */
			public static final Function<Finished, ServiceResult> result  = new Function<Finished, ServiceResult>() {
				@Override
				public ServiceResult apply(Finished sf) { return sf.serviceResult(); }
			};

		}

	}
	
	private static abstract class Base implements State {

		@Override public boolean   isCreated() { return false; }
		@Override public boolean   isStarted() { return false; }
		@Override public boolean   isFinished() { return false; }
		@Override public Started   start(ITimePoint serviceStart) {
			throw new IllegalStateException( "Service in Zustand '" + getClass().getSimpleName() + "'");
		}
		@Override public Finished  finish(ServiceResult serviceResult) {
			throw new IllegalStateException( "Service in Zustand '" + getClass().getSimpleName() + "'");
		}
		public ITimePoint serviceStart() {
			throw new IllegalStateException( "Service ist nicht gestartet");
		}
		/**
		 * Measured from the recorded start to now. It throws in Created, and in a Finished reached
		 * from Created, because serviceStart does.
		 */
		public final IDuration serviceRuntime() {
			return serviceStart().elapsedTime();
		}
		public ServiceResult serviceResult() {
			throw new IllegalStateException( "Service ist nicht beendet");
		}
	}
	
	private static final State CREATED = new State.Created();
	
	private DataIdentifierService(DataIdentifier dataIdentifier, EcuComMcdService service, String loLiName) {
		this.dataIdentifier = dataIdentifier;
		this.mcdService     = service;
		this.loLiName       = Objects.requireNonNull( loLiName);
		
		// Without an MCD service the object is finished at once from Created with a
		// missing-service result in which every parameter carries the error.
		if( mcdService == null) {
			// MCD-Service nicht verfügbar
			setServiceResult( createResponseParamsError( false, Option.some( error( "Service nicht verfügbar"))));
		}
	}
	
	/**
	 * Reached only from executeAsync after the request parameter was set. The state becomes
	 * Started before the asynchronous call, so a poller sees the service as running. The Created
	 * check makes a second call do nothing.
	 */
	private final void startService() {
		synchronized (loLiName) {
			if( inCREATED()) {
				final State.Started started = state().start( TimePoint.now());
				state = started;
				mcdService.executeServiceAsync();
				log.info( "Service '" + dataIdentifier.name() + "' gestartet: " + started.serviceStart());
			}
		}
	}

	/**
	 * A result arriving when the service is already Finished is dropped, so the first result set
	 * is the one kept.
	 */
	private final void setServiceResult(ServiceResult serviceResult) {
		synchronized (loLiName) {
			if( inSTARTED() || inCREATED()) {
				state = state().finish( serviceResult);
			}
		}
	}
	

	/**
	 * The top-level configured response parameters, which fix the order and shape of every
	 * produced parameter list.
	 */
	private final List<DataIdentifier.ResponseParam> getLocalResponseParams() { return dataIdentifier.response().childs(); }

	/**
	 * Builds the same tree shape as a success but puts the error value in every leaf, so callers
	 * still get one parameter per configured param. isAcknowledged false makes createResult
	 * classify it as an error when the service is available.
	 */
	private final ServiceResult createResponseParamsError(boolean serviceAvailable, Option<IEcuComDiagError> diagError) {
		final List<DataIdentifier.ResponseParam> respParams = getLocalResponseParams();
		final List<IEcuComDiagResponseParameter> responseParams = new ArrayList<IEcuComDiagResponseParameter>( respParams.size());
		
		for( final DataIdentifier.ResponseParam respParam : respParams) {
			responseParams.add( createErrorParam( respParam, diagError));
		}
		
		final boolean isAcknowledged = false;
		return createResult( Option.none(), responseParams, diagError, isAcknowledged, serviceAvailable);
	}
	
	/**
	 * With no parameter list in the response, every leaf gets an error while the response stays
	 * attached. Otherwise each configured param is resolved against the response parameters, and
	 * the response's data error, if any, decides in isErrorResult between error and success.
	 */
	private final ServiceResult createResponseParamsSuccess(IEcuComDiagResponse mcdServiceResponse) {
		// Ergebniserzeugung erzwingen
		final boolean serviceAvailable = true;
		final List<DataIdentifier.ResponseParam> respParams = getLocalResponseParams();
		final List<IEcuComDiagResponseParameter> responseParams = new ArrayList<IEcuComDiagResponseParameter>( respParams.size());

		if( mcdServiceResponse.getParameters() == null) {
			log.error( "Keine Antwort für ausgeführten Service '" + dataIdentifier().name() + "' ermittelbar");
			final Option<IEcuComDiagError> diagError = Option.some( error( "Keine Response des ausgeführten Service ermittelbar"));
			final boolean isAcknowledged = false;
			for( final DataIdentifier.ResponseParam respParam : respParams) {
				responseParams.add( createErrorParam( respParam, diagError));
			}
			
			return createResult( Option.some( mcdServiceResponse), responseParams, diagError, isAcknowledged, serviceAvailable);
		}
		else {
			final List<IEcuComDiagResponseParameter> serviceResponseParameters = mcdServiceResponse.getParameters();
			
			for ( final DataIdentifier.ResponseParam respParam : respParams) {
				responseParams.add( createParam( respParam, serviceResponseParameters));
			}
			
			final boolean isAcknowledged = true;
			// Option.option wraps a data error that may be null. A present error with MCD code 0
			// still yields success.
			return createResult( Option.some( mcdServiceResponse), responseParams, Option.option( mcdServiceResponse.getDataError()), isAcknowledged, serviceAvailable);
		}
	}
	
	/**
	 * Recurses through struct params via createParams. Value params look themselves up in the flat
	 * response list, which is passed unchanged to every depth.
	 */
	private final IEcuComDiagResponseParameter createParam(DataIdentifier.ResponseParam respParam, List<IEcuComDiagResponseParameter> serviceParamChilds) {
		if( respParam.isValueParam()) {
			return respParam.asValueParam().valueParam( serviceParamChilds);
		}
		else {
			return createParams( respParam.asStructParam(), serviceParamChilds);
		}
	}
	
	private final IEcuComDiagResponseParameter createErrorParam(DataIdentifier.ResponseParam param, Option<IEcuComDiagError> diagError) {
		if( param.isValueParam()) {
			return param.asValueParam().errorValue( diagError);
		}
		else {
			return createErrorParams( param.asStructParam(), diagError);
		}
	}
	
	/**
	 * Children are added in configured order, and each child receives the full response list, not
	 * a sub-list.
	 */
	private final EcuComDiagResponseParameterComplex createParams( DataIdentifier.ResponseParamStruct param, List<IEcuComDiagResponseParameter> serviceResp) {
		final EcuComDiagResponseParameterComplex.Builder responseBuilder = param.structBuilder();
		for(final DataIdentifier.ResponseParam childParam : param.childs()) {
			responseBuilder.addParameter( createParam( childParam, serviceResp));
		}
		return responseBuilder.build();
	}
		
	/**
	 * Mirrors createParams, but fills every leaf of the struct with the same error.
	 */
	private final EcuComDiagResponseParameterComplex createErrorParams( DataIdentifier.ResponseParamStruct param, Option<IEcuComDiagError> diagError) {
		final EcuComDiagResponseParameterComplex.Builder responseBuilder = param.structBuilder();
		for(final DataIdentifier.ResponseParam childParam : param.childs()) {
			responseBuilder.addParameter( createErrorParam( childParam, diagError));
		}
		return responseBuilder.build();
	}
	
	/**
	 * Only a service in Created that has an MCD service sends anything; other calls just log. The
	 * DID key is written into the request parameter Param_RecorDataIdent. If setValue refuses it,
	 * the service finishes with a missing-service error instead of starting.
	 */
	final void executeAsync() {
		synchronized (loLiName) {
			if( !inCREATED()) {
				log.error( "Service '" + dataIdentifier.name() + "' bereits im Zustand '" + state() + "' - Ausführung nicht möglich");
			}
			else if( mcdService == null) {
				log.error( "MCDService nicht verfügbar - keine Ausführung möglich");
			}
			else  {
				try {
					final IEcuComDiagRequest request = mcdService.getRequest();
					final IEcuComDiagRequestParameterSimple simplePara = (IEcuComDiagRequestParameterSimple) request.getParameterByName( "Param_RecorDataIdent");
					if( !simplePara.setValue( dataIdentifier.did().getKey())) {
						// Nur für den Fall, wenn der DID nicht im Request vorhanden ist da nicht im ODX vorhanden.
						log.warn( "DataIdentifier '" + dataIdentifier.name() + "' für LogicalLink '" + loLiName + "' nicht im ODX vorhanden");
						setServiceResult( createResponseParamsError( false, Option.some( error( "DataIdentifier nicht im ODX vorhanden"))));
					}
					else {
						startService();
					}
				}
				catch (EcuComException e) {
					log.error( "EcuComException" + e.getMessage());
					// Request access failures are also recorded as a missing-service result, so
					// the service finishes instead of staying in Created.
					setServiceResult( createResponseParamsError( false, Option.some( error( "DataIdentifier nicht im ODX vorhanden", e))));
				}
			}
		}
	}
	
	/**
	 * Returns the MCD service status, or -1 when there is no service or the query throws. -1 never
	 * equals the status that getMcdResponse waits for.
	 */
	private final int mcdCoPState() {
		if( mcdService != null) {
			try {
				return mcdService.getServiceStatus(); 
			} catch (MCDException e) {
				log.error( CommonMcd.mkString( e));
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Never returns null. Any exception while creating the MCD service is logged and replaced by a
	 * service without one, which the constructor finishes immediately.
	 */
	@SuppressWarnings("resource")
	@Nonnull
	static final DataIdentifierService create(@Nonnull DataIdentifier identifier, @Nonnull IAbstractEcuComDiagLogicalLink loLi) {
		try {
			log.info( "Erstelle Service <" + identifier.serviceName() + "> auf '" + loLi.getLogicalLinkName() + "'");
			final EcuComMcdService mcdService = (EcuComMcdService)loLi.createEcuComMcdService(identifier.serviceName());
			return new DataIdentifierService( identifier, mcdService, loLi.getLogicalLinkName());
		}
		catch (Exception ex) {
			log.error( "Service '" + identifier.name() + "' kann nicht erstellt werden - EcuComException: " + ex.getMessage());
			// Hier user dummy service mit Info null;
		}
		
		return new DataIdentifierService( identifier, null, loLi.getLogicalLinkName());
	}
	
	// .................................................................................
	// Getter
	// .................................................................................

	public final DataIdentifier   dataIdentifier() { return dataIdentifier; }
	
	final State                   state() {
		synchronized (loLiName) {
			return this.state;
		}
	}
	final boolean                 inCREATED() { return state.isCreated(); }
	final boolean                 inSTARTED() { return state.isStarted(); }
	final boolean                 inFINISHED() { return state.isFinished(); }
	
	
	/**
	 * Yields the Finished state for a finished service and none otherwise. Used with flatMap so
	 * that unfinished services drop out of result lists.
	 */
	public static final Function<DataIdentifierService, Option<State.Finished>> finished = new Function<DataIdentifierService, Option<State.Finished>>() {
		@Override
		public Option<State.Finished> apply(DataIdentifierService s) {
			return s.inFINISHED() ? Option.some( (State.Finished)s.state() ) : Option.none();
		}
	};
	
	// ...............................................................................
	
	private final ServiceResult createResult(
		Option<IEcuComDiagResponse>        mcdServiceResponse,
		List<IEcuComDiagResponseParameter> responseParams,
		Option<IEcuComDiagError>           diagError,
		boolean                            isAcknowledged,
		boolean                            serviceAvailable) {
		
		synchronized (loLiName) {
			// A result is still built for a Finished service, but setServiceResult then ignores
			// it, so this log is the only effect.
			if( inFINISHED()) {
				log.error( "Service '" + dataIdentifier.name() + "' ist bereits ausgewertet (" + state() + ") "
						+ "- Response kann nicht erneut gesetzt werden");
			}
			// An unavailable service always gives missingService regardless of acknowledgement. An
			// available one goes through isErrorResult; an NRC from evalService, for example,
			// passes serviceAvailable true and isAcknowledged false, which gives serviceError.
			if (serviceAvailable) {
				if (isErrorResult(isAcknowledged, diagError)) {
					return ServiceResult.serviceError( this, mcdServiceResponse, responseParams, diagError, true);
				} else {
					return ServiceResult.serviceSuccess( this, mcdServiceResponse, responseParams, diagError);
				}
			} else {
				return ServiceResult.missingService( this, responseParams, diagError);
			}
		}
	}
	
	/**
	 * An unacknowledged result is always an error. An acknowledged one is an error only when a
	 * diagnostic error is present.
	 */
	private static final boolean isErrorResult(boolean isAcknowledged, Option<IEcuComDiagError> diagError) {
		if(!isAcknowledged) { 
			return true;
		}
		// Ein gesetzter diagError mit MCD-Fehlercode 0 wird nicht als Fehler gewertet
		if( !diagError.isEmpty() && diagError.get().getMcdErrorCode() != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * A positive response maps the parameters. A negative one yields error parameters, using the
	 * response's data error when present and otherwise a generated NRC error. An exception during
	 * evaluation is caught and turned into an error result, which is set like any other.
	 */
	public final void evalService(IEcuComDiagResponse response) {
		ServiceResult result;
		try {
			final Option<Integer> nrc  = getNegativeResponseCode(response);
			if ( nrc.isEmpty() ) {
				result = createResponseParamsSuccess( response);
			}
			else {
				// For collected bytes 7F 22 31, nrc is 0x31 and the message reads "NRC: 31".
				final IEcuComDiagError diagError = ValueError.of( new RuntimeException( 
						String.format("NRC: %02X", nrc.get())));
				
				result = createResponseParamsError( true, Option.option(response.getDataError()).orElse( Option.some( diagError)));
			}
		}
		catch (Exception e) {
			log.error( "DID <" + dataIdentifier().name() + "> nicht ermittelbar", e);
			result = createResponseParamsError( true, Option.some( error( "Antwort nicht ermittelbar")));
		}
		setServiceResult( result);
	}
	
	/**
	 * An unacknowledged response whose bytes are too short or do not start with 0x7F also returns
	 * none, and evalService then takes the success path for it.
	 */
	private final static Option<Integer> getNegativeResponseCode( final IEcuComDiagResponse response) {
		if (response.isAcknowledged()) {
			return Option.none(); // No negative response code
		} else {
			final byte[] bytes = response.getCollectedResponseMessageBytes();
			if (bytes.length > 2 && bytes[0] == 0x7F) {
				// Masking turns the signed byte into 0..255; byte 0x83 (-125) becomes 131.
				return Option.some( bytes[2] & 0xFF);
			}

			log.error( "Ungültiges Format für negative Antwort - NRC nicht ermittelbar");
			return Option.none();
		}
	}
	
	
	/**
	 * Liefert die erste asynchrone Antwort des MCD-Services, sofern eine vorliegt.
	 */
	public final Option<IEcuComDiagResponse> getMcdResponse() {
		// Responses are read only when the MCD status equals 25089. For any other status,
		// including -1 from mcdCoPState, none is returned and the caller keeps waiting.
		if (mcdCoPState() == 25089) {
			final List<IEcuComDiagResponse> mcdServiceResponses = mcdService.getAsyncResponses();
			if( !mcdServiceResponses.isEmpty()) {
				// Only the first asynchronous response is used; any later ones are ignored here.
				return Option.option( mcdServiceResponses.get( 0));
			}
		}
		return Option.none();
	}
	
	/**
	 * Wraps the message in a RuntimeException so the error carries a throwable.
	 */
	private static IEcuComDiagError error(String errorMessage) { return ValueError.of( new RuntimeException(errorMessage)); }
	private static IEcuComDiagError error(String errorMessage, Throwable e) { return ValueError.of( errorMessage, e); }
	
	@Override
	public final String toString() {
		// Formats the DID as at least four upper-case hex digits; 4660 prints as 1234.
		synchronized (loLiName) {
			return  "DataIdentifierService ["
					+ String.format( "%04X", dataIdentifier.did().getDid())
					+ ", loLiName=" + loLiName
					+ ", state=" + state()
					+ ", result=" + (inFINISHED() ? ((State.Finished) state()).serviceResult().toString() : " noch nicht beendet")
					+ "]";
		}
	}
}
