/*
 * Drives KWP2000 workshop-data write jobs, the generic Service 22 and 2E jobs and WriteDataRecord
 * against workshop.ini, checking status codes and, for data records, the text of the finished
 * event. Each test opens its own framework through open(), which also sets the 5-baud tables, and
 * releases it with this class's close(). dataRecordFile writes an XML input into the per-test
 * @TempDir, and writeDataRecord runs the job and waits for its finished event. The job class name
 * that writeDataRecord returns shows which WriteDataRecord implementation the framework chose for
 * the link.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedIgnitionToggleEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressFinishedEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IService22Generic;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IService2EGeneric;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteDataRecord;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteRepairShopCodeOrTesterSerialNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVWDataSetNumberOrECUDataContainerNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVWDataSetVersionNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVWEOLConfiguration;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVehicleEquipmentCodeAndPRNumberCombination;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteVehicleIdentificationNumber;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Workshop-data jobs (VIN, repair-shop code, data-set numbers, EOL configuration, PR index, data
 * records, generic 22/2E) against the ECUs of vehicles/workshop.ini.
 */
class WorkshopDataJobsTest {

    private static final String ENGINE = "LL_EnginContrModul1KWP2000CAN20";

    private static final String FINGERPRINT = "0000100100001";

    /**
     * Only a prefix, because the failure text varies; the tests append the text and the closing
     * bracket.
     */
    private static final String FINISHED_FAILED = "EcuComKwpExtendedProgressFinishedEvent [progressSuccess=false, progressSuccessInfoText=";

    private static final String FINISHED_OK = "EcuComKwpExtendedProgressFinishedEvent [progressSuccess=true, progressSuccessInfoText=]";

    /**
     * A fresh directory for each test method, which is why dataRecordFile, the method that writes
     * into it, is not static.
     */
    @TempDir
    Path dir;

    private static EcuComFramework open() throws Exception {
        final EcuComFramework f = JobTestSupport.open("workshop.ini", "Demo", "Car");
        // The three addresses 0x56, 0x15 and 0x01 are the ones that appear as DIAGNOSTIC_ADDRESS
        // in the record files below; the final boolean is false only for 0x15.
        f.set5BaudTables(List.of(f.create5BaudTableEntry(0x56, "RAD01", "", "Radio", "Radio", false, true),
                                 f.create5BaudTableEntry(0x15, "AIR01", "", "Airba", "Airbag", false, false),
                                 f.create5BaudTableEntry(0x01, "MOT01", "", "EnginContrModul1", "Engine", false, true)));
        return f;
    }

    /**
     * Releases in a fixed order: tearDown first, then the reset that pairs with set5BaudTables in
     * open(), then releaseMCDSystem.
     */
    private static void close(final EcuComFramework f) {
        f.tearDown();
        f.reset5BaudTables();
        f.releaseMCDSystem();
    }

    /** Writes a data-record file in the parser's format; each record is "address;start;login;data". */
    private Path dataRecordFile(final String... records) throws Exception {
        // Fields are split on ';' only, so the data may hold commas: "56;1000;12345;01,02,03"
        // gives DIAGNOSTIC_ADDRESS 56, START_ADDRESS 1000, LOGIN 12345 and the text 01,02,03. A
        // record with fewer than four fields throws ArrayIndexOutOfBoundsException, and the ZDC
        // name, version and PR index are the same for every record.
        final StringBuilder xml = new StringBuilder("<MESSAGE><RESULT><RESPONSE><DATA>");
        for (final String record : records) {
            final String[] r = record.split(";");
            xml.append("<PARAMETER_DATA DIAGNOSTIC_ADDRESS=\"").append(r[0]).append("\" START_ADDRESS=\"").append(r[1])
               .append("\" LOGIN=\"").append(r[2]).append("\" ZDC_NAME=\"RADIO\" ZDC_VERSION=\"0001\" PR_IDX=\"1A3\">")
               .append(r[3]).append("</PARAMETER_DATA>");
        }
        // Each call creates a new file with a unique name, so several files written in one test do
        // not overwrite each other.
        final Path file = Files.createTempFile(dir, "record", ".xml");
        Files.writeString(file, xml.append("</DATA></RESPONSE></RESULT></MESSAGE>").toString());
        return file;
    }

