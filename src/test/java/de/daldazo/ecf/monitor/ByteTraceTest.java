/*
 * Checks bus monitors and byte traces with monitor.ini, which puts an engine ECU on CAN1 and an
 * airbag ECU on KLINE1. A test opens traces per bus, starts them, sends PDUs through a hex service
 * on the bus's links, stops and closes the traces, and then reads the trace files back as frames.
 * Traces must be opened before they are started and closed before the files are read in full.
 * Error codes for unknown buses and names are collected with the helper code, which turns an
 * EcuComException into its number.
 */
package de.daldazo.ecf.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bus monitors and byte traces: the trace file of a bus gets the PDUs exchanged on the links of
 * that bus (vehicles/monitor.ini: an engine ECU on CAN1, an airbag ECU on KLINE1).
 */
class ByteTraceTest {

    /**
     * One link per bus, so each trace file can be checked to hold only its own link's frames.
     */
    private static final String ENGINE = "LL_EnginContrModul1KWP2000CAN20";
    private static final String AIRBAG = "LL_AirbaKWP1281KLINE";

    /** The frames of a trace file without their time stamps (20 digits and a blank). */
    private static List<String> frames(final Path file) {
        try {
            // substring(21) drops the 20-digit time stamp and its blank, leaving frames such as
            // "|Tx|<link>|1A 9B". A line shorter than 21 characters would throw.
            return Files.readAllLines(file).stream().map(l -> l.substring(21)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void send(final EcuComFramework f, final String link, final byte... pdu) {
        // The responses are not returned; the test only looks at what the trace files record.
        JobTestSupport.run(f, link, ctx -> ctx.createEcuComHexService().executeServiceSync(pdu));
    }

    @Test
    void byteTracesWriteTheFramesOfTheirBusIntoTheTraceFiles(@TempDir final Path dir) throws Exception {
        final EcuComFramework f = JobTestSupport.open("monitor.ini", "Demo", "Car");
        try {
            // monitors on the buses (by name, by the interface's resource) do not take the traced frames
            assertNotNull(f.createLogicalLinkMonitor("CAN1"));
            assertNotNull(f.createLogicalLinkMonitor(f.getConnectedStandardInterface().getInterfaceResources().getItemByName("KLINE1")));
            // A name without an extension gets ".vmt": "can" is read back as can.vmt below.
            f.openByteTrace("CAN1", dir.resolve("can").toString());
            // a relative name: under "traces" beside the project's folder
            f.openByteTrace("KLINE1", "monitor/kline.vmt");
            f.startByteTrace("CAN1");
            f.startByteTrace("KLINE1");
            send(f, ENGINE, (byte) 0x1A, (byte) 0x9B);
            send(f, AIRBAG, (byte) 0x29, (byte) 0x01);
            // Only CAN1 is stopped, so the next request on the engine link must not appear in
            // can.vmt.
            f.stopByteTrace("CAN1");
            send(f, ENGINE, (byte) 0x3E);
            // Both traces are closed before reading, so their frames are in the files.
            f.closeByteTrace("CAN1");
            f.closeByteTrace("KLINE1");

            final List<String> can = frames(dir.resolve("can.vmt"));
            // Each line must name the engine link, so no K-line frames reached the CAN trace.
            assertTrue(can.stream().allMatch(l -> l.contains("|" + ENGINE + "|")), can::toString);
            assertTrue(can.containsAll(List.of("|Tx|" + ENGINE + "|1A 9B", "|Rx|" + ENGINE + "|5A 9B 30 33 4C")), can::toString);
            // The request sent after stopByteTrace is absent even though the trace was still open.
            assertTrue(can.stream().noneMatch(l -> l.endsWith("|3E")), can::toString);
            // The relative trace name resolves against "traces", a sibling of the /vehicles
            // resource folder on the classpath.
            final List<String> kline = frames(Paths.get(ByteTraceTest.class.getResource("/vehicles").toURI())
                    .resolveSibling("traces/monitor/kline.vmt"));
            assertTrue(kline.stream().allMatch(l -> l.contains("|" + AIRBAG + "|")), kline::toString);
            assertTrue(kline.containsAll(List.of("|Tx|" + AIRBAG + "|29 01", "|Rx|" + AIRBAG + "|E7 01 C8 00")), kline::toString);
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void theBusMonitorWritesTheFramesEachTimeTheSampleCountIsReached(@TempDir final Path dir) throws Exception {
        final Path file = dir.resolve("bus.vmt");
        final EcuComFramework f = JobTestSupport.open("monitor.ini", "Demo", "Car");
        try {
            f.openByteTrace("CAN1", file.toString());
            f.startByteTrace("CAN1");
            // the monitor fires its event every 2000 frames: 1000 requests and their responses
            final long beforeStop = JobTestSupport.run(f, ENGINE, ctx -> {
                final IEcuComHexService hexService = ctx.createEcuComHexService();
                for (int i = 0; i < 1000; i++) {
                    hexService.executeServiceSync(new byte[] {0x3E});
                }
                // The length is read inside the job, before the trace is stopped or closed, so
                // more than 50000 bytes means the monitor already wrote frames while the trace
                // ran.
                return file.toFile().length();
            });
            f.closeByteTrace("CAN1");
            assertTrue(beforeStop > 50000, "bytes written before the trace stopped: " + beforeStop);
            final List<String> all = frames(file);
            // Exactly 1000 of each direction shows that no frame was lost or written twice.
            assertEquals(1000, all.stream().filter(("|Tx|" + ENGINE + "|3E")::equals).count());
            assertEquals(1000, all.stream().filter(("|Rx|" + ENGINE + "|7E")::equals).count());
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void aResetInterfaceReopensTheOpenTracesInNewFilesUnlessATraceWasStopped(@TempDir final Path dir) throws Exception {
        final EcuComFramework f = JobTestSupport.open("monitor.ini", "Demo", "Car");
        try {
            f.openByteTrace("CAN1", dir.resolve("can.vmt").toString());
            // KLINE1 is opened but never started.
            f.openByteTrace("KLINE1", dir.resolve("kline").toString());
            f.startByteTrace("CAN1");
            // The reset happens while CAN1 is started, so its open trace moves to a new,
            // time-stamped file.
            assertTrue(f.resetInterface());
            send(f, ENGINE, (byte) 0x3E);
            // This trace is stopped, so the second reset must not open another CAN file for it.
            f.stopByteTrace("CAN1");
            assertTrue(f.resetInterface());
            send(f, ENGINE, (byte) 0x3E);
            // try-with-resources closes the directory stream that Files.list opens.
            try (var files = Files.list(dir)) {
                final List<String> names = files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
                // Four files: can.vmt, kline.vmt and one time-stamped file for each.
                assertEquals(4, names.size(), names::toString);
                // Sorted, the time-stamped "can.<8 digits>-<9 digits>.vmt" comes before "can.vmt"
                // because a digit sorts before 'v', so index 0 is that file and index 2 the first
                // kline file.
                assertTrue(names.get(0).matches("can\\.\\d{8}-\\d{9}\\.vmt") && names.get(2).startsWith("kline."), names::toString);
                // the trace of the reset's time stamp has the request sent in between, once
                assertEquals(1, frames(dir.resolve(names.get(0))).stream().filter(("|Tx|" + ENGINE + "|3E")::equals).count());
                // The file opened first holds no frames, since the only request was sent after the
                // reset moved the trace to its new file.
                assertEquals(List.of(), frames(dir.resolve("can.vmt")));
            }
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void unknownBusesAndFileNamesEndInTheirErrorCodes() throws Exception {
        // raw.ini instead of monitor.ini, so CAN1 has no interface resource here.
        final EcuComFramework f = JobTestSupport.open("raw.ini", "Demo", "Car");
        try {
            // raw.ini has no physical links: no interface resource for a monitor
            assertEquals(1024, code(() -> f.createLogicalLinkMonitor("CAN1")));
            assertEquals(1024, code(() -> f.createLogicalLinkMonitor("FLEXRAY")));
            assertEquals(1024, code(() -> f.openByteTrace("CAN1", "bus")));
            assertEquals(1025, code(() -> f.openByteTrace("CAN1", " ")));
            assertEquals(1025, code(() -> f.openByteTrace("MOST", "bus")));
            assertEquals(1026, code(() -> f.startByteTrace("MOST")));
            assertEquals(1027, code(() -> f.stopByteTrace("MOST")));
            assertEquals(1028, code(() -> f.closeByteTrace("MOST")));
        } finally {
            JobTestSupport.close(f);
        }
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so the framework calls fit into a lambda.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Returns 0 when the call succeeds, so any nonzero expected code then fails. Exceptions other
     * than EcuComException pass through and fail the test.
     */
    private static int code(final Call call) throws Exception {
        try {
            call.run();
            return 0;
        } catch (EcuComException e) {
            return e.getEcfErrorCode();
        }
    }
}
