/*
 * Runs the basic-setting jobs, KWP1281 BasicSetting and KWP2000 BasicSetting2 and BasicSetting3,
 * on the ECUs of basicsetting.ini. Each call to run opens a fresh framework and closes it in
 * finally, so no job state carries over from one test to the next. Within one run, a single job
 * object goes through a sequence of group and mode calls. The kwp1281 and kwp2000 helpers execute
 * one step and flatten the status, the group and routine fields and the display number bytes into
 * one string.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.BasicSettingsModes1281;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IBasicSetting;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IBasicSettingBase;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The basic-setting jobs (KWP1281 BasicSetting, KWP2000 BasicSetting2 and BasicSetting3) on the ECUs
 * of vehicles/basicsetting.ini.
 */
class BasicSettingJobsTest {

    private static final String ENGINE = "LL_EnginContrModul1KWP2000CAN20";

    /**
     * The type parameter lets a lambda return a List of step strings; the finally block closes the
     * framework even when the job work throws.
     */
    private static <T> T run(final String link, final Function<IEcuComJobContext<EcuComFramework>, T> work) throws Exception {
        final EcuComFramework f = JobTestSupport.open("basicsetting.ini", "Demo", "Car");
        try {
            return JobTestSupport.run(f, link, work);
        } finally {
            JobTestSupport.close(f);
        }
    }

    /**
     * For example "0 display 1": status 0, then one display number byte for each result set.
     */
    private static String kwp1281(final IBasicSetting job, final int group, final int control) {
        job.executeSync(group, control);
        final StringBuilder s = new StringBuilder().append(job.getJobStatusCode());
        for (int i = 0; i < job.getResultSets(); i++) {
            s.append(" display ").append(job.getMeasurementValue(i).getDisplayNumberByte());
        }
        return s.toString();
    }

    /**
     * Gives status, group number, state and routine state, then the display bytes, for example "0
     * 5 4 6 display 1"; on failure the fields read like "5 -1 1 -1".
     */
    private static String kwp2000(final IBasicSettingBase job, final int group, final int modus) {
        job.executeSync(group, modus);
        final StringBuilder s = new StringBuilder().append(job.getJobStatusCode()).append(' ')
                .append(job.getBasicSettingsGroupNumber()).append(' ').append(job.getState()).append(' ')
                .append(job.getRoutineState());
        for (int i = 0; i < job.getResultSets(); i++) {
            s.append(" display ").append(job.getMeasurementValue(i).getDisplayNumberByte());
        }
        return s.toString();
    }

    @Test
    void basicSettingReadsAGroupInStandardAndHexModeAndStops() throws Exception {
        // Group 0 in the not-state-bound mode returns two values, both with display byte 0; STOP
        // gives status 0, and control 7 gives status 6.
        assertEquals(List.of("0 display 1", "0 display 1", "0 display 0 display 0", "0", "6"),
                run("LL_AirbaKWP1281KLINE", ctx -> {
                    final IBasicSetting job = (IBasicSetting) ctx.createEcuComJob("BasicSetting");
                    final String start = kwp1281(job, 1, BasicSettingsModes1281.START);
                    final String intermediate = kwp1281(job, 1, BasicSettingsModes1281.INTERMEDIATE);
                    final String hex = kwp1281(job, 0, BasicSettingsModes1281.NOT_STATE_BOUND);
                    job.executeSync(1, BasicSettingsModes1281.STOP);
                    final String stop = "" + job.getJobStatusCode();
                    job.executeSync(1, 7);
                    return List.of(start, intermediate, hex, stop, "" + job.getJobStatusCode());
                }));
    }

    @Test
    void basicSetting2StartsReadsAndStopsAGroup() throws Exception {
        assertEquals(List.of("0 5 4 6 display 1", "0 5 4 6 display 1", "0 5 5 -1"), run(ENGINE, ctx -> {
            final IBasicSettingBase job = (IBasicSettingBase) ctx.createEcuComJob("BasicSetting2");
            // Modes 2, 3 and 5 on group 5. Only mode 5 leaves routine state -1 and shows no
            // values.
            return List.of(kwp2000(job, 5, 2), kwp2000(job, 5, 3), kwp2000(job, 5, 5));
        }));
    }

    @Test
    void basicSetting3ReadsTheValuesInBlocks() throws Exception {
        assertEquals(List.of("0 6 3 16 display 1", "0 6 3 16 display 1"), run(ENGINE, ctx -> {
            final IBasicSettingBase job = (IBasicSettingBase) ctx.createEcuComJob("BasicSetting3");
            return List.of(kwp2000(job, 6, 2), kwp2000(job, 6, 4));
        }));
    }

    @Test
    void wrongGroupsModesAndRoutineStatesEndInTheJobsErrorCodes() throws Exception {
        // Group 0 gives status 5. Mode 3 on a job that has not started a group gives 6. Group 7
        // gives 70 with routine state 9. A start of group 5 then succeeds. Mode 4 on group 6 after
        // that gives 5, with the group number still 5.
        assertEquals(List.of("5 -1 1 -1", "6 -1 1 -1", "70 7 1 9", "0 5 4 6 display 1", "5 5 1 -1"), run(ENGINE, ctx -> {
            final IBasicSettingBase job = (IBasicSettingBase) ctx.createEcuComJob("BasicSetting2");
            return List.of(kwp2000(job, 0, 2), kwp2000(job, 5, 3), kwp2000(job, 7, 2), kwp2000(job, 5, 2),
                    kwp2000(job, 6, 4));
        }));
    }
}
