/*
 * Checks the scheduler on the ECUs of scheduler.ini. One framework and one scheduler are shared by
 * all tests, and before each test the rule lists are emptied and the link limit is set back to 3.
 * Open links, locks and job queues can carry over from test to test, so tests close the ECU
 * connections whose opening they check. Jobs are built from lambdas by job(...) or linkJob(), and
 * asynchronous results arrive through Listener, whose latch releases the test thread. The order
 * helper and blocking use latches to hold the engine link busy, so queued jobs wait behind a
 * running one.
 */
package de.daldazo.ecf.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComSchedulerJobEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComSchedulerJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComLogicalLinkLockConflictException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobInfo;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComScheduler;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The scheduler on the ECUs of vehicles/scheduler.ini: protocol detection and order, jobs on
 * several links, asynchronous jobs and their events, job order and removal, conflicts and rules,
 * and the argument checks.
 */
class EcuComSchedulerTest {

    /**
     * ENGINE and GROUP_CAN are both on CAN; GROUP_KLINE is the same ECU as GROUP_CAN on the
     * K-line.
     */
    private static final String ENGINE = "LL_EnginContrModul1KWP2000CAN20";
    private static final String GROUP_CAN = "LL_EnginElectGroupKWP2000CAN20";
    private static final String GROUP_KLINE = "LL_EnginElectGroupKWP2000KLINE";

    private static EcuComFramework framework;
    private static IEcuComScheduler<EcuComFramework> scheduler;

    @BeforeAll
    static void open() throws Exception {
        framework = JobTestSupport.open("scheduler.ini", "Demo", "Car");
        // The framework is passed as the scheduler's own object, so each job context carries
        // EcuComFramework.
        scheduler = framework.createScheduler(framework);
    }

    @AfterAll
    static void close() {
        JobTestSupport.close(framework);
    }

    @BeforeEach
    void noRules() {
        // Three links may be open at once unless a test sets another limit.
        scheduler.setMaxNumOfLogicalLink(3);
        // Empty lists leave no protocol order, conflict or ECU rule from an earlier test in place.
        scheduler.setProtocolOrderList(new ArrayList<>());
        scheduler.setProtocolConflictList(new ArrayList<>());
        scheduler.setEcuConflictList(new ArrayList<>());
        scheduler.setEcuRuleList(new ArrayList<>());
    }

    /** A job for one ECU whose work is the given function. */
    private static <T> IEcuComSchedulerJob<EcuComFramework, T> job(final Function<IEcuComJobContext<EcuComFramework>, T> work) {
        // Passes -1 as the timeout; only the queue-timeout test passes a positive number of
        // seconds.
        return job(-1, work);
    }

    /** A job for one ECU that may wait the given seconds in the queue. */
    private static <T> IEcuComSchedulerJob<EcuComFramework, T> job(final int timeout,
                                                                  final Function<IEcuComJobContext<EcuComFramework>, T> work) {
        // Anonymous subclass whose work delegates to the given function; the description "test
        // job" appears in the event descriptions.
        return new EcuComAbstractSchedulerJob<EcuComFramework, T>() {
            @Override
            public int getTimeout() {
                return timeout;
            }

            @Override
            public String getDescription() {
                return "test job";
            }

            @Override
            public T work(final IEcuComJobContext<EcuComFramework> context) {
                return work.apply(context);
            }
        };
    }

    /** A job whose result is the name and protocol of its link. */
    private static IEcuComSchedulerJob<EcuComFramework, String> linkJob() {
        // Result is "<link name> <protocol number>", for example GROUP_CAN + " 5" for
        // KWP2000CAN20.
        return job(ctx -> ctx.getLogicalLinkName() + " " + ctx.getLogicalLinkProtocol());
    }

    /** A listener that keeps what it is told and counts down the latch. */
    private static final class Listener<T> implements IEcuComSchedulerJobEventListener<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        private IEcuComSchedulerJobEvent<T> event;
        private EcuComException exception;
        private long exceptionJobId;

        @Override
        public void onSchedulerJobEvent(final IEcuComSchedulerJobEvent<T> e) {
            // Set before countDown, so a thread returning from await sees the event; the latch's
            // ordering makes these writes visible without volatile.
            event = e;
            done.countDown();
        }

