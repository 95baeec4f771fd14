package de.daldazo.ecf.jobs.flash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.ecf.events.EcuComKwpExtendedProgressInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedIgnitionToggleEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressFinishedEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashEcu;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashInit;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IFlashProg2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The KWP2000 flash jobs on vehicles/flash2000.ini with a small SGO flash file.
 */
class Kwp2000FlashJobsTest {

    private static final String AIRBAG = "LL_AirbaKWP2000KLINE";

    private static final String ENGINE = "LL_EnginContrModul1KWP2000KLINE";

    private static final String GATEWAY = "LL_GatewKWP2000CAN20";

    /** The workshop identification, as the FTC bytes of the erase request. */
    private static final String FP = "8A0102030405";

    @TempDir
    static Path dir;

    private EcuComFramework framework;

    private String sgo;

    /** Waits for the end of a flash job and notes its finished event. */
    static final class Listener implements IEcuComJobEventListener {
        final CountDownLatch finished = new CountDownLatch(1);
        String result = "none";

        /** The highest progress of a data block and in all. */
        int blockProgress;
        int progress;

        @Override
        public void onProgressInfo(final IEcuComExtendedProgressInfoEvent event) {
            blockProgress = Math.max(blockProgress, ((EcuComKwpExtendedProgressInfoEvent) event).getProgressOfDataBlock());
            progress = Math.max(progress, ((EcuComKwpExtendedProgressInfoEvent) event).getProgress());
        }

        @Override
        public void onProgressFinished(final IEcuComExtendedProgressFinishedEvent event) {
            result = event.isProgressSuccess() + " [" + event.progressSuccessInfoText() + "]";
            finished.countDown();
        }

        @Override
        public void onIgnitionToggleNeeded(final IEcuComExtendedIgnitionToggleEvent event) {
            event.setIgnitionToggled();
        }

        String await() throws InterruptedException {
            finished.await(20, TimeUnit.SECONDS);
            return result;
        }
    }

    /**
     * Writes the SGO file: offsets of ident, baud rates, REI, ACP, SA2 and data blocks at 25; the
     * ident's 260-byte name, short version V0042 and long version; no baud rate; REI bits 11..18;
     * ACP 0A 14 0A 14 00; SA2 "rotate left, xor 11223344, done"; one data block. Text and data
     * bytes are stored inverted.
     */
    private static String writeSgo(final int blocks) throws Exception {
        final ByteBuffer b = ByteBuffer.allocate(403 + 4 * blocks).order(ByteOrder.LITTLE_ENDIAN);
        b.position(25);
        for (final int offset : new int[] {49, 318, 322, 354, 359, 370}) {
            b.putInt(offset);
        }
        b.position(49 + 260);
        for (final char c : "V0042".toCharArray()) {
            b.put((byte) ~c);
        }
        b.putInt(42).putInt(0);
        for (int i = 0; i < 8; i++) {
            b.putInt(0x11 + i);
        }
        b.put(new byte[] {0x0A, 0x14, 0x0A, 0x14, 0x00}).putInt(7);
        b.put(new byte[] {(byte) 0x81, (byte) 0x87, 0x11, 0x22, 0x33, 0x44, 0x4C}).putInt(blocks);
        for (int i = 0; i < blocks; i++) {
            b.putInt(374 + 4 * blocks);
        }
        b.put(new byte[] {1, 0, 0, 0, 0, 0, 4, 1, 0, 0, 1, (byte) 0xFF, (byte) 0xFF, 1, 0, 0, 1, 0, 3, (byte) 0xAB, (byte) 0xCD});
        b.putInt(4).put(new byte[] {(byte) ~0x11, (byte) ~0x22, (byte) ~0x33, (byte) ~0x44});
        final Path file = dir.resolve("flash" + blocks + ".sgo");
        Files.write(file, b.array());
        return file.toString();
    }

    @BeforeEach
    void open() throws Exception {
        sgo = writeSgo(1);
        framework = JobTestSupport.open("flash2000.ini", "Demo", "Car");
    }

    @AfterEach
    void close() {
        JobTestSupport.close(framework);
    }

