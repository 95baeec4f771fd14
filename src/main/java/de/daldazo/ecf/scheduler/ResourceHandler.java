package de.daldazo.ecf.scheduler;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.logicallinks.LogicalLinkHelper;
import de.daldazo.ecf.utils.LogicalLinkUtils;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.ecuinfo.ProtocolSymbols;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceHandler {
	private static final Log LOG = LogFactory.getLog(ResourceHandler.class);
	
	private final RuleLists ruleLists = new RuleLists();
	
	/**
	 * The limit stays 1 until setMaxOpenedLogicalLinks is called.
	 */
	private int maxNbLogicalLinks = 1;
	private int curNbCanLogicalLinks = 0;
	private int curNbKlineLogicalLinks = 0;
	
	private final IEcuComLLHandler llHandler;
	
	/**
	 * Map of EcuComLogicalLinks
	 * Key: EcuName
	 */
	private Map<String, EcuComSchedulerLogicalLink> ecuLLs = Collections.synchronizedMap(new HashMap<String, EcuComSchedulerLogicalLink>());
	
	/**
	 * The given map replaces the default one, so this handler sees the caller's changes to it.
	 */
	protected ResourceHandler(final IEcuComLLHandler llHandler, final Map<String, EcuComSchedulerLogicalLink> ecuLLs){
		this.llHandler = llHandler;
		this.ecuLLs = ecuLLs;
	}
	
	//--------------------------------------------------
	//  Resource Check Methods
	//--------------------------------------------------
	protected boolean resourcesAvailable(final IEcuComInternalJob job){
		boolean available = true;
		
		// Links that must switch protocol are closed first so they no longer count against the
		// pool. Each later check runs only while all earlier ones passed, and any of them may
		// close further links.
		available = closeNeededLogicalLinks(job);
		if (available) {
			available = checkLogicalLinkResources(job);
			if (!available) {
				//-- check lock to throw exception 
				isOpenedLogicalLinksAreLocked(job);
			}
		}
		
		if (available) {
			available = checkPhysicalLinkResource(job);
			if (!available) {
				//-- check lock to throw exception
				isOpenedLogicalLinksAreLocked(job);
			}
		}
		
		//-- check conflict
		if (available) {
			available = !checkProtocolConflict(job);
		}
		
		if (available) {
			available = !checkEcuConflict(job);
		}
		
		return available;
	}
	
	private boolean closeNeededLogicalLinks(final IEcuComInternalJob job){
		boolean result = true;
		final List<String> ecuNames = job.getEcuNames();
		for (final String ecuName : ecuNames) {
			final EcuComSchedulerLogicalLink curLogicalLink = job.getLogicalLink(ecuName);
			final String neededLogicalLinkName = job.getNeededLogicalLinkName(ecuName);
				
			//if LL isOpen
			if (curLogicalLink.isCommunicating()) {
				//check if opened LL needs a protocol change
				if (EcuComInternalJob.isProtocolChangeNeeded(job,curLogicalLink, neededLogicalLinkName)) {
					//close LL
					final boolean success = closeLogicalLink(curLogicalLink.getDiagLogicalLink());
					if (!success) {
						result = false;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * close the logical link
	 * @param logicalLink the logical link to be closed
	 * @return true if the Link could be closed.
	 */
	private boolean closeLogicalLink(final IManagedLogicalLink logicalLink){
		boolean result = true;
		
		final EcuComSchedulerLogicalLink sLL = getRelatedSchedulerLL(logicalLink);
		if (sLL != null && isAnotherJobRunningForECU(sLL)) {
			LOG.info("Can't close LogicalLink <" + logicalLink.getLogicalLinkName() + ">. It is currently in use!");
			result = false;
		}
		else{
			//the LL is closed
			LOG.info("closeLogicalLink ...");
			logicalLink.close();
			llHandler.removeLogicalLink(logicalLink);
			LOG.info("close beendet");
			
			//perform special after-close-actions for special ecus
			LOG.info("Close Actions started");
			ecuSpecificCloseActions(logicalLink);
			LOG.info("Close Actions finished");
		}
		
		// A link that still communicates after close counts as not closed. The lock is cleared in
		// both branches, even when another job was running.
		if (logicalLink.isCommunicating()) {
			result = false;
		}
		logicalLink.setLock(false);
		
		//-- refresh infos about open logical links
		LOG.info("Refresh Infos started");
		refreshNOFLogicalLinks();
		LOG.info("Refresh Infos finished");
		//--
		
		return result;
	}

	protected static boolean isAnotherJobRunningForECU(
			final EcuComSchedulerLogicalLink logicalLink) {
		boolean running = false;
		if (logicalLink == null) {
			LOG.warn("Tested Link is already null!");
			return false;
		}
		
		try {
			// Related jobs are taken as IEcuComInternalJob; the first running one is enough to
			// keep the link open.
			for (final Iterator iterator = logicalLink.getRelatedJobs().iterator(); iterator.hasNext();) {
				final IEcuComInternalJob relatedJob = (IEcuComInternalJob) iterator .next();
				if (relatedJob.getJobState() == LogicalLinkJobState.STATE_RUNNING) {
					LOG.info("Job with Description <" + relatedJob.getDescription() + "> running on " + logicalLink.getLogicalLinkName());
					//Because the LL is in use by another job (get this information from one of the related jobs!)
					//we can't close this LL
					running = true;
					break;
				}
			} //over all related jobs
		}
		//NullPointerException is thrown here when the LL is nulled. null LL is checked before
		catch (final NullPointerException ex) {
			LOG.warn("Tested Link is now null!");
			return false;
		}
		
		return running;
	}
	
	private void ecuSpecificCloseActions(final IManagedLogicalLink logicalLink){
		// These two links get a fixed 6 s pause, which adds to any rule-based idle time below. An
		// interrupt only ends the pause early, and closing continues.
		if (	"LL_EnginContrModul1KWP1281KLINE".equals(logicalLink.getLogicalLinkName()) || 
				"LL_TransContrModulKWP1281KLINE".equals(logicalLink.getLogicalLinkName())) {
			try {
				LOG.info(logicalLink.getLogicalLinkName() + " waiting for 6000 ms after close()");
				Thread.sleep(	6000);
			}
			catch (final InterruptedException e) {
				LOG.error("Interrupted");
			}
		}
		//-- Check for Ecu-Rules
		LOG.info("Close-Ecu-Rule-Check <" + logicalLink.getLogicalLinkName() + ">");
		// Rules are looked up by logical link name; null means no rule, and then no wait.
		final List<IProtocolRule> protocolRuleList = ruleLists.getEcuProtocolRules(logicalLink.getLogicalLinkName());
		if (protocolRuleList != null) {
			//-- there are protocol rules for the ecu which is owner of the LL to close
			LOG.info("   Ecu has Protocol-Rules  LL = <" + logicalLink.getLogicalLinkName() + ">");
			final IRuleSettings rs = ruleLists.getProtocolspecificRule(protocolRuleList,LogicalLinkUtils.getProtocolFromLL(logicalLink.getLogicalLinkName()));
			if (rs != null) {
				// An idle time of zero means no wait.
				if (rs.getShutdownIdletimeOnSuccess() != 0) {
					try {
						LOG.info("      Waiting for " + rs.getShutdownIdletimeOnSuccess() + " ms after close()");
						Thread.sleep(	rs.getShutdownIdletimeOnSuccess());
					}
					catch (final InterruptedException e) {
						LOG.error(e,e);
					}
				}
			}
		}
	}
	
	private boolean checkLogicalLinkResources(final IEcuComInternalJob job){
		LOG.info("Checke Resourcen");
		boolean marker = true;
		
		// Loop ends when the links fit, when a close attempt fails (marker stays false once
		// cleared), or when the job leaves STATE_WAITING. The result is a fresh check, not marker.
		while ((!logicalLinkResourcesAvailable(job)) && marker && job.getJobState() == LogicalLinkJobState.STATE_WAITING) {
			
			marker &= closeAnyLogicalLink(job);
			//Also refresh informations about open logical links & not running logicalLinks
			Common.getLinkControllerThread().cleanupDeadLogicalLinks();
			refreshNOFLogicalLinks();		
		} 
		return logicalLinkResourcesAvailable(job);
	}

	/**
	 * Close any logicalLink in "open logical link list".
	 * This must be done in order from least important to most important:
	 *   1. KLine Logical Links (CAN threre is no need for switching protocol)
	 *   2. LogicalLinks used by Job ECUs <> job ECUs 
	 *   3. Any other logicalLink that's open 
	 */
	private boolean closeAnyLogicalLink(final IEcuComInternalJob job) {
		
		// At most one link is closed per call, in the order KLine, other ECUs, any. The result is
		// true only if a link was really closed. llTemp keeps later passes from retrying a link
		// that already failed to close.
		boolean result = false;
		//remember all already tested linkcontroller - vector to avoid testing one twice 
		final List<IManagedLogicalLink> llTemp = new ArrayList<IManagedLogicalLink>();

		// The whole scan holds Common.sync, including the sleeps in ecuSpecificCloseActions, so
		// other threads synchronizing on it wait that long.
		synchronized (Common.sync) {
        	//check KLine Links
			for (final IManagedLogicalLink logicalLink: Common.getLLs()) {
				if (!logicalLink.getLock()
						&& (logicalLink.isCommunicating())
						&& (LogicalLinkHelper.isKlineLogicalLink(logicalLink.getLogicalLinkName())))  {
					llTemp.add(logicalLink);
					if ( closeLogicalLink(logicalLink) ) {
						result = true;
						break;
					}
				}
			} //over all open logicalLinks - check KLine Links loop
			//
			//check others then job ECUs
			if (!result) {
				final List<String> ecuList = job.getEcuNames();
				for (final IManagedLogicalLink ll : Common.getLLs()) {
					final EcuComSchedulerLogicalLink sLL = getRelatedSchedulerLL(ll);
					//other than job ECUs
					if (sLL != null
							&& !ll.getLock()
							&& ll.isCommunicating()
							&& !llTemp.contains(ll)
							&& !ecuList.contains(sLL.getEcuName())) {
						llTemp.add(ll);
						if (closeLogicalLink(ll)) {
							result = true;
							break;
						}
					}
				} //over all open logicalLinks - check other ECUs
			}
			//
			//check any other logicalLink, not yet tested
			if (!result) {
				for (final IManagedLogicalLink logicalLink : Common.getLLs()) {
					if(!logicalLink.getLock() 
						&& logicalLink.isCommunicating() 
						&& !llTemp.contains(logicalLink)) {
						llTemp.add(logicalLink);
						if (closeLogicalLink(logicalLink)) {
							result = true;
							break;
						}
					}
				} //over all open logicalLinks
			}
		}
		
		return result;
	}

	private boolean logicalLinkResourcesAvailable(final IEcuComInternalJob job){
		boolean result = false;
		final int nofNeededLLRessources = job.getEcuNames().size();
		
		//-- Requester Procedure
		//		Fall 1: Wenn verwendeter LogicalLink "schon offen" ist, wird dieser benutzt
		final int nofOpenedLLCounter = getNofOpenedLogicalLinksForJob(job);
		// Links of this job that are already open are counted in the CAN/KLine totals, so they are
		// subtracted. Example: 2 CAN and 1 KLine open, 3 ECUs needed, 1 of them already open,
		// gives 2+1+3-1 = 5, which does not fit a maximum of 4.
		result = (curNbCanLogicalLinks + curNbKlineLogicalLinks + nofNeededLLRessources - nofOpenedLLCounter) <= maxNbLogicalLinks;  //Resource pool as counter
		//--
		LOG.info("Geoeffnete CAN-LLs: " + curNbCanLogicalLinks  + " / Geoeffnete KLine-LLs: " + curNbKlineLogicalLinks + " / Benoetigte-LLs: " + nofNeededLLRessources + " / Geoeffnete-Benoetigte-LLs: " + nofOpenedLLCounter + " / MAX-LLs: " + maxNbLogicalLinks);
		LOG.info("Ausreichend freie LogicalLinks verfuegbar: " + result);
		return result;
	}

	private int getNofOpenedLogicalLinksForJob(final IEcuComInternalJob job) {
		//count # of needed logicalLinks for the job which are already open
		
		return EcuComInternalJob.getNofOpenedLogicalLinksForJob(job);
	}
	
	private boolean physicalLinkResourcesAvailable(final IEcuComInternalJob job){
		
		boolean result = false;
		
		final int nofNeededLLRessources = job.getEcuNames().size();
		final int nofOpenedLLCounter = getNofOpenedLogicalLinksForJob(job);

		// Same count as logicalLinkResourcesAvailable; the KLine rule below is checked only once
		// the count fits.
		if ((curNbCanLogicalLinks + curNbKlineLogicalLinks + nofNeededLLRessources - nofOpenedLLCounter) > maxNbLogicalLinks) {
			result = false;  //no enough resources (physical & logical)
		}
		else if (job.neededKlineLL()) {
			// A logical link group which includes an KLINE protocol is only allowed once at the same time
			if (curNbKlineLogicalLinks == 0) {
				result = true;
			}
			else {
				result = false; 
			}
		}
		else{
			result = true;
		}
		return result;
		
	}
	
	protected void refreshNOFLogicalLinks(){
		int klineLLCounter = 0;
		int canLLCounter = 0;
	
		//sync Common list of logicalLinks
		synchronized (Common.sync){
			for (final IManagedLogicalLink ll : Common.getLLs()) {
				if (ll != null) {
					//links blocking physical link resources are counted here
					if (ll.blocksResource()) {
						//protocols 1, 3 and 8 are counted as KLine, all others as CAN
						final int protocol = ll.getLogicalLinkProtocol();
						if (protocol != 1
								&& protocol != 3 
								&& protocol != 8) {
							canLLCounter++;
						}
						else {
							klineLLCounter++;
						}
					}
				}
			}
		
			// Both counters are replaced together under Common.sync. They change only here, so
			// they are only as current as the last refresh.
			curNbKlineLogicalLinks = klineLLCounter;
			curNbCanLogicalLinks = canLLCounter;
		}
	}	
	
	private boolean isOpenedLogicalLinksAreLocked(final IEcuComInternalJob job){
		boolean linksAreLocked = false;
		
		synchronized (Common.sync) {
			boolean linkIsLocked = false;
			boolean linkIsNotLocked = false;
			boolean linkIsRunning = false;
			for (final IManagedLogicalLink logicalLink : Common.getLLs()) {
				if (logicalLink.isCommunicating()) {
					if (logicalLink.getLock()) {
						linkIsLocked = true;
					}
					else {
						linkIsNotLocked = true;
						final EcuComSchedulerLogicalLink sLL = getRelatedSchedulerLL(logicalLink); 
						if (sLL != null && sLL.isLLNeededForRunningJob()) {
							linkIsRunning = true;
						}
						break;
					}
				}
			} //alle offenen Kommunikationskanäle
			// True only if at least one communicating link is locked and no unlocked one was met.
			// The loop stops at the first unlocked link, so links after it are not seen. With no
			// communicating link the result is false.
			linksAreLocked = !linkIsNotLocked && linkIsLocked;
			if (linksAreLocked) {
				RuleLists.handleEcuComLogicalLinkLockConflictException(job,4013,"");
			}
			//else we're already running on other LL which may overwhelm the job with the same protocol schedulability constraints
			else if (!linksAreLocked && linkIsRunning && linkIsLocked) {
				boolean available = !checkProtocolConflict(job);
				if (available) {
					available = !checkEcuConflict(job);
				}
			}
		}
		return linksAreLocked;
	}

	private boolean checkPhysicalLinkResource(final IEcuComInternalJob job) {
		boolean marker = true;
		
		// Counters are refreshed before each close attempt. marker is overwritten each pass, so
		// only the latest close attempt ends the loop.
		while ((!physicalLinkResourcesAvailable(job) && marker) && job.getJobState() == LogicalLinkJobState.STATE_WAITING) {
			//Refresh informations about open logical links & not running logicalLinks
			Common.getLinkControllerThread().cleanupDeadLogicalLinks();
			refreshNOFLogicalLinks();
			marker = closeAnyLogicalLink(job);
		} 
		
		return physicalLinkResourcesAvailable(job);
	}

	private boolean checkProtocolConflict(final IEcuComInternalJob job) {
		
		boolean collision = true;
		EcuComSchedulerLogicalLink ecuComSchedulerLogicalLink = null;
		
		//-- Check for protocol conflict
		if (job.isSpecialDiagProtocolJob()) {
			//Get the order-array from the job
			//compare and stop at any collision
			
			final String[] protocols = job.getProtocolOrder();
			
			for (final String protocol : protocols) {
				
				ecuComSchedulerLogicalLink = checkProtocolCollision(job, protocol);
				//get result whether there is a collision or not
				collision = (ecuComSchedulerLogicalLink != null);
				
				//if a collision was found
				if (collision) {
					if (ecuComSchedulerLogicalLink.getDiagLogicalLink().getLock()) {
						RuleLists.handleEcuComLogicalLinkLockConflictException(job,4011,"");
					}
					break;
				}
			}
		}
		else {
			//Normal protocol check for diagnostic jobs
			//compare the needed protocols of every ecu until a collision is found
			final List<String> ecuNames = job.getEcuNames();
			
			for (final String ecuName : ecuNames) {
				final String neededLogicalLinkName = job.getNeededLogicalLinkName(ecuName);
				//get protocol from LogicalLink-Name
				final int protOfNewJobLL = LogicalLinkHelper.getProtocolSymbolFromLogicalLink(neededLogicalLinkName);
				//convert symbol to string
				final String protOfNewJobLLString = ProtocolSymbols.convertSymbolToString(protOfNewJobLL);
				
				ecuComSchedulerLogicalLink = checkProtocolCollision(job, protOfNewJobLLString);
				//get result whether there is a collision or not
				collision = (ecuComSchedulerLogicalLink != null);
				
				//if a collision was found
				if (collision) {
					//locked LL which is not needed for a running job
					if (ecuComSchedulerLogicalLink.getDiagLogicalLink().getLock()
							&& !ecuComSchedulerLogicalLink.isLLNeededForRunningJob()) {
						RuleLists.handleEcuComLogicalLinkLockConflictException(job,4011,"");
					}
					break;
				}
			}
		}
		
		return collision;
	}

	/**
	 * Checks for protocol collisions with exceptions
	 * @param job Job which updates its conflict information
	 * @param protOfNewJobLLString protocol of the job to perform a check on conflict for
	 * @return logical link related to the job
	 */
	private EcuComSchedulerLogicalLink checkProtocolCollision(final IEcuComInternalJob job, final String protOfNewJobLLString) {
		EcuComSchedulerLogicalLink collisionLink = null; 
		// The first lookup is against all open links, the second only against links needed for
		// running jobs. If the conflict comes only from idle links, links are closed until it
		// clears. Otherwise the running job's link is returned as the collision.
		collisionLink = ruleLists.isProtocolConflict(protOfNewJobLLString,getProtLLMapOfOpenedLLs(false));
		
		boolean collision = (collisionLink != null);
		
		if (collision) {
			//-- check exceptions for a possible parallel configuration
			EcuComSchedulerLogicalLink collisionLinkTemp = ruleLists.isProtocolConflict(protOfNewJobLLString,getProtLLMapOfOpenedLLs(true));
			if (collisionLinkTemp == null) {
				while (collision) {
					// closeAnyLogicalLink may close any unlocked link, not only the conflicting
					// one, so the conflict is looked up again after each close.
					final boolean closeOK = closeAnyLogicalLink(job);
					if (closeOK) {							
						collisionLink = ruleLists.isProtocolConflict(protOfNewJobLLString, getProtLLMapOfOpenedLLs(false));
						collision = (collisionLink != null);
					}
					else {
						collision = true; //-> Exit loop (abort)
						break;
					}
				}
			}
			else {
				collisionLink = collisionLinkTemp;
				collision = true;
			}
		} //protocol collision
		return collisionLink;
	}
	
	private boolean checkEcuConflict(final IEcuComInternalJob job) {
		boolean collision = true;
		EcuComSchedulerLogicalLink collisionEcuLink = null;
		EcuComSchedulerLogicalLink collisionEcuLinkTmp = null;
		
		final List<String> ecuNames = job.getEcuNames();
		//-- usage of resource list of opened Ecu LLs 
		for (final String ecuName : ecuNames) {
			collisionEcuLink = ruleLists.isEcuConflict(ecuName, getEcuLLMapOfOpenedLLs(false));
			collision = (collisionEcuLink != null);
			
			//-- check exceptions for a possible parallel configuration
			if (collision) {
				// Same scheme as checkProtocolCollision: idle conflicting links are closed one by
				// one, while a conflict with a running job's link is kept.
				collisionEcuLinkTmp = ruleLists.isEcuConflict(ecuName, getEcuLLMapOfOpenedLLs(true));
				if (collisionEcuLinkTmp == null) {
					while (collision) {
						final boolean closeOK = closeAnyLogicalLink(job);
						if (closeOK) {
							collisionEcuLink = ruleLists.isEcuConflict(ecuName,getEcuLLMapOfOpenedLLs(false));
							collision = (collisionEcuLink != null);
						}  
						else {
							collision = true; //-> Exit loop (abort
							break;
						}
					}
				}
				else {
					collision = true;
				}
			} 
			
			if (collision) {
				//conflicting LL is locked by another job
				if (collisionEcuLink != null && collisionEcuLink.getDiagLogicalLink().getLock()) {
					RuleLists.handleEcuComLogicalLinkLockConflictException(job, 4012, collisionEcuLink.getLogicalLinkName());
				}
				break;
			} 
		}
		return collision;
	}
	
	//--------------------------------------------------
	//  Resource Configuration Accessors
	//--------------------------------------------------
	protected int getMaxOpenedLogicalLinks() {
		return maxNbLogicalLinks;
	}

	protected void setMaxOpenedLogicalLinks(final int maxOpenedLogicalLinks) {
		maxNbLogicalLinks = maxOpenedLogicalLinks;
		LOG.info("Set maximum number of Logical Links = " + maxNbLogicalLinks);
	}
	
	/**
	 * Check if there are enough LogicalLinks to open all LogicalLinks needed by this job
	 * @param job The job to be checked
	 * @return true if there are enough LogicalLinks
	 */
	protected boolean checkMaxNumberOfLogicalLinks(final IEcuComInternalJob job) {
		final int nofNeededLLRessources = job.getEcuNames().size();
		// All of a job's links must fit at once. A job with 3 ECUs and a maximum of 2 can never
		// run.
		return maxNbLogicalLinks >= nofNeededLLRessources;
	}
	
	//--------------------------------------------------
	//	open
	//--------------------------------------------------
	/**
	 * Open all LogicalLinks needed by this job
	 * @param job The job that needs the LogicalLinks
	 * @return true if all Links could be opened
	 */
	protected boolean openLogicalLinks(final IEcuComInternalJob job) {
		boolean result = true;
		final List<String> ecuNames = job.getEcuNames();
		for (final String ecuName : ecuNames) {
			final EcuComSchedulerLogicalLink curLogicalLink = job.getLogicalLink(ecuName);
			
			//If a Job should be cancelled, there is no need for opening logical links!
			if (job.getJobState() != LogicalLinkJobState.STATE_TIMEOUT && job.getJobState() != LogicalLinkJobState.STATE_ABORTED) {
				curLogicalLink.open(job, ruleLists);
			}
			
			// One failed link makes the result false, but the other ECUs are still tried.
			if (!curLogicalLink.isCommunicating()) {
				result = false;
			}
		}

		//-- refresh informations about open logical links
		refreshNOFLogicalLinks();
		//--
		
		return result;
	}
	
	//--------------------------------------------------
	//  Rule Get Methods
	//--------------------------------------------------
	protected RuleLists getRuleLists() {
		return ruleLists;
	}
	
	//--------------------------------------------------
	//  Close Ecu Connection
	//--------------------------------------------------
	protected void closeEcuConnection(final String ecuName) throws EcuComSchedulerException {
		synchronized(Common.sync) {
			// Does nothing for an unknown ECU or a link that is not communicating.
			if (ecuLLs.containsKey(ecuName)) {
				final EcuComSchedulerLogicalLink sLL = ecuLLs.get(ecuName);
				if (sLL.isCommunicating()) {
					LOG.info("Beenden der Kommunikation zum Steuergerät ...");
					
					//the LL is closed
					final IManagedLogicalLink logicalLink = sLL.getDiagLogicalLink();

					logicalLink.close();
					llHandler.removeLogicalLink(logicalLink);
					LOG.info("close beendet");
										
					// The exception is thrown before the counters are refreshed.
					if (logicalLink.isCommunicating()) {
						LOG.error("Fehler beim Verbindungsabbau fuer das Steuergeraet '" + ecuName + "' aufgetreten.");
						throw new EcuComSchedulerException("Fehler beim Verbindungsabbau fuer das Steuergeraet '" + ecuName + "' aufgetreten.", 4009);
					}
					
					//refresh LL information lists
					refreshNOFLogicalLinks();
				}
			}
		}	
	}

	//--------------------------------------------------
	//  Get Resource Lists
	//--------------------------------------------------
	/**
	 * Get conflict map to make sure two or mode jobs are conflicted.
	 * @param neededLL if true needed LL for running jobs are taken, else any open LL 
	 * @return conflict aware map (Job aimed at ECU according to the Rule list = ECU) 
	 */
	private Map<String, EcuComSchedulerLogicalLink> getEcuLLMapOfOpenedLLs(final boolean neededLL){
		
		final Map<String, EcuComSchedulerLogicalLink> ecuLLMapOfOpenedLL = new HashMap<String, EcuComSchedulerLogicalLink>();
		String ecuName = null;
		
		// Keyed by ECU name: of several open links for one ECU, the last one iterated wins. Links
		// without a derivable ECU name are skipped.
		for (final IManagedLogicalLink ll : Common.getOpenLogicalLinks()) {
			final EcuComSchedulerLogicalLink sLL = getRelatedSchedulerLL(ll);
			
			// opened LL is checked if
			//  a) LL is needed for running job (check flag)
			//  b) any LL is checked (parameter false)
			if (sLL != null && ((neededLL && sLL.isLLNeededForRunningJob()) || !neededLL)) {
				ecuName = LogicalLinkUtils.getEcuNameFromLL(ll.getLogicalLinkName());
				if (ecuName != null) {
					ecuLLMapOfOpenedLL.put(ecuName, sLL);
				}
			}
		}
		return ecuLLMapOfOpenedLL;
	}

	/**
	 * Get conflict map to make sure two or more jobs are conflicted when operating on a complementary protocol.
	 * @param neededLL if true needed LL for running jobs are taken, else any other open LL
	 * @return conflict aware map (Protocol = Key) 
	 */
	private Map<String, EcuComSchedulerLogicalLink> getProtLLMapOfOpenedLLs(final boolean neededLL){
		
		final Map<String, EcuComSchedulerLogicalLink> protLLMapOfOpenedLL = new HashMap<String, EcuComSchedulerLogicalLink>();
		
		for (final IManagedLogicalLink ll : Common.getOpenLogicalLinks()) {
			final EcuComSchedulerLogicalLink sLL = getRelatedSchedulerLL(ll);

			// opened LL is checked if
			//  a) LL is needed for running job (check flag)
			//  b) any LL is checked (parameter false)
			if (sLL != null && ((neededLL && sLL.isLLNeededForRunningJob()) || !neededLL)) {
				// Keyed by protocol string: links sharing a protocol collapse into one entry, the
				// last one iterated.
				protLLMapOfOpenedLL.put(ProtocolSymbols.convertSymbolToString(ll.getLogicalLinkProtocol()), sLL);
			}
		}
		return protLLMapOfOpenedLL;
	}
	
	/**
	 * get the scheduler logical link that contains this low level OTX logical link
	 * @param ll the diag logical link 
	 * @return the related scheduler logical link
	 */
	protected EcuComSchedulerLogicalLink getRelatedSchedulerLL(final IManagedLogicalLink ll){
		
		// Linear scan. Returns null when no scheduler link wraps ll, and callers check for that.
		// ll must not be null.
		for (final EcuComSchedulerLogicalLink schedulerLL : this.ecuLLs.values()) {
			if (ll.equals(schedulerLL.getDiagLogicalLink())){
				return schedulerLL;
			}
		}
		return null;
	}
}
