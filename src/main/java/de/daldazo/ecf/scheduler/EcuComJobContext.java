/*
 * Gives a scheduler job's work method its view of one ECU: the ECU name, the link name fixed when
 * the context was built, and the shared framework and parameter list. Diagnostic operations are
 * delegated to the diagnostic logical link held by the scheduler link. EcuComInternalJob creates
 * one context per ECU before calling work. Most delegating methods assume that both links exist,
 * while the communication, functional, com-parameter, lock, Service22 and ODX-version methods
 * return a default value instead.
 */
package de.daldazo.ecf.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.Service22AvailabilityState;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdg;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ECF is the framework type, returned as given by getFramework.
 */
public class EcuComJobContext<ECF> implements IEcuComJobContext<ECF> {

    /**
     * Stored at construction and returned as is, so a later change of the scheduler link's name
     * does not show here, unlike getLogicalLinkProtocol, which asks the link on each call.
     */
    private final String logicalLinkName;

    private final String ecuName;

    private final ECF framework;

    /**
     * The same list reference is given to every context of a job, so a change made during one
     * ECU's work is visible through the others.
     */
    private final List<Object> params;

    private final EcuComSchedulerLogicalLink schedulerLogicalLink;

    private static final  Log LOG = LogFactory.getLog(EcuComJobContext.class);

    /**
     * No argument is checked. With a null scheduler link, the accessors of stored fields and the
     * guarded methods below still answer, while the plain delegations do not.
     */
    public EcuComJobContext(EcuComSchedulerLogicalLink schedulerLogicalLink, final String logicalLinkName,
            final String ecuName, final ECF framework, final List<Object> params) {
        this.schedulerLogicalLink = schedulerLogicalLink;
        this.logicalLinkName = logicalLinkName;
        this.ecuName = ecuName;
        this.framework = framework;
        this.params = params;
    }

    public ECF getFramework() {
        return this.framework;
    }

    public String getEcuName() {
        return this.ecuName;
    }

    public List<Object> getParamList() {
        return this.params;
    }

    /**
     * Each call asks the diagnostic link anew, so the answer reflects the link as it is now.
     */
    public List<String> getEcuComMcdJobNames() {
        return this.schedulerLogicalLink.getDiagLogicalLink().getEcuComMcdJobNames();
    }

    public IEcuComDiagObjectInformation getEcuComMcdJobInformation(final String jobName) {
        return this.schedulerLogicalLink.getDiagLogicalLink().getEcuComMcdJobInformation(jobName);
    }

    public IEcuComMcdJob createEcuComMcdJob(final String jobName) throws EcuComException {
        return this.schedulerLogicalLink.getDiagLogicalLink().createEcuComMcdJob(jobName);
    }

    public List<String> getEcuComMcdServiceNames() {
        return this.schedulerLogicalLink.getDiagLogicalLink().getEcuComMcdServiceNames();
    }

    public IEcuComDiagObjectInformation getEcuComMcdServiceInformation(final String serviceName) {
        return this.schedulerLogicalLink.getDiagLogicalLink().getEcuComMcdServiceInformation(serviceName);
    }

    public IEcuComMcdService createEcuComMcdService(final String serviceName) throws EcuComException {
        return this.schedulerLogicalLink.getDiagLogicalLink().createEcuComMcdService(serviceName);
    }

    public List<String> getEcuComJobNames() {
        return this.schedulerLogicalLink.getDiagLogicalLink().getEcuComJobNames();
    }

    @Override
    public IEcuComJob createEcuComJob(final String jobName) throws EcuComException {
        return this.schedulerLogicalLink.getDiagLogicalLink().createEcuComJob(jobName);
    }

    public IEcuComHexService createEcuComHexService() throws EcuComException {
        return this.schedulerLogicalLink.getDiagLogicalLink().createEcuComHexService();
    }

    public int getFiveBaudAddress() {
        return this.schedulerLogicalLink.getDiagLogicalLink().getFiveBaudAddress();
    }

    @Override
    public String getLogicalLinkName() {
        return this.logicalLinkName;
    }

