package de.daldazo.ecf;

import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.nio.file.Paths;
import java.util.function.Function;

/**
 * Runs the framework as a tester does: starts it on a vehicle file of src/test/resources/vehicles,
 * opens project and vehicle, and runs scheduler jobs on an ECU or logical link.
 */
public final class JobTestSupport {

    private JobTestSupport() {
    }

    /** Sets the stand-in's vehicle file and starts the framework on it. */
    public static EcuComFramework start(final String vehicleFile) throws Exception {
        System.setProperty("mcd.vehicle.file",
                           Paths.get(JobTestSupport.class.getResource("/vehicles/" + vehicleFile).toURI()).toString());
        return new EcuComFramework();
    }

    /** Starts the framework and opens the given project and vehicle. */
    public static EcuComFramework open(final String vehicleFile, final String project, final String vehicle) throws Exception {
        final EcuComFramework framework = start(vehicleFile);
        framework.openProject(project);
        framework.openVehicle(vehicle);
        return framework;
    }

    /** Runs a scheduler job whose work is the given function on one ECU name or logical link. */
    public static <T> T run(final EcuComFramework framework, final String ecuNameOrLogicalLink,
                            final Function<IEcuComJobContext<EcuComFramework>, T> work) {
        return framework.createScheduler(framework).runSyncJob(ecuNameOrLogicalLink,
                new EcuComAbstractSchedulerJob<EcuComFramework, T>() {
                    @Override
                    public String getDescription() {
                        return "test job";
                    }

                    @Override
                    public T work(final IEcuComJobContext<EcuComFramework> context) {
                        return work.apply(context);
                    }
                });
    }

    /** Closes vehicle and project and releases the MCD system. */
    public static void close(final EcuComFramework framework) {
        if (framework != null) {
            framework.tearDown();
            framework.releaseMCDSystem();
        }
    }
}
