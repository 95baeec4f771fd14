/*
 * Runs the ECU-state jobs, SupportedFunctions, ReinitECU, the life-cycle reads and clear, and
 * ReadFlashStatus, against the ECUs of ecustate.ini and ecustate2.ini. Each test opens its own
 * framework through open, which also installs a five-entry 5-baud table, and closes it in finally
 * through close. Results are flattened into strings or lists and compared with the expected text.
 * Several jobs run on one link in a single lambda, and their getters are read together at the end.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IClearLifeCycleInformationS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadFlashStatus;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadLifeCycleInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadLifeCycleInformationS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReinitECU;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISupportedFunctions;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ECU-state jobs (supported functions, reinit, life-cycle information, flash status) against the
 * ECUs of vehicles/ecustate*.ini.
 */
class EcuStateJobsTest {

    private static final String ENGINE = "LL_EnginContrModul1KWP2000CAN20";

    private static EcuComFramework open(final String file) throws Exception {
        final EcuComFramework f = JobTestSupport.open(file, "Demo", "Car");
        // Every framework this class opens gets the same five entries. The last boolean is false
        // for the heater and engine-electronics entries and true for the other three.
        f.set5BaudTables(List.of(f.create5BaudTableEntry(0x01, "MOT01", "", "EnginContrModul1", "Engine", false, true),
                                 f.create5BaudTableEntry(0x25, "WEG01", "", "Immob", "Immobiliser", false, true),
                                 f.create5BaudTableEntry(0x77, "TEL01", "", "Telep", "Telephone", false, true),
                                 f.create5BaudTableEntry(0x18, "ZST01", "", "AuxilParkiHeate", "Heater", false, false),
                                 f.create5BaudTableEntry(0x11, "MOV01", "", "EnginElectGroup", "Engine electronics", false, false)));
        return f;
    }

    private static void close(final EcuComFramework f) {
        // Teardown runs first, then the 5-baud table is reset, then the MCD system is released, so
        // the table does not outlive the framework that set it.
        f.tearDown();
        f.reset5BaudTables();
        f.releaseMCDSystem();
    }

    /** Runs SupportedFunctions on a link: "class status: codes in hex". */
    private static String supportedFunctions(final EcuComFramework f, final String link) {
        // Builds the created class's simple name, the status and the function codes in hex joined
        // by commas, for example "SupportedFunctions 0: 5,6,4,2915,2".
        return JobTestSupport.run(f, link, ctx -> {
            final ISupportedFunctions job = (ISupportedFunctions) ctx.createEcuComJob("SupportedFunctions");
            job.executeSync();
            final List<String> codes = new ArrayList<>();
            for (int i = 0; i < job.getResultSets(); i++) {
                codes.add(Integer.toHexString(job.getFunctionCode(i)));
            }
            return job.getClass().getSimpleName() + " " + job.getJobStatusCode() + ": " + String.join(",", codes);
        });
    }

    @Test
    void supportedFunctionsOfEachVariantClass() throws Exception {
        final EcuComFramework f = open("ecustate.ini");
        try {
            final List<String> r = new ArrayList<>();
            // Six links, one for each expected class; the engine-electronics ECU appears twice, on
            // CAN16 and on K-line, and gets a different class on each.
            for (final String link : List.of(ENGINE, "LL_ImmobKWP2000CAN20", "LL_TelepKWP2000CAN20", "LL_AuxilParkiHeateKWP2000CAN20",
                                             "LL_EnginElectGroupKWP2000CAN16", "LL_EnginElectGroupKWP2000KLINE")) {
                r.add(supportedFunctions(f, link));
            }
            // Only the telephone link gets the plain SupportedFunctions class; the others get a
            // variant whose code list differs.
            assertEquals(List.of("SupportedFunctionsMOT2000 0: 5,6,10,12d,12e,450,451,c9,cb,cc,47e,44e,4,6a,2915,2",
                                 "SupportedFunctionsWEG2000 0: 5,6,450,451,4,6a,2915,2",
                                 "SupportedFunctions 0: 5,6,4,2915,2",
                                 "SupportedFunctionsZST6V01 0: 5,6,450,451,4,2915,2",
                                 "SupportedFunctionsMOV2000 0: 5,6,10,66,4,2915,2",
                                 "SupportedFunctionsMOV2EDC 0: 5,6,66,4,2915,2"), r);
        } finally {
            close(f);
        }
        // The first framework is already closed in its finally before this second one opens on
        // ecustate2.ini.
        final EcuComFramework bug = open("ecustate2.ini");
        try {
            // The code list is taken as the job reports it, in its own order and with 66 listed
            // twice.
            assertEquals("SupportedFunctionsMOV2BUG 0: 450,451,5,6,65,10,96,66,66,4,6a,2915,2",
                         supportedFunctions(bug, "LL_EnginElectGroupKWP2000KLINE"));
        } finally {
            close(bug);
        }
    }