    @Override
    public int getLogicalLinkProtocol() {
        return this.schedulerLogicalLink.getDiagLogicalLink().getLogicalLinkProtocol();
    }

    @Override
    public List<String> getOdxVariantNames() {
        return this.schedulerLogicalLink.getDiagLogicalLink().getOdxVariantNames();
    }

    public String getSgbdVariantName() {
        return this.schedulerLogicalLink.getDiagLogicalLink().getSgbdVariantName();
    }

    public List<String> getFlashSessionNames() {
        return this.schedulerLogicalLink.getDiagLogicalLink().getFlashSessionNames();
    }

    public IEcuComDiagObjectInformation getFlashSessionInformation(final String flashSessionName) {
        return this.schedulerLogicalLink.getDiagLogicalLink().getFlashSessionInformation(flashSessionName);
    }

    public IEcuComDiagError getLastError() {
        return this.schedulerLogicalLink.getDiagLogicalLink().getLastError();
    }

    public boolean isErrorOccurred() {
        return this.schedulerLogicalLink.getDiagLogicalLink().isErrorOccurred();
    }

    public List<IEcuComDiagSdg> getSdgs(long dtc) {
        return this.schedulerLogicalLink.getDiagLogicalLink().getSdgs(dtc);
    }

    public Date getOpenLLTimestamp() {
      return this.schedulerLogicalLink.getDiagLogicalLink().getOpenLLTimestamp();
    }

    /**
     * Returns null when either link is missing, rather than throwing.
     */
    public IEcuComDiagValueReadOnly getComParamValue(String comParamName) {
        if (null == this.schedulerLogicalLink || null == this.schedulerLogicalLink.getDiagLogicalLink()) {
            return null;
        } else {
            return this.schedulerLogicalLink.getDiagLogicalLink().getComParamValue(comParamName);
        }
    }

    /**
     * False when either link is missing, so a context without a link reads as not communicating.
     */
    public boolean isCommunicating() {
        if (null == this.schedulerLogicalLink || null == this.schedulerLogicalLink.getDiagLogicalLink()) {
            return false;
        } else {
            return this.schedulerLogicalLink.getDiagLogicalLink().isCommunicating();
        }
    }

    /**
     * Alias of isCommunicating with the same null handling.
     */
    @Deprecated
    public boolean isOnline() {
        return isCommunicating();
    }

    /**
     * False when either link is missing.
     */
    public boolean isFunctional() {
    if (null == this.schedulerLogicalLink || null == this.schedulerLogicalLink.getDiagLogicalLink()) {
      return false;
    } else {
      return this.schedulerLogicalLink.getDiagLogicalLink().isFunctional();
    }
    }

    /**
     * With no scheduler link, the lock request is ignored.
     */
    public void setLock(boolean lock) {
        if (null != this.schedulerLogicalLink) {
            this.schedulerLogicalLink.getDiagLogicalLink().setLock(lock);
        }
    }

    /**
     * Reports unlocked when there is no scheduler link.
     */
    public boolean getLock() {
        if (null != this.schedulerLogicalLink) {
            return this.schedulerLogicalLink.getDiagLogicalLink().getLock();
        }
        return false;
    }

  /**
   * Logs a warning and reports UNKWOWN when either link is missing.
   */
  public Service22AvailabilityState getService22AvailabilityState() {
    if (null==this.schedulerLogicalLink || null==this.schedulerLogicalLink.getDiagLogicalLink()) {
      LOG.warn("Kein SchedulerLogicalLink oder LogicalLink! Status Service22AvailabilityState: UNKWOWN");
      return Service22AvailabilityState.UNKWOWN;
      } else {
        return this.schedulerLogicalLink.getDiagLogicalLink().getService22AvailabilityState();
      }
  }

  /**
   * Any exception, including one caused by a missing link, is logged without its details and
   * leaves the empty string as the result.
   */
  public String getOdxFileVersion() {
    String odxVer = "";
    try {
        odxVer = this.schedulerLogicalLink.getDiagLogicalLink().getOdxFileVersion();
    } catch (Exception e) {
        LOG.error("Fehler bei der Ermittlung der ODX-Datei-Version");
    }
    return odxVer;
  }
}
