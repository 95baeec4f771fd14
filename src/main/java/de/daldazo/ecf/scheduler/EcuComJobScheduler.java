package de.daldazo.ecf.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the job list and picks the next waiting job by computed priority. Walks and multi-step
 * edits lock the list object itself, which is the same monitor the synchronized wrapper uses.
 */
public class EcuComJobScheduler {

    private final static Log LOG = LogFactory.getLog(EcuComJobScheduler.class);

    /** Gewichtungsfaktoren fuer die Berechnung der Job-Prioritaet */
    private static double prorityWeighting = 5.0;
    /**
     * These weights are static, so a setter changes them for every scheduler instance. Only
     * prorityWeighting and sequentialNbWeighting enter calculationJobPriority.
     */
    private static double logicalLinkWeighting = 3.0;
    private static double sequentialNbWeighting = 1.0;
    private static double diagMediumWeighting = 1.0;

    /**
     * Increases by one per added job and becomes that job's sequential number. reset() sets it
     * back to 0.
     */
    private int jobCounter = 0;
    private final List<IEcuComInternalJob> jobs =
            Collections.synchronizedList(new ArrayList<IEcuComInternalJob>());

    public EcuComJobScheduler() {
        super();
    }

    /**
     * Erneuert die JobList.
     * Es werden dabei alle *aktiven* Jobs in der Liste gehalten.
     * Jobs, die weder warten noch laufen, werden sofort aus der JobListe
     * geloescht. Wartende Jobs werden geloescht, wenn ihr Timeout
     * ueberschritten ist oder wartende Jobs entfernt werden sollen.
     *
     * @param removeWaitingJobs - zeigt an, ob wartende Jobs geloescht werden
     *                            sollen oder nicht
     * @return - Anzahl der laufenden Jobs
     */
    public int refreshJobList(boolean removeWaitingJobs) {
        long curTime = new Date().getTime();

        int runningJobs = 0;

        // Survivors are collected in jobsTemp and copied back after clear(), so the list is never
        // changed while the iterator walks it.
        synchronized (jobs) {
            List<IEcuComInternalJob> jobsTemp =
                    new ArrayList<IEcuComInternalJob>();
            Iterator<IEcuComInternalJob> i = jobs.iterator();

            while (i.hasNext()) {
                IEcuComInternalJob job = i.next();

                // A waiting job is dropped when removeWaitingJobs is set or its timeout has
                // passed. The timeout is in seconds and -1 or 0 disables it. A timeout of 30
                // expires once more than 30 000 ms have passed since addJob set the start time.
                if (job.getJobState() == LogicalLinkJobState.STATE_WAITING) {
                    // Jobs im Status wartend werden entfernt, wenn ...
                    if (removeWaitingJobs ||
                            // Job-Zeit ueberschritten
                            (job.getTimeout() != -1 && job.getTimeout() != 0 &&
                             (curTime - job.getStartTime()) > (job.getTimeout() * 1000))) {

                        String actionString;
                        int errorCode;

                        // removeWaitingJobs takes precedence: a job that is also timed out is
                        // reported as aborted (4002), not as timed out (4001).
                        if (removeWaitingJobs) {
                            // Scheduler-Job wurde abgebrochen
                            job.setJobState(LogicalLinkJobState.STATE_ABORTED);
                            actionString = "Wartender Scheduler-Job '" +
                                    job.getDescription() + "' wurde beendet (";
                            errorCode = 4002;
                        } else {
                            // Job-Timeout wurde ueberschritten
                            job.setJobState(LogicalLinkJobState.STATE_TIMEOUT);
                            actionString = "Scheduler-Job '" +
                                           job.getDescription() + "' wurde mit einem Timeout " +
                                           "beendet (";
                            errorCode = 4001;
                        }

                        LOG.error(actionString + job.getJobID() + " / " +
                                  job.getDescription() + ")");
                        LOG.error("Job-Timeout = " + job.getTimeout() + " s");
                        LOG.error("Actual Time in Queue = " +
                                ((curTime - job.getStartTime()) / 1000) + " s");

                        // Built after setJobState, so the state text is ABORTED or TIMEOUT. It is
                        // stored on the job before dispatch, so handlers calling getJobException
                        // see it.
                        EcuComSchedulerJobException ex =
                                new EcuComSchedulerJobException(
                                        actionString + job.getJobID() + " / " +
                                        job.getDescription() +
                                        ").",
                                        errorCode,
                                        "---",
                                        job.getJobState().toString());

                        job.setJobException(ex);
                        job.dispatchHandleException(ex);

                        LOG.info("Scheduler-Job '" + job.getDescription() +
                                 "' wurde aus der Jobliste entfernt.");
                        // Job von den logischen Verbindungen loesen
                        List<EcuComSchedulerLogicalLink> llList =
                                job.getLogicalLinks();

                        // Unlinking keeps isLogicalLinkInUse from seeing this job through its
                        // links.
                        for (EcuComSchedulerLogicalLink ll: llList) {
                            ll.removeRelatedJob(job);
                        }
                    }
                    // Jobs die nicht entfernt werden, OK ...
                    else {
                        jobsTemp.add(job);
                    }
                }
                // Jobs die laufen, bleiben
                else if (job.getJobState() ==
                         LogicalLinkJobState.STATE_RUNNING) {
                    {
                        // Running jobs stay and are counted; the count is the return value.
                        jobsTemp.add(job);
                        runningJobs++;
                    }
                }
                // Jobs in allen anderen Zustaenden werden entfernt
                else {
                    // Jobs in any other state are unlinked and dropped without an exception being
                    // dispatched.
                    List<EcuComSchedulerLogicalLink> llList =
                            job.getLogicalLinks();

                    for (EcuComSchedulerLogicalLink ll: llList) {
                        ll.removeRelatedJob(job);
                    }
                }
            }

            jobs.clear();

            Iterator<IEcuComInternalJob> n = jobsTemp.iterator();

            while (n.hasNext()) {
                IEcuComInternalJob job = n.next();
                jobs.add(job);
            }
        }

        return runningJobs;
    }

