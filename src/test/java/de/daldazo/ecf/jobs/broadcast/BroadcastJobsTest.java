/*
 * Tests the broadcast jobs of broadcast.ini: mute and transport mode broadcasts on their own, and
 * the mute link that a flash job keeps while ParallelFlashing is on. Each test stores its
 * framework in the shared field so that the after-each hook can close it. The same hook clears the
 * ParallelFlashing system property that the flash test sets. Every result is gathered inside
 * JobTestSupport.run on a named logical link and compared as one list.
 */
package de.daldazo.ecf.jobs.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComMcdJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComProgressFinishedEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComProgressInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IFlashEcu;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The broadcasts around flashing on the links of vehicles/broadcast.ini.
 */
class BroadcastJobsTest {

    private EcuComFramework framework;

    @AfterEach
    void close() {
        // System properties are global to the JVM, so a ParallelFlashing value left by the flash
        // test would carry into every later test.
        System.clearProperty("ParallelFlashing");
        JobTestSupport.close(framework);
    }

    /** Runs the broadcast jobs one after the other on the link; gives their status codes plus their number of responses. */
    private List<Integer> run(final String link, final String... jobs) {
        return JobTestSupport.run(framework, link, ctx -> {
            final List<Integer> codes = new ArrayList<>();
            for (String name : jobs) {
                final IEcuComMcdJob job = ctx.createEcuComMcdJob(name);
                // Folds the response count and the status code into one number. The expected 0
                // therefore means no responses and status 0, while TransportmodeOffBroadcast's 2
                // comes from the refusal.
                codes.add(job.executeJobSync().size() + job.getJobStatusCode());
            }
            return codes;
        });
    }

    @Test
    void muteAndTransportModeBroadcasts() throws Exception {
        framework = JobTestSupport.open("broadcast.ini", "Demo", "Car");
        // the interface refuses transport mode off
        assertEquals(List.of(0, 0, 0, 2), run("LL_CANRAW", "MuteOnBroadcast", "MuteOffBroadcast", "TransportmodeOnBroadcast",
                "TransportmodeOffBroadcast"));
    }

    @Test
    void vas6154SendsItsOwnServices() throws Exception {
        framework = JobTestSupport.start("broadcast.ini");
        // The framework is started on its own here, unlike the JobTestSupport.open calls, so the
        // PDU API can be chosen before the project and vehicle are opened.
        framework.setCurrentPduApi("XS_D_PDU_API_VAS6154");
        framework.openProject("Demo");
        framework.openVehicle("Car");
        // mute off cancels the service that mute on started
        assertEquals(List.of(0, 0), run("LL_ISO11898RAW", "MuteOnBroadcast", "MuteOffBroadcast"));
    }

    @Test
    void aFlashJobMutesTheBusWhileParallelFlashingIsOn() throws Exception {
        framework = JobTestSupport.open("broadcast.ini", "Demo", "Car");
        // The classpath resource URL goes through a URI and a Path so the call receives a file
        // system path string.
        framework.loadNewFlashDataByFilename(Paths.get(getClass().getResource("/vehicles/flashuds-data.ini").toURI()).toString());
        final List<String> muted = new ArrayList<>();
        // Both runs use the same framework and loaded flash data, so only the property differs
        // between the entries of muted, ON first.
        for (String parallelFlashing : new String[] { "ON", "OFF" }) {
            System.setProperty("ParallelFlashing", parallelFlashing);
            muted.add(JobTestSupport.run(framework, "LL_GatewUDS", ctx -> {
                final IFlashEcu job = (IFlashEcu) ctx.createEcuComMcdJob("FlashEcu");
                job.setFlashSession("FS_GatewMQB_0130");
                final List<Boolean> muteLink = new ArrayList<>();
                job.setEventListener(new IEcuComMcdJobEventListener() {
                    @Override
                    public void onProgressInfo(final IEcuComProgressInfoEvent event) {
                    }

                    @Override
                    public void onProgressFinished(final IEcuComProgressFinishedEvent event) {
                        // Samples the mute link while the job is still running, at its
                        // progress-finished event.
                        muteLink.add(framework.getLLHandler().findLogicalLinkByName("LL_CANRAW").isSet());
                    }

                    @Override
                    public void onJobInfo(final IEcuComJobInfoEvent event) {
                    }
                });
                job.executeJobSync();
                // Reports status, the states sampled during the job and the state after
                // executeJobSync returns. "0 [true] false" thus shows the link set during the
                // flash and released afterwards.
                return job.getJobStatusCode() + " " + muteLink + " " + framework.getLLHandler().findLogicalLinkByName("LL_CANRAW").isSet();
            }));
        }
        // MuteOnBroadcast keeps the mute link open while the flash job runs; MuteOffBroadcast ends it
        assertEquals(List.of("0 [true] false", "0 [false] false"), muted);
    }
}
