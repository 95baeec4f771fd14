/*
 * Runs the KWP2000 coding jobs on three ECUs of coding2000.ini (engine, airbag, gateway) and
 * compares status codes with the coding values the jobs report back. hex prints byte arrays in
 * uppercase. readLong and writeLong format the long coding jobs, and run gives each test a new
 * framework with one 5-baud table entry, torn down in a finally block. Most tests create the jobs
 * inside the lambda and compare a string or list per link. The error test goes through the engine,
 * airbag and gateway links in turn.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadCodingValue2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadCodingValueLong;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadCodingValueS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadGatewayCodingValueS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISpecialWriteCodingValue2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValue;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValue2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValue2S2E;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueLong;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteCodingValueS2E;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteGatewayCodingValueS2E;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.util.HexFormat;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The KWP2000 coding jobs on the ECUs of vehicles/coding2000.ini: an engine coded with service 1A/3B,
 * an airbag coded by identifier (22/2E) and a gateway of the variant DID6000.
 */
class Kwp2000CodingJobsTest {

    private static final String ENGINE = "LL_EnginContrModul1KWP2000CAN20";

    private static final String AIRBAG = "LL_AirbaKWP2000CAN20";

    private static final String GATEWAY = "LL_GatewKWP2000CAN20";

    private static final String FINGERPRINT = "0000100112345";

    private static <T> T run(final String link, final Function<IEcuComJobContext<EcuComFramework>, T> work) throws Exception {
        final EcuComFramework f = JobTestSupport.open("coding2000.ini", "Demo", "Car");
        try {
            // Here the last flag of the entry is true, unlike in the other test classes. Its short
            // name, Gatew, also appears in the GATEWAY link.
            f.set5BaudTables(List.of(f.create5BaudTableEntry(0x19, "DID01", "", "Gatew", "Gateway", false, true)));
            return JobTestSupport.run(f, link, work);
        } finally {
            f.tearDown();
            f.reset5BaudTables();
            f.releaseMCDSystem();
        }
    }

    private static String hex(final byte[] bytes) {
        // Prints "null" for a null array, so the expected strings can show a missing value.
        return bytes == null ? "null" : HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /**
     * For each result set, appends coding type, binary value, program version and workshop code.
     * The airbag returns two sets, so its string has two groups of four after the status.
     */
    private static String readLong(final IReadCodingValueLong job, final int codingType) {
        job.executeSync(codingType);
        final StringBuilder s = new StringBuilder().append(job.getJobStatusCode());
        for (int i = 0; i < job.getResultSets(); i++) {
            s.append(' ').append(job.getCodingType(i)).append(' ').append(job.getCodingValueBinary(i)).append(' ')
                    .append(job.getProgramVersion(i)).append(' ').append(job.getFingerprint(i).getWorkshopCode());
        }
        return s.toString();
    }

    private static String writeLong(final IWriteCodingValueLong job, final byte[] value) {
        // Always sends FINGERPRINT with 0 as the third argument, so only the value varies between
        // calls.
        job.executeSync(FINGERPRINT, value, 0);
        return job.getJobStatusCode() + " " + hex(job.getCodingValueNew());
    }

    @Test
    void writeCodingValueWritesTheShortCodingAndReadsItBack() throws Exception {
        assertEquals("0 300", run(ENGINE, ctx -> {
            final IWriteCodingValue job = (IWriteCodingValue) ctx.createEcuComJob("WriteCodingValue");
            job.executeSync(FINGERPRINT, 300);
            return job.getJobStatusCode() + " " + job.getCodingValueNew();
        }));
    }

    @Test
    void writeCodingValue2CodesWithService1aOrByIdentifierAsTheEcuAnswers() throws Exception {
        // One function serves both links: the engine gets the decimal "300", any other link the
        // hex "010203", and getCodingValueNew is expected to echo the value written.
        final Function<IEcuComJobContext<EcuComFramework>, String> write = ctx -> {
            final IWriteCodingValue2 job = (IWriteCodingValue2) ctx.createEcuComJob("WriteCodingValue2");
            job.executeSync(FINGERPRINT, ENGINE.equals(ctx.getLogicalLinkName()) ? "300" : "010203");
            return job.getJobStatusCode() + " " + job.getCodingValueNew();
        };
        assertEquals("0 300", run(ENGINE, write));
        assertEquals("0 010203", run(AIRBAG, write));
    }

    @Test
    void specialWriteCodingValue2LogsInAndWritesTheCoding() throws Exception {
        assertEquals("0 300", run(ENGINE, ctx -> {
            final ISpecialWriteCodingValue2 job = (ISpecialWriteCodingValue2) ctx.createEcuComJob("SpecialWriteCodingValue2");
            // the help code a tester is given today for the login code 4711 (workshop code 12345, importer 1)
            final byte[] date = FrameworkUtils.getdate();
            // The cast makes the product a long. If date held 24, 3, 15 at indices 0 to 2 and 10
            // at index 4, the sum would be 240000 + 300 + 15 + 12345 - 4711 = 247949, times 3 is
            // 743847, plus 10 - 3 gives 743854.
            job.executeSync(FINGERPRINT, "300", (long) date[1] * (date[0] * 10000 + date[1] * 100 + date[2] + 12345 - 4711)
                    + (date[4] - date[1]));
            return job.getJobStatusCode() + " " + job.getCodingValueNew();
        }));
    }

    @Test
    void readAndWriteCodingValueLong() throws Exception {
        // Type 0 reads one record: type 16, value ABCDEF, version 0200, workshop code 12345.
        // Writing the bytes AB CD EF echoes ABCDEF.
        assertEquals(List.of("0 16 ABCDEF 0200 12345", "0 ABCDEF"), run(ENGINE, ctx -> List.of(
                readLong((IReadCodingValueLong) ctx.createEcuComJob("ReadCodingValueLong"), 0),
                writeLong((IWriteCodingValueLong) ctx.createEcuComJob("WriteCodingValueLong"), new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF}))));
    }

