/*
 * Reads and clears the fault memory of the ECUs of faultmemory.ini through one framework shared by
 * the class: KWP1281 and KWP2000 ReadDTC, environmental conditions, error paths, the CAN broadcast
 * clear and UDS special data from the database. The helpers run a job on a link and turn the
 * status and each DTC into one list entry. KWP2000 measurement values are formatted by
 * MeasurementValueJobsTest.text. Refusing ECUs are tested beside working ones so that each job's
 * error code appears next to its normal result.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.broadcast.ClearDtcBroadcastProtocol;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.broadcast.IEcuComMcdJobClearDtcBroadcast;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IClearDiagnosticInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadDTC;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCEnvironmentalConditions;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadErrorPathsBase;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSd;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdg;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdgBase;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that read and clear the fault memory of the ECUs of vehicles/faultmemory.ini.
 */
class FaultMemoryJobsTest {

    /**
     * The airbag ECU has stored DTCs; the dashboard reports only the "no DTC" entry and refuses
     * the clear.
     */
    private static final String KWP1281 = "LL_AirbaKWP1281KLINE";
    private static final String KWP1281_EMPTY = "LL_DashBoardKWP1281KLINE";
    private static final String KWP2000 = "LL_EnginContrModul1KWP2000CAN20";
    /**
     * This transmission link refuses the KWP2000 jobs that are run on it, ending in 4130.
     */
    private static final String KWP2000_REFUSING = "LL_TransContrModulKWP2000CAN20";

    private static EcuComFramework framework;

    @BeforeAll
    static void open() throws Exception {
        framework = JobTestSupport.open("faultmemory.ini", "Demo", "Car");
    }

    @AfterAll
    static void close() {
        JobTestSupport.close(framework);
    }

    /**
     * Takes a context rather than a link so that it can be passed as a method reference to
     * JobTestSupport.run.
     */
    private static List<String> kwp1281ReadDtc(final IEcuComJobContext<EcuComFramework> ctx) {
        final IReadDTC job = (IReadDTC) ctx.createEcuComJob("ReadDTC");
        job.executeSync();
        final List<String> result = new ArrayList<>();
        result.add(Integer.toString(job.getJobStatusCode()));
        for (int i = 0; i < job.getResultSets(); i++) {
            // For example code 0x04D2 with type values 0x23 and 1 gives "04D2/23/1"; type1 is
            // shown in hex here but in decimal in the KWP2000 helper.
            result.add(String.format("%04X/%X/%d", job.getCode(i), job.getType1Value(i), job.getType2Value(i)));
        }
        return result;
    }

    /** Runs a KWP2000 ReadDTC job: status, then "code/type1/type2" and the DTC's measurement values. */
    private static List<String> kwp2000ReadDtc(final String link, final String job, final String control) {
        return JobTestSupport.run(framework, link, ctx -> {
            final IReadDTCBase readDtc = (IReadDTCBase) ctx.createEcuComJob(job);
            // The control string selects extra data: "MW_LESEN" adds each DTC's measurement
            // values, and an empty string gives only the DTCs.
            readDtc.executeSync(control);
            final List<String> result = new ArrayList<>();
            result.add(Integer.toString(readDtc.getJobStatusCode()));
            for (int i = 0; i < readDtc.getResultSets(); i++) {
                result.add(String.format("%04X/%d/%d", readDtc.getCode(i), readDtc.getType1Value(i), readDtc.getType2Value(i)));
                // getResultSets(i) counts the values of DTC i, so the values of each DTC follow
                // its own code line in the list.
                for (int v = 0; v < readDtc.getResultSets(i); v++) {
                    result.add(MeasurementValueJobsTest.text(readDtc.getMeasurementValue(i, v)));
                }
            }
            return result;
        });
    }

