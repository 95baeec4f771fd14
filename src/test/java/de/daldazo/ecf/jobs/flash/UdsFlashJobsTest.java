/*
 * Tests the UDS and LT3 flash jobs against one framework, opened once before all tests and closed
 * once after them. Flash data is loaded before each test unless the framework already knows
 * sessions for the file. This matters because flashEcuErrors removes the flash data and later
 * tests need it. The helpers result, checkFlashSessions and testerPresent reduce a job run inside
 * JobTestSupport.run to a string or list. That lets outcomes, including EcuComException codes, be
 * compared in a single assertion.
 */
package de.daldazo.ecf.jobs.flash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IFlashEcu;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IPreDataSet;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterDynamicField;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterField;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The UDS and LT3 flash jobs of vehicles/flashuds.ini on the flash data of vehicles/flashuds-data.ini.
 */
class UdsFlashJobsTest {

    private static final String GATEWAY = "LL_GatewUDS";
    private static final String LT3 = "LL_EnginContrModul1LT3UDS";

    private static EcuComFramework framework;
    private static String flashData;

    @BeforeAll
    static void open() throws Exception {
        framework = JobTestSupport.open("flashuds.ini", "Demo", "Car");
        // Resolved from the classpath to a file system path, which loadNewFlashDataByFilename and
        // getFlashSessionsForFlashData take.
        flashData = Paths.get(UdsFlashJobsTest.class.getResource("/vehicles/flashuds-data.ini").toURI()).toString();
    }

    @BeforeEach
    void load() throws Exception {
        // A null answer means the data is not loaded, as flashEcuErrors shows after
        // removeFlashData; loading only then avoids loading the same file twice.
        if (framework.getFlashSessionsForFlashData(flashData) == null) {
            framework.loadNewFlashDataByFilename(flashData);
        }
    }

    @AfterAll
    static void close() {
        JobTestSupport.close(framework);
    }

    /** Runs the job and gives its status, the number of responses and whether an error is stored, or the exception's code. */
    private static String result(final IEcuComMcdJob job, final Supplier<List<IEcuComDiagResponse>> execution) {
        // Only EcuComException is caught, so a thrown job error becomes "exception <code>" beside
        // normal outcomes; any other exception still fails the test.
        try {
            final List<IEcuComDiagResponse> responses = execution.get();
            return job.getJobStatusCode() + " " + responses.size() + " " + job.isErrorOccurred();
        } catch (EcuComException e) {
            return "exception " + e.getEcfErrorCode();
        }
    }

    /**
     * Gives the job status followed by the session names the ECU accepts. For example, ["0:",
     * "FS_GatewMQB_0130"] or, with no responses, ["2:"].
     */
    private static List<String> checkFlashSessions(final IEcuComJobContext<EcuComFramework> ctx, final String... sessions) {
        final IEcuComMcdJob job = ctx.createEcuComMcdJob("CheckFlashSessions");
        final IEcuComDiagRequestParameterDynamicField field =
                (IEcuComDiagRequestParameterDynamicField) job.getRequest().getParameterByName("Param_FlashSessions");
        // The field gets one entry per session before the loop, so that getParameterByIndex finds
        // an entry for every index it fills.
        field.addParameter(sessions.length);
        for (int i = 0; i < sessions.length; i++) {
            ((IEcuComDiagRequestParameterSimple) field.getParameterByIndex(i)).setValue(sessions[i]);
        }
        final List<IEcuComDiagResponse> responses = job.executeJobSync();
        final List<String> accepted = new ArrayList<>(List.of(job.getJobStatusCode() + ":"));
        for (IEcuComDiagResponse response : responses) {
            // Each response carries the accepted names as the simple entries of its first
            // parameter, a field.
            for (IEcuComDiagResponseParameter p : ((IEcuComDiagResponseParameterField) response.getParameters().get(0)).getParameters()) {
                accepted.add(((IEcuComDiagResponseParameterSimple) p).getValueAsString());
            }
        }
        return accepted;
    }

    @Test
    void flashEcuFlashesTheSessionSet() {
        assertEquals("true 0 3 false", JobTestSupport.run(framework, GATEWAY, ctx -> {
            final IFlashEcu job = (IFlashEcu) ctx.createEcuComMcdJob("FlashEcu");
            // Reads as: session set, status 0, three responses, no stored error.
            return job.setFlashSession("FS_GatewMQB_0130") + " " + result(job, job::executeJobSync);
        }));
    }