        @Override
        public void onEcuComException(final EcuComException e, final long jobId) {
            exception = e;
            exceptionJobId = jobId;
            done.countDown();
        }

        void await() throws InterruptedException {
            // Fails the test if neither callback arrives within 30 seconds.
            assertTrue(done.await(30, TimeUnit.SECONDS));
        }
    }

    private static void assertCode(final int code, final Executable call) {
        // Fails both when nothing is thrown and when the EcuComException carries another code.
        assertEquals(code, assertThrows(EcuComException.class, call).getEcfErrorCode());
    }

    @Test
    void anEcuNameOpensTheLinkOfTheFirstProtocolOfTheOrderThatAnswers() {
        // Closed first so the next job opens the link again and detection runs instead of reusing
        // a link left open by another test.
        scheduler.closeEcuConnection("EnginElectGroup");
        // default order: UDS, KWP2000CAN20, ...
        assertEquals(GROUP_CAN + " 5", scheduler.runSyncJob("EnginElectGroup", linkJob()));
        assertEquals(5, scheduler.getDiagProtocolByECUName("EnginElectGroup", new String[] { "KWP2000CAN20" }));
        // both K-line protocols and a combi link: the combi link answers as KWP2000, so the KWP2000 link opens
        assertEquals(3, scheduler.getDiagProtocolByECUName("EnginElectGroup", new String[] { "KWP1281KLINE", "KWP2000KLINE" }));
        // the order list of the scheduler: the ECU's own entry before the default "*"
        scheduler.setProtocolOrderList(List.of(scheduler.createProtocolOrder("*", List.of("KWP2000CAN20")),
                                               scheduler.createProtocolOrder("EnginElectGroup", List.of("KWP2000KLINE"))));
        // The ECU's own entry wins even though it is listed after "*", so the K-line link opens
        // with protocol 3.
        assertEquals(GROUP_KLINE + " 3", scheduler.runSyncJob("EnginElectGroup", linkJob()));
        // EnginContrModul1 has no own entry, so the "*" entry applies and gives KWP2000CAN20,
        // number 5.
        assertEquals(5, scheduler.getDiagProtocolByECUName("EnginContrModul1"));
        // no entry for the ECU and no default
        scheduler.setProtocolOrderList(List.of(scheduler.createProtocolOrder("Airba", List.of("KWP1281KLINE"))));
        // 1019 once no entry names the ECU and there is no "*" entry.
        assertCode(1019, () -> scheduler.getDiagProtocolByECUName("EnginElectGroup"));
    }

    @Test
    void aJobOnSeveralLinksGetsOneContextPerLinkWhenEnoughLinksMayBeOpen() {
        // A multiple-link job gets one context per link in a list instead of a single context.
        final IEcuComSchedulerJob<EcuComFramework, List<String>> job = new EcuComAbstractMultipleSchedulerJob<EcuComFramework, List<String>>() {
            @Override
            public String getDescription() {
                return "test job";
            }

            @Override
            public List<String> work(final List<IEcuComJobContext<EcuComFramework>> contexts) {
                final List<String> names = new ArrayList<>();
                for (final IEcuComJobContext<EcuComFramework> context : contexts) {
                    names.add(context.getEcuName() + " " + context.getOdxVariantNames());
                }
                // Sorted so the assertion does not depend on the order of the contexts.
                Collections.sort(names);
                return names;
            }
        };
        scheduler.setMaxNumOfLogicalLink(1);
        // Two links are needed but only one may be open, so the job fails with 4003 before it
        // runs.
        assertCode(4003, () -> scheduler.runSyncJob(List.of(ENGINE, GROUP_CAN), job));
        scheduler.setMaxNumOfLogicalLink(2);
        assertEquals(List.of("EnginContrModul1 [EnginContrModul1KWP2000CAN20]", "EnginElectGroup [EnginElectGroupKWP2000CAN20]"),
                     scheduler.runSyncJob(List.of(ENGINE, GROUP_CAN), job));
        assertTrue(scheduler.getOpenLogicalLinkNames().containsAll(List.of(ENGINE, GROUP_CAN)));
        // With a limit of 2, exactly the two links of the job stay open.
        assertEquals(2, scheduler.getNumOfOpenLogicalLinks());
    }

    @Test
    void anAsyncJobReportsItsResultOrItsErrorToTheListener() throws Exception {
        final Listener<String> listener = new Listener<>();
        // Returns the job info at once; the result arrives later through the listener.
        final IEcuComJobInfo<EcuComFramework, String> info = scheduler.runAsyncJob(ENGINE, linkJob(), listener);
        listener.await();
        assertEquals(ENGINE + " 5", listener.event.getJobResult());
        assertEquals(LogicalLinkJobState.STATE_COMPLETED, listener.event.getJobState());
        assertEquals(info.getJobID(), listener.event.getJobID());
        // The event's description is the quoted job description followed by " - " and further
        // text.
        assertTrue(listener.event.getDescription().startsWith("\"test job\" - "));
        assertEquals(ENGINE + " 5", info.getJobResult());
        assertEquals(LogicalLinkJobState.STATE_COMPLETED, info.getJobState());
        assertNull(info.getJobException());

        final Listener<String> failed = new Listener<>();
        final IEcuComJobInfo<EcuComFramework, String> failedInfo = scheduler.runAsyncJob(ENGINE, job(ctx -> {
            // The job throws instead of returning, so the listener gets onEcuComException and no
            // event.
            throw new EcuComSchedulerJobException("no result", 4711);
        }), failed);
        failed.await();
        assertNull(failed.event);
        assertEquals(4711, failed.exception.getEcfErrorCode());
        assertEquals(failedInfo.getJobID(), failed.exceptionJobId);
        assertEquals(LogicalLinkJobState.STATE_ERROR, failedInfo.getJobState());
        // The info keeps the same exception object that the listener received.
        assertEquals(failed.exception, failedInfo.getJobException());
        // the sync call throws the job's exception
        assertCode(4711, () -> scheduler.runSyncJob(ENGINE, job(ctx -> {
            throw new EcuComSchedulerJobException("no result", 4711);
        })));
    }

    @Test
    void waitingJobsRunByWeightedPriorityAndCanBeRemoved() throws Exception {
        try {
            // With weighting 5.0 the priority-255 job overtakes the older priority-0 job.
            assertEquals(List.of("high", "low"), order(5.0));
            // without the priority weighting the older job goes first
            assertEquals(List.of("low", "high"), order(0.0));
        } finally {
            // Restores factor 1 to 5.0 whichever branch failed, so later tests see the same
            // weighting.
            scheduler.setJobWeightingFactor(1, 5.0);
        }
        // removing a job: a waiting one is aborted, a running one stays; a job waiting longer than
        // its timeout ends
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The blocking job holds the engine link until release is counted down.
        final IEcuComSchedulerJob<EcuComFramework, String> running = blocking(started, release);
        final Listener<String> runningListener = new Listener<>();
        scheduler.runAsyncJob(ENGINE, running, runningListener);
        // Waiting for started ensures the blocker runs before other jobs are queued behind it.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        final IEcuComSchedulerJob<EcuComFramework, String> waiting = linkJob();
        final Listener<String> waitingListener = new Listener<>();
        final IEcuComJobInfo<EcuComFramework, String> waitingInfo = scheduler.runAsyncJob(ENGINE, waiting, waitingListener);
        // Two jobs are counted here: the running blocker and the waiting link job; the timed job
        // is not queued yet.
        assertEquals(2, scheduler.getNoOfScheduledJobs());
        final Listener<String> timedListener = new Listener<>();
        // This job may wait one second; the blocker still runs, so it times out in the queue.
        final IEcuComJobInfo<EcuComFramework, String> timedInfo = scheduler.runAsyncJob(ENGINE, job(1, ctx -> "late"), timedListener);
        // removeJob gives -2 for a running job (it keeps running), 0 for a removed waiting job,
        // and -1 for a job the scheduler does not know.
        assertEquals(-2, scheduler.removeJob(running));
        assertEquals(0, scheduler.removeJob(waiting));
        waitingListener.await();
        // 4002 is the code of an aborted job, and the job's state is STATE_ABORTED.
        assertEquals(4002, waitingListener.exception.getEcfErrorCode());
        assertEquals(LogicalLinkJobState.STATE_ABORTED, waitingInfo.getJobState());
        assertEquals(-1, scheduler.removeJob(linkJob()));
        timedListener.await();
        // 4001 and STATE_TIMEOUT for the job that waited longer than its one second.
        assertEquals(4001, timedListener.exception.getEcfErrorCode());
        assertEquals(LogicalLinkJobState.STATE_TIMEOUT, timedInfo.getJobState());
        // removing all jobs aborts the waiting ones and tells how many still run
        final Listener<String> lastListener = new Listener<>();
        scheduler.runAsyncJob(ENGINE, linkJob(), lastListener);
        // The waiting job is aborted and 1 is returned, the blocker still running.
        assertEquals(1, scheduler.removeAllJobs());
        lastListener.await();
        assertEquals(4002, lastListener.exception.getEcfErrorCode());
        // Only now does the blocker end, so its listener gets "done".
        release.countDown();
        runningListener.await();
        assertEquals("done", runningListener.event.getJobResult());
        // closing the ECU's connection closes its link
        assertTrue(scheduler.getOpenLogicalLinkNames().contains(ENGINE));
        // Closing the connection by link name also closes that link.
        scheduler.closeEcuConnection(ENGINE);
        assertFalse(scheduler.getOpenLogicalLinkNames().contains(ENGINE));
    }

    /** A job that tells it started and then waits for the release. */
    private static IEcuComSchedulerJob<EcuComFramework, String> blocking(final CountDownLatch started, final CountDownLatch release) {
        // Counts down started from inside work, so the test knows the job holds the link.
        return job(ctx -> {
            started.countDown();
            try {
                // Waits at most 30 seconds, and returns "done" after a timeout too.
                release.await(30, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
            return "done";
        });
    }

    /**
     * Queues a job of priority 0 and then one of priority 255 behind a running job on the engine
     * link and gives the order they run in.
     */
    private static List<String> order(final double priorityWeighting) throws Exception {
        // Factor 1 is the priority weighting that the parameter name describes.
        scheduler.setJobWeightingFactor(1, priorityWeighting);
        // Synchronized because the jobs add to it on the scheduler's threads, not on the test
        // thread.
        final List<String> order = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The blocker keeps the engine link busy so both jobs below queue, with low queued first
        // and so older.
        scheduler.runAsyncJob(ENGINE, blocking(started, release), new Listener<>());
        assertTrue(started.await(30, TimeUnit.SECONDS));
        final Listener<Boolean> low = new Listener<>();
        final Listener<Boolean> high = new Listener<>();
        // The job's result is the Boolean from add, which is why the listeners are
        // Listener<Boolean>.
        scheduler.runAsyncJob(ENGINE, job(ctx -> order.add("low")), low);
        final IEcuComSchedulerJob<EcuComFramework, Boolean> highJob = job(ctx -> order.add("high"));
        // Priority 255 against the priority 0 of the job queued before it.
        highJob.setJobPriority(255);
        scheduler.runAsyncJob(ENGINE, highJob, high);
        // let the dispatcher end the scan that adding the job started, so the link does not
        // become free halfway through it
        Thread.sleep(300);
        release.countDown();
        low.await();
        // Both listeners must fire before the order is returned, so the list holds both entries.
        high.await();
        return order;
    }

    @Test
    void conflictingLinksAreClosedUnlessLocked() {
        // conflicts are checked when a link is opened
        scheduler.closeEcuConnection("EnginContrModul1");
        scheduler.closeEcuConnection("EnginElectGroup");
        scheduler.setEcuConflictList(List.of(scheduler.createEcuConflict("EnginContrModul1", "EnginElectGroup")));
        scheduler.runSyncJob(ENGINE, job(ctx -> {
            // The lock is set from inside a job and stays on the link after the job ends.
            ctx.setLock(true);
            return null;
        }));
        // GROUP_CAN conflicts with the locked ENGINE link, so it is refused with 4012 and the
        // exception names that link.
        final EcuComLogicalLinkLockConflictException locked = assertThrows(EcuComLogicalLinkLockConflictException.class,
                                                                           () -> scheduler.runSyncJob(GROUP_CAN, linkJob()));
        assertEquals(4012, locked.getEcfErrorCode());
        assertEquals(ENGINE, locked.getConflictLogicalLink());
        scheduler.runSyncJob(ENGINE, job(ctx -> {
            ctx.setLock(false);
            return null;
        }));
        // Once unlocked, opening GROUP_CAN closes the conflicting ENGINE link instead of failing.
        scheduler.runSyncJob(GROUP_CAN, linkJob());
        assertFalse(scheduler.getOpenLogicalLinkNames().contains(ENGINE));

        // the same for two protocols
        scheduler.setEcuConflictList(new ArrayList<>());
        scheduler.setProtocolConflictList(List.of(scheduler.createProtocolConflict("KWP2000CAN20", "KWP2000KLINE")));
        // Locks the K-line link, whose protocol now conflicts with ENGINE's KWP2000CAN20.
        scheduler.runSyncJob(GROUP_KLINE, job(ctx -> {
            ctx.setLock(true);
            return null;
        }));
        // A protocol conflict with a locked link gives 4011, unlike the 4012 of an ECU conflict.
        assertCode(4011, () -> scheduler.runSyncJob(ENGINE, linkJob()));
        // the ECU's own locked link of the protocol asked for is used as it is
        assertEquals(3, scheduler.getDiagProtocolByECUName("EnginElectGroup", new String[] { "KWP2000KLINE" }));
        scheduler.runSyncJob(GROUP_KLINE, job(ctx -> {
            ctx.setLock(false);
            return null;
        }));
        assertEquals(ENGINE + " 5", scheduler.runSyncJob(ENGINE, linkJob()));
        // With the lock gone, opening ENGINE closes GROUP_KLINE.
        assertFalse(scheduler.getOpenLogicalLinkNames().contains(GROUP_KLINE));
    }

    @Test
    void theRuleOfTheEcuAndProtocolSetsRetriesAndIdleTimesOfOpening() {
        final IRuleSettings settings = scheduler.createRuleSettings();
        // Two retries make three attempts in all.
        settings.setConnectionRetries(2);
        settings.setSetupIdletime(200);
        settings.setShutdownIdletimeOnError(300);
        // The KWP2000CAN20 rule gets default settings; only the KWP2000KLINE link of Brake1 gets
        // these.
        scheduler.setEcuRuleList(List.of(scheduler.createEcuRule("Brake1", List.of(
                scheduler.createProtocolRule("KWP2000CAN20", scheduler.createRuleSettings()),
                scheduler.createProtocolRule("KWP2000KLINE", settings)))));
        final long start = System.currentTimeMillis();
        // Opening fails after all attempts with 3011.
        assertCode(3011, () -> scheduler.runSyncJob("LL_Brake1KWP2000KLINE", linkJob()));
        // 200 ms before opening, 300 ms after each of the three failed attempts
        assertTrue(System.currentTimeMillis() - start >= 1100);
    }

    @Test
    void aUdsLinkIsSwitchedToTheExtendedSessionWhenOpenedIfEnabled() {
        // Reset in finally because the scheduler is shared with the later tests.
        scheduler.setEnableSwitchToExtendedSession(true);
        try {
            // the gateway refuses a second session request
            assertEquals("7F 10 22", scheduler.runSyncJob("LL_GatewUDS", job(ctx -> {
                final byte[] response = ctx.createEcuComHexService().executeServiceSync(new byte[] { 0x10, 0x03 }).get(0)
                        .getCollectedResponseMessageBytes();
                // Formats the first three response bytes; a shorter response would throw an index
                // error.
                return String.format("%02X %02X %02X", response[0], response[1], response[2]);
            })));
        } finally {
            scheduler.setEnableSwitchToExtendedSession(false);
        }
    }

    @Test
    void aUdsLinkGetsTheFingerprintWhenOpened() {
        // Closed so the link is opened again with the fingerprint set.
        scheduler.closeEcuConnection("LL_GatewUDS");
        scheduler.setFingerprintData("12345", "2", "42");
        try {
            // the gateway refuses a second fingerprint
            assertEquals("7F 2E 22", scheduler.runSyncJob("LL_GatewUDS", job(ctx -> FrameworkUtils.byteArrayToHexStringWithSpaces(
                    ctx.createEcuComHexService().executeServiceSync(new byte[] { 0x2E, (byte) 0xF1, (byte) 0x98, 0x01, 0x00, 0x2A,
                            0x02, 0x00, 0x30, 0x39, 0x01, 0x01, 0x01 }).get(0).getCollectedResponseMessageBytes()))));
        } finally {
            // Unset and closed, so later tests do not open the gateway with this fingerprint.
            scheduler.unsetFingerprintData();
            scheduler.closeEcuConnection("LL_GatewUDS");
        }
    }

    @Test
    void argumentsAndStatesAreChecked() throws Exception {
        final Listener<String> listener = new Listener<>();
        // Each call is rejected with 1001 before any job runs: null job or listener, empty or
        // blank names, unknown ECUs, and invalid lists.
        assertCode(1001, () -> scheduler.runSyncJob(ENGINE, null));
        assertCode(1001, () -> scheduler.runSyncJob(List.of(), linkJob()));
        assertCode(1001, () -> scheduler.runSyncJob(" ", linkJob()));
        assertCode(1001, () -> scheduler.runSyncJob("Unknown", linkJob()));
        assertCode(1001, () -> scheduler.runAsyncJob(ENGINE, linkJob(), null));
        // several links: CAN only, each ECU once
        assertCode(1001, () -> scheduler.runAsyncJob(List.of(ENGINE, GROUP_KLINE), linkJob(), listener));
        assertCode(1001, () -> scheduler.runSyncJob(List.of("EnginElectGroup", ENGINE), linkJob()));
        assertCode(1001, () -> scheduler.runSyncJob(List.of(ENGINE, ENGINE), linkJob()));
        assertCode(1001, () -> scheduler.getDiagProtocolByECUName(""));
        assertCode(1001, () -> scheduler.getDiagProtocolByECUName("Airba", new String[0]));
        assertCode(1001, () -> scheduler.closeEcuConnection("Unknown"));
        // 0 and 17 are rejected for the link limit; 3, set before each test, is accepted.
        assertCode(1001, () -> scheduler.setMaxNumOfLogicalLink(0));
        assertCode(1001, () -> scheduler.setMaxNumOfLogicalLink(17));
        assertCode(1001, () -> scheduler.setJobWeightingFactor(1, 100.5));
        assertCode(1001, () -> scheduler.setJobWeightingFactor(5, 1.0));
        // The getter does not throw for index 5; it returns -1.0.
        assertEquals(-1.0, scheduler.getJobWeightingFactor(5));
        assertCode(1001, () -> scheduler.createProtocolConflict("UDS", ""));
        assertCode(1001, () -> scheduler.createEcuConflict(null, "Airba"));
        assertCode(1001, () -> scheduler.createProtocolOrder("Airba", null));
        assertCode(1001, () -> scheduler.createProtocolRule("UDS", null));
        assertCode(1001, () -> scheduler.createProtocolOrderRule("UDS", "", scheduler.createRuleSettings()));
        assertCode(1001, () -> scheduler.createEcuRule("", List.of()));
        assertCode(1001, () -> scheduler.setProtocolConflictList(null));
        assertCode(1001, () -> scheduler.setEcuConflictList(null));
        assertCode(1001, () -> scheduler.setProtocolOrderList(null));
        assertCode(1001, () -> scheduler.setEcuRuleList(null));
        assertCode(1001, () -> scheduler.setProtocolOrderRuleList(null));
        // jobs only while a vehicle is open
        framework.closeVehicle();
        try {
            assertCode(1016, () -> scheduler.runSyncJob(ENGINE, linkJob()));
        } finally {
            // Reopens the vehicle and replaces the shared scheduler, so the tests that follow use
            // a new one.
            framework.openVehicle("Car");
            scheduler = framework.createScheduler(framework);
        }
    }
}
