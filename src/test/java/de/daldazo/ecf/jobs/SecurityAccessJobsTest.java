/*
 * Runs login, seed and key, diagnostic-session, immobiliser, FSC and GVA/ICA training jobs against
 * the KWP1281 and KWP2000 links of security.ini, through one framework shared by the class. Each
 * test calls run() with a link and a lambda that creates a job, executes it with good and then bad
 * arguments, usually on the same instance, and joins the status codes into one string. Jobs that
 * take a help code get it from helpCode(), which derives it from FrameworkUtils.getdate(), so the
 * argument changes from day to day while the expected status codes stay fixed.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ILogin;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISpecialLogin;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadChallenge;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IRequestSeed;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISendKey;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISpecialLogin2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IStartDiagnosticSession;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ITrainGVA;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ITrainICA;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IUnlockImmobiliser;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IUnlockImmobiliser2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteFSC;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Login, security access and immobiliser jobs of KWP1281 and KWP2000 on the ECUs of
 * vehicles/security.ini.
 */
class SecurityAccessJobsTest {

    /**
     * Passed to every login-style job; it is 13 digits, whereas the malformed "12x45" and the
     * short "123" used below end in 5.
     */
    private static final String FINGERPRINT = "1234500200042";
    private static final String KWP1281 = "LL_AirbaKWP1281KLINE";
    private static final String KWP2000 = "LL_EnginContrModul1KWP2000CAN20";

    private static EcuComFramework framework;

    @BeforeAll
    static void open() throws Exception {
        framework = JobTestSupport.open("security.ini", "Demo", "Car");
    }

    @AfterAll
    static void close() {
        JobTestSupport.close(framework);
    }

    /**
     * Binds the shared framework so that each test passes only the link and the work; the work
     * gets a job context for that link and returns the String that the test asserts.
     */
    private static String run(final String link, final Function<IEcuComJobContext<EcuComFramework>, String> work) {
        return JobTestSupport.run(framework, link, work);
    }

    /**
     * The help code that a tester is given today for the login code (workshop code 42, importer 2):
     * day, month and year, workshop code and login code scrambled with month and weekday.
     */
    private static long helpCode(final int loginCode) {
        final byte[] date = FrameworkUtils.getdate();
        // day packs date[0], date[1] and date[2] as decimal digit groups, and the result is
        // date[1] times (day + 42 - loginCode) plus twice (date[4] - date[1]), done in long
        // arithmetic because of the cast. With date bytes 1, 2, 3, date[4] = 4 and login code
        // 12345: day = 10203, 10203 + 42 - 12345 = -2100, times 2 gives -4200, plus (4 - 2) * 2 =
        // 4 gives -4196.
        final int day = date[0] * 10000 + date[1] * 100 + date[2];
        return (long) date[1] * (day + 42 - loginCode) + (date[4] - date[1]) * 2;
    }

    /** Status, flag and cell contents of a KWP1281 login. */
    private static String cells(final int status, final boolean contains, final byte[] content) {
        // Formats status, flag and cells as one line, with each cell byte as space-separated hex:
        // status 0, true and {0x11, 0x22, 0x33} give "0 true 11 22 33".
        return status + " " + contains + " " + FrameworkUtils.byteArrayToHexStringWithSpaces(content);
    }

    @Test
    void kwp1281Login() {
        final String r = run(KWP1281, ctx -> {
            final ILogin job = (ILogin) ctx.createEcuComJob("Login");
            job.executeSync(FINGERPRINT, 12345);
            // The first result is stored before the job runs again, because the second executeSync
            // replaces the status and the cell contents; login code 100 is then refused with 8193
            // (0x2001).
            final String cells = cells(job.getJobStatusCode(), job.isContainsCellContents(), job.getCellContent());
            job.executeSync(FINGERPRINT, 100);
            return cells + " | " + job.getJobStatusCode();
        });
        assertEquals("0 true 11 22 33 | 8193", r);
    }

    @Test
    void kwp1281SpecialLogin() {
        final String r = run(KWP1281, ctx -> {
            final ISpecialLogin job = (ISpecialLogin) ctx.createEcuComJob("SpecialLogin");
            // The help code is computed for 12345, the same login code that the plain Login
            // accepts; with the malformed fingerprint "12x45" the job ends in 5 even though the
            // help code is unchanged.
            job.executeSync(FINGERPRINT, helpCode(12345));
            final String cells = cells(job.getJobStatusCode(), job.isContainsCellContents(), job.getCellContent());
            job.executeSync("12x45", helpCode(12345));
            return cells + " | " + job.getJobStatusCode();
        });
        assertEquals("0 true 11 22 33 | 5", r);
    }

