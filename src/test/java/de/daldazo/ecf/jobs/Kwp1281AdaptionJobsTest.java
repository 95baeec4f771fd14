/*
 * Runs the KWP1281 adaption jobs against the ECUs of adaption1281.ini and compares each job's
 * status code, adaption channel and adaption value, written as one string per call. Every test
 * goes through run, which opens a new framework, sets one 5-baud table entry, passes a job context
 * for the given logical link to the test's lambda, and tears the framework down in a finally
 * block. The read, test and save helpers each run a job synchronously and then join its status,
 * channel and value with single spaces. So "0 5 300" means status 0, channel 5 and value 300.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISaveAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISpecialTestAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ITestAdaption;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ReadAdaptionControls1281;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.TestAdaptionControls1281;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The KWP1281 adaption jobs on the ECUs of vehicles/adaption1281.ini.
 */
class Kwp1281AdaptionJobsTest {

    /**
     * Logical link that most tests here use; the variant test compares it with the central
     * electrics link.
     */
    private static final String AIRBAG = "LL_AirbaKWP1281KLINE";

    /**
     * Generic in T, so a test can return one string or a list of strings and check it with a
     * single assertEquals. Each call opens its own framework, so the setup is not shared between
     * calls.
     */
    private static <T> T run(final String link, final Function<IEcuComJobContext<EcuComFramework>, T> work) throws Exception {
        final EcuComFramework f = JobTestSupport.open("adaption1281.ini", "Demo", "Car");
        try {
            // Replaces the 5-baud table with a single entry whose short name, CentrElect, also
            // appears in the link used by the variant test.
            f.set5BaudTables(List.of(f.create5BaudTableEntry(0x46, "EZE01", "", "CentrElect", "Central electrics", false, false)));
            return JobTestSupport.run(f, link, work);
        } finally {
            // Runs after success, after an exception and after a failed assertion, in this order:
            // tearDown, then undo the table override, then release the MCD system.
            f.tearDown();
            f.reset5BaudTables();
            f.releaseMCDSystem();
        }
    }

    /**
     * After the status, channel and value, appends one " display n" part per result set. One
     * result set with display number byte 1 gives "0 5 300 display 1". With zero result sets the
     * string ends after the value.
     */
    private static String read(final IReadAdaption job, final int channel, final int control) {
        job.executeSync(channel, control);
        final StringBuilder s = new StringBuilder().append(job.getJobStatusCode()).append(' ')
                .append(job.getAdaptionChannel()).append(' ').append(job.getAdaptionValue());
        for (int i = 0; i < job.getResultSets(); i++) {
            s.append(" display ").append(job.getMeasurementValue(i).getDisplayNumberByte());
        }
        return s.toString();
    }

    /**
     * Control goes last, after channel and value, matching the executeSync signature.
     */
    private static String test(final ITestAdaption job, final int channel, final int value, final int control) {
        job.executeSync(channel, value, control);
        return job.getJobStatusCode() + " " + job.getAdaptionChannel() + " " + job.getAdaptionValue();
    }

    private static String save(final ISaveAdaption job, final String fingerprint, final int channel, final int value) {
        job.executeSync(fingerprint, channel, value);
        return job.getJobStatusCode() + " " + job.getAdaptionChannel() + " " + job.getAdaptionValue();
    }

    @Test
    void readAdaptionAndSpecialReadAdaptionGiveChannelValueAndMeasurementValues() throws Exception {
        // Both job names must give the same string, so ReadAdaption and SpecialReadAdaption are
        // expected to agree on channel 5: status 0, value 300 and one result set with display
        // number 1.
        assertEquals(List.of("0 5 300 display 1", "0 5 300 display 1"), run(AIRBAG, ctx -> List.of(
                read((IReadAdaption) ctx.createEcuComJob("ReadAdaption"), 5, ReadAdaptionControls1281.NOT_STATE_BOUND),
                read((IReadAdaption) ctx.createEcuComJob("SpecialReadAdaption"), 5, ReadAdaptionControls1281.NOT_STATE_BOUND))));
    }

    @Test
    void readAdaptionRepeatsTheRequestAfterAParameterTable() throws Exception {
        // Channel 8 is expected to end with value 10 and one result set; only the final result is
        // checked, not the requests sent on the way.
        assertEquals("0 8 10 display 1", run(AIRBAG, ctx -> read((IReadAdaption) ctx.createEcuComJob("ReadAdaption"), 8,
                ReadAdaptionControls1281.NOT_STATE_BOUND)));
    }

    @Test
    void testAdaptionGivesTheValueTheEcuTakes() throws Exception {
        // The expected value is 400, the same value that was passed in for channel 5.
        assertEquals("0 5 400", run(AIRBAG, ctx -> test((ITestAdaption) ctx.createEcuComJob("TestAdaption"), 5, 400,
                TestAdaptionControls1281.NOT_STATE_BOUND)));
    }