    @Test
    void flashEcuErrors() throws Exception {
        // a missing file; a file that is no flash data
        assertEquals(1001, assertThrows(EcuComException.class, () -> framework.loadNewFlashDataByFilename(flashData + ".missing")).getEcfErrorCode());
        // A file that exists but is a vehicle file, not flash data, is refused with 3026 instead
        // of the 1001 for a missing file.
        assertEquals(3026, assertThrows(EcuComException.class,
                () -> framework.loadNewFlashDataByFilename(flashData.replace("flashuds-data.ini", "flashuds.ini"))).getEcfErrorCode());
        assertEquals(List.of("exception 3026", "true 2 0 true", "false exception 3026"), JobTestSupport.run(framework, GATEWAY, ctx -> {
            final List<String> r = new ArrayList<>();
            // two sessions of the gateway and none set
            IFlashEcu job = (IFlashEcu) ctx.createEcuComMcdJob("FlashEcu");
            // With no session set and two gateway sessions to choose from, execution throws 3026.
            r.add(result(job, job::executeJobSync));
            // the ECU refuses the download of the first data block (NRC 70)
            job = (IFlashEcu) ctx.createEcuComMcdJob("FlashEcu");
            // The session is accepted, but the refused download gives status 2, no responses and a
            // stored error.
            r.add(job.setFlashSession("FS_GatewMQB_0200") + " " + result(job, job::executeJobSync));
            // an unknown session; the gateway's two sessions are again ambiguous
            r.add(job.setFlashSession("FS_Unknown") + " " + result(job, job::executeJobSync));
            return r;
        }));
        // removing the flash data removes its sessions
        framework.removeFlashData();
        // After removal the lookup for the file is null and the link has no session names, so
        // FlashEcu throws 1008.
        assertEquals("null [] exception 1008", framework.getFlashSessionsForFlashData(flashData) + " "
                + JobTestSupport.run(framework, GATEWAY, ctx -> {
                    final IFlashEcu job = (IFlashEcu) ctx.createEcuComMcdJob("FlashEcu");
                    return ctx.getFlashSessionNames() + " " + result(job, job::executeJobSync);
                }));
    }

    @Test
    void checkFlashSessionsAcceptsTheSessionsWhoseExpectedIdentsTheEcuHas() throws Exception {
        // The flash data holds three sessions in this order: two for the gateway and one for the
        // LT3 engine link.
        assertEquals(List.of("FS_GatewMQB_0130", "FS_GatewMQB_0200", "FS_EnginLT3_0002"), framework.getFlashSessionsForFlashData(flashData));
        // the ECU's software version 0120 is expected by the first session, not by the second;
        // an unknown session ends the check without response
        assertEquals(List.of(List.of("0:", "FS_GatewMQB_0130"), List.of("2:")), JobTestSupport.run(framework, GATEWAY,
                ctx -> List.of(checkFlashSessions(ctx, "FS_GatewMQB_0130", "FS_GatewMQB_0200"), checkFlashSessions(ctx, "FS_Unknown"))));
    }

    @Test
    void preDataSet() {
        assertEquals(List.of("true 0 1 false true", "false exception 1008"), JobTestSupport.run(framework, GATEWAY, ctx -> {
            IPreDataSet job = (IPreDataSet) ctx.createEcuComMcdJob("PreDataSet");
            final boolean set = job.setFileName("DS1");
            final List<IEcuComDiagResponse> responses = job.executeJobSync();
            final String ok = set + " " + job.getJobStatusCode() + " " + responses.size() + " " + job.isErrorOccurred() + " "
                    + responses.get(0).isAcknowledged();
            // no file set
            job = (IPreDataSet) ctx.createEcuComMcdJob("PreDataSet");
            // An empty file name is not accepted (false), and executing without one throws 1008.
            return List.of(ok, job.setFileName("") + " " + result(job, job::executeJobSync));
        }));
    }

    @Test
    void checkTesterPresent() {
        // answered; then not answered; on a link without the service, through the raw service
        assertEquals(List.of("0 1 true", "2 0 false"), JobTestSupport.run(framework, GATEWAY, ctx -> List.of(testerPresent(ctx), testerPresent(ctx))));
        // The airbag link answers the tester present check through the raw service, with the same
        // result as the gateway's first call.
        assertEquals("0 1 true", JobTestSupport.run(framework, "LL_AirbaUDS", UdsFlashJobsTest::testerPresent));
    }

    private static String testerPresent(final IEcuComJobContext<EcuComFramework> ctx) {
        final IEcuComMcdJob job = ctx.createEcuComMcdJob("CheckTesterPresent");
        final List<IEcuComDiagResponse> responses = job.executeJobSync();
        // Gives the first parameter of the first response, or "false" when none came, as in the
        // gateway's second call "2 0 false".
        return job.getJobStatusCode() + " " + responses.size() + " "
                + (responses.isEmpty() ? "false" : ((IEcuComDiagResponseParameterSimple) responses.get(0).getParameters().get(0)).getValueAsString());
    }

    @Test
    void lt3FlashEcuAndCheckFlashSessions() {
        // the LT3 link's own jobs: its one session is set when the job is created
        assertEquals("FS_EnginLT3_0002 0 3 false [0:, FS_EnginLT3_0002]", JobTestSupport.run(framework, LT3, ctx -> {
            // Fully qualified because the imported IFlashEcu is the UDS interface.
            final de.daldazo.smardlang.corpext.ecucom.framework.jobs.lt3.IFlashEcu job =
                    (de.daldazo.smardlang.corpext.ecucom.framework.jobs.lt3.IFlashEcu) ctx.createEcuComMcdJob("FlashEcu");
            // The session is read without being set, since the LT3 job sets its link's only
            // session when it is created.
            return job.getFlashSession() + " " + result(job, job::executeJobSync) + " " + checkFlashSessions(ctx, "FS_EnginLT3_0002");
        }));
        // an LT3 ECU whose supported functions lack the flash job refuses to create it
        assertEquals("1008 3044", JobTestSupport.run(framework, "LL_BrakeLT3UDS", ctx -> {
            final EcuComException e = assertThrows(EcuComException.class, () -> ctx.createEcuComMcdJob("FlashEcu"));
            // The 1008 thrown by job creation wraps a cause whose own cause carries 3044, so the
            // code is taken two levels down.
            return e.getEcfErrorCode() + " " + ((EcuComException) e.getCause().getCause()).getEcfErrorCode();
        }));
    }
}