    @Test
    void kwp2000Login() {
        final String r = run(KWP2000, ctx -> {
            final de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ILogin job =
                    (de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ILogin) ctx.createEcuComJob("Login");
            final StringBuilder s = new StringBuilder();
            // level 3/4 as asked; every level in turn: an invalid key on 3/4 goes on to 5/6
            for (final long accessMode : new long[] {0x22, 0}) {
                // Each pass appends the good code and then code 100: mode 0x22 gives 0 and then
                // 4149 (0x1035), and mode 0 gives 0 and 0, which is the fallback to the next level
                // described above.
                job.executeSync(FINGERPRINT, 12345, accessMode);
                s.append(job.getJobStatusCode()).append(' ');
                job.executeSync(FINGERPRINT, 100, accessMode);
                s.append(job.getJobStatusCode()).append(' ');
            }
            // With mode 0, login code 100000 is refused with 6 and the three-character fingerprint
            // "123" with 5.
            job.executeSync(FINGERPRINT, 100000, 0);
            s.append(job.getJobStatusCode()).append(' ');
            job.executeSync("123", 100, 0);
            return s.append(job.getJobStatusCode()).toString();
        });
        assertEquals("0 4149 0 0 6 5", r);
    }

    @Test
    void kwp2000SpecialLogin2() {
        final String r = run(KWP2000, ctx -> {
            final ISpecialLogin2 job = (ISpecialLogin2) ctx.createEcuComJob("SpecialLogin2");
            // SpecialLogin2 accepts the help code for 12345, and the same help code with the short
            // fingerprint "123" ends in 5.
            job.executeSync(FINGERPRINT, helpCode(12345));
            final String login = String.valueOf(job.getJobStatusCode());
            job.executeSync("123", helpCode(12345));
            return login + " " + job.getJobStatusCode();
        });
        assertEquals("0 5", r);
    }

    @Test
    void kwp2000StartDiagnosticSession() {
        final String r = run(KWP2000, ctx -> {
            final IStartDiagnosticSession job = (IStartDiagnosticSession) ctx.createEcuComJob("StartDiagnosticSession");
            final StringBuilder s = new StringBuilder();
            // The session types are given as short literals: 0x89 gives 0, 0x85 gives 4114
            // (0x1012) and 0x81 gives 5. The trim call removes the trailing space that the loop
            // appends.
            for (final short sessionType : new short[] {0x89, 0x85, 0x81}) {
                job.executeSync(sessionType);
                s.append(job.getJobStatusCode()).append(' ');
            }
            return s.toString().trim();
        });
        assertEquals("0 4114 5", r);
    }

    @Test
    void kwp2000RequestSeedAndSendKey() {
        final String r = run(KWP2000, ctx -> {
            final IRequestSeed requestSeed = (IRequestSeed) ctx.createEcuComJob("RequestSeed");
            requestSeed.executeSync();
            // The key is derived from the seed that RequestSeed read: seed + 1 is accepted and
            // seed + 2 is refused with 4149; Long.toHexString prints the seed in lowercase without
            // leading zeros.
            final long seed = requestSeed.getSeed();
            final ISendKey sendKey = (ISendKey) ctx.createEcuComJob("SendKey");
            sendKey.executeSync(seed + 1);
            // requestSeed's status can be read after SendKey has run because the two are separate
            // job instances; the accepted result is stored before sendKey runs again.
            final String accepted = requestSeed.getJobStatusCode() + " " + Long.toHexString(seed) + " "
                    + sendKey.getJobStatusCode();
            sendKey.executeSync(seed + 2);
            return accepted + " " + sendKey.getJobStatusCode();
        });
        assertEquals("0 12345678 0 4149", r);
    }

    @Test
    void kwp2000ReadChallenge() {
        final String r = run(KWP2000, ctx -> {
            final IReadChallenge job = (IReadChallenge) ctx.createEcuComJob("ReadChallenge");
            job.executeSync();
            // %02X prints each challenge byte as two uppercase hex digits, so the expected "11 22
            // 33 44" also fixes the order of the four getters.
            return String.format("%d %02X %02X %02X %02X", job.getJobStatusCode(), job.getChallengeByte1(),
                                 job.getChallengeByte2(), job.getChallengeByte3(), job.getChallengeByte4());
        });
        assertEquals("0 11 22 33 44", r);
        // no challenge among the immobiliser data
        final String none = run("LL_GatewKWP2000CAN20", ctx -> {
            final IReadChallenge job = (IReadChallenge) ctx.createEcuComJob("ReadChallenge");
            job.executeSync();
            // Without a challenge among the immobiliser data the job ends in 76, and
            // getChallengeByte1 returns -1, printed here in decimal.
            return job.getJobStatusCode() + " " + job.getChallengeByte1();
        });
        assertEquals("76 -1", none);
    }