    @Test
    void readCodingValueLongReadsEveryRecord() throws Exception {
        // On the airbag the same read returns a second record, type 48 with value 11.
        assertEquals("0 16 ABCDEF 0200 12345 48 11 0200 12345",
                run(AIRBAG, ctx -> readLong((IReadCodingValueLong) ctx.createEcuComJob("ReadCodingValueLong"), 0)));
    }

    @Test
    void readAndWriteCodingValueLongOfTheVariantDid6000UseTheComponentList() throws Exception {
        // On the gateway both job names resolve to DID6000 classes. The read gives 05 with version
        // 0000 and workshop code 99999, and writing byte 5 echoes 05.
        assertEquals(List.of("ReadCodingValueLongDID6000 0 16 05 0000 99999", "WriteCodingValueLongDID6000 0 05"), run(GATEWAY, ctx -> {
            final IReadCodingValueLong read = (IReadCodingValueLong) ctx.createEcuComJob("ReadCodingValueLong");
            final IWriteCodingValueLong write = (IWriteCodingValueLong) ctx.createEcuComJob("WriteCodingValueLong");
            return List.of(read.getClass().getSimpleName() + " " + readLong(read, 0),
                    write.getClass().getSimpleName() + " " + writeLong(write, new byte[] {5}));
        }));
    }

    @Test
    void readCodingValueS22AndReadCodingValue2S22() throws Exception {
        assertEquals(List.of("0 010203", "0 0A0B0C", "0 0D0E0F"), run(AIRBAG, ctx -> {
            final IReadCodingValueS22 read = (IReadCodingValueS22) ctx.createEcuComJob("ReadCodingValueS22");
            read.executeSync(-1);
            // Saved before the same job runs again with 5, which replaces its coding value with
            // 0A0B0C.
            final String master = read.getJobStatusCode() + " " + hex(read.getCodingValue());
            read.executeSync(5);
            final IReadCodingValue2S22 read2 = (IReadCodingValue2S22) ctx.createEcuComJob("ReadCodingValue2S22");
            read2.executeSync(2, 50);
            return List.of(master, read.getJobStatusCode() + " " + hex(read.getCodingValue()),
                    read2.getJobStatusCode() + " " + hex(read2.getCodingValue()));
        }));
    }

    @Test
    void writeCodingValueS2EAndWriteCodingValue2S2EWriteAndReadBack() throws Exception {
        assertEquals(List.of("0 010203", "0 0D0E0F"), run(AIRBAG, ctx -> {
            final IWriteCodingValueS2E write = (IWriteCodingValueS2E) ctx.createEcuComJob("WriteCodingValueS2E");
            // Writes with -1 and expects 010203 to be read back.
            write.executeSync(FINGERPRINT, "010203", -1);
            final IWriteCodingValue2S2E write2 = (IWriteCodingValue2S2E) ctx.createEcuComJob("WriteCodingValue2S2E");
            write2.executeSync(FINGERPRINT, "0D0E0F", 2, 50);
            return List.of(write.getJobStatusCode() + " " + hex(write.getCodingValue()),
                    write2.getJobStatusCode() + " " + hex(write2.getCodingValue()));
        }));
    }

