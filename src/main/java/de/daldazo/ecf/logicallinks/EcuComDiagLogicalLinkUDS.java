/*
 * Gives a UDS logical link two ways to make diagnostic jobs. One is the jobs of the link's ODX/MCD
 * database location; the other is jobs built by reflectively calling the public no-argument
 * "create…" methods of two producer objects. createEcuComMcdJobsNameList builds the job-name lists
 * lazily, and the creation and information methods check diagnosticEcfJobNames first, so a name a
 * producer can serve is always taken from the producer before the database. Around going online
 * and stopping, the link reads the Communication Control description from ODX, runs the
 * Communication Control services and checks Tester Present. It also caches the ODX DTC list.
 */
package de.daldazo.ecf.logicallinks;

import asam.d.MCDDbDiagService;
import asam.d.MCDDbDiagServices;
import asam.d.MCDDbDiagTroubleCodes;
import asam.d.MCDDbJob;
import asam.d.MCDDbJobs;
import asam.d.MCDDbLocation;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbRequest;
import asam.d.MCDDbRequestParameter;
import asam.d.MCDDbRequestParameters;
import asam.d.MCDException;
import asam.d.MCDJob;
import asam.d.MCDTextTableElement;
import asam.d.MCDTextTableElements;
import asam.d.MCDValue;
import asam.d.MCDValues;

import de.daldazo.ecf.EcuComLLHandler;
import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.jobs.uds.EcuComJobProducerUDS;
import de.daldazo.ecf.jobs.uds.EcuComMcdJobProducerUDS;
import de.daldazo.ecf.jobs.uds.ReadECUIdentification2;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.EcuComDiagObjectInformation;
import de.daldazo.ecf.services.uds.ProcessCommunicationControlUDS;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The link runs in the lifecycle given by the ODX base class: preGotoOnline, then postGotoOnline,
 * later preStopComm. The fields below hold state shared between these hooks and the job-creation
 * methods.
 */
public class EcuComDiagLogicalLinkUDS extends EcuComDiagLogicalLinkODX {
	
	private static final Log LOG = LogFactory.getLog(EcuComDiagLogicalLinkUDS.class);

	/**
	 * Set only in postGotoOnline when Communication Control is enabled; preStopComm uses it only
	 * when it is non-null, so stopping a link that never created it is a no-op.
	 */
	private ProcessCommunicationControlUDS processCommunicationControlUDS = null;

	/**
	 * Both producers get this link in the constructor; their public no-argument methods named
	 * "create" plus a job name are found and called by reflection, never directly.
	 */
	private final EcuComMcdJobProducerUDS 	diagnosticMcdJobUDSProducer;
	private final EcuComJobProducerUDS 		diagnosticJobUDSProducer;
	
	/**
	 * Null until the first createEcuComMcdJobsNameList call; afterwards it holds the database job
	 * names followed by the producer-derived names, and the same list object is cleared and
	 * refilled on re-initialisation.
	 */
	private List<String> diagnosticJobNames = null;
	/**
	 * Holds only the names derived from the MCD producer's create methods; a job name found here
	 * is routed to createEcuComMcdJobViaProducer instead of the MCD database.
	 */
	private List<String> diagnosticEcfJobNames = null;
	
	/**
	 * Cache for getDbDTCs; it stays null until a lookup succeeds, so failed lookups are retried on
	 * the next call.
	 */
	private MCDDbDiagTroubleCodes dbDTCs;

	public EcuComDiagLogicalLinkUDS(@Nonnull IEcuComMcdServer mcdServer, @Nonnull String logicalLinkName, @Nonnull EcuComLLHandler llHandler) throws EcuComException {
		super(mcdServer, logicalLinkName, Option.none(), llHandler);

		processCommunicationControlUDS = null;
		dbDTCs = null;
		
		diagnosticMcdJobUDSProducer = new EcuComMcdJobProducerUDS(this);
		diagnosticJobUDSProducer 	= new EcuComJobProducerUDS(this);
	}