    /**
     * Runs FlashEcu on the link and, if the job goes on asynchronously, waits for its end; gives
     * class, finished event, status and database error.
     */
    private String flashEcu(final String link, final String file, final String fingerprint, final boolean async) {
        return JobTestSupport.run(framework, link, ctx -> {
            final IFlashEcu job = (IFlashEcu) ctx.createEcuComJob("FlashEcu");
            final Listener listener = new Listener();
            job.executeSync(file, fingerprint, listener, 0, (short) 0);
            try {
                return job.getClass().getSimpleName() + " " + (async ? listener.await() : "-") + " "
                        + job.getJobStatusCode() + " [" + job.getDatabaseError() + "]";
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void flashEcuFlashesTheDataBlockOfTheSgoFile() {
        final String r = JobTestSupport.run(framework, AIRBAG, ctx -> {
            final IFlashEcu job = (IFlashEcu) ctx.createEcuComJob("FlashEcu");
            final Listener listener = new Listener();
            job.executeSync(sgo, FP, listener, 0, (short) 0);
            try {
                return job.getClass().getSimpleName() + " " + listener.await() + " " + job.getJobStatusCode() + " "
                        + job.getSuccessOfRecentFlashProcess() + " " + job.getMessageCount() + " "
                        + job.getEcuVariantOfRecentFlashProcess() + " " + job.getWorkshopIdentificationOfRecentFlashProcess()
                        + " " + job.getLLNameOfRecentFlashProcess() + " " + job.getSoftwareVersionFromSgoFile(sgo);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("FlashEcuBase true [] 0 true 2 AIR2000 8A0102030405 LL_AirbaKWP2000KLINE V0042", r);
    }

    @Test
    void flashInitReadsTheIdentificationAndTheFlashStatus() {
        final String r = JobTestSupport.run(framework, AIRBAG, ctx -> {
            final IFlashInit job = (IFlashInit) ctx.createEcuComJob("FlashInit");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getPartNumberSW(0) + " "
                    + job.getVersionSW(0) + " " + job.getFlashable(0) + " " + job.getProgState() + " "
                    + job.isUpdateExists() + " " + job.getServiceType();
        });
        // one ECU system, flashable; flash status 00 02 01 00 as programming state value
        assertEquals("0 1 1K0909605    0010 1 131328 true 0", r);
    }

    @Test
    void flashProg2ComputesTheFlashStateFromSgoFileAndEcu() {
        final String r = JobTestSupport.run(framework, ENGINE, ctx -> {
            final IFlashProg2 job = (IFlashProg2) ctx.createEcuComJob("FlashProg2");
            job.executeSync(sgo);
            return job.getJobStatusCode() + " " + job.getNewSoftwareVersion() + " " + job.getFlashDuration() + " "
                    + Integer.toHexString(job.getFlashStateRaw()) + " " + job.getInconsistencyBit() + " "
                    + job.getProgrammingAttempts() + "/" + job.getSuccessfullProgrammingAttempts() + " "
                    + job.getNumberOfPreconditions() + " " + job.getPrecondition1() + "," + job.getPrecondition2() + " "
                    + job.getUpdateProgramming();
        });
        // state 84 (inconsistent), preconditions 05: REI bits 0 and 2 of the file (11, 13), update 3
        assertEquals("0 V0042 0 84030205 1 3/2 2 17,19 3", r);
    }

    @Test
    void theProducerChoosesFlashEcuByProtocolAndVariant() throws Exception {
        // engine K-line MOT2V02: the EDC 15P+ job; after the ignition toggle and the KWP1281 and
        // KWP2000 initialisations the ECU refuses the diagnostic session (7F 10 22: 4130)
        assertEquals("FlashEcuIsoMOT1V01MOT2V02 false [Flash-Vorbereitung fehlgeschlagen.] 4130 []",
                flashEcu(ENGINE, sgo, FP, true));
        // the second time the session is granted: the four data blocks (the file's one, four
        // times) go in segments of 3 and 1 bytes, the progress ends at 100 %
        final String four = writeSgo(4);
        assertEquals("true [] 0 100 100", JobTestSupport.run(framework, ENGINE, ctx -> {
            final IFlashEcu job = (IFlashEcu) ctx.createEcuComJob("FlashEcu");
            final Listener listener = new Listener();
            job.executeSync(four, FP, listener, 0, (short) 0);
            try {
                return listener.await() + " " + job.getJobStatusCode() + " " + listener.blockProgress + " " + listener.progress;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }));
        // CAN (protocol 5): the base job; it stops at the refused flash status (7F 1A 11, then
        // 7F 22 11: 30)
        assertEquals("FlashEcuBase false [Programmiervorbedingungen nicht erf\u00fcllt.] 30 []",
                flashEcu(GATEWAY, sgo, FP, true));
    }

    @Test
    void aWrongArgumentOrARefusedIdentificationEndsTheFlashJobs() {
        // a fingerprint of 3 characters ends FlashEcu before any request
        assertEquals("FlashEcuBase - 5 []", flashEcu(AIRBAG, sgo, "123", false));
        final String r = JobTestSupport.run(framework, GATEWAY, ctx -> {
            final IFlashProg2 prog2 = (IFlashProg2) ctx.createEcuComJob("FlashProg2");
            prog2.executeSync(dir.resolve("none.sgo").toString());
            final IFlashInit init = (IFlashInit) ctx.createEcuComJob("FlashInit");
            init.executeSync();
            return prog2.getJobStatusCode() + " [" + prog2.getDatabaseError() + "] " + init.getJobStatusCode() + " "
                    + init.getResultSets();
        });
        // FlashProg2 without its flash file (5); FlashInit with the identification refused over
        // service 1A and then 22 (7F 22 11: 30)
        assertEquals("5 [0x80030038] 30 0", r);
    }
}