    @Test
    void gatewayCodingIsReadAndWrittenOnlyByTheVariantDid6000() throws Exception {
        // One function for both links, so the only difference between the two results is the ECU
        // variant.
        final Function<IEcuComJobContext<EcuComFramework>, String> readAndWrite = ctx -> {
            final IReadGatewayCodingValueS22 read = (IReadGatewayCodingValueS22) ctx.createEcuComJob("ReadGatewayCodingValueS22");
            read.executeSync();
            final IWriteGatewayCodingValueS2E write = (IWriteGatewayCodingValueS2E) ctx.createEcuComJob("WriteGatewayCodingValueS2E");
            write.executeSync("05");
            return read.getJobStatusCode() + " " + hex(read.getCodingValue()) + " " + write.getJobStatusCode();
        };
        assertEquals("0 05 0", run(GATEWAY, readAndWrite));
        // On the engine each step ends with 1 and no coding value.
        assertEquals("1 null 1", run(ENGINE, readAndWrite));
    }

    @Test
    void refusedOrNotTakenCodingAndWrongArgumentsEndInTheJobsErrorCodes() throws Exception {
        assertEquals(List.of("75 300", "5 null", "6 null", "5", "4113"), run(ENGINE, ctx -> {
            final List<String> r = new java.util.ArrayList<>();
            // Each row holds a fingerprint and a coding value. 301 is refused with 75 while 300 is
            // reported; "12" gives 5; 0x800000 (8388608) gives 6. A new job is created per row.
            for (final Object[] args : new Object[][] {{FINGERPRINT, 301}, {"12", 300}, {FINGERPRINT, 0x800000}}) {
                final IWriteCodingValue job = (IWriteCodingValue) ctx.createEcuComJob("WriteCodingValue");
                job.executeSync((String) args[0], (Integer) args[1]);
                r.add(job.getJobStatusCode() + " " + job.getCodingValueNew());
            }
            final IReadCodingValueLong readLong = (IReadCodingValueLong) ctx.createEcuComJob("ReadCodingValueLong");
            // On the engine, type 5 gives 5 and the identifier read with -1 gives 4113.
            readLong.executeSync(5);
            final IReadCodingValueS22 readS22 = (IReadCodingValueS22) ctx.createEcuComJob("ReadCodingValueS22");
            readS22.executeSync(-1);
            r.add("" + readLong.getJobStatusCode());
            r.add("" + readS22.getJobStatusCode());
            return r;
        }));
        assertEquals(List.of("6 null", "75 010203", "5", "5", "6"), run(AIRBAG, ctx -> {
            final IWriteCodingValueS2E write = (IWriteCodingValueS2E) ctx.createEcuComJob("WriteCodingValueS2E");
            // "04050" has an odd number of hex digits and ends with 6 and no coding value.
            write.executeSync(FINGERPRINT, "04050", -1);
            final String odd = write.getJobStatusCode() + " " + hex(write.getCodingValue());
            // "040506" is refused with 75, and the reported coding value stays 010203.
            write.executeSync(FINGERPRINT, "040506", -1);
            final IReadCodingValueS22 read = (IReadCodingValueS22) ctx.createEcuComJob("ReadCodingValueS22");
            // 48 gives 5; below, (0, 3) gives 5 and (1, 50) gives 6.
            read.executeSync(48);
            final IReadCodingValue2S22 read2 = (IReadCodingValue2S22) ctx.createEcuComJob("ReadCodingValue2S22");
            read2.executeSync(0, 3);
            // Saved before read2 runs again and overwrites its status.
            final String list0 = "" + read2.getJobStatusCode();
            read2.executeSync(1, 50);
            return List.of(odd, write.getJobStatusCode() + " " + hex(write.getCodingValue()), "" + read.getJobStatusCode(),
                    list0, "" + read2.getJobStatusCode());
        }));
        assertEquals(List.of("5", "4130"), run(GATEWAY, ctx -> {
            final IWriteGatewayCodingValueS2E write = (IWriteGatewayCodingValueS2E) ctx.createEcuComJob("WriteGatewayCodingValueS2E");
            // The odd-length "0A1" gives 5; the even "07" is refused with 4130 on this gateway.
            write.executeSync("0A1");
            final String odd = "" + write.getJobStatusCode();
            write.executeSync("07");
            return List.of(odd, "" + write.getJobStatusCode());
        }));
    }
}
