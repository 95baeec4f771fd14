package de.daldazo.ecf.scheduler;

import asam.d.MCDDbJob;
import asam.d.MCDDbJobs;
import asam.d.MCDDbLocation;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbParameter;
import asam.d.MCDDbRequestParameters;
import asam.d.MCDException;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.services.uds.ProcessCommunicationControlUDS;
import de.daldazo.ecf.utils.LogicalLinkUtils;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Klasse kapselt die Verwaltung der LogicalLinks innerhalb des EcuComDispatchers.
 *
 */
public class EcuComSchedulerLogicalLink {

	/**
	 * Logger shared by all instances. Failures in open and the fingerprint write are logged here
	 * and not thrown, so the log is the only trace of them.
	 */
	protected static final Log LOG = LogFactory.getLog(EcuComSchedulerLogicalLink.class);
	
	/**
	 * Initialisierungs-Job
	 */
	private static final String MCD_JOB_START_COMMUNICATION = "SinglJob_StartCommu";
	private static final String MCD_JOB_WRITE_FINGERPRINT = "SinglJob_WriteFinge";
	
	
	private static final String IPA_REPAI_SHOP_CODE_OR_TESTE_SERIAL_NUMBER = "IPA_RepaiShopCodeOrTesteSeriaNumbe";
	private static final String IPA_PROGR_DATE = "IPA_ProgrDate";
	private static final String IPA_FINGETYPE = "IPA_FingeType";  
	private static final String VALUE_FINGETYPE = "F199/F198 programming date and repair shop code";
	
	private static final String PARAM_IMPOR_NB = "Param_ImporNumbe";
	private static final String PARAM_DEVICE_NB = "Param_VWDevicNumbe";
	private static final String PARAM_WS_NB = "Param_WorksNumbe";

	private static final String PARAM_YEAR = "Param_Year";
	private static final String PARAM_MONTH = "Param_Month";
	private static final String PARAM_DAY = "Param_Day";
	