    /**
     * Berechnung der Prioritaet eines uebergebenen Jobs
     *
     * @param job - der Scheduler-Job, zu dem die Prioritaet des Jobs
     *              berechnet werden soll
     * @return - Prioritaet des uebergebenen Jobs
     */
    private double calculationJobPriority(IEcuComInternalJob job) {
        double priority;
        double sequentialNumber;

        // Example: job priority 255 gives 255 / 255 * 5.0 = 5.0. The maximum 255 is only reached
        // for inputs up to 255.
        priority = ((double) job.getJobPriority()) / 255 * prorityWeighting;

        // Older jobs have smaller sequential numbers and get a larger term, so waiting raises
        // priority. With jobCounter 8 and sequential number 4 the term is 8 / 4 * 1.0 = 2.0.
        // addJob sets the number to at least 1.
        sequentialNumber = ((double) jobCounter) / ((double) job.getSequentialNumber()) * sequentialNbWeighting;

        return priority + sequentialNumber;
    }

    /**
     * Gibt die Anzahl der Jobs in der JobList zurueck
     *
     * @return - Anzahl der Jobs
     */
    public int jobCount() {
        synchronized (jobs) {
            return jobs.size();
        }
    }

    /**
     * Loescht alle Jobs aus der JobListe.
     *
     * Falls ggf. noch laufende Jobs in der Liste enthalten sind,
     * warten wir *nicht* auf das Ende der Jobs!
     *
     */
    public void reset() {
        LOG.info("Reset JobScheduler ...");

        synchronized (jobs) {
            LOG.info("Getting JobList ...");

            // The array snapshot lets the loop call jobs.remove without a live iterator over the
            // list.
            Object[] jobList = jobs.toArray();

            for (int i = 0; i < jobList.length; i++) {
                IEcuComInternalJob job = (IEcuComInternalJob) jobList[i];

                // Only running or waiting jobs are marked aborted and notified. Running jobs are
                // not waited for; other jobs are only unlinked and dropped.
                if (job.getJobState() == LogicalLinkJobState.STATE_RUNNING ||
                    job.getJobState() == LogicalLinkJobState.STATE_WAITING) {
                    // Scheduler-Job wurde abgebrochen
                    job.setJobState(LogicalLinkJobState.STATE_ABORTED);

                    LOG.error("Scheduler-Job wurde abgebrochen (" +
                            job.getJobID() + " / " + job.getDescription() +
                              ")");

                    EcuComSchedulerJobException ex =
                            new EcuComSchedulerJobException("Scheduler-Job " +
                                    "wurde abgebrochen (" +
                                    job.getJobID() + " / " +
                                    job.getDescription() +
                                    ").",
                                    4002,
                                    "---",
                                    LogicalLinkJobState.STATE_ABORTED.toString());

                    job.setJobException(ex);
                    job.dispatchHandleException(job.getJobException());
                }
                // get related Logical Link
                List<EcuComSchedulerLogicalLink> llList = job.getLogicalLinks();

                for (EcuComSchedulerLogicalLink ll: llList) {
                    ll.removeRelatedJob(job);
                }

                jobs.remove(job);
            }

            jobs.clear();
            // After reset, sequential numbers start again at 1.
            jobCounter = 0;
        }
    }

