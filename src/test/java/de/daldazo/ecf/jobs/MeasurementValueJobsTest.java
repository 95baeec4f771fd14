/*
 * Runs KWP1281 and KWP2000 measurement-value jobs through one framework opened once for the class
 * on measurement.ini, and checks each job's status code and evaluated values as plain strings.
 * Each test hands JobTestSupport.run a link name and a lambda that creates a job from the context,
 * executes it synchronously and collects what it needs. For block jobs, block() and text() turn
 * the status and every value into a list such as "0", "1:1000 /min", so one assertEquals checks
 * the whole result.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadMeasurementValue;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadMeasurementValueBlock;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock2;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IEvaluatedMeasurementValue;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The KWP1281 and KWP2000 measurement-value jobs on the ECUs of vehicles/measurement.ini, their
 * values evaluated through the MWB parser and vw_diag.ini.
 */
class MeasurementValueJobsTest {

    /**
     * Link names handed to JobTestSupport.run; each test picks the one whose protocol matches the
     * job interface it casts to, KWP1281 for the kwp1281 interfaces and KWP2000 for the kwp2000
     * ones.
     */
    private static final String KWP1281 = "LL_AirbaKWP1281KLINE";
    private static final String KWP2000 = "LL_EnginContrModul1KWP2000CAN20";

    private static EcuComFramework framework;

    @BeforeAll
    static void open() throws Exception {
        framework = JobTestSupport.open("measurement.ini", "Demo", "Car");
    }

    @AfterAll
    static void close() {
        JobTestSupport.close(framework);
    }

    /** A value as "display number:value unit", a real number with its fractional digits. */
    static String text(final IMeasurementValue value) {
        final IEvaluatedMeasurementValue v = value.getEvaluatedMeasurementValue();
        // Type 1 is shown as the string value, type 2 as a long, and any other type as a double
        // rounded to getNumberOfFractionalDigits places; Locale.ROOT keeps the decimal point a dot
        // whatever the default locale, so 80 with one fractional digit becomes "80.0".
        final String shown = v.getType() == 1 ? v.getStringValue() : v.getType() == 2 ? Long.toString(v.getLongValue())
                : String.format(Locale.ROOT, "%." + v.getNumberOfFractionalDigits() + "f", v.getDoubleValue());
        // The unit is added only when present, with no trailing space when it is null: display 37,
        // value 272 and no unit give "37:272", while display 2, value -1.23 and unit V give
        // "2:-1.23 V".
        return value.getDisplayNumberByte() + ":" + shown + (value.getUnit() == null ? "" : " " + value.getUnit());
    }

    private static de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock kwp2000Block(
            final IEcuComJobContext<EcuComFramework> ctx) {
        // Written out in full because the KWP1281 interface of the same simple name is imported;
        // if the context created a job of another type, the cast would throw ClassCastException.
        return (de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock) ctx.createEcuComJob("ReadMeasurementValueBlock");
    }

    /** The job status and the values of a block job. */
    private static List<String> block(final int status, final int count, final IntFunction<IMeasurementValue> value) {
        // The status is always element 0, followed by one entry for each value index from 0 to
        // count-1, so a count of 0 gives just the status. Value is a method reference such as
        // job::getMeasurementValue, which lets the same helper serve all three block job
        // interfaces.
        final List<String> result = new ArrayList<>();
        result.add(Integer.toString(status));
        for (int i = 0; i < count; i++) {
            result.add(text(value.apply(i)));
        }
        return result;
    }

    @Test
    void kwp1281ReadMeasurementValueReadsTheChannel() {
        final List<String> r = JobTestSupport.run(framework, KWP1281, ctx -> {
            final List<String> result = new ArrayList<>();
            final IReadMeasurementValue job = (IReadMeasurementValue) ctx.createEcuComJob("ReadMeasurementValue");
            // One job instance runs all four argument pairs in order; that reuse is why the later
            // entries can still show 300, so reordering the pairs changes the expected list. 8193
            // is 0x2001, the code the memory tests call a NAK.
            for (int[] args : new int[][] { { 3, 1 }, { 4, 2 }, { 256, 2 }, { 3, 7 } }) {
                job.executeSync(args[0], args[1]);
                result.add(job.getJobStatusCode() + " " + job.getValue());
            }
            return result;
        });
        // a not acknowledged channel keeps the value read before; block and modus out of range
        assertEquals(List.of("0 300", "8193 300", "5 300", "6 300"), r);
    }

    @Test
    void kwp1281ReadMeasurementValueBlockEndsInItsErrorStates() {
        final List<String> r = JobTestSupport.run(framework, KWP1281, ctx -> {
            final List<String> result = new ArrayList<>();
            final IReadMeasurementValueBlock job = (IReadMeasurementValueBlock) ctx.createEcuComJob("ReadMeasurementValueBlock");
            // Only the status is collected here, since values are not checked after a failing run;
            // the three pairs map one-to-one onto the expected "2", "5", "6".
            for (int[] args : new int[][] { { 6, 1 }, { 300, 1 }, { 1, 9 } }) {
                job.executeSync(args[0], args[1]);
                result.add(Integer.toString(job.getJobStatusCode()));
            }
            return result;
        });
        // block 6 is answered with no measurement block; block and control out of range
        assertEquals(List.of("2", "5", "6"), r);
    }