	// der Name des LogicalLinks, mit dem diese Instanz verknuepft ist
	private String logicalLinkName = "";
	// der ECU-Name, mit dem dieser LogicalLink verknuepft ist
	private String ecuName = "";
	// der Status des letzten echten Verbindungsversuches
	private boolean successOfLastAttempt = false;
	// Fehlercode der zuletzt geworfenen Exception
	private int ecfErrorCode = 0;
	// merkt sich den ECU-LLHandler
	private final IEcuComLLHandler llHandler;
	// merkt sich den LogicalLink selbst
	private IManagedLogicalLink diagLogicalLink = null;
	// merkt sich die zugehuerenden Jobs
	private List<IEcuComInternalJob> relatedJobs = null;
	
	
	/**
	 * All three arguments are required; any null fails with code 1001. Both names are trimmed once
	 * here, so the "" checks in open() treat blank names as unset.
	 */
	public EcuComSchedulerLogicalLink(IEcuComLLHandler llHandler, String sLLName, String sEcuName) throws EcuComArgumentException {
		if (llHandler != null &&
			sLLName != null &&
			sEcuName != null) {
			// Synchronized list, but iteration still needs an explicit lock on the list. The
			// blocks below therefore lock the list object itself rather than this instance.
			this.relatedJobs = Collections.synchronizedList(new ArrayList<IEcuComInternalJob>());
			this.llHandler = llHandler;
			this.logicalLinkName = sLLName.trim();
			this.ecuName = sEcuName.trim();
		} else {
			throw new EcuComArgumentException("Ungueltiges Argument wurde dem EcuComSchedulerLogicalLink-Konstruktor uebergeben (null).",
					1001);
		}		
	}
	
	
	/**
	 * Baut eine Verbindung mit einem MCD-LogicalLink auf. Der Name des LL wird
	 * dabei zum einen aus der uebergebenen Job-Instanz ermittelt. Zum anderen 
	 * kann er ueber die Protokoll-Reihenfolge des Jobs vorgegeben
	 * werden. Oder aber der LL wird ueber den ECU-Namen ermittelt.
	 *  
	 * @param job der Job, auf den hin der LogicalLink geoeffnet werden soll
	 * @return 0 bei erfolgreichem Oeffnen des LogicalLinks, -1 bei Fehlschlag
	 */
	public int open(IEcuComInternalJob job, RuleLists ruleLists) {
		// Returns 0 or -1. ecfErrorCode is reset first so a code from an earlier call does not
		// survive a later success or non-exception failure.
		int result = 0;
		this.ecfErrorCode = 0;
		String ecuOrLLName = "";
		
		try {	
			// A special-protocol job with a non-empty protocol order fixes the link name to its
			// first entry. Otherwise the job derives it from the current ECU name, which must not
			// return null because of trim().
			if (job.isSpecialDiagProtocolJob() &&
    			job.getProtocolOrder() != null &&
    			job.getProtocolOrder().length > 0) {
				this.logicalLinkName = job.getProtocolOrder()[0].trim();
			} else {
				this.logicalLinkName = job.getNeededLogicalLinkName(this.getEcuName()).trim();
			}
			// A new link is opened only if none exists or the existing one has stopped
			// communicating. A live link is reused and only gets variant selection below.
			if (this.diagLogicalLink == null ||
					!this.diagLogicalLink.isCommunicating()) {
				List<IProtocolRule> prList;
				// Branch order matters. Special jobs go by ECU name with the protocol order, then
				// by link name, then by ECU name. If both names are empty, no open is attempted
				// and the old link (or null) is evaluated below.
				if (job.isSpecialDiagProtocolJob() && !"".equals(this.ecuName)) {
					ecuOrLLName = this.ecuName;
					prList = ruleLists.getEcuProtocolRules(ecuOrLLName);
					this.diagLogicalLink = this.llHandler.openLogicalLinkByECUNameWithVariantSelection(this.ecuName, 
							   				  													      job.getProtocolOrder(),
							   				  													      prList,
							   				  													      job.isDoVariantSelectionSet());
				} else if (!"".equals(this.logicalLinkName)) {
					ecuOrLLName = this.logicalLinkName;
					prList = ruleLists.getEcuProtocolRules(ecuOrLLName);
					this.diagLogicalLink = this.llHandler.openLogicalLinkWithVariantSelection(this.logicalLinkName,
																							  prList,
																							  job.isDoVariantSelectionSet());
				} else if (!"".equals(this.ecuName)) {
					ecuOrLLName = this.ecuName;
					prList = ruleLists.getEcuProtocolRules(ecuOrLLName);
					this.diagLogicalLink = this.llHandler.openLogicalLinkByECUNameWithVariantSelection(this.ecuName, 
							   				  												   job.getProtocolOrder(),
							   				  												   prList,
							   				  												   job.isDoVariantSelectionSet());
				} 
				
				// The extended session and fingerprint are applied only right after a fresh open,
				// for protocol 7 and links whose name lacks "LT3". The switch result is ignored,
				// and opening continues either way.
				if (this.diagLogicalLink != null &&
					this.diagLogicalLink.isCommunicating() &&
					this.diagLogicalLink.getLogicalLinkProtocol() == 7 && 
					!this.diagLogicalLink.getLogicalLinkName().contains("LT3")) {
					this.switchToExtendedSession();
				
					// The fingerprint write runs only when the communication-control subsystem is
					// not enabled on this link.
					if (!diagLogicalLink.isSubSystemSupportingCommunicationControlEnabled() ) {
						this.setUdsFingerprintData();
					}
				}
			} else {
				// On a reused link, variant selection runs only when the job asks for it and it
				// has not already been done.
				if (job.isDoVariantSelectionSet() &&
					!this.diagLogicalLink.isVariantSelectionDone()) {
					this.diagLogicalLink.doVariantSelection();
				}
			}
			if (this.diagLogicalLink != null &&
				this.diagLogicalLink.isCommunicating()) {
				this.successOfLastAttempt = true;
				// Names are replaced by those of the link actually opened, which can differ from
				// the requested one. If no ECU name can be derived from it, the link name stands
				// in as ECU name.
				this.logicalLinkName = this.diagLogicalLink.getLogicalLinkName();
				this.ecuName = LogicalLinkUtils.getEcuNameFromLogicalLink(this.logicalLinkName);
				if (this.ecuName == null) {
					this.ecuName = this.logicalLinkName;
				}
				LOG.info("LogicalLink '" + this.logicalLinkName + "' erfolgreich geoeffnet");
			} else {
				if (this.diagLogicalLink != null) {
					LOG.info("Bestehende Verbindung schliessen ...");
					// A link that exists but is not communicating is closed before failure is
					// reported.
					this.diagLogicalLink.close();
				}
				this.successOfLastAttempt = false;
				LOG.info("LogicalLink '" + ecuOrLLName + "' konnte nicht geoeffnet werden.");
				result = -1;
			}
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.error("LogicalLink '" + ecuOrLLName + "' konnte nicht geoeffnet werden.");
			this.ecfErrorCode = ex.getEcfErrorCode();
			result = -1;
		}
		return result;
	}

