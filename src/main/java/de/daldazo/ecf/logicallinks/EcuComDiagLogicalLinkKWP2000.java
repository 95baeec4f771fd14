package de.daldazo.ecf.logicallinks;

import asam.d.MCDDbLogicalLink;
import asam.d.MCDException;
import asam.d.MCDRequest;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDStartCommunication;
import asam.d.MCDStopCommunication;
import asam.d.MCDValue;

import de.daldazo.ecf.EcuComLLHandler;
import de.daldazo.ecf.internal.ComParam;
import de.daldazo.ecf.jobs.kwp2000.EcuComJobProducerKWP2000;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.services.kwp2000.EcuComServiceProducerKWP2000;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComCommunicationException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.Service22AvailabilityState;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * KWP2000 logical link class
 * 
 */
public class EcuComDiagLogicalLinkKWP2000 extends AbstractEcuComDiagLogicalLink {

	private final EcuComServiceProducerKWP2000 diagnosticServiceKWP2000Producer;
	private List<String> ecuComServiceNames;
	
	private final EcuComJobProducerKWP2000 diagnosticJobKWP2000Producer;
	private List<String> ecuComJobNames;

	/**
	 * Stays -1 until setSaeErrorTableUsage is called.
	 */
	private int saeErrorTableUsage = -1;

	// Default-Wert
	private byte diagnosticSession = (byte) 0x0;
	/**
	 * One Service22 helper per link, created in the constructor and never replaced;
	 * getService22AvailabilityState delegates to it with this link.
	 */
	private final KWP2000Service22 s22;
	private int actuatorEndCode;

	private List<Integer> ecuCompoundAddresses = new ArrayList<Integer>();
	/**
	 * 0xFFFFFFFF is -1 as an int; it stays so until setActCompoundAddress is called.
	 */
	private int actCompoundAddress = 0xFFFFFFFF;
	
	private static final Log LOG = LogFactory.getLog( EcuComDiagLogicalLinkKWP2000.class );

	private int lastServiceID;
	private int lastResponseID;

	/**-------------------- Konstruktoren und Initialisierung --------------------*/

	/** Konstruktor
	 * 
	 * @param mcdServer MCD-Server
	 * @param logicalLinkName Name des LogicalLinks
	 * @param llHandler Handler des LogicalLinks
	 */
	public EcuComDiagLogicalLinkKWP2000(@Nonnull final IEcuComMcdServer mcdServer, @Nonnull final String logicalLinkName,
			@Nonnull EcuComLLHandler llHandler) throws EcuComException
	{
		
		super(mcdServer, logicalLinkName, Option.<String> none(), llHandler);

		s22 = new KWP2000Service22();
		actuatorEndCode = 0;
		
		diagnosticServiceKWP2000Producer = new EcuComServiceProducerKWP2000(this);
		diagnosticJobKWP2000Producer = new EcuComJobProducerKWP2000(this, llHandler);

		// The name lists are built by reflection over the producers, so both producers must exist
		// before these two calls; the job list also reads the database location of the logical
		// link that super() set up.
		createEcuComServicesNameList();
		createEcuComJobsNameList();
	}

	
	/**-------------------- MCD-Jobs und MCD-Services im LogicalLink --------------------*/

	/** Diese Methode hat bei KWP2000 keine Funktion!
	 * @return leere Liste
	 */
	@Override
	public List<String> getEcuComMcdJobNames() {
		// leere Liste der Job-Namen (Rückgabe)
		List<String> emptyList = new ArrayList<String>();
		
		return Collections.unmodifiableList(emptyList);
	}

	/** Diese Methode hat bei KWP2000 keine Funktion!
	 * @return null
	 */
	@Override
	public de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation getEcuComMcdJobInformation(String jobName)
	{
		return null;
	}

	/** Diese Methode hat bei KWP2000 keine Funktion!
	 * @throws EcuComException immer, da MCD-Jobs nicht verfuegbar sind
	 */
	@Override
	public IEcuComMcdJob createEcuComMcdJob(String jobName) throws EcuComException {
		
		
		
		throw new EcuComProgramViolationException("MCD-Jobs sind fuer KWP2000 nicht verfuegbar.",
			1008);
	}

