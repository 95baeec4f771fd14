/*
 * Runs a "BasicSetting3" job on each context of a multi-context run and keeps the result of the
 * context whose first ODX variant name equals a preset variant name. setExecuteSyncParameter must
 * be called before work, because work fails with status 6 while the variant name is null or empty.
 * The per-context job instances are created on the first successful pass and reused on later
 * calls, paired with contexts by list position. After work, the status getters report either a
 * local error code or the selected job's own status, and the result getters delegate to the
 * selected job.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IBasicSettingBase;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IBasicSetting3MOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BasicSetting3MOV6000 extends EcuComAbstractMultipleSchedulerJob<IEcuComFramework, Boolean>
        implements IBasicSetting3MOV31 {

    private static final Log LOG = LogFactory.getLog(BasicSetting3MOV6000.class);

    /**
     * Name of jobStatusCode as looked up through EcuComErrors; every assignment to the code is
     * followed by refreshing this name.
     */
    private String jobStatus;
    private int jobStatusCode = 0;
    /**
     * Job of the context that matched selectedVariantName in the last work call; null before the
     * first run, after an early return, or when no context matched.
     */
    private IBasicSettingBase selectedBasicSettingJob;
    /**
     * One job per context, in context-list order; once filled it is never rebuilt, so later calls
     * pair element i with the i-th context of whatever list they receive.
     */
    private final List<IBasicSettingBase> jobInstances;
    /**
     * blockNo and control are passed unchanged to every executeSync call in work.
     */
    private int blockNo;
    private int control;
    /**
     * Compared with the first ODX variant name of each context; empty until
     * setExecuteSyncParameter is called.
     */
    private String selectedVariantName;

    /**
     * contructor
     */
    public BasicSetting3MOV6000() {
        // Starts with the name of code 0 so getJobStatus returns a value before any run.
        this.jobStatus = EcuComErrors.getErrorName(this.jobStatusCode);
        this.selectedBasicSettingJob = null;
        this.jobInstances = new ArrayList<>();
        this.blockNo = 0;
        this.control = 0;
        this.selectedVariantName = "";
    }

    @Override
    public String getDescription() {
        return "KWP2000-Job zur Durchfuehrung der Grundeinstellung fuer den Motorelektronikverbund auf TP2.0 (CAN)";
    }

    @Override
    public Boolean work(final List<IEcuComJobContext<IEcuComFramework>> jobContextList)
            throws EcuComSchedulerJobException {
        IBasicSettingBase jobInstance;

        // Status and selection are reset first, so nothing from an earlier run survives an early
        // return.
        jobStatusCode = 0;
        this.jobStatus = EcuComErrors.getErrorName(jobStatusCode);
        selectedBasicSettingJob = null;
        // A missing variant name gives status 6 and returns before any job is created or executed.
        if (selectedVariantName == null || selectedVariantName.length() == 0) {
            LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
            jobStatusCode = 6;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
            return false;
        }

        // job instances are created once and reused on later calls
        if (jobInstances.size() == 0) {
            for (final IEcuComJobContext<IEcuComFramework> jobContext : jobContextList) {
                try {
                    jobInstance = (IBasicSettingBase) jobContext.createEcuComJob("BasicSetting3");
                    jobInstances.add(jobInstance);
                } catch (final EcuComException ex) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
                    LOG.error("Code = <" + ex.getEcfErrorCode()
                            + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
                    LOG.error("createEcuComJobBasicSetting3failed");
                    // Clearing drops instances already created for earlier contexts, so the next
                    // call retries creation for all contexts instead of working from a partial
                    // list.
                    jobInstances.clear();
                    jobStatusCode = 3;
                    jobStatus = EcuComErrors.getErrorName(jobStatusCode);
                    return false;
                }
            }
        }
        // i advances in step with the context loop, so the job at position i always runs for the
        // i-th context.
        int i = 0;

        for (final IEcuComJobContext<IEcuComFramework> jobContext : jobContextList) {
            jobInstance = jobInstances.get(i++);
            // Every context's job executes, not only the matching one: with three contexts and a
            // match on the second, all three run and the second is kept.
            jobInstance.executeSync(blockNo, control);
            // If several contexts match, the later assignment overwrites the earlier one, so the
            // last match wins.
            if (jobContext.getOdxVariantNames().get(0).equals(selectedVariantName)) {
                selectedBasicSettingJob = jobInstance;
            }
        }

        if (selectedBasicSettingJob == null) {
            LOG.error("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> fehlgeschlagen");
            // No matching context gives status 19, and the method returns false because 19 is not
            // 0.
            jobStatusCode = 19;
            jobStatus = EcuComErrors.getErrorName(jobStatusCode);
        } else {
            LOG.info("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> erfolgreich");
            // The selected job's own status becomes this job's status, so work returns true only
            // when that job reports code 0.
            jobStatusCode = selectedBasicSettingJob.getJobStatusCode();
            jobStatus = selectedBasicSettingJob.getJobStatus();
        }
        LOG.info("jobStatus <" + jobStatus + ">");
        return jobStatusCode == 0;
    }

    /**
     * Parameter fuer execute synch
     *
     * @param myBlockNo
     * @param myControl
     * @param mySelectedVariantName
     */
    public void setExecuteSyncParameter(final int myBlockNo, final int myControl, final String mySelectedVariantName) {
        this.blockNo = myBlockNo;
        this.control = myControl;
        this.selectedVariantName = mySelectedVariantName;

    }

    @Override
    public String getJobStatus() {
        return jobStatus;
    }

    @Override
    public int getJobStatusCode() {
        return jobStatusCode;
    }

    @Override
    public int getBasicSettingsGroupNumber() {
        // Calls the selected job directly, so it needs a work call that selected one; the same
        // holds for getMeasurementValueList.
        return selectedBasicSettingJob.getBasicSettingsGroupNumber();
    }

    @Override
    public List<IMeasurementValue> getMeasurementValueList() {
        return selectedBasicSettingJob.getMeasurementValueList();
    }

    @Override
    public int getResultSets() {
        if (selectedBasicSettingJob != null) {
            return selectedBasicSettingJob.getResultSets();
        } else {
            // Without a selected job, zero result sets are reported.
            return 0;
        }
    }

    @Override
    public int getRoutineState() {
        if (selectedBasicSettingJob != null) {
            return selectedBasicSettingJob.getRoutineState();
        } else {
            // Without a selected job, the routine state is -1.
            return -1;
        }
    }

    @Override
    public int getState() {
        if (selectedBasicSettingJob != null) {
            return selectedBasicSettingJob.getState();
        } else {
            // Without a selected job, the state is 1.
            return 1;
        }
    }

    @Override
    public boolean isMeasurementValuesAvailable() {
        if (selectedBasicSettingJob != null) {
            return selectedBasicSettingJob.isMeasurementValuesAvailable();
        } else {
            return false;
        }
    }

    @Override
    public IMeasurementValue getMeasurementValue(final int dataRow) {
        if (selectedBasicSettingJob != null) {
            return selectedBasicSettingJob.getMeasurementValue(dataRow);
        } else {
            // Without a selected job, every row counts as missing and is reported through
            // IndexOutOfBoundsException.
            throw new IndexOutOfBoundsException("Datensatz <" + dataRow + "> nicht vorhanden.");
        }
    }

    @Override
    public boolean isStateDependend() {
        return true;
    }

    @Override
    public int getControlParameterIndex() {
        return 1;
    }

    @Override
    public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
        // A new map is built on each call: key 2 maps to START, 3 and 4 to INTERMEDIATE, 5 to
        // STOP; any other key is absent, so get returns null for it.
        Map<Integer, SpecialDiagnosticState> tmpMap = new HashMap<Integer, SpecialDiagnosticState>();
        tmpMap.put(2, SpecialDiagnosticState.START);
        tmpMap.put(3, SpecialDiagnosticState.INTERMEDIATE);
        tmpMap.put(4, SpecialDiagnosticState.INTERMEDIATE);
        tmpMap.put(5, SpecialDiagnosticState.STOP);
        return tmpMap;
    }

}