	/**
	 * Diese Methode gibt fuer diese Logical-Link-Instanz "true" zurueck, wenn
	 * dieser LogicalLink aktuell mit einem ECU-Steuergeraet verbunden ist.
	 * Sie gibt hingegen "false" zurueck, wenn die Verbindung momentan nicht 
	 * besteht. 
	 * 
	 * @return "true" wenn der LogicalLink momentan mit einem ECU-Steuergeraet
	 * verbunden ist
	 * Sie gibt hingegen "false" zurueck, wenn die Verbindung momentan nicht 
	 * besteht
	 */
	public boolean isCommunicating() {
		if (this.diagLogicalLink != null) {
			return this.diagLogicalLink.isCommunicating();
		} else {
			return false;
		}
	}
	
	/**
	 * Diese Methode gibt, sofern vorhanden, den Namen des LogicalLinks zurueck,
	 * mit denen diese Instanz verknuepft ist bzw. war. Ist kein passender
	 * LogicalLink-Name gesetzt, wird der Name des ECU zurueckgegeben, mit dem die
	 * Instanz assoziiert ist.
	 * 
	 * @return Name des LogicalLink bzw. des ECU
	 */
	public String getLogicalLinkNameOrEcuName() {
		String result = "";
		// hier versuchen wir naeherungsweise zu ermitteln, ob der gesetzte "String"
		// ein realer LL-Bezeichner ist (Praefix "LL_")
		if (!"".equals(this.logicalLinkName.trim()) && 
				this.logicalLinkName.startsWith("LL_")) {
			result = this.logicalLinkName;
		} else {
			result = this.ecuName;
		}
		return result;
	}
	
	/**
	 * Diese Methode gibt das interne Framework-DiagLogicalLink Objekt zurueck,
	 * welches aktuell in dieser Scheduler-LogicalLink Instanz die Verbindung
	 * haelt.
	 */
	public IManagedLogicalLink getDiagLogicalLink() {
		return this.diagLogicalLink;
	}
	
	/**
	 * Diese Methode gibt fuer diese Scheduler-LogicalLink Instanz den Namen des 
	 * ECU zurueck. 
	 * 
	 * @return ECU-Name
	 */
	public String getEcuName() {
		return this.ecuName;
	}

	/**
	 * Diese Methode gibt fuer diese Scheduler-LogicalLink Instanz den Namen des 
	 * LogicalLinks zurueck. 
	 * 
	 * @return LogicalLink-Name
	 */
	public String getLogicalLinkName() {
		return this.logicalLinkName;
	}
	