    @Test
    void ecuStateJobs() throws Exception {
        final EcuComFramework f = open("ecustate.ini");
        try {
            final String r = JobTestSupport.run(f, ENGINE, ctx -> {
                final IReinitECU reinit = (IReinitECU) ctx.createEcuComJob("ReinitECU");
                reinit.executeSync();
                final IReadLifeCycleInformation life = (IReadLifeCycleInformation) ctx.createEcuComJob("ReadLifeCycleInformation");
                life.executeSync();
                final IReadLifeCycleInformationS22 life22 = (IReadLifeCycleInformationS22) ctx.createEcuComJob("ReadLifeCycleInformationS22");
                // Reads life-cycle block 2 through service 22; later calls in this class use 16
                // and 3 for the wrong-argument and short-answer cases.
                life22.executeSync(2);
                final IClearLifeCycleInformationS22 clear = (IClearLifeCycleInformationS22) ctx.createEcuComJob("ClearLifeCycleInformationS22");
                clear.executeSync();
                final IReadFlashStatus flash = (IReadFlashStatus) ctx.createEcuComJob("ReadFlashStatus");
                flash.executeSync();
                return reinit.getJobStatusCode() + " | " + life.getJobStatusCode() + " " + life.getLifeCycleData() + " | "
                       + life22.getJobStatusCode() + " " + life22.getLifeCycleData() + " | " + clear.getJobStatusCode() + " | "
                       + flash.getJobStatusCode() + " " + flash.getResponseFormat() + " " + Integer.toHexString(flash.getProgrammingState())
                       + " " + flash.getProgrammingAttempts() + " " + flash.getSuccessfullProgrammingAttempts() + " "
                       + flash.getProgrammingPreconditions() + " " + flash.getFingerprint().getAsString() + " " + flash.getFlashDate();
            });
            // Reinit, both life-cycle reads and the clear give status 0, with data "ABCD" and
            // "XYZ". The flash status gives response format 3, programming state 0x62, 5 attempts
            // with 4 successful, preconditions 0, the fingerprint, and the date 24032024.
            assertEquals("0 | 0 ABCD | 0 XYZ | 0 | 0 3 62 5 4 0 00000100100001 24032024", r);
        } finally {
            close(f);
        }
    }

    /**
     * Negative answers and wrong arguments end in the jobs' own codes; an ECU without flash status
     * by service 1A (7F 1A 11) is read by service 22.
     */
    @Test
    void ecuStateJobErrorPathsAndFlashStatusByService22() throws Exception {
        final EcuComFramework f = open("ecustate.ini");
        try {
            final String r = JobTestSupport.run(f, "LL_ImmobKWP2000CAN20", ctx -> {
                final IReinitECU reinit = (IReinitECU) ctx.createEcuComJob("ReinitECU");
                reinit.executeSync();
                final IReadLifeCycleInformation life = (IReadLifeCycleInformation) ctx.createEcuComJob("ReadLifeCycleInformation");
                life.executeSync();
                final IReadFlashStatus flash = (IReadFlashStatus) ctx.createEcuComJob("ReadFlashStatus");
                // This ECU answers flash status by service 22, and its date reads "07.03.24"
                // instead of the digits-only form.
                flash.executeSync();
                return reinit.getJobStatusCode() + " " + life.getJobStatusCode() + " " + life.getLifeCycleData() + " | "
                       + flash.getJobStatusCode() + " " + flash.getResponseFormat() + " " + Integer.toHexString(flash.getProgrammingState())
                       + " " + flash.getProgrammingAttempts() + " " + flash.getSuccessfullProgrammingAttempts() + " "
                       + flash.getFingerprint().getAsString() + " " + flash.getFlashDate();
            });
            final String r22 = JobTestSupport.run(f, ENGINE, ctx -> {
                final IReadLifeCycleInformationS22 life22 = (IReadLifeCycleInformationS22) ctx.createEcuComJob("ReadLifeCycleInformationS22");
                // Block index 16 gives status 5, which is kept before the next call reuses the
                // job.
                life22.executeSync(16);
                final int badIndex = life22.getJobStatusCode();
                // Block 3 gives status 76, and its life-cycle data stays null.
                life22.executeSync(3);
                return badIndex + " " + life22.getJobStatusCode() + " " + life22.getLifeCycleData();
            });
            // 0x1011: reset and life-cycle reading not supported; 5: block index; 76: length beyond the answer
            assertEquals("4113 4113 null | 0 3 63 2 1 00000100100001 07.03.24 | 5 76 null", r + " | " + r22);
        } finally {
            close(f);
        }
    }
}
