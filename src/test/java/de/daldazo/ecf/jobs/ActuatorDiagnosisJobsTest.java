/*
 * Runs the KWP1281 and KWP2000 actuator-diagnosis jobs and the ABS bleed job against the ECUs of
 * actuator.ini through one framework shared by the whole class. Each test passes a lambda to a
 * link through run. The lambda creates a job by name, calls executeSync with a mode, or with a
 * channel or actuator code and a control, and turns the job's results into a string with one of
 * the state overloads. The same job object is often executed several times in one run. Each state
 * string is taken right after its own call, so the expected text records the job's state after
 * each step, in order.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IAbsBleed;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISequentialActuatorDiagnosis;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ReadAdaptionControls1281;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISelectiveActuatorDiagnosisBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISequentialActuatorDiagnosisBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.SelectiveActuatorDiagnosisModes2000;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.SequentialActuatorDiagnosisModes2000;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IEvaluatedMeasurementValue;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.Locale;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Actuator diagnosis jobs of KWP1281 and KWP2000 on the ECUs of vehicles/actuator.ini.
 */
class ActuatorDiagnosisJobsTest {

    /**
     * Set once in open before any test and released in close after all tests, so every test in the
     * class works on this one instance.
     */
    private static EcuComFramework framework;

    @BeforeAll
    static void open() throws Exception {
        // If opening throws, JUnit reports the class's tests as failed instead of running them
        // against a null framework.
        framework = JobTestSupport.open("actuator.ini", "Demo", "Car");
    }

    @AfterAll
    static void close() {
        JobTestSupport.close(framework);
    }

    /**
     * Returns whatever string the lambda builds on the given link; keeps each test down to the
     * link name and the job work.
     */
    private static String run(final String link, final Function<IEcuComJobContext<EcuComFramework>, String> work) {
        return JobTestSupport.run(framework, link, work);
    }

    /** "value unit" of a measurement value. */
    private static String value(final IMeasurementValue value) {
        // The evaluated value's type picks the text: 1 is shown as a string, 2 as a long, and any
        // other type as a double.
        final IEvaluatedMeasurementValue v = value.getEvaluatedMeasurementValue();
        // Locale.ROOT keeps the decimal point a dot whatever the default locale. The precision
        // comes from the value itself: one fractional digit builds "%.1f", so -80 becomes "-80.0".
        final String shown = v.getType() == 1 ? v.getStringValue() : v.getType() == 2 ? Long.toString(v.getLongValue())
                : String.format(Locale.ROOT, "%." + v.getNumberOfFractionalDigits() + "f", v.getDoubleValue());
        // A null unit leaves only the number; otherwise a space joins them, giving for example
        // "-80.0 degC".
        return value.getUnit() == null ? shown : shown + " " + value.getUnit();
    }

    /** Status, actuator code and test status of a KWP1281 sequential actuator diagnosis. */
    private static String state(final ISequentialActuatorDiagnosis job) {
        // For example "0/1000/1": job status 0, actuator code 1000, test status 1.
        return job.getJobStatusCode() + "/" + job.getActuatorCode() + "/" + job.getActuatorTestStatus();
    }

    /** Status, results and measurement values of a KWP2000 sequential actuator diagnosis. */
    private static String state(final ISequentialActuatorDiagnosisBase job) {
        // Same layout as the KWP1281 overload, followed by each measurement value in brackets, for
        // example "0/-1/4 [2000 /min] [-80.0 degC]"; with an empty list only the three fields
        // remain.
        final StringBuilder s = new StringBuilder().append(job.getJobStatusCode()).append('/')
                .append(job.getActuatorCode()).append('/').append(job.getActuatorTestStatus());
        for (final IMeasurementValue v : job.getMeasurementValueList()) {
            s.append(" [").append(value(v)).append(']');
        }
        return s.toString();
    }

    /** Status, results and measurement values of a KWP2000 selective actuator diagnosis. */
    private static String state(final ISelectiveActuatorDiagnosisBase job) {
        // A separate overload is needed because the selective job has its own interface; the calls
        // pick an overload by the declared type of the job variable.
        final StringBuilder s = new StringBuilder().append(job.getJobStatusCode()).append('/')
                .append(job.getActuatorCode()).append('/').append(job.getActuatorTestStatus());
        for (final IMeasurementValue v : job.getMeasurementValueList()) {
            s.append(" [").append(value(v)).append(']');
        }
        return s.toString();
    }

    /** Status and measurement values of an ABS bleed step. */
    private static String state(final IAbsBleed job) {
        // The bleed job has no actuator code, so only the status is written, then one bracketed
        // value for each result set, for example "0 [73] [74] [308] [0]" for four sets.
        final StringBuilder s = new StringBuilder().append(job.getJobStatusCode());
        for (int i = 0; i < job.getResultSets(); i++) {
            s.append(" [").append(value(job.getMeasurementValue(i))).append(']');
        }
        return s.toString();
    }