    /**
     * Liefert den naechsten Job zur Ausfuehrung zurueck.
     * Wird hierbei eine logische Link-Pruefung verlangt, muss gewaehrleistet
     * sein, dass der Link aktuell frei ist.
     *
     * @param checkLogicalLinkAvailability -
     *              Pruefung, ob logische Verbindung frei?
     *
     * @return - Job mit hoechster Prioritaet
     */
    public IEcuComInternalJob nextJob(boolean checkLogicalLinkAvailability) {
        IEcuComInternalJob highPrioJob = null;
        // Because highPrioJob starts as null, the first eligible waiting job is taken whatever its
        // priority value.
        double priorityOfHighPrioJob = 0.0;

        synchronized (jobs) {
            // Drops finished and timed-out jobs before selection. The monitor is reentrant, so the
            // nested lock in refreshJobList does not block.
            refreshJobList(false);

            // selektiere Job mit hoechster Prioritaet
            int count = 1;

            for (IEcuComInternalJob curJob: jobs) {
                LOG.info("Job No. " + count + "  ID = + " + curJob.getJobID() +
                         ", State: " + curJob.getJobState() +
                         ", Desc: " + curJob.getDescription());

                if (curJob.getJobState() == LogicalLinkJobState.STATE_WAITING) {
                    LOG.info("   JOB is WAITING");

                    // The comparison is strict, so on equal priority the job earlier in the list
                    // wins.
                    double priorityOfCurJob = calculationJobPriority(curJob);

                    LOG.info("   Job-Prio = " + priorityOfCurJob);

                    // hat der aktuelle Job die hoechste Prioritaet?
                    if ((highPrioJob == null) ||
                        (priorityOfCurJob > priorityOfHighPrioJob)) {
                        LOG.info("   is high Prio Job");

                        // pruefe den ausgewaehlten Job auf freie LogicalLinks
                        if (checkLogicalLinkAvailability) {
                            LOG.info("   Link is Available");

                            List<EcuComSchedulerLogicalLink> logicalLinks =
                                curJob.getLogicalLinks();

                            // Skipped if any of its links has a related job in the running state.
                            // A later job with lower priority can then still be chosen.
                            if (!isLogicalLinkInUse(logicalLinks)) {
                                LOG.info("   Link is *not* in use");
                                // Job ist High-Prio Job
                                highPrioJob = curJob;
                                priorityOfHighPrioJob = priorityOfCurJob;
                            } else {
                                LOG.info("   Link is in use");
                            }
                        } else {
                            LOG.info("   Link is *not* Available");
                            // Job ist High-Prio Job
                            highPrioJob = curJob;
                            priorityOfHighPrioJob = priorityOfCurJob;
                        }
                    } else {
                        LOG.info("   is *NOT* high Prio Job");
                    }
                }
                // !--Achtung!-------------------------------------------
                // Falls ein Job sehr lange laeuft ...
                // ??? Falls dies mal nicht gewollt ist ...
                else if (curJob.getJobState() ==
                         LogicalLinkJobState.STATE_RUNNING) {
                    // Laufzeit des Jobs in Sekunden berechnen
                    long executionTime = (new Date().getTime() -
                                          curJob.getStartTimeExecution()) / 1000;

                    LOG.info(" Job '" + curJob.getDescription() +
                             "' execution time  = " + executionTime + " s");

                    // Only logs when a job has run for more than 900 s (15 minutes). The job is
                    // not stopped or changed.
                    if (executionTime > 15 * 60) {
                        LOG.error("   *****************************************");
                        LOG.error("   *** Executiontime exceeds " +
                                  executionTime / 60 +
                                  " minutes! ***");
                        LOG.error("   *** ???   THIS MAY BE AN ERROR ???    ***");
                        LOG.error("   *****************************************");
                    }
                } else {
                    LOG.info("   JOB is *NOT* WAITING");
                }

                count++;
            }
        }

        if (highPrioJob != null) {
            LOG.info("Naechster Job: " + highPrioJob.getDescription());
        }

        return highPrioJob;
    }