    @Test
    void kwp2000UnlockImmobiliser() {
        final String r = run(KWP2000, ctx -> {
            final IUnlockImmobiliser job = (IUnlockImmobiliser) ctx.createEcuComJob("UnlockImmobiliser");
            // Four bytes unlock the immobiliser; a null array ends in status 5 instead of an
            // exception, since the test goes on to read the status.
            job.executeSync(new byte[] {1, 2, 3, 4});
            final String unlocked = String.valueOf(job.getJobStatusCode());
            job.executeSync(null);
            return unlocked + " " + job.getJobStatusCode();
        });
        assertEquals("0 5", r);
    }

    @Test
    void kwp2000UnlockImmobiliser2() {
        final String r = run(KWP2000, ctx -> {
            final IUnlockImmobiliser2 job = (IUnlockImmobiliser2) ctx.createEcuComJob("UnlockImmobiliser2");
            // The array led by 0xBC with four more bytes gives 0, the one led by 0xBD with two
            // more gives 4147 (0x1033), and an empty array gives 5.
            job.executeSync(new byte[] {(byte) 0xBC, 1, 2, 3, 4});
            final StringBuilder s = new StringBuilder().append(job.getJobStatusCode());
            job.executeSync(new byte[] {(byte) 0xBD, 5, 6});
            s.append(' ').append(job.getJobStatusCode());
            job.executeSync(new byte[0]);
            return s.append(' ').append(job.getJobStatusCode()).toString();
        });
        assertEquals("0 4147 5", r);
    }

    @Test
    void kwp2000WriteFSC() {
        final String r = run(KWP2000, ctx -> {
            final IWriteFSC job = (IWriteFSC) ctx.createEcuComJob("WriteFSC");
            final StringBuilder s = new StringBuilder();
            // refused without security access: seed/key with the PIN, written again without fingerprint
            job.executeSync(FINGERPRINT, 123456, 100, false);
            // The new FSC and both blocking times are appended only for this first call: 123456, 5
            // and 7 in the expected text; later calls check fewer fields.
            s.append(job.getJobStatusCode()).append(' ').append(job.getNewFSC()).append(' ')
                    .append(job.getBlockingTimeSA()).append(' ').append(job.getBlockingTimeCAN());
            // the same with the PIN given as help code
            job.executeSync(FINGERPRINT, 123456, (int) helpCode(100), true);
            s.append(" | ").append(job.getJobStatusCode());
            // an invalid fingerprint writes nothing but reads back; a PIN above 9999999 does nothing
            job.executeSync("123", 123456, 100, false);
            s.append(" | ").append(job.getJobStatusCode()).append(' ').append(job.getNewFSC());
            // 10000000 is one above 9999999; the job ends in 7 and getNewFSC gives 0, so nothing
            // was read back.
            job.executeSync(FINGERPRINT, 123456, 10000000, false);
            return s.append(" | ").append(job.getJobStatusCode()).append(' ').append(job.getNewFSC()).toString();
        });
        assertEquals("0 123456 5 7 | 0 | 5 123456 | 7 0", r);
    }

    @Test
    void kwp2000TrainGvaAndIca() {
        final byte[] gva = new byte[34];
        final byte[] ica = new byte[34];
        // Fills 34 bytes each: GVA from 1 to 34, ICA from 0x41 to 0x62. A 33-byte array below ends
        // in 5, so the length is part of what the job checks.
        for (int i = 0; i < 34; i++) {
            gva[i] = (byte) (i + 1);
            ica[i] = (byte) (0x41 + i);
        }
        final String r = run(KWP2000, ctx -> {
            final ITrainGVA trainGva = (ITrainGVA) ctx.createEcuComJob("TrainGVA");
            trainGva.executeSync(gva);
            // The GVA status is stored before the 33-byte run replaces it; TrainICA with its 34
            // bytes then ends in 4130 (0x1022) on this ECU.
            final String trained = String.valueOf(trainGva.getJobStatusCode());
            trainGva.executeSync(new byte[33]);
            final ITrainICA trainIca = (ITrainICA) ctx.createEcuComJob("TrainICA");
            trainIca.executeSync(ica);
            return trained + " " + trainGva.getJobStatusCode() + " " + trainIca.getJobStatusCode();
        });
        assertEquals("0 5 4130", r);
    }
}