	/** Diese Methode hat bei KWP2000 keine Funktion!
	 * @return leere Liste
	 */
	@Override
	public List<String> getEcuComMcdServiceNames() {
		// leere Liste der Service-Namen (Rückgabe)
		List<String> emptyList = new ArrayList<String>();
		
		return Collections.unmodifiableList(emptyList);
	}

	/** Diese Methode hat bei KWP2000 keine Funktion!
	 * @return null
	 */
	@Override
	public de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation getEcuComMcdServiceInformation(
			String serviceName) {
		
		return null;
	}


	/** Diese Methode hat bei KWP2000 keine Funktion!
	 * @throws EcuComException immer, da MCD-Services nicht verfuegbar sind
	 */
	@Override
	public IEcuComMcdService createEcuComMcdService(String serviceName) throws EcuComException {
	
		throw new EcuComProgramViolationException("MCD-Services sind fuer KWP2000 nicht verfuegbar.",
		1008);
	}

	
	/**-------------------- Liste aller verfügbaren KWP2000-Jobs im LogicalLink --------------------*/

	/** Diese Methode gibt die bei der Initialisierung ermittelten Job-Namen zurueck.
	 * @return Liste aller verfügbaren Jobs im LogicalLink
	 */
	@Override
	public List<String> getEcuComJobNames() {
		
		// After construction the list is never null; callers get a read-only view of it.
		return Collections.unmodifiableList(ecuComJobNames);
	}

	
	/** Diese Methode ermittelt die verfuegbaren Job-Namen: bei EDIABAS-Anbindung eine feste
	 * Liste, sonst alle Produzenten-Methoden.
	 * Alle als verfügbar erkannten Job-Namen werden in der Liste <i>ecuComJobNames</i> abgelegt.
	 *
	 */
	private void createEcuComJobsNameList() {
		
		// Liste der Job-Namen
		ecuComJobNames = new ArrayList<String>();
		ecuComJobNames.clear();

		try{
			MCDDbLogicalLink mcdDbLogicalLink = getMcdLogicalLink().getDbObject();
			int locationType = mcdDbLogicalLink.getDbLocation().getType();
			
			// 259: Location-Typ der EDIABAS-Anbindung
			if (locationType == 259) {
				// In this branch the names are fixed and not checked against the producer.
				// createEcuComJob still looks up "create" + name, so a listed name without a
				// matching producer method ends in NoSuchMethodException and code 1008.
				ecuComJobNames.add("BasicSetting2");
				ecuComJobNames.add("BasicSetting3");
				ecuComJobNames.add("ClearDiagnosticInformation");
				ecuComJobNames.add("ReadDTC");
				ecuComJobNames.add("ReadDTCSAE");
				ecuComJobNames.add("ReadDTCEnvironmentalConditions");
				ecuComJobNames.add("ReadECUIdentification");
				ecuComJobNames.add("ReadECUIdentification2");
				ecuComJobNames.add("ReadECUExtendedIdentification");
				ecuComJobNames.add("ReadVehicleManufacturerECUHardwareNumber");
				ecuComJobNames.add("ReadMeasurementValueBlock");
				ecuComJobNames.add("ReadMeasurementValueBlock2");
				ecuComJobNames.add("SupportedFunctions");
			} else {
				// Get the methods supported by the producer class
				Method[] methods = this.diagnosticJobKWP2000Producer.getClass().getMethods();
				for( int i=0; i<methods.length; i++ ) {
					String methodsName = methods[i].getName();
					// Only public methods whose names start with "create" count, including
					// inherited ones; getMethods() never returns private or protected ones.
					if (methodsName.startsWith("create")) {
						// remove create from name and put name in the list of job names
						String serviceName = methodsName.substring(6);
						ecuComJobNames.add(serviceName);
					}
				}
			}
	     }
	     catch( MCDException e ) {
				LOG.error("Fehler bei der Erstellung der EcuCom-Job-Liste fuer LogicalLink '" +
						this.getLogicalLinkName() + "': " + CommonMcd.mkString(e));
				this.setLastError(new EcuComDiagError(e));
		     // On any failure the list is left empty rather than partly filled, so every later
		     // createEcuComJob call fails with 1001 "nicht vorhanden".
		     ecuComJobNames.clear();
		} catch( Exception e ) {
			LOG.error("Fehler bei der Erstellung der EcuCom-Job-Liste fuer LogicalLink '" +
					this.getLogicalLinkName() + "'");
			ecuComJobNames.clear();
		}

	}

