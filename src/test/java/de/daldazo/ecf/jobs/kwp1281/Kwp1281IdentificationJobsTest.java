/*
 * Runs the KWP1281 identification jobs of a framework opened from ident1281.ini and checks what
 * they return. Each test hands one lambda to JobTestSupport.run for a named logical link, joins
 * the job's status code, result-set count and decoded fields into one string, and compares it with
 * an expected literal. A fresh framework is opened before every test and closed after it. Within
 * one run the jobs share the link's context, and the not-acknowledged test depends on this when it
 * runs one job twice and then a second job.
 */
package de.daldazo.ecf.jobs.kwp1281;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadECUIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadECUIdentification2;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The KWP1281 identification jobs on the airbag ECU of vehicles/ident1281.ini.
 */
class Kwp1281IdentificationJobsTest {

    private static final String LINK = "LL_AirbaKWP1281KLINE";

    /** The link whose start communication gives the identification and which does not acknowledge a request. */
    private static final String DASHBOARD = "LL_DashBoardKWP1281KLINE";

    /**
     * Opened again before every test and closed after it, so no test sees another test's
     * framework.
     */
    private EcuComFramework framework;

    @BeforeEach
    void open() throws Exception {
        // An exception from open is thrown on, so the test fails before its body runs.
        framework = JobTestSupport.open("ident1281.ini", "Demo", "Car");
    }

    @AfterEach
    void close() {
        JobTestSupport.close(framework);
    }

    @Test
    void readEcuIdentificationDecodesTheIdentificationBlock() {
        // run gives the lambda a job context for the link and returns the lambda's string, so each
        // test makes a single assertion on a single concatenation.
        final String r = JobTestSupport.run(framework, LINK, ctx -> {
            final IReadECUIdentification job = (IReadECUIdentification) ctx.createEcuComJob("ReadECUIdentification");
            // Results are read only after executeSync returns; index 0 is the first result set,
            // and the expected text shows it is the only one.
            job.executeSync("");
            return job.getJobStatusCode() + " " + job.getResultSets() + " [" + job.getPartNumberSW(0) + "] ["
                    + job.getSystemIdentification(0) + "] " + job.getCodingValue(0) + " " + job.getByteCodingType(0) + " "
                    + job.getCodingValueMax(0) + " " + job.getFingerprint(0).getWorkshopCode();
        });
        // In order: status 0, one set, software part number with its trailing blanks, system
        // identification, coding value 12345, coding type neu, maximum coding value 32767, and
        // workshop code 12345 from the fingerprint.
        assertEquals("0 1 [1C0909601A  ] [AIRBAG VW8  E  0101 V02] 12345 neu 32767 12345", r);
    }

    @Test
    void anIdentificationOfAnUnknownLayoutKeepsOnlyTheVersionInTheSystemIdentification() {
        final String r = JobTestSupport.run(framework, "LL_SeatKWP1281KLINE", ctx -> {
            final IReadECUIdentification job = (IReadECUIdentification) ctx.createEcuComJob("ReadECUIdentification");
            job.executeSync("");
            return job.getJobStatusCode() + " " + job.getResultSets() + " [" + job.getSystemIdentification(0) + "]";
        });
        // This differs from the airbag result only by the trailing A, which stays part of the
        // system identification for this layout.
        assertEquals("0 1 [AIRBAG VW8  E  0101 V02A]", r);
    }

    @Test
    void readEcuIdentification2MasterOnlyTakesTheIdentificationOfTheStartCommunication() {
        final String r = JobTestSupport.run(framework, DASHBOARD, ctx -> {
            final IReadECUIdentification2 job = (IReadECUIdentification2) ctx.createEcuComJob("ReadECUIdentification2");
            // With MasterOnly the expected count is 1, so only the master's set is returned.
            job.executeSync("MasterOnly");
            return job.getJobStatusCode() + " " + job.getResultSets() + " [" + job.getPartNumberSW(0) + "] ["
                    + job.getSystemIdentification(0) + "] " + job.getPartNumberHW(0) + " " + job.getCodingValue(0) + " "
                    + job.getCodingValueMax(0) + " " + job.isIdentificationComplete(0) + " " + job.getFingerprint(0).getWorkshopCode();
        });
        // The dashes fill the hardware part number, yet isIdentificationComplete still reads true.
        assertEquals("0 1 [1J0920826A  ] [KOMBI INSTR VDO V01] ------------ 1234 32767 true 42", r);
    }

    @Test
    void aNotAcknowledgedIdentificationRequestEndsTheJobsWithoutResults() {
        final String r = JobTestSupport.run(framework, DASHBOARD, ctx -> {
            final IReadECUIdentification2 job2 = (IReadECUIdentification2) ctx.createEcuComJob("ReadECUIdentification2");
            job2.executeSync("MasterOnly");
            // Status and count are taken before the job object is run again, because the second
            // executeSync replaces them.
            final String first = job2.getJobStatusCode() + "/" + job2.getResultSets();
            // the stored identification is used once; now the ECU is asked
            job2.executeSync("MasterOnly");
            // A second job type on the same context also sends its request, so it meets the same
            // unacknowledged answer.
            final IReadECUIdentification job = (IReadECUIdentification) ctx.createEcuComJob("ReadECUIdentification");
            job.executeSync("");
            return first + " " + job2.getJobStatusCode() + "/" + job2.getResultSets() + " " + job.getJobStatusCode() + "/"
                    + job.getResultSets() + " " + job.getJobStatus();
        });
        // The first run gives 0 with one set. Both later runs give 8193 with no sets, and
        // getJobStatus reports that code as ERROR_8193.
        assertEquals("0/1 8193/0 8193/0 ERROR_8193", r);
    }

    @Test
    void readEcuIdentification2ReadsEveryIdentificationOnceWithTheMasterFirst() {
        final String r = JobTestSupport.run(framework, "LL_TelepKWP1281KLINE", ctx -> {
            final IReadECUIdentification2 job = (IReadECUIdentification2) ctx.createEcuComJob("ReadECUIdentification2");
            job.executeSync("");
            final StringBuilder sb = new StringBuilder(job.getJobStatusCode() + " " + job.getResultSets());
            // The loop stops at getResultSets, so every set is printed in index order, and the
            // expected text fixes the master at index 0.
            for (int i = 0; i < job.getResultSets(); i++) {
                sb.append(" [").append(job.getPartNumberSW(i)).append('|').append(job.getSystemIdentification(i)).append(']');
            }
            return sb.toString();
        });
        // Two sets, each control unit once: the dashboard master first, then the second unit.
        assertEquals("0 2 [1J0920826A  |KOMBI INSTR VDO V01] [1J0920906   |WEGFAHRSPERRE 0002]", r);
    }
}