	/**
	 * Diese Methode liefert eine Kopie der Liste der verbundenen Jobs
	 */
	public List<IEcuComInternalJob> getRelatedJobs() {
		List<IEcuComInternalJob> result = null;

		// The copy is taken under the lock, so callers can iterate the result without
		// synchronizing or risking concurrent modification.
		synchronized(this.relatedJobs) {
			result = new ArrayList<IEcuComInternalJob>(this.relatedJobs);
		}
		
		return result;
	}

	/**
	 * Mit dieser Methode wird der uebergebene Job als mit diesem LL
	 * verbunden definiert.
	 * 
	 * @param job der verbundene Job
	 */
	public void addRelatedJob(IEcuComInternalJob job) {
		synchronized(this.relatedJobs) {
			this.relatedJobs.add(job);
		}
	}
	
	/**
	 * Mit dieser Methode wird der uebergebene Job fuer diesen LL
	 * nicht mehr als verbunden angesehen.
	 * 
	 * @param job der zu loeschende verbundene Job
	 * 
	 * @return der Erfolg bezieht sich auf das Loeschen aus der Liste der verbundenen 
	 * Jobs
	 */
	public boolean removeRelatedJob(IEcuComInternalJob job) {
		synchronized(this.relatedJobs) {
			return this.relatedJobs.remove(job);
		}
	}
	
	/**
	 * Diese Methode prueft, ob sich in der Liste der verbundenen Jobs
	 * mindestens ein laufender Job befindet. 
	 * 
	 * @return true, wenn in der Liste der verbundenen Jobs ein
	 * Job mit Status RUNNING gefunden wurde
	 */
	public boolean isLLNeededForRunningJob() {
		boolean result = false;

		synchronized(this.relatedJobs) {
			// Stops at the first job in STATE_RUNNING; an empty list yields false.
			for (IEcuComInternalJob job : this.relatedJobs) {
				if (job.getJobState() == LogicalLinkJobState.STATE_RUNNING) {
					result = true;
					break;
				}
			}
			return result;
		}
	}
	
	/**
	 * Diese Methode gibt zurueck, ob der letzte tatsaechlich unternommene
	 * Verbindungs-Versuch erfolgreich war oder nicht. Dies wird mit Hilfe des 
	 * internen Membernamens <code>successOfLastAttempt</code> gemacht.
	 * 
	 * @return true, bei erfolgreichem Verbindungsversuch, ansonsten false
	 */
	public boolean getSuccessOfLastAttempt() {
		return this.successOfLastAttempt;
	}