	/** Diese Methode erstellt basierend auf dem Job-Namen das entspechende Job-Objekt.
	 * @param  jobName Name des Job-Objektes
	 * @return neu erstelltes Job-Objekt
	 */
	@Override
	public IEcuComJob createEcuComJob(String jobName) throws EcuComException {
		
		boolean validParam = (jobName != null) && (jobName.length() > 0);
		if (!validParam) {
			LOG.error("Argument <jobName> ist ungueltig fuer LogicalLink '" +
					this.getLogicalLinkName() + "'");
		     throw new EcuComArgumentException("Argument <jobName> ist ungueltig.",
		    		 1001);
		}
	    List<String> ecuComJobs = getEcuComJobNames();
	    // Only names from the job list reach reflection, so an arbitrary string can never invoke
	    // some other public create method of the producer.
	    if( !ecuComJobs.contains(jobName))
	    {
			LOG.error("EcuCom-Job nicht vorhanden <" + jobName + "> fuer LogicalLink '" +
					this.getLogicalLinkName() + "'");
			throw new EcuComArgumentException("EcuCom-Job nicht vorhanden <" + jobName + ">.",
					 1001);
	    }

		// Bilde Namen der Producer-Methode
		String createMethodName = "create" + jobName;
	     LOG.info("Aufruf Producer-Methode <" + createMethodName + ">");
	     LOG.info("Variant = <" + getVariant() + ">");

	     // no parameter
	     Object[] args = new Object[0];
	     // Producer methods are looked up with no parameters; a create method that takes arguments
	     // is listed but never found here.
	     Class<?>[] paramTypes = new Class[0];

	     Method createMethod = null;
	     try {
	    	 createMethod = this.diagnosticJobKWP2000Producer.getClass().getMethod(createMethodName, paramTypes);
	     } catch( SecurityException ex ) {
			LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" +
					this.getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
	     } catch( NoSuchMethodException ex ) {
				LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" +
						this.getLogicalLinkName() + "': " + ex.getMessage());
				throw new EcuComProgramViolationException(ex, 1008);
	     }

