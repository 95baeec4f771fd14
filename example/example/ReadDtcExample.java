package example;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCBase;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

/**
 * The caller's part in short: starts the framework on the vehicle file that the system property
 * mcd.vehicle.file names (stubs/vehicle.ini), opens its project and vehicle and runs one scheduler
 * job that reads the fault memory of the engine's KWP2000 link and prints the codes.
 */
public final class ReadDtcExample {

    private ReadDtcExample() {
    }

    public static void main(final String[] args) throws Exception {
        final EcuComFramework framework = new EcuComFramework();
        try {
            framework.openProject("DemoProject");
            framework.openVehicle("DemoVehicle");
            final String codes = framework.createScheduler(framework).runSyncJob("LL_EnginContrModul1KWP2000CAN20",
                    new EcuComAbstractSchedulerJob<EcuComFramework, String>() {
                        @Override
                        public String getDescription() {
                            return "read the fault memory";
                        }

                        @Override
                        public String work(final IEcuComJobContext<EcuComFramework> context) {
                            final IReadDTCBase readDtc = (IReadDTCBase) context.createEcuComJob("ReadDTC");
                            readDtc.executeSync("");
                            final StringBuilder sb = new StringBuilder("ReadDTC status " + readDtc.getJobStatusCode() + ":");
                            for (int i = 0; i < readDtc.getResultSets(); i++) {
                                sb.append(String.format(" %04X", readDtc.getCode(i)));
                            }
                            return sb.toString();
                        }
                    });
            System.out.println(codes);
        } finally {
            framework.tearDown();
            framework.releaseMCDSystem();
        }
    }
}