    /** Runs a ReadErrorPaths job: status, then "code/total status/MIL/memory state/finished/symptom". */
    private static List<String> readErrorPaths(final String link, final String job) {
        return JobTestSupport.run(framework, link, ctx -> {
            final IReadErrorPathsBase paths = (IReadErrorPathsBase) ctx.createEcuComJob(job);
            paths.executeSync();
            final List<String> result = new ArrayList<>();
            result.add(Integer.toString(paths.getJobStatusCode()));
            for (int i = 0; i < paths.getResultSets(); i++) {
                // Code as four hex digits and total status as two, for example
                // "1234/A3/true/1/false/3".
                result.add(String.format("%04X/%02X/%b/%d/%b/%d", paths.getFnrValue(i), paths.getTotalStatus(i),
                        paths.isMilActive(i), paths.getMemoryState(i), paths.isTestFinished(i), paths.getErrorSymptom(i)));
            }
            return result;
        });
    }

    @Test
    void kwp1281ReadDtcJoinsTheBlocksAndSplitsTheType() {
        // The status is followed by three DTCs, and only the first has type2 1.
        assertEquals(List.of("0", "04D2/23/1", "0041/23/0", "0123/C1/0"),
                JobTestSupport.run(framework, KWP1281, FaultMemoryJobsTest::kwp1281ReadDtc));
        // the entry FFFF with type 88 stands for "no DTC"
        assertEquals(List.of("0"), JobTestSupport.run(framework, KWP1281_EMPTY, FaultMemoryJobsTest::kwp1281ReadDtc));
    }

    @Test
    void kwp1281ClearDiagnosticInformationIsSuccessfulOnlyWhenAcknowledged() {
        // Each pair is a link and its expected "status successful" text, so both ECUs run through
        // the same lambda.
        for (String[] linkAndResult : new String[][] { { KWP1281, "0 true" }, { KWP1281_EMPTY, "8193 false" } }) {
            assertEquals(linkAndResult[1], JobTestSupport.run(framework, linkAndResult[0], ctx -> {
                final IClearDiagnosticInformation job = (IClearDiagnosticInformation) ctx.createEcuComJob("ClearDiagnosticInformation");
                job.executeSync();
                return job.getJobStatusCode() + " " + job.isSuccessful();
            }));
        }
    }

    @Test
    void kwp2000ReadDtcWithMwLesenAddsTheFreezeFrameValues() {
        // With MW_LESEN the first DTC carries two freeze-frame values and the second carries none;
        // without a control only the codes remain; the refusing ECU gives only 4130.
        assertEquals(List.of("0", "1234/3/3", "108:00000101 2 3 - 0001234 1 3600", "111:100000 km", "5678/1/1"),
                kwp2000ReadDtc(KWP2000, "ReadDTC", "MW_LESEN"));
        assertEquals(List.of("0", "1234/3/3", "5678/1/1"), kwp2000ReadDtc(KWP2000, "ReadDTC", ""));
        assertEquals(List.of("4130"), kwp2000ReadDtc(KWP2000_REFUSING, "ReadDTC", ""));
    }

    @Test
    void kwp2000ReadDtcSaeReadsTheSaeDtcs() {
        assertEquals(List.of("0", "0123/8/2"), kwp2000ReadDtc(KWP2000, "ReadDTCSAE", ""));
    }

    @Test
    void kwp2000ReadDtcEnvironmentalConditionsReadsTheFreezeFrame() {
        final List<String> r = JobTestSupport.run(framework, KWP2000, ctx -> {
            final IReadDTCEnvironmentalConditions job =
                    (IReadDTCEnvironmentalConditions) ctx.createEcuComJob("ReadDTCEnvironmentalConditions");
            final List<String> result = new ArrayList<>();
            // The job is reused for all four codes; 0x10000 is one past the 16-bit range.
            for (int code : new int[] { 0x1234, 0x5678, 0x0ABC, 0x10000 }) {
                job.executeSync(code);
                // %04X prints a code of -1 as FFFFFFFF, which is how the refused code appears in
                // the expected list.
                result.add(String.format("%d %04X %b", job.getJobStatusCode(), job.getFnrValue(), job.isMeasurementValuesAvailable()));
                for (int i = 0; i < job.getResultSets(); i++) {
                    result.add(MeasurementValueJobsTest.text(job.getMeasurementValue(i)));
                }
            }
            return result;
        });
        // 5678 has no freeze frame (NRC 12): no values but no error; 0ABC is refused and keeps no code
        // (-1); 10000 is no DTC code
        assertEquals(List.of("0 1234 true", "108:00000101 2 3 - 0001234 1 3600", "111:100000 km",
                "0 5678 false", "30 FFFFFFFF false", "5 0000 false"), r);
    }