	/**
	 * Ermittelt die Liste der verfuegbaren EcuCom-Mcd-Jobs des LogicalLinks.
	 * Die Liste wird einmal erstellt und danach wiederverwendet.
	 * 
	 * @return Liste der Job-Namen, die nicht modifiziert werden darf !
	 */
	@Override
	public List<String> getEcuComMcdJobNames() {
		// Passing false builds the lists only on the first call. The unmodifiable wrapper is a
		// view of the same list, so a later re-initialisation changes what an earlier caller sees.
		createEcuComMcdJobsNameList(false);
		return Collections.unmodifiableList(diagnosticJobNames);
	}
	
	@Override
	public IEcuComJob createEcuComJob(String jobName) throws EcuComException {
		LOG.info("Erstelle Job <"+jobName+">");
		
		boolean validParam = ((jobName != null) && (jobName.length() > 0));
		if (!validParam) {
			LOG.error("Argument <jobName> ist ungueltig fuer LogicalLink '"+getLogicalLinkName()+"'");
			throw new EcuComArgumentException("Argument <jobName> ist ungueltig.", 1001);
		}

		// create the job via producer (build-in)
		return createEcuComJobViaProducer(jobName);
	}
	
	@Override
	public List<String> getEcuComJobNames() {
		// A new one-element list is built on every call, so callers never share it.
		List<String> list = new ArrayList<String>();
		list.add(ReadECUIdentification2.class.getSimpleName());
		return Collections.unmodifiableList(list);
	}

	@Override
	protected void createEcuComMcdJobsNameList(boolean reInit) {

		// Skips the rebuild once the lists exist, unless the caller asks for re-initialisation.
		if(diagnosticJobNames != null && ! reInit) {
			return;
		}
		
		// Both lists are allocated together, so diagnosticEcfJobNames is non-null whenever
		// diagnosticJobNames is; the callers rely on this after calling this method.
		if(diagnosticJobNames == null) {
			diagnosticJobNames 		= new ArrayList<String>();
			diagnosticEcfJobNames 	= new ArrayList<String>();				
		}
		// Clearing first makes a re-initialisation replace the entries instead of appending
		// duplicates.
		diagnosticJobNames.clear();
		diagnosticEcfJobNames.clear();
		
		try {
			final MCDDbLogicalLink mcdDbLogicalLink = getMcdLogicalLink().getDbObject();
			
			final MCDDbLocation mcdDbLocation = mcdDbLogicalLink.getDbLocation();
			final MCDDbJobs mcdDbJobs = mcdDbLocation.getDbJobs();
			final String[] mcdJobNames = mcdDbJobs.getNames();
			
			for (int i = 0; i < mcdJobNames.length; i++) {
				String mcdDiagServiceName = mcdJobNames[i];

				diagnosticJobNames.add(mcdDiagServiceName);
			}
		}
		catch (MCDException ex) {
			LOG.error("Fehler bei der Erstellung der Liste der MCD-Jobs fuer LogicalLink '"+getLogicalLinkName()+"': "+CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			diagnosticJobNames.clear();
		}

		// restliche Jobs von EcuCom bereitstellen
		try {
			// getMethods returns every public method of the runtime class, inherited ones
			// included. Each name starting with "create" adds its remainder after the six-letter
			// prefix, for example createCheckTesterPresent gives CheckTesterPresent; an overloaded
			// create method would add the same name twice.
			Method[] methods = diagnosticMcdJobUDSProducer.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				String methodsName = methods[i].getName();
				if (methodsName.startsWith("create")){
					String serviceName = methodsName.substring(6);
					diagnosticJobNames.add(serviceName);
					diagnosticEcfJobNames.add(serviceName);
				}
			}
		} 
		catch (Exception e) {
			// On failure only the combined list is emptied; diagnosticEcfJobNames keeps whatever
			// was added before the exception.
			LOG.error("Fehler bei der Erstellung der EcuCom-Job-Liste: " + e.getMessage());
			diagnosticJobNames.clear();
		}
	}