  /**
   * Es werden die festen vorgegebenen Fingerprint-Daten fuer ein UDS-Steuergeraet
   * ermittelt, im MCD-Job mitgegeben und der MCD-Job gleich ausgefuehrt.
   */
  private void setUdsFingerprintData() {
  	String dealerNB = FingerprintData.getDealerNB();
  	String testerNB = FingerprintData.getTesterNB();
  	String importerNB = FingerprintData.getImporterNB();
  
    // Wenn die Werte nicht gesetzt sind, wird nichts gemacht
    if (!"".equals(dealerNB)      && 
        !"".equals(testerNB)      && 
        !"".equals(importerNB)) {
      try {
      	LOG.info("Setze Fingerprint-Daten ueber den MCD-Job '" + MCD_JOB_WRITE_FINGERPRINT
  							+ "' fuer LogicalLink '" + 
  							this.getLogicalLinkName() + "'");

      	// STL-Werte beinhalten zum Teil fuehrende Nullen. Diese muessen jedoch
      	// vor dem setzen der Werte entfernt werden. long Felder erhalten dagegen
      	// keine fuehrenden Nullen
      	long lDealerNB = Long.parseLong(dealerNB);
      	long lTesterNB = Long.parseLong(testerNB);
      	long lImporterNB = Long.parseLong(importerNB);
  
  			LOG.info("DealerId-->"+lDealerNB+"   ImporterId-->"+lImporterNB+"   DeviceId-->"+lTesterNB);
  
  			IEcuComMcdJob writeFingeJob = this.diagLogicalLink.createEcuComMcdJob(MCD_JOB_WRITE_FINGERPRINT);
  			// setzt komplexe Parameter beim MCD-Job MCD_JOB_WRITE_FINGERPRINT
  			setComplexRequestParameters(writeFingeJob, lDealerNB, lTesterNB, lImporterNB);
  			// Assumes the wrapped link is the UDS implementation; any other type fails the cast
  			// and is caught below.
  			EcuComDiagLogicalLinkUDS ecuComDiagLogicalLinkUDS = (EcuComDiagLogicalLinkUDS) this.diagLogicalLink.getLogicalLink();
  			setParameterIpaFingeType(ecuComDiagLogicalLinkUDS, writeFingeJob);
  			List<IEcuComDiagResponse> diagFlashResponses = writeFingeJob.executeJobSync();
  			if (writeFingeJob.getJobStatusCode() == 0) {
          // On status 0, success is judged by an exact text match on OPA_JobComplStatu in the
          // first response; a mismatch is only logged.
          IEcuComDiagResponse diagFlashResponse = diagFlashResponses.get(0);
          IEcuComDiagResponseParameterSimple opaJobComplStatu = (IEcuComDiagResponseParameterSimple)diagFlashResponse.getParameterByName("OPA_JobComplStatu");
          String status = opaJobComplStatu.getValueAsString();
  				if (!"Job completed successfully".equals(status)) {
  		      LOG.error("Fingerprint (MCD-Job '" + MCD_JOB_WRITE_FINGERPRINT + "') konnte nicht erfolgreich ausgefuehrt werden: " + EcuComErrors.getErrorName(writeFingeJob.getJobStatusCode()));					
  				}  				
  			} else {
  	      LOG.error("Fingerprint (MCD-Job '" + MCD_JOB_WRITE_FINGERPRINT + "') konnte nicht erfolgreich ausgefuehrt werden: " + EcuComErrors.getErrorName(writeFingeJob.getJobStatusCode()));
  			}
      	
      } catch (Exception ex) {
        LOG.error("Fingerprint (MCD-Job '" + MCD_JOB_WRITE_FINGERPRINT + "') konnte nicht erfolgreich ausgefuehrt werden: " + ex.getMessage());
      }
    }
  }

  private boolean switchToExtendedSession()  {
  	// Returns true without contacting the ECU when the dispatcher has switching disabled; any
  	// exception from the switch yields false.
  	boolean ret = true;
  	EcuComDispatcher dispatcher = EcuComDispatcher.getInstance();
  	boolean isEnableSwitchToExtendedSession = dispatcher.isEnableSwitchToExtendedSessionSet();

  	if (isEnableSwitchToExtendedSession) {
  		try {
  			ProcessCommunicationControlUDS processCommunicationControlUDS = new ProcessCommunicationControlUDS(this.diagLogicalLink);
  			ret = processCommunicationControlUDS.switchToExtendedSession(this.diagLogicalLink);
  		} catch (Exception ex) {
  			LOG.error("switchToExtendedSession Failed for '" + this.getLogicalLinkName() + "': " + ex.getMessage());
  			ret = false;
  		}  	
  	}
  	return  ret;
  }
	
	public int getEcfErrorCode() {
		return this.ecfErrorCode;
	}
	
