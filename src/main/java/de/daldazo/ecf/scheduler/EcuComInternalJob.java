/*
 * Runs one scheduler job on its own thread against the logical links of the ECUs it needs, and
 * tracks the job's state, result and error. The constructor seeds one link slot per ECU name with
 * null, and callers fill the slots through setLogicalLink or addLogicalLink before startJob. run
 * builds one context per ECU and hands them to the multi-ECU or single-ECU work method. It then
 * stores the outcome, notifies the listener and calls the dispatcher's changeEventTrigger. The
 * static helpers judge, from a job's ECU names, needed link names and protocol order, whether its
 * links are open and whether a protocol change is needed.
 */
package de.daldazo.ecf.scheduler;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.logicallinks.LogicalLinkHelper;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComSchedulerJobEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComSchedulerJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComMultipleEcuSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComSingleEcuSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.ecuinfo.ProtocolSymbols;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ECF is the framework type passed on to each context; T is the result type returned by work and
 * carried in callback events.
 */
public class EcuComInternalJob<ECF, T> extends Thread implements IEcuComInternalJob {

    private static final Log LOG = LogFactory.getLog(EcuComInternalJob.class);

    private final IEcuComSchedulerJob<ECF, T> ecuComJob;

    private final ECF framework;

    private final List<Object> jobParams;

    /**
     * Starts as STATE_WAITING. run completes a job only when it finds STATE_RUNNING after work
     * returns, and run never sets RUNNING itself, so that state has to come through setJobState.
     */
    private LogicalLinkJobState jobState;

    private long starttime = 0L;

    private long starttimeExecution = 0L;

    private boolean asyncCall = false;

    private int iSequentialNumber = 0;

    private T jobResult = null;

    private EcuComException jobException = null;

    private final EcuComDispatcher dispatcher;

    private IEcuComSchedulerJobEventListener<T> eventListener = null;

    /**
     * Maps ECU name to scheduler link. Keys are seeded from logicalLinkNameMap with null values,
     * so containsKey is true for each needed ECU even before its link is supplied.
     */
    private final Map<String,EcuComSchedulerLogicalLink> logicalLinkMap;

    /**
     * Maps ECU name to the logical link name the job asks for; an empty name counts as no specific
     * link in existsLogicalLinkName and isProtocolChangeNeeded.
     */
    private final Map<String, String> logicalLinkNameMap;

    /**
     * Captured once from the job at construction and returned by isDoVariantSelectionSet.
     */
    private final boolean setVariantSelection;

    /**
     * Ordered diagnostic protocol names. Null or empty means the job has no special protocol
     * order, and only the first entry is compared with the link's current protocol.
     */
    private String[] protocolOrder = null;

