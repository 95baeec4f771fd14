package de.daldazo.smardlang.corpext.ecucom.framework.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

import java.util.List;

/**
 * The view of one ECU and its opened logical link that the scheduler hands to a job's work method.
 *
 * @param <ECF> type of the framework the scheduler was created with
 */
public interface IEcuComJobContext<ECF> {

    /**
     * Creates a ready diagnostic job of the given name on this context's logical link.
     */
    public IEcuComJob createEcuComJob(String jobName) throws EcuComException;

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
}