    @Test
    void saveAdaptionAndSpecialSaveAdaptionGiveTheSavedValue() throws Exception {
        // Both jobs get fingerprint "12345", channel 5 and value 400, and each must report status
        // 0 and value 400.
        assertEquals(List.of("0 5 400", "0 5 400"), run(AIRBAG, ctx -> List.of(
                save((ISaveAdaption) ctx.createEcuComJob("SaveAdaption"), "12345", 5, 400),
                save((ISaveAdaption) ctx.createEcuComJob("SpecialSaveAdaption"), "12345", 5, 400))));
    }

    @Test
    void specialTestAdaptionSendsTheHelpCodeAndGivesTheEcuValue() throws Exception {
        // The expected value 32000 differs from the 1000 passed in, so the value checked is the
        // one the job reports back and not the argument.
        assertEquals("0 5 32000", run(AIRBAG, ctx -> {
            final ISpecialTestAdaption job = (ISpecialTestAdaption) ctx.createEcuComJob("SpecialTestAdaption");
            job.executeSync("12345", 5, 1000, TestAdaptionControls1281.NOT_STATE_BOUND);
            return job.getJobStatusCode() + " " + job.getAdaptionChannel() + " " + job.getAdaptionValue();
        }));
    }

    @Test
    void afterARefusedStartSpecialTestAdaptionSendsTheHelpCodeAgain() throws Exception {
        // the ECU refuses the START; INTERMEDIATE then sends the help code, not the value 0
        assertEquals("8193 0 6 32000", run(AIRBAG, ctx -> {
            final ISpecialTestAdaption job = (ISpecialTestAdaption) ctx.createEcuComJob("SpecialTestAdaption");
            job.executeSync("12345", 6, 1000, TestAdaptionControls1281.START);
            // The START status is saved here because the next executeSync on the same job object
            // overwrites it.
            final int start = job.getJobStatusCode();
            // Uses the same job object, so INTERMEDIATE runs on whatever state the refused START
            // left behind.
            job.executeSync("12345", 6, 1000, TestAdaptionControls1281.INTERMEDIATE);
            return start + " " + job.getJobStatusCode() + " " + job.getAdaptionChannel() + " " + job.getAdaptionValue();
        }));
    }

    @Test
    void testAdaptionOfTheVariantEze1a4auIsChosenByTheIdentifiedPartNumber() throws Exception {
        // The class name is part of the string, so this checks which variant createEcuComJob
        // picked for this link, as well as the result 0 5 1000.
        assertEquals("TestAdaptionEZE1A4AU 0 5 1000", run("LL_CentrElectKWP1281KLINE", ctx -> {
            final ITestAdaption job = (ITestAdaption) ctx.createEcuComJob("TestAdaption");
            return job.getClass().getSimpleName() + " " + test(job, 5, 1000, TestAdaptionControls1281.START);
        }));
        // On the airbag link the same job name gives the base TestAdaption class, which shows that
        // the choice depends on the link.
        assertEquals("TestAdaption", run(AIRBAG, ctx -> ctx.createEcuComJob("TestAdaption").getClass().getSimpleName()));
    }

    @Test
    void wrongArgumentsAndRefusedValuesEndInTheJobsErrorCodes() throws Exception {
        // In order: read channel 6 gives 76, read channel 256 gives 5, read with control 9 gives
        // 6, test value 1000 gives 76, test value 70000 gives 6, save with fingerprint "12" gives
        // 5, save channel 256 gives 6, and SpecialTestAdaption with fingerprint "1" gives 5. Every
        // case reports channel 0 and value 0.
        assertEquals(List.of("76 0 0", "5 0 0", "6 0 0", "76 0 0", "6 0 0", "5 0 0", "6 0 0", "5 0 0"), run(AIRBAG, ctx -> {
            final IReadAdaption read = (IReadAdaption) ctx.createEcuComJob("ReadAdaption");
            final ITestAdaption test = (ITestAdaption) ctx.createEcuComJob("TestAdaption");
            final ISaveAdaption save = (ISaveAdaption) ctx.createEcuComJob("SaveAdaption");
            final ISpecialTestAdaption special = (ISpecialTestAdaption) ctx.createEcuComJob("SpecialTestAdaption");
            // The special job runs first but its status is read last. The other calls run on
            // different job objects and do not change it.
            special.executeSync("1", 5, 1000, TestAdaptionControls1281.NOT_STATE_BOUND);
            return List.of(read(read, 6, ReadAdaptionControls1281.NOT_STATE_BOUND),
                    read(read, 256, ReadAdaptionControls1281.NOT_STATE_BOUND), read(read, 5, 9),
                    test(test, 5, 1000, TestAdaptionControls1281.NOT_STATE_BOUND), test(test, 5, 70000, TestAdaptionControls1281.NOT_STATE_BOUND),
                    save(save, "12", 5, 400), save(save, "12345", 256, 400),
                    special.getJobStatusCode() + " " + special.getAdaptionChannel() + " " + special.getAdaptionValue());
        }));
    }
}