	// Setzt Fingerprint-Typ, Geraete-/Importeur-/Werkstattnummer und das aktuelle
	// Programmierdatum im Request des uebergebenen MCD-Jobs
	private static void setComplexRequestParameters (IEcuComMcdJob startCommuJob, long dealerNB, long testerNB, long importerNB) {
		
		// Fills the request of the job passed in (the write-fingerprint job at the call shown). A
		// failed setValue is only logged; an EcuComException is logged and rethrown.
		IEcuComDiagRequest request = startCommuJob.getRequest();

		// One calendar instance is used, so year, month and day come from the same instant, in the
		// default time zone.
		final Calendar cal = new GregorianCalendar();
		IEcuComDiagRequestParameterComplex parameterByName = null;
		IEcuComDiagRequestParameterSimple par = null;

		try {

			IEcuComDiagRequestParameterSimple parameterByNamesimple = (IEcuComDiagRequestParameterSimple)request.getParameterByName(IPA_FINGETYPE);
			if (!parameterByNamesimple.setValue(VALUE_FINGETYPE)) {
			    LOG.error("Setzen des Request-Parameters '" + IPA_FINGETYPE + "' mit dem Wert '" + VALUE_FINGETYPE + "' fehlgeschlagen: " + EcuComErrors.getErrorName(startCommuJob.getJobStatusCode()));					
			}

			parameterByName = (IEcuComDiagRequestParameterComplex)request.getParameterByName(IPA_REPAI_SHOP_CODE_OR_TESTE_SERIAL_NUMBER);
			
			par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_DEVICE_NB);
			if (!par.setValue(testerNB)) {
			  LOG.error("Setzen des Request-Parameters '" + PARAM_DEVICE_NB + "' mit dem Wert '" + testerNB + "' fehlgeschlagen: " + EcuComErrors.getErrorName(startCommuJob.getJobStatusCode()));					
			}
			
			par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_IMPOR_NB);			
			if (!par.setValue(importerNB)) {
			    LOG.error("Setzen des Request-Parameters '" + PARAM_IMPOR_NB + "' mit dem Wert '" + importerNB + "' fehlgeschlagen: " + EcuComErrors.getErrorName(startCommuJob.getJobStatusCode()));					
			}
			