	     try {
		    	 return (IEcuComJob) createMethod.invoke(this.diagnosticJobKWP2000Producer, args);
	     } catch( IllegalArgumentException ex ) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
					this.getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
	     } catch( IllegalAccessException ex ) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
					this.getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
	     } catch( InvocationTargetException ex ) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
					this.getLogicalLinkName() + "': " + ex.getMessage());
			LOG.error("Ursache der InvocationTargetException : " + ex.getCause());
			throw new EcuComProgramViolationException(ex, 1008);
	     }
	}

	/**-------------------- Liste aller verfügbaren Services im LogicalLink --------------------*/

	/** Diese Methode gibt die bei der Initialisierung ermittelten Service-Namen zurueck.
	 * @return Liste aller verfügbaren Services
	 */
	@Override
	public List<String> getEcuComServiceNames() throws EcuComException {
		// The list is set in the constructor, so the exception can only occur if this runs before
		// that.
		if( ecuComServiceNames != null )
			return Collections.unmodifiableList(ecuComServiceNames);
		else {
			throw new EcuComProgramViolationException("Keine Liste der verfuegbaren Services verfuegbar.",
						1000);
		}

	}

	
	/** Diese Methode scannt alle verfuegbaren Produzenten-Methoden durch.
	 * Alle als verfügbar erkannten Service-Namen werden in der Liste <i>ecuComServiceNames</i> abgelegt.
	 *
	 */
	private void createEcuComServicesNameList() {
		
		// Liste der Service-Namen
		ecuComServiceNames = new ArrayList<String>();
		ecuComServiceNames.clear();

		try {
			// Get the methods supported by the producer class
			Method[] methods = this.diagnosticServiceKWP2000Producer.getClass().getMethods();
			for( int i=0; i<methods.length; i++ ) {
				String methodsName = methods[i].getName();
				if (methodsName.startsWith("create")) {
					// remove create from name and put name in the list of service names
					String serviceName = methodsName.substring(6);
					ecuComServiceNames.add(serviceName);
				}
			}
        } catch( Exception e ) {
			LOG.error("Fehler bei der Erstellung der EcuCom-Service-Liste fuer LogicalLink '" +
					this.getLogicalLinkName() + "'");
			// On failure the list is empty, so every createEcuComService call fails with 1001.
			ecuComServiceNames.clear();
        }
	}
	
	/** Diese Methode erstellt basierend auf dem Service-Namen das entspechende
	 * Service-Objekt.
	 * @param  serviceName Name des Service-Objektes
	 * @return neu erstelltes Service-Objekt
	 */
	@Override
	public IEcuComService createEcuComService(String serviceName) throws EcuComException {

		boolean validParam = (serviceName != null) && (serviceName.length() > 0);
		if (!validParam) {
			LOG.error("Argument <serviceName> ist ungueltig fuer LogicalLink '" +
					this.getLogicalLinkName() + "'");
		     throw new EcuComArgumentException("Argument <serviceName> ist ungueltig.",
		    		 1001);
		}
	    List<String> ecuComServices = getEcuComServiceNames();
	    if( !ecuComServices.contains(serviceName))
	    {
			LOG.error("Argument <serviceName> existiert nicht fuer LogicalLink '" +
					this.getLogicalLinkName() + "'");
			throw new EcuComArgumentException("Argument <serviceName> existiert nicht.",
					 1001);
	    }

		// Bilde Namen der Producer-Methode
		String createMethodName = "create" + serviceName;

	    // no parameter
	    Object[] args = new Object[0];
	    Class<?>[] paramTypes = new Class[0];

	    Method createMethod = null;
	    try {
	    	 createMethod = this.diagnosticServiceKWP2000Producer.getClass().getMethod(createMethodName, paramTypes);
	    } catch( SecurityException ex ) {
	    	LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" +
	    			this.getLogicalLinkName() + "': " + ex.getMessage());
	    	throw new EcuComProgramViolationException(ex, 1008);
	    } catch( NoSuchMethodException ex ) {
			LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" +
					this.getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
	    }

	    try {
	    	return (IEcuComService) createMethod.invoke(this.diagnosticServiceKWP2000Producer, args);
	    } catch( IllegalArgumentException ex ) {
	    	LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
	    			this.getLogicalLinkName() + "': " + ex.getMessage());
	    	throw new EcuComProgramViolationException(ex, 1008);
	    } catch( IllegalAccessException ex ) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
					this.getLogicalLinkName() + "': " + ex.getMessage());
			throw new EcuComProgramViolationException(ex, 1008);
	    } catch( InvocationTargetException ex ) {
			LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
					this.getLogicalLinkName() + "': " + ex.getMessage());
			LOG.error("Ursache der InvocationTargetException : " + ex.getCause());
			throw new EcuComProgramViolationException(ex, 1008);
	    }
	}

	
	/**-------------------- ECUJob: Neu-Initialisierung des Logical Links --------------------*/

	/** Diese Methode ist eine Abbreviatur!
	 * 	void reopenLogicalLink(int timeToSleepInMs)
	 * @throws EcuComException
	 */
	public void reopenLogicalLink() throws EcuComException {
		// Reopen without a pause after close.
		reopenLogicalLink( 0 );
	}
	
	
	/** Diese Methode führt eine Neu-Initialisierung des Logical Links durch:
	 * StopCommunication, Close, Open und Gotoonline.
	 * Anschliessend werden die ComParams gemaess der zwischengespeicherten Werte
	 * gesetzt und nach dem StartCommunication wird der Ziel-Status
	 * <i>Communication</i> geprueft.
	 * @param timeToSleepInMs Wartezeit (in ms) nach <i>McdLogicalLink close</i>
	 * @throws EcuComException
	 */
	public void reopenLogicalLink(int timeToSleepInMs) throws EcuComException {

		LOG.info("==================== RE-OPEN LOGICAL LINK ====================");
		
		try {
			LOG.info("reopenLogicalLink... state =" + getMcdStateOfLL());

			// Failures of stop and close are only logged, so a reopen also works when the link is
			// already stopped or closed. Only open, gotoOnline and start are fatal.
			try {
				LOG.info("createDiagComPrimitiveByType eMCDSTOPCOMMUNICATION");
				LOG.info("vor stopCom       state =" + getMcdStateOfLL());
				// 1202: eMCDSTOPCOMMUNICATION
				MCDStopCommunication stopCom = (MCDStopCommunication) getMcdLogicalLink().createDiagComPrimitiveByType(
						1202);
				LOG.info("stopCom.executeSync" );
				stopCom.executeSync();
				getMcdLogicalLink().removeDiagComPrimitive(stopCom);
			} catch (MCDException e) {
				LOG.error("StopComm konnte nicht ausgeführt werden fuer LogicalLink '" +
						this.getLogicalLinkName() + "': " + CommonMcd.mkString(e));
			}
			LOG.info("nach stopCom      state =" + getMcdStateOfLL());
			
			LOG.info("mcdLogicalLink.close");
			try {
				this.closeMcdLogicalLink();
			} catch (MCDException e) {
				LOG.error("LogicalLink konnte nicht geschlossen werden fuer LogicalLink '" +
						this.getLogicalLinkName() + "': " + CommonMcd.mkString(e));
			}
			
			// Optionale Pause nach dem Link-Close
			if (timeToSleepInMs > 0) {
				FrameworkUtils.sleep(timeToSleepInMs);
			}
			
			LOG.info("mcdLogicalLink.open");
			getMcdLogicalLink().open();
			LOG.info("mcdLogicalLink.open -> ready");

			LOG.info("mcdLogicalLink.gotoOnline");
			getMcdLogicalLink().gotoOnline();
			LOG.info("mcdLogicalLink.gotoOnline -> ready");
			
			
			// Wiederherstellen der zwischengespeicherten ComParams.
			LOG.info("McdComParams wiederherstellen");
			List<ComParam> comParams = this.comParams.getComParamList();
			for ( int i = 0; i < comParams.size(); i++) {
				ComParam c = comParams.get(i);
				LOG.info("Wiederhergestellter ComParam " + i + " " + c.getName());
				// Typ 1: String, 2: Uint32, 3: Bytefield
				if (c.getType() == 1) {
					this.comParams.setStringComParamX(c.getName(), c.getStringValue());
				} else if (c.getType() == 2) {
					this.comParams.setUint32ComParamX(c.getName(), c.getIntValue());
				} else if (c.getType() == 3) {
					this.comParams.setBytefieldComParamX(c.getName(), c.getByteFieldValue());
				}
			}
			
			// 1201: eMCDSTARTCOMMUNICATION
			MCDStartCommunication startCom = (MCDStartCommunication) getMcdLogicalLink().createDiagComPrimitiveByType(
					1201);

			LOG.info("mcdLogicalLink.startCom");
			MCDResult mcdResult;
			try {
				mcdResult = startCom.executeSync();
			} finally {
				getMcdLogicalLink().removeDiagComPrimitive(startCom);
			}
			if( mcdResult.hasError())
			{
				LOG.error("Fehler beim Starten der Kommunikation fuer LogicalLink '" +
						this.getLogicalLinkName() + "'");
				throw new EcuComCommunicationException("eMCDSTARTCOMMUNICATION gescheitert", 
						2001);
			}
			
			// 772: eMCDCOMMUNICATION
			if (getMcdStateOfLL() != 772) {
				LOG.error("Wechsel in LogicalLink-Zustand COMMUNICATION ist fehlgeschlagen");
				closeMcdLogicalLink();
				throw new EcuComCommunicationException("LogicalLink ist nicht im Zustand COMMUNICATION",
						2003);
			}
			LOG.info("==================== LOGICAL LINK communicating ====================");
		} catch (MCDException ex) {
			LOG.error("Fehler bei Re-Initialisierung des LogicalLinks '" + this.getLogicalLinkName() + "': " +
					CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex,
					3014);
		}
	}
	
	/*------------------------- LogicalLink -----------------------------*/

	/** Diese Methode wird kurz vor dem Aufbau der Kommunikation gerufen.
	 * Hier sollten spezifische Einstellungen der CPs durchgefuehrt werden.
	 * @param myLogicalLinkName Name des LogicalLinks
	 */
	@Override
	protected void preGotoOnline(String myLogicalLinkName) {
		
		// Only the CAN link names get link-specific ComParam settings; KWP2000KLINE links go
		// online with the values already set.
		if (myLogicalLinkName.endsWith("KWP2000CAN20") ||
			myLogicalLinkName.endsWith("KWP2000CAN16")) {
			comParams.processComParamSetting(myLogicalLinkName);
		}
	};

	/** Diese Methode wird direkt nach dem Aufbau der Kommunikation gerufen.
	 * Sie setzt die Diagnose-Session zurueck.
	 * @param myLogicalLinkName Name des LogicalLinks
	 */
	@Override
	protected boolean postGotoOnline(String myLogicalLinkName) {
			// A fresh connection starts without a cached session, so the stored session is reset
			// to 0 each time the link goes online. Always returns true.
			diagnosticSession = 0;

		return true; 
	};

	/** Diese Methode wird vor dem Beenden der Kommunikation gerufen.
	 * Bei KWP2000 hat sie keine Funktion.
	 * @param myLogicalLinkName Name des LogicalLinks
	 */
	@Override
	protected void preStopComm(String myLogicalLinkName) {
	};

	/*** -------------------- Variantenerkennung --------------------****/
	/** Diese Methode fuehrt die Variantenerkennung ohne Initialisierung
	 * der Basisvariante durch.
	 */
	@Override
	public void doVariantSelection() throws EcuComException {
		
		doVariantSelection(false);
	}
	
	/** Diese Methode fuehrt die Variantenerkennung abhaengig vom Typ des LogicalLinks durch.
	 * @param initBaseVariant initialisiert vorher die Variantenliste; die Erkennung
	 *        wird dann nicht als abgeschlossen markiert.
	 */
	@Override
	protected void doVariantSelection(boolean initBaseVariant) throws EcuComException {
		
		try {
			// An MCDException from initVariantList aborts with 3015 before any detection runs.
			if (initBaseVariant) {
				initVariantList();
			}
		} catch (MCDException ex) {
			LOG.error("Fehler bei Variantenerkennung KWP2000 fuer LogicalLink '" +
					this.getLogicalLinkName() + "': " + CommonMcd.mkString(ex));
		     throw EcuComMcdExceptionFactory.createEcuComMcdException(ex,
		    		 3015);
		}
		
		String variant = null;
		
		// The detection routine is chosen by the suffix of the link name. Any other suffix leaves
		// the variant null.
		if (this.getLogicalLinkName().endsWith("KWP2000KLINE")) {
			variant = KWP2000VariantDetection.variantSelectionKWP2000KLINE(this, initBaseVariant);
		} else if (this.getLogicalLinkName().endsWith("KWP2000CAN16")) {
			variant = KWP2000VariantDetection.variantSelectionKWP2000CAN16(this, initBaseVariant);
		} else if (this.getLogicalLinkName().endsWith("KWP2000CAN20")) {
			variant = KWP2000VariantDetection.variantSelectionKWP2000CAN20(this, initBaseVariant);
		}
		
		this.setVariant(variant);
		if (this.getVariant() == null) {
			// After this method the variant is never null; "??????" marks that no variant was
			// detected.
			this.setVariant("??????");
		}
		// A run with initBaseVariant set never marks the selection as done, so a later plain run
		// is still needed.
		if (!initBaseVariant) {
			variantSelectionDone = true;
		}
		
		LOG.info("doVariantSelection: VARIANT = <" + this.getVariant() + "> fuer LogicalLink '" +
				this.getLogicalLinkName() + "'");
	}
	
	@Override
	protected void doSpecialVariantHandling() throws EcuComException {	
	}

	/**-------------------- Interne Hilfsmethoden --------------------*/
	
	public int getActuatorEndCode() {
		return actuatorEndCode;
	}

	
	public void setActuatorEndCode(int actuatorEndCode) {
		this.actuatorEndCode = actuatorEndCode;
	}
	
	public byte getDiagnosticSession() {
		return diagnosticSession;
	}
	
	public void setDiagnosticSession(byte diagnosticSession) {
		this.diagnosticSession = diagnosticSession;
	}

	public int getSaeErrorTableUsage() {
		return saeErrorTableUsage;
	}

	public void setSaeErrorTableUsage(int saeErrorTableUsage) {
		this.saeErrorTableUsage = saeErrorTableUsage;
	}

	/**
	 * Returns the stored list itself, so changes by the caller affect this link. The setter stores
	 * the given reference in the same way.
	 */
	public List<Integer> getEcuCompoundAddresses() {
		return ecuCompoundAddresses;
	}
	public void setEcuCompoundAddresses(
			List<Integer> ecuCompoundAddresses) {
		this.ecuCompoundAddresses = ecuCompoundAddresses;
	}
	
	public int getActCompoundAddress() {
		return actCompoundAddress;
	}
	public void setActCompoundAddress(int actCompoundAddress) {
		this.actCompoundAddress = actCompoundAddress;
	}
	
	/**
	 * set the request PDU of the stopCom service
	 * 
	 * @param stopCom the stopCom service
	 */
	@Override
	protected void doStopCom(MCDStopCommunication stopCom){
		// Replaces the request PDU with the single stop byte. If that fails it is only logged, and
		// stopCom keeps its previous PDU.
		try
		{
			MCDRequest request = stopCom.getRequest();
	    	MCDValue requestValue = request.getPDU();
			byte[] stopComByte = new byte[1]; // Stop Communication Byte
			stopComByte[0] = (byte) 0x82;
	    	requestValue.setBytefield(stopComByte);
	    	request.enterPDU(requestValue);
		}
		catch( MCDException e ) {
			LOG.error("Setting stopCom failed for LogicalLink '" +
					this.getLogicalLinkName() + "': " + CommonMcd.mkString(e));
		}
	}

	/** Diese Methode analysiert die Antwort des Steuergeraet beim Senden des
	 * StartCommunication-Telegrammes und gibt die Bytes der letzten Antwort zurueck.
	 * @param mcdResult Ergebnis des StartCommunication-Service
	 * @return Antwort des Steuergeraetes oder null
	 */
	@Override
	protected byte [] analyseStartCommResult(MCDResult mcdResult) {
		byte[] resp = null;

		try {
			MCDResponses mcdResponses = mcdResult.getResponses();
			long numberOfResponses = mcdResponses.getCount();
			// Every response is logged, but only the bytes of the last one are kept. The result is
			// null if there are no responses or if the first read fails. If a later read fails,
			// the bytes of the previous response are returned.
			for ( int i = 0; i < numberOfResponses; i++) {
				MCDResponse mcdResponse = mcdResponses.getItemByIndex(i);
				MCDValue mcdValueResponse = mcdResponse.getResponseMessage();
				LOG.info("PDU:" + mcdValueResponse.getValueAsString());
				resp = mcdValueResponse.getBytefield();
			}
		} catch (MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
		}
		return resp;
	}

	
	public int getLastServiceID() {
		return lastServiceID;
	}

	
	public void setLastServiceID(int lastServiceID) {
		this.lastServiceID = lastServiceID;
	}

	
	public int getLastResponseID() {
		return lastResponseID;
	}

	
	public void setLastResponseID(int lastResponseID) {
		this.lastResponseID = lastResponseID;
	}
	
	public KWP2000Service22 getS22() {
		return s22;
	}
	

    /* (non-Javadoc)
	 * @see de.daldazo.ecf.logicallinks.AbstractEcuComDiagLogicalLink#getService22AvailabilityState()
	 */
	@Override
	public Service22AvailabilityState getService22AvailabilityState() {
		return s22.getService22AvailabilityState(this);
	}

	@Override
	public String getOdxFileVersion() {
		
		return "";
	}
	
}
