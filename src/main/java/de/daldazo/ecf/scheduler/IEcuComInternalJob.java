package de.daldazo.ecf.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;

import java.util.List;

public interface IEcuComInternalJob {

	/**
	 * STATE_RUNNING here keeps a link counted as needed by isLLNeededForRunningJob.
	 */
	public LogicalLinkJobState getJobState();
	
	public EcuComException getJobException();
	
	public void dispatchHandleException(EcuComException jobExecError);

	public void startJob();
	
	public boolean containsEcuComJob(IEcuComSchedulerJob<?, ?> job);
	
	public int getSequentialNumber();
	
	public long getStartTime();
	
	public long getStartTimeExecution();

	public boolean isAsyncCall();
	
	/**
	 * Diese Methode prueft, ob der Auftrag sich auf einen CAN-Job bezieht.
	 * 
	 * @return true : bei CAN-Job 
	 * 		  false: kein CAN-Job
	 */	
	public boolean isCANJob();

	public void setAsyncCall(boolean asyncCall);

	public void setJobException(EcuComException jobExecError);

	public void setLogicalLink(List<EcuComSchedulerLogicalLink> links);

	public void setSequentialNumber(int sequentialNumber);

	public void setStartTime(long l);
	
	public void setStartTimeExecution(long l);

	public void setJobState(LogicalLinkJobState jobState);
	
	public String getDescription();
	
	/**
	 * Diese Methoden gibt den Timeout zurueck.
	 */
	public int getTimeout();
	
	/**
	 * Diese Methode gibt die Prioritaet des Job zurueck
	 */
	public int getJobPriority();
	
	/**
	 * Diese Methode setzt die Reihenfolge der Protokolle
	 * 
	 * @param protocolOrder
	 */
	public void setProtocolOrder(String[] protocolOrder);
	
	/**
	 * Diese Methode gibt die Reihenfolge der Protokolle zurueck
	 */
	public String[] getProtocolOrder();
	
	/**
	 * Diese Methode stellt fest ob ein spezielles Zugehoerigkeitsprotoll 
	 * gesetzt ist
	 */
	public boolean isSpecialDiagProtocolJob();
	
	/**
	 * Diese Methode gibt die MCD-ECU-Namen zurueck, an die der Job gerichtet ist.
	 * 
	 * @return List<String>
	 */
	public List<String> getEcuNames();

	/**
	 * Diese Methode gibt zurueck ob ein LogicalLink gesetzt wurde.
	 */
	public boolean existsLogicalLinkName();
	
	/**
	 * Diese Methode gibt fuer MCD-Kline-Jobs zurueck, ob der Job fuer die 
	 * Ausfuehrung einen Link-Wechsel benoetigt.
	 */
	public boolean neededKlineLL();

	/**
	 * Diese Methode liefert den Namen des LL unter dem der Job ausgefuehrt wird.
	 */
	public String getNeededLogicalLinkName(String ecuName);

	/**
	 * Diese methode liefert den LL fuer den Auftrag
	 */
	public EcuComSchedulerLogicalLink getLogicalLink(String logicalLinkName);

	/**
	 * Diese Methode liefert die Liste der LogicalLinks des Auftrags.
	 */
	public List<EcuComSchedulerLogicalLink> getLogicalLinks();
	
	/**
	 * Diese Methode gibt die ID des Jobs zurueck
	 */
	public long getJobID();
	
	/**
   * Diese Methode gibt zurueck, ob eine Variantenerkennung durchgefuehrt werden soll.
   */
  public boolean isDoVariantSelectionSet();
}