			par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_WS_NB);			
			if (!par.setValue(dealerNB)) {
			    LOG.error("Setzen des Request-Parameters '" + PARAM_WS_NB + "' mit dem Wert '" + dealerNB + "' fehlgeschlagen: " + EcuComErrors.getErrorName(startCommuJob.getJobStatusCode()));					
			}
					
			parameterByName = (IEcuComDiagRequestParameterComplex)request.getParameterByName(IPA_PROGR_DATE);			
			par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_YEAR);				
			// Two-digit year, e.g. 2024 becomes 24.
			long theYear = cal.get(Calendar.YEAR) % 100;
			if (!par.setValue(theYear)) {
                LOG.error("Setzen des Request-Parameters '" + PARAM_YEAR + "'" + " mit dem Wert '" + theYear + "' fehlgeschlagen: " + EcuComErrors.getErrorName(startCommuJob.getJobStatusCode()));					
			}
			
			// Calendar.MONTH counts from 0, e.g. January 0 becomes 1.
			long theMonth = cal.get(Calendar.MONTH) + 1;			
			par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_MONTH);
			if (!par.setValue(theMonth)) {
               LOG.error("Setzen des Request-Parameters '" + PARAM_MONTH + "'" + " mit dem Wert '" + theMonth + "' fehlgeschlagen: " + EcuComErrors.getErrorName(startCommuJob.getJobStatusCode()));						
			}
               
			par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_DAY);			
            if (!par.setValue(cal.get(Calendar.DAY_OF_MONTH))) {
               LOG.error("Setzen des Request-Parameters '" + PARAM_DAY + "'" + " mit dem Wert '" + cal.get(Calendar.DAY_OF_MONTH) + "' fehlgeschlagen: " + EcuComErrors.getErrorName(startCommuJob.getJobStatusCode()));					
			}

            
            // Reads the values back from the request for the log only; skipped when info logging
            // is off.
            if (LOG.isInfoEnabled()) {
                LOG.info("ENDE sWerte fuer IPA_RepaiShopCodeOrTesteSeriaNumbe");

                parameterByName = (IEcuComDiagRequestParameterComplex)request.getParameterByName(IPA_REPAI_SHOP_CODE_OR_TESTE_SERIAL_NUMBER);            
                par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_DEVICE_NB);
                String name = par.getShortName();
                long value = par.getLong();
                LOG.info("Name: " + name + " Wert: " + value);

                par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_IMPOR_NB);            
                name = par.getShortName();
                value = par.getLong();
                LOG.info("Name: " + name + " Wert: " + value);

                par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_WS_NB);            
                name = par.getShortName();
                value = par.getLong();
                LOG.info("Name: " + name + " Wert: " + value);
          
                LOG.info("Werte fuer IPA_ProgrDate");
                parameterByName = (IEcuComDiagRequestParameterComplex)request.getParameterByName(IPA_PROGR_DATE);            
                par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_YEAR);                
                name = par.getShortName();
                value = par.getLong();
                LOG.info("Name: " + name + " Wert: " + value);
                    
                par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_MONTH);
                name = par.getShortName();
                value = par.getLong();
                LOG.info("Name: " + name + " Wert: " + value);
                    
                par = (IEcuComDiagRequestParameterSimple)parameterByName.getParameterByName(PARAM_DAY);             
                name = par.getShortName();
                value = par.getLong();
                LOG.info("Name: " + name + " Wert: " + value);
                    
                par = (IEcuComDiagRequestParameterSimple)request.getParameterByName(IPA_FINGETYPE);
                name = par.getShortName();
                String wert = par.getValueAsString();
                LOG.info("Name: " + name + " Wert: " + wert);
            
            }

		} catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
    	    LOG.error("Ermittlen des Request-Parameters vom MCD-Job '" + startCommuJob.getLongName() + "' fehlgeschlagen");
			throw e;
		}
		
	}
	
	/**
	 * Copies the IPA_FINGETYPE default from the database definition of the start-communication job
	 * into the given job. If that lookup throws MCDException, the constant text stays in place.
	 */
	private static void setParameterIpaFingeType(EcuComDiagLogicalLinkUDS ecuComDiagLogicalLinkUDS, IEcuComMcdJob job) {
		
		String ipaFingetypeDefvalue = VALUE_FINGETYPE;
		
        IEcuComDiagRequest request = job.getRequest();
        
        try {
  		MCDDbLogicalLink mcdDbLogicalLink = ecuComDiagLogicalLinkUDS.getMcdLogicalLink().getDbObject();		
  		MCDDbLocation mcdDbLocation = mcdDbLogicalLink.getDbLocation();
  		MCDDbJobs mcdDbJobs = mcdDbLocation.getDbJobs();
  		MCDDbJob mcdDbJob = mcdDbJobs.getItemByName(MCD_JOB_START_COMMUNICATION);
  		MCDDbRequestParameters mcdDbRequestParameters = mcdDbJob.getDbRequest().getDbRequestParameters();
  		MCDDbParameter mcdDbParameter = mcdDbRequestParameters.getItemByName(IPA_FINGETYPE);
  		ipaFingetypeDefvalue = mcdDbParameter.getDefaultValue().getValueAsString();
  		LOG.info(MCD_JOB_START_COMMUNICATION + " " + IPA_FINGETYPE + ": " + ipaFingetypeDefvalue);				
  		} catch (MCDException e1) {
  			LOG.error("Ermittlung des Request-Parameters '" + IPA_FINGETYPE +" aus " + MCD_JOB_START_COMMUNICATION + " fehlgeschlagen");
  		}
        
		IEcuComDiagRequestParameterSimple parameter = (IEcuComDiagRequestParameterSimple)request.getParameterByName(IPA_FINGETYPE);
		LOG.info("vorher: " + MCD_JOB_WRITE_FINGERPRINT + " " + IPA_FINGETYPE + ": " + parameter.getValueAsString());
		
		if (!parameter.setValue(ipaFingetypeDefvalue)) {
			LOG.error("Setzen des Request-Parameters '" + IPA_FINGETYPE +"' mit dem Wert '" + ipaFingetypeDefvalue + "' fehlgeschlagen: " + EcuComErrors.getErrorName(job.getJobStatusCode()));
		}
		
		LOG.info("nachher: " + MCD_JOB_WRITE_FINGERPRINT + " " + IPA_FINGETYPE + ": " + parameter.getValueAsString());
	}
}