    /**
     * True as soon as any job related to any of the links is running. An empty list gives false.
     */
    private boolean isLogicalLinkInUse(List<EcuComSchedulerLogicalLink> logicalLinks) {
        for (EcuComSchedulerLogicalLink logicalLink : logicalLinks) {

            for (IEcuComInternalJob relatedJob : logicalLink.getRelatedJobs()) {
                if (relatedJob.getJobState() == LogicalLinkJobState.STATE_RUNNING) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Liefert den Status eines uebergebenen Jobs zurueck.
     *
     * @param job - der Job, von dem der Status ermittelt werden soll.
     * @return - Status des uebergebenen Jobs
     * @throws EcuComException - falls der Job nicht unter den bekannten Jobs gefunden wird,
     * d.h. nicht in der Warteschlange ist.
     */
    public LogicalLinkJobState getJobStatus(IEcuComSchedulerJob<?, ?> job) throws EcuComException {

        synchronized (jobs) {
            for (IEcuComInternalJob curJob : jobs) {
                if (curJob.containsEcuComJob(job)) {
                    return curJob.getJobState();
                }
            }
        }

        // Also reached for jobs that refreshJobList, removeJob or reset already dropped from the
        // list.
        throw new EcuComException("Job not found");
    }

    /**
     * Loescht einen uebergebenen Job aus der JobListe.
     *
     * Falls der uebergebene Job noch aktiv ist, wird dieser
     * sofort beendet und aus der JobListe entfernt.
     *
     * @param job - der Scheduler-Job, der geloescht werden soll
     * @return - == 0 --> der Job wurde in der JobList gefunden und aus der
     *                    Liste entfernt
     *         - == -1 --> der Job wurde in der JobListe *nicht* gefunden
     */
    public int removeJob(IEcuComSchedulerJob<?, ?> job) {
        int result = -1;

        synchronized (jobs) {
            for (IEcuComInternalJob curJob: jobs) {
                if (curJob.containsEcuComJob(job)) {
                    abortJob(curJob);
                    // Removing inside the for-each is followed at once by break, so the iterator
                    // never advances after the change. Only the first match is removed.
                    jobs.remove(curJob);
                    result = 0;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Loescht einen uebergebenen Job aus der JobListe.
     *
     * Falls der uebergebene Job noch aktiv ist, wird dieser
     * sofort beendet und aus der JobListe entfernt.
     *
     * @param ecuName - der Ecu Name der Jobs, die geloescht werden sollen.
     * @return - == 0  --> der Job wurde in der JobList gefunden und aus der
     *                     Liste entfernt
     *         - == -1 --> der Job wurde in der JobListe *nicht* gefunden
     */
    public int removeJobsByEcuName(String ecuName) {
        int result = -1;

        synchronized (jobs) {
            // Matches are removed after the walk, because removing during the for-each would throw
            // ConcurrentModificationException. Returns 0 if at least one job matched.
            List<IEcuComInternalJob> removeList = new ArrayList<IEcuComInternalJob>();

            for (IEcuComInternalJob curJob: jobs) {
                List<String> ecuNames = curJob.getEcuNames();

                if (ecuNames.contains(ecuName)) {
                    abortJob(curJob);
                    removeList.add(curJob);
                    result = 0; // At least remove one
                }
            }

            for(IEcuComInternalJob removeJob : removeList) {
                jobs.remove(removeJob);
                removeJob.setJobState(LogicalLinkJobState.STATE_ABORTED);
            }

        }

        return result;
    }

	/**
	 * Marks the job aborted, stores and dispatches exception 4002 and unlinks it from its links.
	 * Removing it from the list is left to the caller.
	 */
	private void abortJob(IEcuComInternalJob curJob) {
		curJob.setJobState(LogicalLinkJobState.STATE_ABORTED);

		LOG.error("Scheduler-Job wurde abgebrochen (" +
				curJob.getJobID() + " / " +
				curJob.getDescription() +
				  ")");

		EcuComSchedulerJobException ex =
		        new EcuComSchedulerJobException("Scheduler-Job " +
		                "wurde abgebrochen (" +
		                curJob.getJobID() + " / " +
		                curJob.getDescription() +
		                ").",
		                4002,
		                "---",
		                LogicalLinkJobState.STATE_ABORTED.toString());

		curJob.setJobException(ex);
		curJob.dispatchHandleException(curJob.getJobException());
		// get related Logical Link
		List<EcuComSchedulerLogicalLink> llList = curJob.getLogicalLinks();

		for (EcuComSchedulerLogicalLink ll: llList) {
		    ll.removeRelatedJob(curJob);
		}
	}

    /**
     * Fuegt einen uebergebenen Job in die JobListe ein.
     *
     * Falls der uebergebene Job noch in der JobListe vorhanden ist,
     * dann wird dieser *nicht* *nochmals* eingefuegt!
     *
     * Der Scheduler-Job wird in die JobList eingefuegt und bekommt einen
     * sequentiellen Hochzaehler mit, der zur Berechnung der Prioritaet
     * dient.
     *
     * @param job - der Scheduler-Job, der eingefuegt werden soll
     * @return    - == 0 --> der Job wurde in die JobList eingefuegt
     *            - == -1 --> der Job wurde NICHT in die JobListe eingefuegt
     */
    public int addJob(IEcuComInternalJob job) {
        int result = -1;

        synchronized (jobs) {
            // A job already in the list gives -1 and keeps its sequential number and start time.
            if (!jobs.contains(job)) {
                long curTime = new Date().getTime();

                jobCounter++;

                // Both values are set before the job becomes visible in the list, so nextJob and
                // refreshJobList never see it without them.
                job.setSequentialNumber(jobCounter);
                job.setStartTime(curTime);

                jobs.add(job);
                result = 0;
            }
        }

        return result;
    }

    public static double getProrityWeighting() {
        return prorityWeighting;
    }

    public static void setProrityWeighting(double prorityWeighting) {
        EcuComJobScheduler.prorityWeighting = prorityWeighting;
    }

    public static double getLogicalLinkWeighting() {
        return logicalLinkWeighting;
    }

    public static void setLogicalLinkWeighting(double logicalLinkWeighting) {
        EcuComJobScheduler.logicalLinkWeighting = logicalLinkWeighting;
    }

    public static double getSequentialNbWeighting() {
        return sequentialNbWeighting;
    }

    public static void setSequentialNbWeighting(double sequentialNbWeighting) {
        EcuComJobScheduler.sequentialNbWeighting = sequentialNbWeighting;
    }

    public static double getDiagMediumWeighting() {
        return diagMediumWeighting;
    }

    public static void setDiagMediumWeighting(double diagMediumWeighting) {
        EcuComJobScheduler.diagMediumWeighting = diagMediumWeighting;
    }

}
