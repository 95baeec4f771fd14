package de.daldazo.smardlang.corpext.ecucom.framework.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.Service22AvailabilityState;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdg;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;

import java.util.Date;
import java.util.List;

/**
 * The view of one ECU and its opened logical link that the scheduler hands to a job's work method.
 *
 * @param <ECF> type of the framework the scheduler was created with
 */
public interface IEcuComJobContext<ECF> {

    /**
     * Returns the framework the scheduler was created with.
     */
    public ECF getFramework();

    /**
     * Returns the name of the ECU this context was created for.
     */
    public String getEcuName();

    /**
     * Returns the parameters of the scheduler job.
     */
    public List<Object> getParamList();

    /**
     * Returns the names of the MCD jobs of the logical link.
     */
    public List<String> getEcuComMcdJobNames();

    /**
     * Returns the description of an MCD job of the logical link.
     */
    public IEcuComDiagObjectInformation getEcuComMcdJobInformation(String jobName);

    /**
     * Creates an MCD job of the given name on the logical link.
     */
    public IEcuComMcdJob createEcuComMcdJob(String jobName) throws EcuComException;

    /**
     * Returns the names of the MCD services of the logical link.
     */
    public List<String> getEcuComMcdServiceNames();

    /**
     * Returns the description of an MCD service of the logical link.
     */
    public IEcuComDiagObjectInformation getEcuComMcdServiceInformation(String serviceName);

    /**
     * Creates an MCD service of the given name on the logical link.
     */
    public IEcuComMcdService createEcuComMcdService(String serviceName) throws EcuComException;

    /**
     * Returns the names of the ready diagnostic jobs of the logical link.
     */
    public List<String> getEcuComJobNames();

    /**
     * Creates a ready diagnostic job of the given name on this context's logical link.
     */
    public IEcuComJob createEcuComJob(String jobName) throws EcuComException;

    /**
     * Creates a hex service that sends raw request bytes on the logical link.
     */
    public IEcuComHexService createEcuComHexService() throws EcuComException;

    /**
     * Returns the 5-baud address of the ECU.
     */
    public int getFiveBaudAddress();

    /**
     * Returns the name of the logical link this context was created for.
     */
    public String getLogicalLinkName();

    /**
     * Returns the diagnostic protocol of the logical link.
     */
    public int getLogicalLinkProtocol();

    /**
     * Returns the names of the ODX variants of the logical link.
     */
    public List<String> getOdxVariantNames();

    /**
     * Returns the name of the SGBD variant of the logical link.
     */
    public String getSgbdVariantName();

    /**
     * Returns the names of the flash sessions of the logical link.
     */
    public List<String> getFlashSessionNames();

    /**
     * Returns the description of a flash session of the logical link.
     */
    public IEcuComDiagObjectInformation getFlashSessionInformation(String flashSessionName);

    /**
     * Returns the last error of the logical link.
     */
    public IEcuComDiagError getLastError();

    /**
     * Returns whether an error occurred on the logical link.
     */
    public boolean isErrorOccurred();

    /**
     * Returns the special data groups of a DTC.
     */
    public List<IEcuComDiagSdg> getSdgs(long dtc);

    /**
     * Returns the time the logical link was opened.
     */
    public Date getOpenLLTimestamp();

    /**
     * Returns the value of a communication parameter of the logical link, or null without a link.
     */
    public IEcuComDiagValueReadOnly getComParamValue(String comParamName);

    /**
     * Returns whether the logical link communicates with the ECU.
     */
    public boolean isCommunicating();

    /**
     * Same result as isCommunicating.
     */
    @Deprecated
    public boolean isOnline();

    /**
     * Returns whether the logical link is functional.
     */
    public boolean isFunctional();

    /**
     * Locks or unlocks the logical link against being closed by the scheduler.
     */
    public void setLock(boolean lock);

    /**
     * Returns whether the logical link is locked.
     */
    public boolean getLock();

    /**
     * Returns whether the ECU supports service 22.
     */
    public Service22AvailabilityState getService22AvailabilityState();

    /**
     * Returns the version of the ODX file of the logical link, "" if it cannot be read.
     */
    public String getOdxFileVersion();
}