    @Test
    void kwp2000ReadErrorPathsDecodesTheStatusBits() {
        assertEquals(List.of("0", "1234/A3/true/1/false/3", "5678/10/false/0/true/0"), readErrorPaths(KWP2000, "ReadErrorPaths"));
        assertEquals(List.of("4130"), readErrorPaths(KWP2000_REFUSING, "ReadErrorPaths"));
    }

    @Test
    void kwp2000ReadErrorPathsSaeAsksAgainWhileTheEcuHasMore() {
        assertEquals(List.of("0", "0456/C0/true/2/false/0", "0789/20/false/1/false/0"),
                readErrorPaths(KWP2000, "ReadErrorPathsSAE"));
    }

    @Test
    void clearDtcBroadcastSendsTheFramesOfTheProtocols() {
        final List<String> r = JobTestSupport.run(framework, "LL_CANRAW", ctx -> {
            final IEcuComMcdJobClearDtcBroadcast job = (IEcuComMcdJobClearDtcBroadcast) ctx.createEcuComMcdJob("ClearDtcBroadcast");
            final List<String> result = new ArrayList<>();
            // Three orders, TP 2.0 alone, UDS alone and empty, run one after another on the same
            // job.
            for (List<ClearDtcBroadcastProtocol> order : List.of(List.of(ClearDtcBroadcastProtocol.TP20),
                    List.of(ClearDtcBroadcastProtocol.UDS), List.<ClearDtcBroadcastProtocol>of())) {
                final List<IEcuComDiagResponse> responses = job.executeJobSync(order);
                // A null response list shows as "null", so an empty order can be told apart from
                // one with no responses.
                result.add(job.getJobStatusCode() + " " + (responses == null ? null : responses.size()));
            }
            return result;
        });
        // the interface confirms only the TP 2.0 frames; an empty order sends nothing
        assertEquals(List.of("0 0", "2 0", "2 null"), r);
    }

    /** A group as caption[children], an element as semantic information=content. */
    private static String sdg(final IEcuComDiagSdgBase sdg) {
        // A leaf element prints as "semantic=content". A group prints its caption followed by the
        // List text of its children, built recursively, so a null caption appears as "null[...]".
        if (sdg instanceof IEcuComDiagSd) {
            return ((IEcuComDiagSd) sdg).getSemanticInformation() + "=" + ((IEcuComDiagSd) sdg).getContent();
        }
        return ((IEcuComDiagSdg) sdg).getCaption() + ((IEcuComDiagSdg) sdg).getChildren().stream().map(FaultMemoryJobsTest::sdg)
                .collect(Collectors.toList());
    }

    @Test
    void theSpecialDataOfAUdsDtcComeFromTheDatabase() {
        // 0x1234 has one group with a text element and an uncaptioned subgroup; 0x5678 has none,
        // shown as "[]".
        assertEquals("[Fault information[fault text=Valve stuck, closed, null[part number=1K0 907 530]]] []",
                JobTestSupport.run(framework, "LL_GatewUDS", ctx -> ctx.getSdgs(0x1234).stream().map(FaultMemoryJobsTest::sdg)
                        .collect(Collectors.toList()) + " " + ctx.getSdgs(0x5678)));
    }

    @Test
    void kwp2000ClearDiagnosticInformationGivesTheEcusStatus() {
        final String clear = "ClearDiagnosticInformation";
        for (String[] linkAndResult : new String[][] { { KWP2000, "0 true" }, { KWP2000_REFUSING, "4130 false" } }) {
            assertEquals(linkAndResult[1], JobTestSupport.run(framework, linkAndResult[0], ctx -> {
                // The fully qualified name is needed because the KWP1281 interface of the same
                // simple name is imported.
                final de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IClearDiagnosticInformation job =
                        (de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IClearDiagnosticInformation) ctx
                                .createEcuComJob(clear);
                job.executeSync();
                return job.getJobStatusCode() + " " + job.isSuccessful();
            }));
        }
    }
}
