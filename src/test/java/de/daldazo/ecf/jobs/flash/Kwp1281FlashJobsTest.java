package de.daldazo.ecf.jobs.flash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedIgnitionToggleEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressFinishedEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IFlashXXX1;

import org.junit.jupiter.api.Test;

/**
 * The KWP1281 flash jobs, which switch the engine ECU to KWP2000, on vehicles/flash1281*.ini: one
 * file per engine variant that the identification gives.
 */
class Kwp1281FlashJobsTest {

    /** Toggles the ignition when asked and notes the toggles and the finished events. */
    static final class Listener implements IEcuComJobEventListener {
        final StringBuilder log = new StringBuilder();

        @Override
        public void onProgressInfo(final IEcuComExtendedProgressInfoEvent event) {
        }

        @Override
        public void onProgressFinished(final IEcuComExtendedProgressFinishedEvent event) {
            log.append("finished ").append(event.isProgressSuccess()).append(';');
        }

        @Override
        public void onIgnitionToggleNeeded(final IEcuComExtendedIgnitionToggleEvent event) {
            log.append("toggle;");
            event.setIgnitionToggled();
        }
    }

    /**
     * Runs FlashXXX1 on the engine link of the vehicle file with each listener in turn; gives per
     * run the job's class, status and events, then protocol and variant of the link the ECU is now
     * reached on and, on a KWP2000 K-line link, the FlashEcu job its producer chooses there.
     */
    private static String flashXxx1(final String vehicleFile, final Listener... listeners) throws Exception {
        final EcuComFramework framework = JobTestSupport.open(vehicleFile, "Demo", "Car");
        try {
            final StringBuilder r = new StringBuilder();
            for (final Listener listener : listeners) {
                r.append(JobTestSupport.<String>run(framework, "LL_EnginContrModul1KWP1281KLINE", ctx -> {
                    final IFlashXXX1 job = (IFlashXXX1) ctx.createEcuComJob("FlashXXX1");
                    job.executeSync(listener);
                    return job.getClass().getSimpleName() + " " + job.getJobStatusCode() + " "
                            + (listener == null ? "-" : listener.log) + " " + ctx.getLogicalLinkProtocol() + " "
                            + ctx.getSgbdVariantName()
                            + (ctx.getLogicalLinkProtocol() == 3 ? " " + ctx.createEcuComJob("FlashEcu").getClass().getSimpleName() : "")
                            + "|";
                }));
            }
            return r.toString();
        } finally {
            JobTestSupport.close(framework);
        }
    }

    @Test
    void flashXxx1SwitchesTheEngineToItsKwp2000Link() throws Exception {
        // MOT1281: without a listener the job ends at once (5); with one, after the ignition toggle,
        // the KWP2000 K-line link (3) is opened, identifies MOT2000 and takes over the engine
        assertEquals("FlashXXX1 5 - 1 MOT1281|FlashXXX1 0 toggle;finished true; 3 MOT2000 FlashEcuBase|",
                flashXxx1("flash1281.ini", null, new Listener()));
    }

    @Test
    void aKwp1281LinkThatDoesNotAnswerTheReopeningStillSwitchesWhenKwp2000Opens() throws Exception {
        // the KWP1281 link fails to go online again, but the KWP2000 link opens at the first try
        // and takes over the engine
        assertEquals("FlashXXX1 0 toggle;finished true; 3 MOT2000 FlashEcuBase|",
                flashXxx1("flash1281reopen.ini", new Listener()));
    }

    @Test
    void theProducersChooseTheMotJobsByEngineVariant() throws Exception {
        // MOT1V02: programming voltage and ignition toggle; MOT1SKO: double initialisation without
        // toggle; on the KWP2000 link MOT2V03 gets its own FlashEcu job, MOT2SKO the base job
        assertEquals("FlashXXX1MOT1V02MOT2V03 0 toggle;finished true; 3 MOT2V03 FlashEcuIsoMOT1V02MOT2V03|",
                flashXxx1("flash1281v02.ini", new Listener()));
        assertEquals("FlashXXX1MOT1SKOMOT2SKOMOT2V01 0 finished true; 3 MOT2SKO FlashEcuBase|",
                flashXxx1("flash1281sko.ini", new Listener()));
    }

    @Test
    void mot1SkoTriesKwp2000AgainAfterTheIgnitionToggle() throws Exception {
        // the KWP2000 link, created anew for the second try, gets the ECU's second answer
        assertEquals("FlashXXX1MOT1SKOMOT2SKOMOT2V01 0 toggle;finished true; 3 MOT2SKO FlashEcuBase|",
                flashXxx1("flash1281skoretry.ini", new Listener()));
    }

    @Test
    void aRefusedDiagnosticSessionEndsMot1V01WithoutSwitching() throws Exception {
        // MOT1V01: the KWP2000 ECU answers the session request with 7F 10 12; the 1281 link stays closed
        assertEquals("FlashXXX1MOT1V01MOT2V02 30 finished false; 1 null|", flashXxx1("flash1281v01.ini", new Listener()));
    }
}