    /** Runs WriteDataRecord on a link and waits for its finished event; gives "status event". */
    private static String writeDataRecord(final EcuComFramework f, final String link, final String fingerprint,
                                          final String file) {
        return JobTestSupport.run(f, link, ctx -> {
            // onProgressFinished completes this future with the event text, so the wait below
            // works whether the event arrives during executeSync or after it returns.
            final CompletableFuture<String> finished = new CompletableFuture<>();
            final IWriteDataRecord job = (IWriteDataRecord) ctx.createEcuComJob("WriteDataRecord");
            job.executeSync(fingerprint, file, new IEcuComJobEventListener() {
                @Override
                public void onProgressInfo(final IEcuComExtendedProgressInfoEvent event) {
                }

                @Override
                public void onProgressFinished(final IEcuComExtendedProgressFinishedEvent event) {
                    finished.complete(event.toString());
                }

                @Override
                public void onIgnitionToggleNeeded(final IEcuComExtendedIgnitionToggleEvent event) {
                }
            });
            try {
                // After status 5 the test does not wait for an event and prints "-"; otherwise the
                // wait is capped at 20 seconds, and a timeout surfaces as IllegalStateException
                // because the lambda cannot throw checked exceptions.
                final String event = job.getJobStatusCode() == 5 ? "-" : finished.get(20, TimeUnit.SECONDS);
                // The simple class name is part of the result, so each assertion also pins which
                // implementation createEcuComJob returned for the link.
                return job.getClass().getSimpleName() + " " + job.getJobStatusCode() + " " + event;
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void workshopWriteJobsAndGenericServices() throws Exception {
        final EcuComFramework f = open();
        try {
            final String r = JobTestSupport.run(f, ENGINE, ctx -> {
                final IWriteVehicleIdentificationNumber vin =
                        (IWriteVehicleIdentificationNumber) ctx.createEcuComJob("WriteVehicleIdentificationNumber");
                // All six writes are expected to end in 0, printed by codes() in the order in
                // which they are listed in the return statement.
                vin.executeSync("WVWZZZ1KZ8W000001");
                final IWriteRepairShopCodeOrTesterSerialNumber wsc =
                        (IWriteRepairShopCodeOrTesterSerialNumber) ctx.createEcuComJob("WriteRepairShopCodeOrTesterSerialNumber");
                wsc.executeSync(FINGERPRINT);
                final IWriteVWDataSetNumberOrECUDataContainerNumber number = (IWriteVWDataSetNumberOrECUDataContainerNumber) ctx
                        .createEcuComJob("WriteVWDataSetNumberOrECUDataContainerNumber");
                number.executeSync("1K0035180");
                final IWriteVWDataSetVersionNumber version = (IWriteVWDataSetVersionNumber) ctx.createEcuComJob("WriteVWDataSetVersionNumber");
                version.executeSync("01");
                final IWriteVWEOLConfiguration eol = (IWriteVWEOLConfiguration) ctx.createEcuComJob("WriteVWEOLConfiguration");
                eol.executeSync("000102030405060708090A0B0C0D0E0F1011");
                final IWriteVehicleEquipmentCodeAndPRNumberCombination pr = (IWriteVehicleEquipmentCodeAndPRNumberCombination) ctx
                        .createEcuComJob("WriteVehicleEquipmentCodeAndPRNumberCombination");
                pr.executeSync("1A3");
                final IService22Generic s22 = (IService22Generic) ctx.createEcuComJob("Service22Generic");
                s22.executeSync(0xF187);
                // F187 gives status 0, result state 1 and the bytes 4142; F188 gives status 0 with
                // result state 12, so the job status and the result state are reported separately.
                final String read = s22.getJobStatusCode() + "/" + s22.getResultState() + "/"
                                    + FrameworkUtils.byteArrayToHexString(s22.getResultValue());
                // read is built before this second run replaces the status, the state and the
                // value.
                s22.executeSync(0xF188);
                final IService2EGeneric s2e = (IService2EGeneric) ctx.createEcuComJob("Service2EGeneric");
                // Takes an identifier and an even-length hex string; the odd "010" in
                // workshopJobErrorPaths ends in 6.
                s2e.executeSync(0x0600, "0102");
                return codes(vin, wsc, number, version, eol, pr) + " " + read + " " + s22.getJobStatusCode() + "/" + s22.getResultState()
                       + " " + s2e.getJobStatusCode();
            });
            assertEquals("0 0 0 0 0 0 0/1/4142 0/12 0", r);
        } finally {
            close(f);
        }
    }

    private static String codes(final IEcuComJob... jobs) {
        final StringBuilder s = new StringBuilder();
        // Separates codes with single spaces and adds no leading space, because the builder is
        // still empty for the first job; with no jobs the result is "".
        for (final IEcuComJob job : jobs) {
            s.append(s.length() == 0 ? "" : " ").append(job.getJobStatusCode());
        }
        return s.toString();
    }

    @Test
    void writeDataRecordRad6000() throws Exception {
        final EcuComFramework f = open();
        try {
            // One record for address 56 on the radio link; the framework picks
            // WriteDataRecordRAD6000, and the event reports success with an empty info text.
            final String file = dataRecordFile("56;1000;12345;01,02,03").toString();
            assertEquals("WriteDataRecordRAD6000 0 " + FINISHED_OK, writeDataRecord(f, "LL_RadioKWP2000CAN20", FINGERPRINT, file));
        } finally {
            close(f);
        }
    }

    @Test
    void writeDataRecordAir6V02() throws Exception {
        final EcuComFramework f = open();
        try {
            // Two records, for 15 and for 56; the AIR6V02 writer succeeds on the airbag link even
            // though the file also holds a record for another address.
            final String file = dataRecordFile("15;2000;12345;0A,0B", "56;1000;1;FF").toString();
            assertEquals("WriteDataRecordAIR6V02 0 " + FINISHED_OK, writeDataRecord(f, "LL_AirbaKWP2000CAN20", FINGERPRINT, file));
        } finally {
            close(f);
        }
    }

    /** Wrong arguments and negative answers end in the jobs' own status codes. */
    @Test
    void workshopJobErrorPaths() throws Exception {
        final EcuComFramework f = open();
        try {
            final String r = JobTestSupport.run(f, ENGINE, ctx -> {
                final IWriteVehicleIdentificationNumber vin =
                        (IWriteVehicleIdentificationNumber) ctx.createEcuComJob("WriteVehicleIdentificationNumber");
                // Differs from the accepted VIN only in its last digit, and the ECU refuses it
                // with 4113.
                vin.executeSync("WVWZZZ1KZ8W000002");
                final IWriteRepairShopCodeOrTesterSerialNumber wsc =
                        (IWriteRepairShopCodeOrTesterSerialNumber) ctx.createEcuComJob("WriteRepairShopCodeOrTesterSerialNumber");
                // Each of these ends in 5: a three-character repair-shop code, a 12-character
                // data-set number, a two-byte EOL string where the success case used 18 bytes, and
                // identifier 0x10000, one above 0xFFFF; the odd-length 2E string gives 6 instead.
                wsc.executeSync("123");
                final IWriteVWDataSetNumberOrECUDataContainerNumber number = (IWriteVWDataSetNumberOrECUDataContainerNumber) ctx
                        .createEcuComJob("WriteVWDataSetNumberOrECUDataContainerNumber");
                number.executeSync("1K0035180ABC");
                final IWriteVWEOLConfiguration eol = (IWriteVWEOLConfiguration) ctx.createEcuComJob("WriteVWEOLConfiguration");
                eol.executeSync("0001");
                final IService22Generic s22 = (IService22Generic) ctx.createEcuComJob("Service22Generic");
                s22.executeSync(0x10000);
                final IService2EGeneric s2e = (IService2EGeneric) ctx.createEcuComJob("Service2EGeneric");
                s2e.executeSync(0x0600, "010");
                return codes(vin, wsc, number, eol, s22, s2e);
            });
            // 0x1011: the ECU rejects the unknown VIN (7F 3B 11); 5/6: arguments rejected before sending
            assertEquals("4113 5 5 5 5 6", r);
            // the engine (MOT6000) gets the generic writer; the ECU refuses the seed
            assertEquals("WriteDataRecord 121 " + FINISHED_FAILED + "Sessionwechsel fehlgeschlagen.]",
                         writeDataRecord(f, ENGINE, FINGERPRINT, dataRecordFile("01;3000;1;01").toString()));
            // no record for the airbag's address 0x15; invalid fingerprint
            final String file = dataRecordFile("56;1000;12345;01,02,03").toString();
            // The file holds only a record for 56, so the airbag link ends in 100, and the message
            // names the temp file just written.
            assertEquals("WriteDataRecordAIR6V02 100 " + FINISHED_FAILED
                         + "F\u00fcr angegebene ECU-Adresse 15 sind keine Parameterdaten in Datei " + file + " vorhanden.]",
                         writeDataRecord(f, "LL_AirbaKWP2000CAN20", FINGERPRINT, file));
            // Same file, but with the fingerprint "123": status 5, and writeDataRecord skips the
            // wait and returns "-".
            assertEquals("WriteDataRecordAIR6V02 5 -", writeDataRecord(f, "LL_AirbaKWP2000CAN20", "123", file));
            // the ECU refuses the transfer; the positive transfer exit does not make it a success
            assertEquals("WriteDataRecordAIR6V02 103 " + FINISHED_FAILED + "Schreiben der Daten fehlgeschlagen.]",
                         writeDataRecord(f, "LL_AirbaKWP2000CAN20", FINGERPRINT, dataRecordFile("15;3000;12345;0C,0D").toString()));
        } finally {
            close(f);
        }
    }
}