	/**
	 * Fordert die Informationen zum geforderten Job an.
	 * Wenn Informationen nicht ermittelbar sind, wird <code>null</code> geliefert.
	 * 
	 * @param jobName Name des abzufragenden Jobs
	 * 
	 * @return Informationen zum geforderten Job
	 */
	@Override
	public IEcuComDiagObjectInformation getEcuComMcdJobInformation(String jobName) {
		try {
			// An invalid name gives null here, while the create methods throw for the same input.
			boolean validParam = ((jobName != null) && (jobName.length() > 0));
			if (!validParam) {
				LOG.error("Ungueltiges Argument <jobName> uebergeben fuer LogicalLink '"+getLogicalLinkName()+"'");
				return null;
			}
			
			final MCDDbJob mcdDbJob;
			EcuComDiagObjectInformation objectInfo;

			// die erweiterten Anforderungen
			if(diagnosticEcfJobNames == null) {
				// wenn noch keine erweiterten Jobs ermittelt worden sind, dann nun ermitteln
				createEcuComMcdJobsNameList(false);
			}
			// Producer names are checked first. For these jobs a job instance is created only to
			// read its short name, long name and description.
			if(diagnosticEcfJobNames.contains(jobName)) {
				// find successful and through build-in mechanism exists, so this will be served
				final IEcuComMcdJob job = createEcuComMcdJobViaProducer(jobName);
				objectInfo = new EcuComDiagObjectInformation(job.getShortName(), job.getLongName(), job.getDescription());
				return objectInfo;
			}

			// die ODX/MCD Anforderungen
			final MCDDbLogicalLink mcdDbLogicalLink = getMcdLogicalLink().getDbObject();
			final MCDDbLocation mcdDbLocation = mcdDbLogicalLink.getDbLocation();
			final MCDDbJobs mcdDbJobs = mcdDbLocation.getDbJobs();

			mcdDbJob = mcdDbJobs.getItemByName(jobName);
			objectInfo = new EcuComDiagObjectInformation(mcdDbJob);
			
			return objectInfo;
		}
		catch (MCDException ex) {
			LOG.error("Fehler bei Abfrage der Basisinformationen fuer den Job <"+jobName +">: "+CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			return null;
		}
	}

	/**
	 * Erzeugt einen MCD-Job fuer den LogicalLink, bevorzugt ueber den Producer (build-in),
	 * sonst ueber die ODX/MCD-Datenbasis.
	 * 
	 * @param jobName Name des anzufordernden Jobs
	 */
	@Override
	public IEcuComMcdJob createEcuComMcdJob(String jobName) throws EcuComException {
		LOG.info("Erstelle Job <"+jobName+">");

		try {
			// The argument exception is thrown inside the try, but only MCDException is caught, so
			// it reaches the caller unchanged with code 1001.
			boolean validParam = ((jobName != null) && (jobName.length() > 0));
			if (!validParam) {
				LOG.error("Argument <jobName> ist ungueltig fuer LogicalLink '"+getLogicalLinkName()+"'");
				throw new EcuComArgumentException("Argument <jobName> ist ungueltig.", 1001);
			}
			
			// first approach via producer (build-in), if applicable
			if(diagnosticEcfJobNames == null) {
				// wenn noch keine erweiterten Jobs ermittelt worden sind, dann nun ermitteln
				createEcuComMcdJobsNameList(false);
			}
			// Producer-backed names win over equally named database services. This is how
			// postGotoOnline's CheckTesterPresent request can be served by the producer.
			if(diagnosticEcfJobNames.contains(jobName)) {
				// find successful and through build-in mechanism exists, so this will be served
				return createEcuComMcdJobViaProducer(jobName);
			}
			
			// Otherwise the MCD logical link creates the primitive by name; the result is cast to
			// MCDJob and wrapped with this link as owner.
			final MCDJob mcdJob = (MCDJob) getMcdLogicalLink().createDiagComPrimitiveByName(jobName);
			
			return new EcuComMcdJob(this, mcdJob);
		}
		catch (MCDException ex) {
			LOG.fatal("Fehler bei der Erstellung eines MCD-Service/Jobs: "+CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3016);
		}
	}
		
	/**
	 * Turns a job name into a call of the producer's public no-argument method, for example
	 * "CheckTesterPresent" into createCheckTesterPresent(). Lookup and invocation failures all
	 * become EcuComProgramViolationException 1008; for an InvocationTargetException the cause
	 * thrown by the producer method is logged separately.
	 */
	private IEcuComMcdJob createEcuComMcdJobViaProducer(String jobName) throws EcuComException{
		final String createMethodName = "create" + jobName;
		LOG.info("Aufruf Producer-Methode <" + createMethodName + ">");
		final Object[] args = new Object[0];
		Class<?>[] paramTypes = new Class[0];
		Method createMethod = null;

		try {
			createMethod = diagnosticMcdJobUDSProducer.getClass().getMethod(createMethodName, paramTypes);
		} catch (SecurityException ex) {
			LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" + getLogicalLinkName() +"': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
		} catch (NoSuchMethodException ex) {
			LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" + getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
		}	
		try {
			return (IEcuComMcdJob) createMethod.invoke(diagnosticMcdJobUDSProducer, args);
		} catch (IllegalArgumentException ex) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" + getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
		} catch (IllegalAccessException ex) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" + getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
		} catch (InvocationTargetException ex) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" + getLogicalLinkName() + "': " + ex.getMessage());
			LOG.error("Ursache der InvocationTargetException : " + ex.getCause());
			throw new EcuComProgramViolationException(ex, 1008);
		}
	}

	/**
	 * Same reflective scheme as createEcuComMcdJobViaProducer, but on the job producer and with
	 * the result cast to IEcuComJob.
	 */
	private IEcuComJob createEcuComJobViaProducer(String jobName) throws EcuComException{
		final String createMethodName = "create" + jobName;
		LOG.info("Aufruf Producer-Methode <" + createMethodName + ">");
		final Object[] args = new Object[0];
		Class<?>[] paramTypes = new Class[0];
		Method createMethod = null;

		try {
			createMethod = diagnosticJobUDSProducer.getClass().getMethod(createMethodName, paramTypes);
		} catch (SecurityException ex) {
			LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" + getLogicalLinkName() +"': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
		} catch (NoSuchMethodException ex) {
			LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" + getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
		}	
		try {
			return (IEcuComJob) createMethod.invoke(diagnosticJobUDSProducer, args);
		} catch (IllegalArgumentException ex) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" + getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
		} catch (IllegalAccessException ex) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" + getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
		} catch (InvocationTargetException ex) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" + getLogicalLinkName() + "': " + ex.getMessage());
			LOG.error("Ursache der InvocationTargetException : " + ex.getCause());
			throw new EcuComProgramViolationException(ex, 1008);
		}
	}

	/**
	 * Fuehrt zusaetzliche Aktionen <b>VOR</b> der Ausfuehrung
	 * der allgemeinen Routine zum Aufbau der Kommunikation aus.
	 */
	@Override
	protected void preGotoOnline(String myLogicalLinkName) {
		// ComParams verarbeiten und ermitteln, ob Communication Control unterstuetzt wird
		comParams.processComParamSetting(myLogicalLinkName);
		// The boolean result is not used here; the call matters for the field it sets, which is
		// reset to false and becomes true only when a matching Communication Control type is
		// found.
		isSubSystemSupportingCommunicationControl();
		
	}

	/**
	 * Fuehrt zusaetzliche Aktionen <b>NACH</b> der Ausfuehrung
	 * der allgemeinen Routine zum Aufbau der Kommunikation aus.
	 * 
	 * @param myLogicalLinkName, Name des betroffenen Logicallinks
	 * 
	 * @return <code>false</code>, wenn ein nicht akzeptierter Fehler festgestellt wurde (Kommunikation soll gestoppt werden) <code>true</code> sonst
	 */
	@Override
	protected boolean postGotoOnline(String myLogicalLinkName) {
		// Failures while creating or running the Communication Control services are only logged;
		// they never make this method return false.
		if (isSubSystemSupportingCommunicationControlEnabled()) {
			LOG.info("isSubSystemSupportingCommunicationControl wird von "+myLogicalLinkName+" unterstützt");
			try {
				processCommunicationControlUDS = new ProcessCommunicationControlUDS(getManagedLink());
				processCommunicationControlUDS.performServicesForCommContr(true);
			} catch (EcuComException ex) {
				LOG.error("EcuComException" + ex.getMessage());
			}
		}
				
		/** Teste, ob das Steuergeraet die Kommunikation akzeptiert (Tester Present)
		 *
		 *  Als Test wird der Service-Job "CheckTesterPresent" verwendet!
		 */
		if (useTesterPresent()) {
			
			LOG.info("Teste UDS-Service");
			
			IEcuComMcdJob checkTesterPresent;
			try {
				// Goes through createEcuComMcdJob, so a producer create method for this name is
				// preferred over a database job of the same name. If the job cannot be created,
				// going online is refused by returning false.
				checkTesterPresent = createEcuComMcdJob("CheckTesterPresent");
			} catch (EcuComException e1) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "+e1.getMessage());
				LOG.error("Code = <"+e1.getEcfErrorCode()+"> Beschreibung = <"+e1.getEcfErrorCodeDescription()+">");
				LOG.error("Interner Job konnte nicht angefordert werden");
				return false;
			}
			// The job runs synchronously. Status 0 and status 4112 are both accepted; any other
			// status ends communication by returning false.
			checkTesterPresent.executeJobSync();
			if(checkTesterPresent.getJobStatusCode() != 0 && checkTesterPresent.getJobStatusCode() != 4112) {
				/* Tester Present wurde nicht beantwortet ==> Diagnosekommunikation kann nicht fortgesetzt werden */
				LOG.error("Tester Present wurde nicht beantwortet fuer LogicalLink '" + getLogicalLinkName() + "'!");
				return false;
			}
		} else {
			// With Tester Present disabled the ECU is assumed reachable and the method always
			// returns true.
			LOG.info("TesterPresent disabled -- assuming ECU '" + getLogicalLinkName() + "' is present!");
		}
		return true;
	}
	
	private boolean useTesterPresent() {
		final String tpHandling = comParams.getStringComParamX("CP_TesterPresentHandling");
		
		// Putting the constant first makes a null ComParam value return false instead of throwing;
		// the comparison is case-sensitive.
		return "Enabled".equals(tpHandling);
	}

	/** Fuehrt zusaetzliche Aktionen <b>VOR</b> der Ausfuehrung
	 *  der allgemeinen Routine zur Beendigung der Kommunikation aus.
	 */
	@Override
	protected void preStopComm(String myLogicalLinkName) {
		if (isSubSystemSupportingCommunicationControlEnabled()) {
			LOG.info("isSubSystemSupportingCommunicationControl wird von "+myLogicalLinkName+" unterstuetzt");
			try{
				// The object exists only if postGotoOnline created it, so this null check covers
				// links where Communication Control was not enabled when going online.
				if (processCommunicationControlUDS!=null){
					processCommunicationControlUDS.performServicesForCommContr(false);
				}
			}catch (EcuComException ex){
				LOG.error("EcuComException" + ex.getMessage());
			}
		}
	}

	/**
	 * No UDS-specific variant handling is needed; the hook is intentionally empty.
	 */
	@Override
	protected void doSpecialVariantHandling() throws EcuComException {
	}

	/**
	 * Liefert bei Bedarf die Liste der unterstuetzten ODX-DTCs des Steuergeraetes und speichert sie fuer die naechste
	 * Verwendung.
	 * 
	 * @return ODX-Liste der DTCs ggf. <code>null</code>
	 */
	public MCDDbDiagTroubleCodes getDbDTCs() {
		// Returns the cached list after the first successful lookup.
		if(dbDTCs != null) {
			return dbDTCs;
		}
		
		try {
			MCDDbLogicalLink mcdLL=getMcdLogicalLink().getDbObject();
			MCDDbLocation dbLocation=mcdLL.getDbLocation();
			MCDDbDiagTroubleCodes myDbDTCs=dbLocation.getDbDTCs(0,0);
			
			dbDTCs = myDbDTCs;
			return myDbDTCs;
		}
		catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Liefert <code>true</code>, wenn der Service Communication Control des Steuergeraetes einen ControlType
	 * mit erweiterter Adressinformation oder Subnetz-Routing anbietet, andernfalls <code>false</code>.
	 */
	public boolean isSubSystemSupportingCommunicationControl() {

		// Reads the ODX description of the Communication Control service step by step. Any lookup
		// failure or missing element yields false.
		MCDDbDiagServices dbDiagServices = null;
		MCDDbDiagService communicationControl = null;
		MCDDbRequest communicationControlRequest = null;
		MCDDbRequestParameters dbRequestParameters = null;
		MCDDbRequestParameter controlType = null;
		MCDTextTableElements controlTypes = null;
		// Stays -1 unless the text table count is read successfully.
		long numberOfControlTypes = -1;
		MCDTextTableElement currentControlType = null;
		MCDDbLocation dbLocationOfLogicalLink = null;
		
		// ODX-Shortnames
		String shortName = "DiagnServi_CommuContr";
		String paramControlType = "Param_ContrType";
		
		// Namen der auswaehlbaren VTs
		String controlTypeVt=null;
		String ENABLE_RX_AND_TX_WITH_ENHANCED_ADDRESS_INFORMATION = "Enable Rx And Tx With Enhanced Address Information";
		String ENABLE_SUBNET_ROUTING = "Enable Subnet Routing";
		
		LOG.trace("Entering isSubSystemSupportingCommunicationControl()");
		
		// Reset first, so every early return below leaves the shared flag false.
		isSubSystemSupportingCommunicationControl = false;

		// Zugriff auf ODX

		try {
			// Each ODX step (location, services, service, request, parameters, parameter) is
			// fetched separately, so the log names the exact step that failed.
			dbLocationOfLogicalLink = getMcdLogicalLink().getDbObject()
					.getDbLocation();
			dbDiagServices = dbLocationOfLogicalLink.getDbDiagServices();
		} catch (MCDException mcde) {
			LOG.fatal(mcde);
			return false;
		}

		try {
			communicationControl = dbDiagServices.getItemByName(shortName);
		} catch (MCDException mcde) {
			LOG.warn("Error getting DbDiagService with " + "SHORT-NAME \""
					+ shortName + "\"");
			LOG.fatal(mcde);
			return false;
		}

		// A service absent from the ODX data yields false, the same as a lookup error.
		if (communicationControl == null) {
			LOG.warn("DbDiagService \"" + shortName
					+ "\" seems to be eliminated on ");
			return false;
		}

		try {
			communicationControlRequest = communicationControl.getDbRequest();
		} catch (MCDException mcde) {
			LOG.warn("Error getting request of DbDiagService" + " \""
					+ shortName + "\" ...assuming false!");
			LOG.fatal(mcde);
			return false;
		}

		try {
			dbRequestParameters = communicationControlRequest
					.getDbRequestParameters();
		} catch (MCDException mcde) {
			LOG.warn("Error getting request parameters of DbDiagService" + " \""
					+ shortName + "\" ...assuming false!");
			LOG.fatal(mcde);
			return false;
		}

		try {
			controlType = dbRequestParameters
					.getItemByName(paramControlType);
		} catch (MCDException mcde) {
			LOG.warn("Error getting request parameter with " + "SHORT-NAME \""
					+ paramControlType + "\" ...assuming false!");
			LOG.fatal(mcde);
			return false;
		}

		// A service without the control-type parameter is treated as not supporting Communication
		// Control.
		if (controlType == null) {
			LOG.warn("DbDiagService" + " \""
					+ shortName + "\" does NOT contain a request parameter"
					+ " with SHORT-NAME \"" + paramControlType
					+ "\" ...assuming false!");
			return false;
		}

		// When the parameter has no text table, its keys are searched for the same two texts
		// instead.
		try {
			controlTypes = controlType.getTextTableElements();
		} catch (MCDException mcde) {
			// keine TextTable vorhanden: Keys des Parameters durchsuchen
			MCDValues mcdValues = null;
			try {
				mcdValues = controlType.getKeys();
				for(int t=0; t<mcdValues.getCount(); t++){
					MCDValue value = mcdValues.getItemByIndex(t);
					String key = "";
					// Only keys of data types 1 and 14 are converted to text; keys of any other
					// type keep the initial value and cannot match.
					if(value.getDataType()==1){
						key = value.getValueAsString();
					}
					else if(value.getDataType()==14){
						key = value.getUnicode2string();
					}
					if(key.equals(ENABLE_RX_AND_TX_WITH_ENHANCED_ADDRESS_INFORMATION)
							|| (key.equals(ENABLE_SUBNET_ROUTING))){
						LOG.info("Leaving isSubSystemSupportingCommunicationControl(), Found key: "+ key);
						isSubSystemSupportingCommunicationControl = true;
						return true;
					}
				}
				
			} catch (MCDException ex) {
				LOG.warn("Error getting key elements of request parameter "
						+ "\"" + paramControlType + "\" ...assuming false: "+CommonMcd.mkString(ex));
				LOG.fatal(CommonMcd.mkString(mcde));
				// A failure while reading the keys yields false, like every other lookup failure.
				return false;
			}
			
			// Reached when the keys were read but none matched; the original text table error is
			// then logged and the result is false.
			LOG.warn("Error getting text table elements of request parameter" + " \""
					+ paramControlType + "\" ...assuming false!");
			LOG.fatal(CommonMcd.mkString(mcde));
			return false;
		}

		try {
			numberOfControlTypes = controlTypes.getCount();
		} catch (MCDException mcde) {
			LOG.warn("Error getting number of text table elements of" + " request parameter \""
					+ paramControlType + "\" ...assuming false!");
			LOG.fatal(mcde);
			return false;
		}

		// Durchsuchen der Minimalanforderungen nach einem zulässigen ControlType
		for (int i=0; i<numberOfControlTypes; i++ ) {
			try {
				currentControlType = controlTypes.getItemByIndex(i);
			} catch (MCDException mcde) {
				LOG.warn("Error getting text table element with index" + " "
						+ i + " of request parameter " + "\""
						+ paramControlType + "\" ...assuming false!");
				LOG.fatal(mcde);
				return false;
			}

			try {
				controlTypeVt = currentControlType.getLongName();
			} catch (MCDException mcde) {
				LOG.warn("Error getting VT of text table element with index" + " "
						+ i + " of request parameter \""
						+ paramControlType + "\" ...assuming false!");
				LOG.fatal(mcde);
				return false;
			}
			
			if((controlTypeVt.equals(ENABLE_RX_AND_TX_WITH_ENHANCED_ADDRESS_INFORMATION))
					|| (controlTypeVt.equals(ENABLE_SUBNET_ROUTING))){
				LOG.info("Leaving isSubSystemSupportingCommunicationControl(), Found controlType: "+ controlTypeVt);
				isSubSystemSupportingCommunicationControl = true;
				return true;
			}
		}
		LOG.trace("Leaving isSubSystemSupportingCommunicationControl()");
		// No element matched, so the flag keeps the false set at the start.
		return false;
	}
}