    @Test
    void kwp1281SequentialActuatorDiagnosis() {
        // start: the actuator code the ECU answers; stop: fault memory read, test finished
        final String r = run("LL_AirbaKWP1281KLINE", ctx -> {
            final ISequentialActuatorDiagnosis job =
                    (ISequentialActuatorDiagnosis) ctx.createEcuComJob("SequentialActuatorDiagnosis");
            // Both steps run on the same job, so the stop in the second call follows the start in
            // the first.
            job.executeSync(1);
            final String start = state(job);
            job.executeSync(4);
            return start + " " + state(job);
        });
        // After the start the ECU answers actuator 1000 with test status 1; after the stop the
        // code is 0 and the test status is 3.
        assertEquals("0/1000/1 0/0/3", r);
    }

    @Test
    void kwp1281SequentialActuatorDiagnosisAnswers() {
        // RAM data (FD block) is written back rotated by one bit; the answer to that write counts
        final String rotated = run("LL_Brake1KWP1281KLINE", ctx -> {
            final ISequentialActuatorDiagnosis job =
                    (ISequentialActuatorDiagnosis) ctx.createEcuComJob("SequentialActuatorDiagnosis");
            job.executeSync(2);
            return state(job);
        });
        // The write of the rotated data is answered with actuator code 16.
        assertEquals("0/16/1", rotated);
        // not acknowledged, and an unknown control that sends nothing
        final String refused = run("LL_Brake1KWP1281CAN16", ctx -> {
            final ISequentialActuatorDiagnosis job =
                    (ISequentialActuatorDiagnosis) ctx.createEcuComJob("SequentialActuatorDiagnosis");
            job.executeSync(1);
            final String nak = state(job);
            // Mode 7 is none of the modes used elsewhere in this test and ends in status 5 with no
            // actuator code.
            job.executeSync(7);
            return nak + " " + state(job);
        });
        // On the CAN link the first call is not acknowledged (8193/0/2); the unknown mode then
        // gives 5/0/2.
        assertEquals("8193/0/2 5/0/2", refused);
    }

    @Test
    void kwp1281AbsBleed() {
        // pump prepared on channel 11, then ten valve cycles: after the tenth the valves stay closed
        final String r = run("LL_Brake1KWP1281KLINE", ctx -> {
            final IAbsBleed job = (IAbsBleed) ctx.createEcuComJob("AbsBleed");
            // The first call prepares the pump on channel 11; its values form the first part of
            // the expected string.
            job.executeSync(11, ReadAdaptionControls1281.START);
            final StringBuilder s = new StringBuilder(state(job));
            for (int step = 0; step < 10; step++) {
                job.executeSync(11, ReadAdaptionControls1281.INTERMEDIATE);
                // All ten steps run, but only the first and the tenth are recorded, which is
                // enough to see the values change at the end.
                if (step == 0 || step == 9) {
                    s.append(" | ").append(state(job));
                }
            }
            return s.toString();
        });
        // The start and the first step give the same four values, 73, 74, 308 and 0; after the
        // tenth step they are 75, 76, 0 and 0.
        assertEquals("0 [73] [74] [308] [0] | 0 [73] [74] [308] [0] | 0 [75] [76] [0] [0]", r);
    }

    @Test
    void kwp1281AbsBleedChoiceAndErrors() {
        // only the brake ECU gets the bleed sequence; wrong channel, wrong control, end; ACK refused
        final String base = run("LL_AirbaKWP1281KLINE", ctx -> {
            final IAbsBleed job = (IAbsBleed) ctx.createEcuComJob("AbsBleed");
            job.executeSync(10, ReadAdaptionControls1281.START);
            // The class name shows which implementation the context created for this ECU; here it
            // is the plain AbsBleed, and its status is 1.
            return job.getClass().getSimpleName() + " " + state(job);
        });
        assertEquals("AbsBleed 1", base);
        final String args = run("LL_Brake1KWP1281KLINE", ctx -> {
            final IAbsBleed job = (IAbsBleed) ctx.createEcuComJob("AbsBleed");
            job.executeSync(9, ReadAdaptionControls1281.START);
            final String channel = state(job);
            // Channel 9 with START ends in status 5; control 5, not one of the named controls,
            // ends in 6; STOP on channel 10 ends in 0.
            job.executeSync(10, 5);
            final String control = state(job);
            job.executeSync(10, ReadAdaptionControls1281.STOP);
            return channel + " " + control + " " + state(job);
        });
        assertEquals("5 6 0", args);
        final String nak = run("LL_Brake1KWP1281CAN16", ctx -> {
            final IAbsBleed job = (IAbsBleed) ctx.createEcuComJob("AbsBleed");
            job.executeSync(12, ReadAdaptionControls1281.START);
            // On the CAN brake ECU the context creates the AbsBleedBRE class, and the refused
            // acknowledgement gives status 8193.
            return job.getClass().getSimpleName() + " " + state(job);
        });
        assertEquals("AbsBleedBRE 8193", nak);
    }

