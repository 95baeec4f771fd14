/*
 * Runs its own scheduler job that creates the ReadDTC job on the engine ECU's logical link,
 * executes it synchronously and turns its status and result sets into strings for comparison. The
 * framework is started through EcuComFrameworkSessionTest.start on engine.ini. The finally block
 * tears it down and releases the MCD system, asserting that both return true.
 */
package de.daldazo.ecf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCBase;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A scheduler job reads the DTCs of the engine ECU that vehicles/engine.ini gives.
 */
class ReadDtcSchedulerJobTest {

    /** Reads the DTCs as "code/type1/type2" after the job status. */
    private static final class ReadDtcJob extends EcuComAbstractSchedulerJob<EcuComFramework, List<String>> {
        @Override
        public String getDescription() {
            return "ReadDTC";
        }

        @Override
        public List<String> work(final IEcuComJobContext<EcuComFramework> context) {
            final IReadDTCBase readDtc = (IReadDTCBase) context.createEcuComJob("ReadDTC");
            readDtc.executeSync("");
            final List<String> result = new ArrayList<>();
            result.add(context.getLogicalLinkName() + ": " + readDtc.getJobStatusCode());
            for (int i = 0; i < readDtc.getResultSets(); i++) {
                // Each DTC becomes four uppercase hex digits of its code, followed by both type
                // values; for example, code 0x1234 with types 0 and 1 gives 1234/0/1.
                result.add(String.format("%04X/%d/%d", readDtc.getCode(i), readDtc.getType1Value(i), readDtc.getType2Value(i)));
            }
            return result;
        }
    }

    @Test
    void readDtcJobOnTheEngineEcuGivesTheDtcsTheEcuAnswers() throws Exception {
        final EcuComFramework framework = EcuComFrameworkSessionTest.start("engine.ini");
        try {
            framework.openProject("Demo");
            framework.openVehicle("Car");
            // the ECU name is known from the 5-baud table
            final List<String> dtcs = framework.createScheduler(framework).runSyncJob("EnginContrModul1", new ReadDtcJob());
            assertEquals(List.of("LL_EnginContrModul1KWP2000CAN20: 0", "0102/1/3", "1234/0/1", "ABCD/15/0"), dtcs);
            // After the job has run, the framework is left logically connected.
            assertEquals(EcuComFrameworkStates.LOGICALLY_CONNECTED, framework.getEcuComFrameworkState());
        } finally {
            assertTrue(framework.tearDown());
            assertTrue(framework.releaseMCDSystem());
        }
    }
}
