/*
 * Runs the KWP1281 WriteCodingValue job on the ECUs of coding1281.ini and checks the status, the
 * old and new coding value, and the workshop code of the new fingerprint. Each test goes through
 * run, which opens a new framework with one 5-baud table entry and always tears it down in a
 * finally block.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IWriteCodingValue;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The KWP1281 WriteCodingValue job on the ECUs of vehicles/coding1281.ini.
 */
class Kwp1281CodingJobsTest {

    private static <T> T run(final String link, final Function<IEcuComJobContext<EcuComFramework>, T> work) throws Exception {
        final EcuComFramework f = JobTestSupport.open("coding1281.ini", "Demo", "Car");
        try {
            // The entry's short name, Immob, also appears in the link used by the immobiliser
            // variant test.
            f.set5BaudTables(List.of(f.create5BaudTableEntry(0x25, "WEG01", "", "Immob", "Immobiliser", false, false)));
            return JobTestSupport.run(f, link, work);
        } finally {
            f.tearDown();
            f.reset5BaudTables();
            f.releaseMCDSystem();
        }
    }

    /**
     * Creates a new job on each call, so the cases share no job state. A null new fingerprint is
     * written as "-".
     */
    private static String write(final IEcuComJobContext<EcuComFramework> ctx, final String fingerprint, final int codingValue) {
        final IWriteCodingValue job = (IWriteCodingValue) ctx.createEcuComJob("WriteCodingValue");
        job.executeSync(fingerprint, codingValue);
        return job.getJobStatusCode() + " " + job.getCodingValueOld() + " " + job.getCodingValueNew() + " "
                + (job.getFingerprintNew() == null ? "-" : job.getFingerprintNew().getWorkshopCode());
    }

    @Test
    void writeCodingValueCodesAndVerifiesTheIdentification() throws Exception {
        // The expected string includes the part number and the system identification with their
        // inner spaces, so any change in padding makes the test fail.
        assertEquals("0 12345 300 12345 1C0909601A   AIRBAG VW8  E  0101 V02", run("LL_AirbaKWP1281KLINE", ctx -> {
            final IWriteCodingValue job = (IWriteCodingValue) ctx.createEcuComJob("WriteCodingValue");
            job.executeSync("12345", 300);
            return job.getJobStatusCode() + " " + job.getCodingValueOld() + " " + job.getCodingValueNew() + " "
                    + job.getFingerprintNew().getWorkshopCode() + " " + job.getPartNumber() + " "
                    + job.getSystemIdentification();
        }));
    }

    @Test
    void theImmobiliserVariantWeg1281CodesWithItsOwnService() throws Exception {
        // Expects old value 1, new value 300, and workshop code 70000 taken from the fingerprint
        // passed in.
        assertEquals("0 1 300 70000", run("LL_ImmobKWP1281KLINE", ctx -> write(ctx, "70000", 300)));
    }

    @Test
    void refusedOrNotTakenCodingAndWrongArgumentsEndInTheJobsErrorCodes() throws Exception {
        // Coding value 301 gives 76, 302 gives 8193, 40000 gives 8213, and a one-digit fingerprint
        // gives 5. In every case both coding values are null and no new fingerprint is set.
        assertEquals(List.of("76 null null -", "8193 null null -", "8213 null null -", "5 null null -"),
                run("LL_AirbaKWP1281KLINE", ctx -> List.of(write(ctx, "12345", 301), write(ctx, "12345", 302),
                        write(ctx, "12345", 40000), write(ctx, "1", 300))));
    }
}