    @Test
    void kwp2000SequentialActuatorDiagnosis2() {
        // start and next select actuator 0x12; stop; unknown mode
        final String r = run("LL_EnginContrModul1KWP2000CAN20", ctx -> {
            final ISequentialActuatorDiagnosisBase job =
                    (ISequentialActuatorDiagnosisBase) ctx.createEcuComJob("SequentialActuatorDiagnosis2");
            job.executeSync(SequentialActuatorDiagnosisModes2000.START);
            final StringBuilder s = new StringBuilder(state(job));
            job.executeSync(SequentialActuatorDiagnosisModes2000.NEXT);
            s.append(' ').append(state(job));
            job.executeSync(SequentialActuatorDiagnosisModes2000.STOP);
            s.append(' ').append(state(job));
            // Mode 7 is none of the constants in SequentialActuatorDiagnosisModes2000.
            job.executeSync(7);
            return s.append(' ').append(state(job)).toString();
        });
        // START and NEXT both report actuator 0x12 (18) with test status 4; STOP leaves code -1
        // with status 3; the unknown mode gives status 5, code -1, test status 1.
        assertEquals("0/18/4 0/18/4 0/-1/3 5/-1/1", r);
    }

    @Test
    void kwp2000SequentialActuatorDiagnosis3() {
        // the routine is done: one measurement value per record
        final String r = run("LL_EnginContrModul1KWP2000CAN20", ctx -> {
            final ISequentialActuatorDiagnosisBase job =
                    (ISequentialActuatorDiagnosisBase) ctx.createEcuComJob("SequentialActuatorDiagnosis3");
            job.executeSync(SequentialActuatorDiagnosisModes2000.START);
            // Two values follow the status, the rotational speed and the temperature, and the
            // availability flag is true.
            return state(job) + " " + job.isMeasurementValuesAvailable();
        });
        assertEquals("0/-1/4 [2000 /min] [-80.0 degC] true", r);
    }

    @Test
    void kwp2000SequentialActuatorDiagnosis3WritesBackEachLoadedRoutine() {
        final String r = run("LL_GatewKWP2000CAN20", ctx -> {
            final ISequentialActuatorDiagnosisBase job =
                    (ISequentialActuatorDiagnosisBase) ctx.createEcuComJob("SequentialActuatorDiagnosis3");
            job.executeSync(SequentialActuatorDiagnosisModes2000.START);
            final String first = state(job);
            job.executeSync(SequentialActuatorDiagnosisModes2000.START);
            return first + " " + state(job);
        });
        // On the gateway both starts succeed with the same result, 0/0/4, so the second start of a
        // loaded routine works like the first.
        assertEquals("0/0/4 0/0/4", r);
    }

    @Test
    void kwp2000SelectiveActuatorDiagnosis() {
        // the actuator runs to the end code; a start refused; an actuator code above 16 bits
        final String r = run("LL_EnginContrModul1KWP2000CAN20", ctx -> {
            final ISelectiveActuatorDiagnosisBase job =
                    (ISelectiveActuatorDiagnosisBase) ctx.createEcuComJob("SelectiveActuatorDiagnosis");
            job.executeSync(SelectiveActuatorDiagnosisModes2000.START, 0x0101);
            final StringBuilder s = new StringBuilder(state(job));
            job.executeSync(SelectiveActuatorDiagnosisModes2000.START, 0x0202);
            s.append(' ').append(state(job));
            // 0x10000 is 65536, one more than the largest 16-bit code, and ends in status 6.
            job.executeSync(SelectiveActuatorDiagnosisModes2000.START, 0x10000);
            return s.append(' ').append(state(job)).toString();
        });
        // 0x0101 runs to actuator code 1195 with test status 6; 0x0202 is refused with 4130; the
        // oversized code gives 6. Both failures report code -1.
        assertEquals("0/1195/6 4130/-1/1 6/-1/1", r);
    }

    @Test
    void kwp2000SelectiveActuatorDiagnosis2() {
        // a loaded test routine is read, rotated by one bit and written back; a second one alone
        final String r = run("LL_EnginContrModul1KWP2000CAN20", ctx -> {
            final ISelectiveActuatorDiagnosisBase job =
                    (ISelectiveActuatorDiagnosisBase) ctx.createEcuComJob("SelectiveActuatorDiagnosis2");
            job.executeSync(SelectiveActuatorDiagnosisModes2000.START, 0x0102);
            final String first = state(job);
            job.executeSync(SelectiveActuatorDiagnosisModes2000.START, 0x0103);
            return first + " " + state(job);
        });
        // Both routines end in 0/-1/4, so the second start on the same job works without the
        // first.
        assertEquals("0/-1/4 0/-1/4", r);
    }
}