    @Test
    void kwp2000MeasurementJobsEndInTheirErrorStates() {
        final List<String> r = JobTestSupport.run(framework, KWP2000, ctx -> {
            final List<String> result = new ArrayList<>();
            final de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock job = kwp2000Block(ctx);
            // 4145 is 0x1031, which carries the NRC 31 named below. getResultSets stays 0 in each
            // failing case, so no measurement values are read.
            for (int[] args : new int[][] { { 3, 2 }, { 0, 1 }, { 1, 4 } }) {
                job.executeSync(args[0], args[1]);
                result.add(job.getJobStatusCode() + " " + job.getResultSets());
            }
            return result;
        });
        // NRC 31, block and mode out of range
        assertEquals(List.of("4145 0", "5 0", "6 0"), r);
        // an ECU that gives a scaling table is not read
        assertEquals("79 0", JobTestSupport.run(framework, "LL_TransContrModulKWP2000CAN20", ctx -> {
            // A separate link on the same framework ends in 79 with no result sets, whereas the
            // engine link in kwp2000ReadMeasurementValueBlockReadsAfterTheRejectedScalingTable
            // still yields values after refusing its scaling table.
            final de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock job = kwp2000Block(ctx);
            job.executeSync(1, 1);
            return job.getJobStatusCode() + " " + job.getResultSets();
        }));
    }

    @Test
    void kwp1281ReadMeasurementValueBlockEvaluatesTheStandardisedBlock() {
        final List<String> r = JobTestSupport.run(framework, KWP1281, ctx -> {
            final IReadMeasurementValueBlock job = (IReadMeasurementValueBlock) ctx.createEcuComJob("ReadMeasurementValueBlock");
            // Block 1 yields four values, numbers and strings alike, each formatted by text(); the
            // list order follows the value index, not the display number.
            job.executeSync(1, 1);
            return block(job.getJobStatusCode(), job.getResultSets(), job::getMeasurementValue);
        });
        assertEquals(List.of("0", "1:1000 /min", "5:80.0 degC", "10:warm", "16:ein"), r);
    }

    @Test
    void kwp1281ReadMeasurementValueBlockTakesDisplayNumberAndScalingFromTheParameterTables() {
        final List<String> r = JobTestSupport.run(framework, KWP1281, ctx -> {
            final IReadMeasurementValueBlock job = (IReadMeasurementValueBlock) ctx.createEcuComJob("ReadMeasurementValueBlock");
            // The display numbers 139 and 141 come from the parameter tables, not from the value's
            // position. For the interpolation named below, 40 lies halfway between the support
            // inputs 32 and 48, so it lands halfway between 20 and 30.
            job.executeSync(2, 1);
            return block(job.getJobStatusCode(), job.getResultSets(), job::getMeasurementValue);
        });
        // NA 139 interpolates 40 between the support points 20 (at 32) and 30 (at 48)
        assertEquals(List.of("0", "139:250 1/min", "141:CD"), r);
    }

    @Test
    void kwp1281ReadMeasurementValueBlockShowsBlockZeroInHex() {
        final List<String> r = JobTestSupport.run(framework, KWP1281, ctx -> {
            final IReadMeasurementValueBlock job = (IReadMeasurementValueBlock) ctx.createEcuComJob("ReadMeasurementValueBlock");
            // The results "c8" and "a" can only come out of text() as type 1 string values, since
            // a long prints in decimal and a double prints with its digits; so the hex form is
            // produced by the job itself, under display number 0.
            job.executeSync(0, 4);
            return block(job.getJobStatusCode(), job.getResultSets(), job::getMeasurementValue);
        });
        assertEquals(List.of("0", "0:c8", "0:a"), r);
    }

    @Test
    void kwp2000ReadMeasurementValueBlockReadsAfterTheRejectedScalingTable() {
        final List<String> r = JobTestSupport.run(framework, KWP2000, ctx -> {
            final de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock job = kwp2000Block(ctx);
            // Uses the same arguments (1, 1) as the failing transmission-link case above, but this
            // ECU still answers the block; "-1.23" shows a negative value with two fractional
            // digits passing through the %f format.
            job.executeSync(1, 1);
            return block(job.getJobStatusCode(), job.getResultSets(), job::getMeasurementValue);
        });
        assertEquals(List.of("0", "2:-1.23 V", "37:272"), r);
    }

    @Test
    void kwp2000ReadMeasurementValueBlock2ReadsTheEntries() {
        final List<String> r = JobTestSupport.run(framework, KWP2000, ctx -> {
            final IReadMeasurementValueBlock2 job = (IReadMeasurementValueBlock2) ctx.createEcuComJob("ReadMeasurementValueBlock2");
            // ReadMeasurementValueBlock2 with (2, 2) gives two entries, a number under display 1
            // and the string "ABC" under display 95, both formatted by the same text() helper.
            job.executeSync(2, 2);
            return block(job.getJobStatusCode(), job.getResultSets(), job::getMeasurementValue);
        });
        assertEquals(List.of("0", "1:1000 /min", "95:ABC"), r);
    }
}
