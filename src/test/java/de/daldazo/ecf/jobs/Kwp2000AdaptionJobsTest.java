/*
 * Runs the KWP2000 adaption jobs on the ECUs of adaption2000.ini, mostly by calling one job object
 * with modus 2, then 5, then 6, so that a routine is started, saved and stopped. The adaption and
 * longAdaption helpers run a job synchronously and join its status and routine fields into one
 * string. Each call's result therefore depends on the state the previous call left in the same
 * object. run opens a new framework for each test, with one 5-baud table entry, and always tears
 * it down.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ILongAdaptionBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISpecialAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.util.HexFormat;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The KWP2000 adaption jobs on the ECUs of vehicles/adaption2000.ini: each runs a routine from START
 * through SAVE to STOP as a tester does.
 */
class Kwp2000AdaptionJobsTest {

    private static final String AIRBAG = "LL_AirbaKWP2000KLINE";

    /**
     * The valid fingerprint for every call; the bad-fingerprint case passes "12" instead.
     */
    private static final String FINGERPRINT = "0000100112345";

    private static <T> T run(final String link, final Function<IEcuComJobContext<EcuComFramework>, T> work) throws Exception {
        final EcuComFramework f = JobTestSupport.open("adaption2000.ini", "Demo", "Car");
        try {
            f.set5BaudTables(List.of(f.create5BaudTableEntry(0x17, "NOT01", "", "Telem", "Telematics", false, false)));
            return JobTestSupport.run(f, link, work);
        } finally {
            f.tearDown();
            f.reset5BaudTables();
            f.releaseMCDSystem();
        }
    }

    /**
     * Joins status, value at start, current value, routine state and started flag. After a stop,
     * the three numbers read -1 and the flag reads false.
     */
    private static String adaption(final IAdaption job, final int channel, final int modus, final int value) {
        job.executeSync(FINGERPRINT, channel, modus, value);
        return job.getJobStatusCode() + " " + job.getAdaptionValueAtStart() + " " + job.getAdaptionValue() + " "
                + job.getRoutineState() + " " + job.isRoutineStarted();
    }

    /**
     * A null value is passed on as null rather than as an empty array; text becomes its bytes
     * through getBytes. The returned value is printed as lowercase hex, or as "-" when null.
     */
    private static String longAdaption(final ILongAdaptionBase job, final int channel, final int modus, final String value, final int type) {
        job.executeSync(FINGERPRINT, channel, modus, value == null ? null : value.getBytes(), type);
        return job.getJobStatusCode() + " " + job.getAdaptionChannelNumber() + " "
                + (job.getAdaptionValue() == null ? "-" : HexFormat.of().formatHex(job.getAdaptionValue())) + " "
                + job.getNewAdaptionValueLength() + " " + job.getNewAdaptionValueType() + " " + job.getAdaptionState()
                + " " + job.isRoutineStarted();
    }

    @Test
    void adaptionStartsSavesAndStops() throws Exception {
        // Modus 2 starts the routine (value 300 at start and now, state 130). Modus 5 saves 400.
        // Modus 6 stops it and clears everything to -1.
        assertEquals(List.of("0 300 300 130 true", "0 300 400 130 true", "0 -1 -1 -1 false"), run(AIRBAG, ctx -> {
            final IAdaption job = (IAdaption) ctx.createEcuComJob("Adaption");
            return List.of(adaption(job, 5, 2, 0), adaption(job, 5, 5, 400), adaption(job, 5, 6, 0));
        }));
    }

    @Test
    void adaptionReportsTheChannelOfTheStartedRoutine() throws Exception {
        assertEquals("5", run(AIRBAG, ctx -> {
            final IAdaption job = (IAdaption) ctx.createEcuComJob("Adaption");
            // Only the start is needed for the job to report channel 5.
            job.executeSync(FINGERPRINT, 5, 2, 0);
            return "" + job.getAdaptionChannelNumber();
        }));
    }

    @Test
    void specialAdaptionStartsSavesAndStops() throws Exception {
        assertEquals(List.of("0 300 300 130 true", "0 300 400 130 true", "0 -1 -1 -1 false"), run(AIRBAG, ctx -> {
            final ISpecialAdaption job = (ISpecialAdaption) ctx.createEcuComJob("SpecialAdaption");
            final List<String> r = new java.util.ArrayList<>();
            // Each pair is a modus and a value. They run in order on one job, so the next step
            // saves and then stops the routine the first step started.
            for (final int[] step : new int[][] {{2, 0}, {5, 400}, {6, 0}}) {
                job.executeSync(FINGERPRINT, 5, step[0], step[1]);
                r.add(job.getJobStatusCode() + " " + job.getAdaptionValueAtStart() + " " + job.getAdaptionValue() + " "
                        + job.getRoutineState() + " " + job.isRoutineStarted());
            }
            return r;
        }));
    }