    public EcuComInternalJob(Map<String,String> logicalLinkNameMap, IEcuComSchedulerJob<ECF, T> ecuComJob, EcuComDispatcher dispatcher,
            ECF framework, List<Object> params) throws EcuComArgumentException {
        // Runs before the null check, so the thread gets the Job- prefix on its default name even
        // when the constructor then throws.
        setName("Job-" + getName());
        // Error code 1001 marks a null argument; params alone may be null and is then handed
        // unchanged to each context.
        if (logicalLinkNameMap == null || ecuComJob == null || dispatcher == null || framework == null) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde dem EcuComInternalJob-Konstruktor uebergeben (null).",
                    1001);
        }
        this.logicalLinkNameMap = logicalLinkNameMap;
        this.logicalLinkMap = new HashMap<String,EcuComSchedulerLogicalLink>();
        // Seeding every ECU name with a null link makes later put calls replace entries rather
        // than add them; the put results are not used.
        Object [] ecuNameList = this.logicalLinkNameMap.keySet().toArray();
        for (int i = 0; i < ecuNameList.length; i++) {
            if (this.logicalLinkMap.put(ecuNameList[i].toString(), null) == null) {
            }
        }

        this.ecuComJob = ecuComJob;
        this.dispatcher = dispatcher;
        this.jobState = LogicalLinkJobState.STATE_WAITING;
        this.framework = framework;
        this.jobParams = params;
        this.setVariantSelection = ecuComJob.isDoVariantSelectionSet();
    }

    public final T getJobResult() {
        return this.jobResult;
    }

    public LogicalLinkJobState getJobState() {
        return this.jobState;
    }

    public EcuComException getJobException() {
        return this.jobException;
    }

    public int getSequentialNumber() {
        return this.iSequentialNumber;
    }

    public long getStartTime() {
        return this.starttime;
    }

    public long getStartTimeExecution() {
        return this.starttimeExecution;
    }

    public boolean isAsyncCall() {
        return this.asyncCall;
    }

    /**
     * Always true, whatever links or protocols the job uses.
     */
    public boolean isCANJob() {
        return true;
    }

    public void setAsyncCall(boolean bAsync) {
        this.asyncCall = bAsync;
    }

    public void setJobException(EcuComException jobException) {
        this.jobException = jobException;
    }

    public void setJobResult(T result) {
        this.jobResult = result;
    }

    public void setJobState(LogicalLinkJobState state) {
        this.jobState = state;
    }

    /**
     * Stores each link under the ECU name it reports, replacing the null seed or an earlier link.
     * A link for an ECU that is not in logicalLinkNameMap is stored too, but createContextList
     * ignores it.
     */
    public void setLogicalLink(List<EcuComSchedulerLogicalLink> oLogicalLinkList) {
        for (EcuComSchedulerLogicalLink ll : oLogicalLinkList) {
            if (this.logicalLinkMap.put(ll.getEcuName(), ll) == null) {
            }
        }
    }
    public void addLogicalLink(final String ecuName, final EcuComSchedulerLogicalLink oLogicalLinkList) {
        if (this.logicalLinkMap.put(ecuName, oLogicalLinkList) == null) {
        }
    }

    public void setSequentialNumber(int iSequentialNumber) {
        this.iSequentialNumber = iSequentialNumber;
    }

    public void setStartTime(long iTime) {
        this.starttime = iTime;
    }

    public void setStartTimeExecution(long iTime) {
        this.starttimeExecution = iTime;
    }

    /**
     * Starts the thread, so run executes asynchronously; Thread.start rejects a second call, so a
     * job instance runs once.
     */
    public void startJob() {
        this.start();
    }

    /**
     * Walks the ECU names of logicalLinkNameMap and builds one context per name, reading the link
     * name from the stored link at this moment. A link must be stored for each name first: a null
     * slot fails on getLogicalLinkName, and run turns that failure into error 4005.
     */
    private List<IEcuComJobContext<ECF>> createContextList() {
        List<IEcuComJobContext<ECF>> contextList = new ArrayList<IEcuComJobContext<ECF>>();
        Object [] ecuNameList = this.logicalLinkNameMap.keySet().toArray();
        for (int i = 0; i < ecuNameList.length; i++) {
            if (this.logicalLinkMap.containsKey(ecuNameList[i])) {
                EcuComSchedulerLogicalLink logicalLink = this.logicalLinkMap.get(ecuNameList[i]);

                String llName = logicalLink.getLogicalLinkName();

                // Every context gets the same framework and the same params list reference.
                EcuComJobContext<ECF> context = new EcuComJobContext<ECF>(logicalLink, llName, ecuNameList[i].toString(),
                        this.framework, this.jobParams);
                contextList.add(context);
            } else {
                LOG.error("Kein LL-Objekt (EcuComSchedulerLogicalLink) fuer ein benoetigtes Steuergeraet vorhanden "
                        + "imi Job '" + this.getName() + "'");
            }
        }
        return contextList;
    }

    /**
     * Asks the shared link controller thread to clean up dead logical links; run calls it on each
     * path that ends in COMPLETED or ERROR.
     */
    private void checkECUState() {
          Common.getLinkControllerThread().cleanupDeadLogicalLinks();
    }

    public final void run() {
        try {
            T jResult = null;
            // Multi-ECU jobs get the whole context list in one call. Any other job is cast to the
            // single-ECU type, and a job of neither type fails that cast and ends in error 4005.
            if (this.ecuComJob instanceof IEcuComMultipleEcuSchedulerJob) {

                List<IEcuComJobContext<ECF>> contextList = createContextList();

                LOG.info("START Scheduler-Job '" + this.getDescription() + "'");
                jResult = ((IEcuComMultipleEcuSchedulerJob<ECF, T>) this.ecuComJob).work(contextList);

            } else {
                List<IEcuComJobContext<ECF>> contextList = createContextList();

                // A single-ECU job needs exactly one context. With zero or several ECUs it is
                // marked ERROR with code 4010 without calling work, and it then falls through to
                // the END log with that state.
                if (contextList.size() == 1) {
                    LOG.info("START Scheduler-Job '" + this.getDescription() + "' (LL --> "
                            + contextList.get(0).getLogicalLinkName() + ")");
                    jResult = ((IEcuComSingleEcuSchedulerJob<ECF, T>) this.ecuComJob).work(contextList.get(0));
                    LOG.info("WORK returned without problems. jobState = " + this.jobState);
                } else {
                    LOG.error("Job-Context konnte nicht erstellt werden fuer Scheduler-Job '" + getDescription() + "'.");
                    checkECUState();
                    this.jobState = LogicalLinkJobState.STATE_ERROR;
                    dispatchHandleException(new EcuComSchedulerJobException("Job-Context konnte nicht erstellt werden.",
                                                                            4010));
                }
            }
            LOG.info("END Scheduler-Job '" + getDescription() + "'");

            // Only a job still RUNNING is completed: the result is stored before the state becomes
            // COMPLETED, and the callback carries that state. Any other state, such as ERROR from
            // the branch above, is only logged, and no callback is sent.
            if (this.jobState == LogicalLinkJobState.STATE_RUNNING) {
                LOG.info("Change status to COMPLETED");
                this.checkECUState();
                this.setJobResult(jResult);
                this.jobState = LogicalLinkJobState.STATE_COMPLETED;
                this.dispatchCallbackEvent(jResult);
            } else {
                LOG.info("Job-State = "+ this.jobState);
            }
        } catch (EcuComException ex) {
            LOG.error("Fehler im Job '" + getDescription() + "' (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <"+ex.getEcfErrorCode()+"> Beschreibung = <"+ex.getEcfErrorCodeDescription() + ">");
            LOG.error("StackTrace: ", ex);
            this.checkECUState();
            this.jobState = LogicalLinkJobState.STATE_ERROR;
            dispatchHandleException(ex);
            LOG.error("JOB FEHLGESCHLAGEN ("+this.getDescription()+"): "+ex.getMessage());
        } catch (Exception ex) {
            this.checkECUState();
            this.jobState = LogicalLinkJobState.STATE_ERROR;
            dispatchHandleException(new EcuComSchedulerJobException(ex, 4005));
            LOG.error("JOB FEHLGESCHLAGEN ("+this.getDescription()+"): "+ex.getMessage());
            for (int ii = 0; ii < ex.getStackTrace().length; ii++) {
                LOG.error(ex.getStackTrace()[ii].toString());
            }
        }
        // Reached after success and after any caught Exception, so the dispatcher is told each
        // time this run ends.
        this.dispatcher.changeEventTrigger();
    }

    /**
     * Builds an event from the result, the description, the current state and the thread id; it
     * does nothing when no listener is set.
     */
    public void dispatchCallbackEvent(T result) {
        if (this.eventListener != null) {
            IEcuComSchedulerJobEvent<T> jobEvent = new EcuComSchedulerJobEvent<T>(result, getDescription(), this.jobState,
                                                                    this.getId());
            this.eventListener.onSchedulerJobEvent(jobEvent);
        }
    }

    /**
     * Keeps the exception for getJobException even when no listener is set; the listener receives
     * it together with the thread id.
     */
    public void dispatchHandleException(EcuComException e) {
        this.jobException = e;
        if (this.eventListener != null) {
            this.eventListener.onEcuComException(e, this.getId());
        }
    }

    public IEcuComSchedulerJob<ECF, T> getEcuComJob() {
        return this.ecuComJob;
    }

    /**
     * Text used in logs and events, produced by the scheduler from the wrapped job.
     */
    public String getDescription() {
        return EcuComScheduler.getJobIdentification(this.ecuComJob);
    }

    public int getTimeout() {
        return this.ecuComJob.getTimeout();
    }

    public int getJobPriority() {
        return this.ecuComJob.getJobPriority();
    }

    /**
     * Collects the stored link of each key, skipping and logging ECUs whose slot is still null;
     * the order follows the HashMap and is not defined.
     */
    public List<EcuComSchedulerLogicalLink> getLogicalLinks() {
        final List<EcuComSchedulerLogicalLink> lls = new ArrayList<EcuComSchedulerLogicalLink>();
        final Object[] ecuNameList = this.logicalLinkMap.keySet().toArray();
        for (int i = 0; i < ecuNameList.length; i++) {
            EcuComSchedulerLogicalLink ll = this.logicalLinkMap.get(ecuNameList[i]);
            if (ll != null) {
                lls.add(ll);
            } else {
                LOG.error("Für " + ecuNameList[i] + " existiert kein LL in der MAP !!!");
            }
        }
        return lls;
    }

    /**
     * Returns null both for an unknown ECU and for one whose link has not been stored yet.
     */
    public EcuComSchedulerLogicalLink getLogicalLink(final String ecuName) {
        EcuComSchedulerLogicalLink logicalLink = null;

        if (this.logicalLinkMap.containsKey(ecuName)) {
            logicalLink = this.logicalLinkMap.get(ecuName);
        }

        return logicalLink;
    }

    /**
     * Compares by identity, so an equal but distinct job object does not match.
     */
    public boolean containsEcuComJob(IEcuComSchedulerJob<?, ?> job) {
        return job == this.ecuComJob;
    }

    public void setEventListener(IEcuComSchedulerJobEventListener<T> eventListener) {
        this.eventListener = eventListener;
    }

    public void setProtocolOrder(String[] protocolOrder) {
        this.protocolOrder = protocolOrder;
    }

    public String[] getProtocolOrder() {
        return this.protocolOrder;
    }

    /**
     * True exactly when a non-empty protocol order is set.
     */
    public boolean isSpecialDiagProtocolJob() {
      boolean result = true;

      if ((protocolOrder==null)||(protocolOrder.length==0)) {
        result=false;
      }

      return result;
    }

    /**
     * Names come from logicalLinkNameMap, not from the stored links, so they include ECUs that
     * still lack a link.
     */
    public List<String> getEcuNames() {
        List<String> ecuNames = new ArrayList<String>();

        Object[] ecuNameList = this.logicalLinkNameMap.keySet().toArray();
        for (int i = 0; i < ecuNameList.length; i++) {
            ecuNames.add(ecuNameList[i].toString());
        }

        return ecuNames;
    }

    /**
     * Several ECUs always count as naming links. One ECU counts unless its name is the empty
     * string, so a null name still yields true, and an empty map yields false.
     */
    public boolean existsLogicalLinkName() {
        boolean result = false;

        if (this.logicalLinkNameMap.size() > 1) {
            result = true;
        } else if (this.logicalLinkNameMap.size() == 1) {
            String llName = this.logicalLinkNameMap.values().iterator().next();
            result =  "".equals(llName)?false:true;
        }

        return result;
    }

    /**
     * Only single-ECU jobs can need a K-line link. With a protocol order, the result is true if
     * any listed protocol is K-line, because the loop overrides the first-entry check; an order
     * whose second entry alone is K-line still gives true. Without an order, a named link decides,
     * and a null or empty name yields true.
     */
    public boolean neededKlineLL() {
        boolean result = false;

        if (this.logicalLinkNameMap.size() > 1) {
            result = false;
        } else if (this.logicalLinkNameMap.size() == 1) {
            String llName = this.logicalLinkNameMap.values().iterator().next();

            if (this.protocolOrder!=null && this.protocolOrder.length>0) {

              result = LogicalLinkHelper.isKlineLogicalLink(this.protocolOrder[0]);

              for(final String protocol: this.protocolOrder) {
                if (LogicalLinkHelper.isKlineLogicalLink(protocol)) {
                    result = true;
                    break;
                }
              }
            } else {
              if ((llName!=null) && (!("".equals(llName)))) {
                result = LogicalLinkHelper.isKlineLogicalLink(llName);
              }
              else {
                result = true;
              }
            }
        }

        return result;
    }

    /**
     * Returns the empty string for an unknown ECU, but whatever is mapped, possibly null, for a
     * known one.
     */
    public String getNeededLogicalLinkName(final String ecuName) {
      String result = "";

        if (this.logicalLinkNameMap.containsKey(ecuName)) {
            result = this.logicalLinkNameMap.get(ecuName);
        }

        return result;
    }

    @Override
    public long getJobID() {
        return this.getId();
    }

    @Override
    public boolean isDoVariantSelectionSet() {
        return setVariantSelection;
    }

    /**
     * An ECU counts as open when its link is communicating and, if the job names links, the link's
     * current name equals the needed one; all ECUs must count. With two ECUs and one
     * communicating, the counter ends at 1, not 2, so the result is false. A job with no ECU names
     * yields true, and each listed ECU needs a stored link.
     */
    protected static boolean logicalLinksOpened(IEcuComInternalJob job){

        boolean result = false;
        int counter = 0;
        final List<String> ecuNames = job.getEcuNames();

        for (final String ecuName : ecuNames) {
            EcuComSchedulerLogicalLink curLogicalLink = job.getLogicalLink(ecuName);
            String neededLogicalLinkName = job.getNeededLogicalLinkName(ecuName);
            String curLogicalLinkName = curLogicalLink.getLogicalLinkName();

            if (job.existsLogicalLinkName()) {
                if (neededLogicalLinkName.equals(curLogicalLinkName)) {
                    if (curLogicalLink.isCommunicating()) {
                        counter++;
                    }
                }
            } else {
                if (curLogicalLink.isCommunicating()) {
                    counter++;
                }
            }
        }

        if (counter == ecuNames.size()) {
            result = true;
        }

        return result;
    }

    /**
     * Counts communicating links regardless of their names; each ECU needs a stored link.
     */
    protected static int getNofOpenedLogicalLinksForJob(IEcuComInternalJob job) {
        int nofOpenedLLCounter = 0;

        final List<String> ecuNames = job.getEcuNames();
        for (final String ecuName : ecuNames) {
            EcuComSchedulerLogicalLink curLogicalLink = job.getLogicalLink(ecuName);

            if (curLogicalLink.isCommunicating()) {
                nofOpenedLLCounter++;
            }
        }

        return nofOpenedLLCounter;
    }

    /**
     * Only a single-ECU job can avoid a change, when the first protocol of its order equals the
     * link's current protocol converted to its symbol string. Jobs with several or no ECUs always
     * report true, and a single-ECU job needs a non-empty protocol order here.
     */
    protected static boolean isProtocolChangeNeeded(IEcuComInternalJob job) {
        boolean result = true;
        int iCurDiagProtocol;
        String sCurDiagProtocol;

        final List<String> ecuNames = job.getEcuNames();

        if (ecuNames.size() == 1) {
            EcuComSchedulerLogicalLink curLogicalLink = job.getLogicalLink(ecuNames.get(0));
            final String[] protocolOrder = job.getProtocolOrder();

            iCurDiagProtocol = curLogicalLink.getDiagLogicalLink().getLogicalLinkProtocol();
            sCurDiagProtocol = ProtocolSymbols.convertSymbolToString(iCurDiagProtocol);

            if ((protocolOrder[0] != null) && (protocolOrder[0].equals(sCurDiagProtocol))) {
                result = false;
            }
        }

        return result;
    }

    /**
     * With a protocol order, compares its first entry with the link's current protocol string.
     * Otherwise no change is needed when the link already has the needed name or when no name is
     * needed (the empty string); neededLogicalLinkName must then be non-null.
     */
    protected static boolean isProtocolChangeNeeded(IEcuComInternalJob job, EcuComSchedulerLogicalLink curLogicalLink, String neededLogicalLinkName) {
        boolean result = true;
        int iCurDiagProtocol;
        String sCurDiagProtocol;

        if (job.isSpecialDiagProtocolJob()) {
                final String[] protocolOrder = job.getProtocolOrder();
                iCurDiagProtocol = curLogicalLink.getDiagLogicalLink().getLogicalLinkProtocol();
                sCurDiagProtocol = ProtocolSymbols.convertSymbolToString(iCurDiagProtocol);

                if ((protocolOrder[0] != null) && (protocolOrder[0].equals(sCurDiagProtocol))) {
                    result = false;
                }
            } else {
                String curLogicalLinkName = curLogicalLink.getLogicalLinkName();

                if (neededLogicalLinkName.equals(curLogicalLinkName)
                    || "".equals(neededLogicalLinkName)) {
                    result = false;
                }
            }

        return result;
    }
}