    @Test
    void longAdaptionStartsSavesAndStops() throws Exception {
        // The start reports value 1234 with length 2 and type 2. Saving the text "ABCD" as type 2
        // gives bytes AB CD, printed as abcd, and sets length and type back to -1. After modus 6
        // only the started flag changes.
        assertEquals(List.of("0 5 1234 2 2 3 true", "0 5 abcd -1 -1 5 true", "0 5 abcd -1 -1 5 false"), run(AIRBAG, ctx -> {
            final ILongAdaptionBase job = (ILongAdaptionBase) ctx.createEcuComJob("LongAdaption");
            return List.of(longAdaption(job, 5, 2, null, 2), longAdaption(job, 5, 5, "ABCD", 2),
                    longAdaption(job, 5, 6, null, 2));
        }));
    }

    @Test
    void longAdaptionRefusesABinaryValueThatIsNoHexNumber() throws Exception {
        assertEquals("8 -1 - 0 2 -1 false", run(AIRBAG, ctx -> {
            final ILongAdaptionBase job = (ILongAdaptionBase) ctx.createEcuComJob("LongAdaption");
            // Starts the routine first, so the refusal can only come from the value.
            longAdaption(job, 5, 2, null, 2);
            // "ABCG" contains G, which is not a hex digit, so the job ends with 8 and clears
            // channel, value and state.
            return longAdaption(job, 5, 5, "ABCG", 2);
        }));
    }

    @Test
    void longAdaption2StartsOnATextValue() throws Exception {
        // Type 1 on channel 7; the start is expected to report a 4-byte value of type 1.
        assertEquals("0 7 41424344 4 1 3 true", run(AIRBAG, ctx -> longAdaption(
                (ILongAdaptionBase) ctx.createEcuComJob("LongAdaption2"), 7, 2, null, 1)));
    }

    @Test
    void adaptionOfTheVariantsAir2v01Not2nokTel2nokIsChosenByTheIdentifiedSystemName() throws Exception {
        // This link contains Telem, the short name of the 5-baud entry. The class name shows the
        // variant chosen, which starts on channel 2 with value 100.
        assertEquals("AdaptionAirNotTel 0 100 100 130 true", run("LL_TelemKWP2000KLINE", ctx -> {
            final IAdaption job = (IAdaption) ctx.createEcuComJob("Adaption");
            return job.getClass().getSimpleName() + " " + adaption(job, 2, 2, 0);
        }));
        assertEquals("Adaption", run(AIRBAG, ctx -> ctx.createEcuComJob("Adaption").getClass().getSimpleName()));
    }

    @Test
    void refusedValuesWrongArgumentsAndMissingStartsEndInTheJobsErrorCodes() throws Exception {
        assertEquals(List.of("0 300 300 130 true", "77 300 400 130 true", "5 -1 -1 -1 false", "8 -1 -1 -1 false",
                "7 -1 - 0 0 -1 false", "7"), run(AIRBAG, ctx -> {
            // One job object carries through the start, the refused value and the bad fingerprint,
            // so each status reflects the state left by the call before.
            final IAdaption job = (IAdaption) ctx.createEcuComJob("Adaption");
            final String start = adaption(job, 5, 2, 0);
            // Modus 4 with 1000 is refused with 77 while the routine stays started; the value
            // shown is 400.
            final String refused = adaption(job, 5, 4, 1000);
            // Fingerprint "12" ends with 5 and resets the routine to state -1, not started.
            job.executeSync("12", 5, 5, 400);
            final String badFingerprint = job.getJobStatusCode() + " " + job.getAdaptionValueAtStart() + " "
                    + job.getAdaptionValue() + " " + job.getRoutineState() + " " + job.isRoutineStarted();
            final ISpecialAdaption special = (ISpecialAdaption) ctx.createEcuComJob("SpecialAdaption");
            // A new SpecialAdaption run with modus 3 and no start before it ends with 7, as does
            // the new LongAdaption job below.
            special.executeSync(FINGERPRINT, 5, 3, 0);
            // After that reset, modus 4 with 70000 gives 8.
            return List.of(start, refused, badFingerprint, adaption(job, 5, 4, 70000),
                    longAdaption((ILongAdaptionBase) ctx.createEcuComJob("LongAdaption"), 5, 3, null, 2),
                    "" + special.getJobStatusCode());
        }));
    }
}
