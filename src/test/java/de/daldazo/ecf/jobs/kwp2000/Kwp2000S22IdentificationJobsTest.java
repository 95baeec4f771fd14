/*
 * Runs the service-22 identification jobs on the dashboard link of ident2000.ini, whose ECU
 * refuses service 1A 9B. Each test opens a fresh framework, hands one lambda to run, which always
 * targets the dashboard link, and compares one joined string of job results. ident2 prints the
 * eight fields of an identification set in a fixed order, so the subsystem tests can compare whole
 * sets. The last test checks the status codes for an unknown identifier, refused identifiers and
 * out-of-range subsystem indices.
 */
package de.daldazo.ecf.jobs.kwp2000;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadBuildInSlaveSystems2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadBuildInSlaveSystemsS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2Diag;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentDataMasterS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentDataSlave2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentDataSlaveS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentMasterS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentifiedClass12Systems2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadIdentifiedClass12SystemsS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVehicleIdentificationNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The KWP2000 identification jobs over service 22 on the dashboard ECU of vehicles/ident2000.ini,
 * which refuses service 1A 9B.
 */
class Kwp2000S22IdentificationJobsTest {

    private static final String DASHBOARD = "LL_DashBoardKWP2000CAN20";

    /**
     * Opened before every test and closed after it.
     */
    private EcuComFramework framework;

    @BeforeEach
    void open() throws Exception {
        framework = JobTestSupport.open("ident2000.ini", "Demo", "Car");
    }

    @AfterEach
    void close() {
        JobTestSupport.close(framework);
    }

    /**
     * Fixes the link to DASHBOARD, so each test passes only its work.
     */
    private String run(final Function<IEcuComJobContext<EcuComFramework>, String> work) {
        return JobTestSupport.run(framework, DASHBOARD, work);
    }

    /**
     * Brackets the set and separates its fields with vertical bars. The diag test passes its
     * IReadECUIdentification2Diag job here too.
     */
    private static String ident2(final IReadECUIdentification2 job, final int index) {
        return "[" + job.getPartNumberSW(index) + "|" + job.getPartNumberHW(index) + "|" + job.getVersionSW(index) + "|"
                + job.getVersionHW(index) + "|" + job.getCodingValue(index) + "|" + job.getSystemIdentification(index) + "|"
                + job.getFlashable(index) + "|" + job.getSubSystemIndex(index) + "]";
    }

    @Test
    void readEcuIdentification2OverService22WithSubsystems() {
        // Service type 1 and three result sets, of which sets 0 and 1 are printed. Set 0 is the
        // master with subsystem index 0 and flashable 1; set 1 is subsystem 1 with flashable 0.
        // Then come prog state 64, update exists true, identification complete true, and workshop
        // code 12345.
        assertEquals("0 1 3 [3C0920870D |3C0920870  |0310|H05|010203|KOMBI|1|0] [3C0959701  |3C0959701A |0020|H02|0A0B|TSG FS|0|1]"
                + " 64 true true 12345", run(ctx -> {
            final IReadECUIdentification2 job = (IReadECUIdentification2) ctx.createEcuComJob("ReadECUIdentification2");
            job.executeSync("", 0);
            return job.getJobStatusCode() + " " + job.getServiceType() + " " + job.getResultSets() + " " + ident2(job, 0) + " "
                    + ident2(job, 1) + " " + job.getProgState() + " " + job.isUpdateExists() + " " + job.isIdentificationComplete(0)
                    + " " + job.getFingerprint(0).getWorkshopCode();
        }));
    }

    @Test
    void readEcuIdentification2DiagOverService22() {
        assertEquals("0 1 1 [3C0920870D |3C0920870  |0310|H05|010203|KOMBI|1|0]", run(ctx -> {
            final IReadECUIdentification2Diag job = (IReadECUIdentification2Diag) ctx.createEcuComJob("ReadECUIdentification2Diag");
            // With 1 as the second argument, where the ident2 test passed 0, the job returns one
            // set, and it matches set 0 of the full job.
            job.executeSync("", 1);
            return job.getJobStatusCode() + " " + job.getServiceType() + " " + job.getResultSets() + " " + ident2(job, 0);
        }));
    }

    @Test
    void readEcuExtendedIdentificationOverService22() {
        // Component code, modification state H07, company identifier, production date, test bench
        // and factory numbers, then response format 2.
        assertEquals("0 1 [J533 0042 ] H07 VDO-123 20070315 0042 0815 2", run(ctx -> {
            final IReadECUExtendedIdentification job = (IReadECUExtendedIdentification) ctx.createEcuComJob("ReadECUExtendedIdentification");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " [" + job.getComponentCode(0) + "] "
                    + job.getModificationState(0) + " " + job.getCompanyIdentifier(0) + " " + job.getProductionDate(0) + " "
                    + job.getTestBenchNumber(0) + " " + job.getFactoryNumber(0) + " " + job.getResponseFormat(0);
        }));
    }

    @Test
    void readVehicleIdentificationNumberOverService22() {
        assertEquals("0 1 WVWZZZ3CZ7E000002", run(ctx -> {
            final IReadVehicleIdentificationNumber job = (IReadVehicleIdentificationNumber) ctx.createEcuComJob("ReadVehicleIdentificationNumber");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getVehicleIdentificationNumber(0);
        }));
    }

    @Test
    void readIdentMasterS22() {
        // The same master fields as set 0 of ReadECUIdentification2, followed by workshop code
        // 12345.
        assertEquals("0 1 3C0920870D /3C0920870  /0310/H05/010203/KOMBI/12345", run(ctx -> {
            final IReadIdentMasterS22 job = (IReadIdentMasterS22) ctx.createEcuComJob("ReadIdentMasterS22");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getPartNumberSW(0) + "/" + job.getPartNumberHW(0)
                    + "/" + job.getVersionSW(0) + "/" + job.getVersionHW(0) + "/" + job.getCodingValue(0) + "/"
                    + job.getSystemIdentification(0) + "/" + job.getFingerprint(0).getWorkshopCode();
        }));
    }

    @Test
    void readIdentDataMasterS22DecodesTheCodingDate() {
        // The coding date is returned formatted as day.month.year, with state 1. getEcuAnswer
        // gives the raw answer as hex.
        assertEquals("0 1 15.03.2007 1 F17B", run(ctx -> {
            final IReadIdentDataMasterS22 job = (IReadIdentDataMasterS22) ctx.createEcuComJob("ReadIdentDataMasterS22");
            job.executeSync("VWCodingDate");
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getResultValue(0) + " " + job.getResultState(0)
                    + " " + job.getEcuAnswer();
        }));
    }

    @Test
    void readIdentDataSlaveS22() {
        // Reads for subsystem 1. The value is printed as hex digits with state 40, and the raw
        // answer is 06A1.
        assertEquals("0 1 3343303935393730314120 40 06A1", run(ctx -> {
            final IReadIdentDataSlaveS22 job = (IReadIdentDataSlaveS22) ctx.createEcuComJob("ReadIdentDataSlaveS22");
            job.executeSync(1, "VWSlaveHardwareNumber");
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getResultValue(0) + " " + job.getResultState(0)
                    + " " + job.getEcuAnswer();
        }));
    }

    @Test
    void readIdentDataSlave2S22ReadsAClass2Subsystem() {
        // Reads subsystem 49, which the long list in readBuildInSlaveSystems2S22 reports, with 2
        // as the first argument.
        assertEquals("0 1 545347204852 40 3731", run(ctx -> {
            final IReadIdentDataSlave2S22 job = (IReadIdentDataSlave2S22) ctx.createEcuComJob("ReadIdentDataSlave2S22");
            job.executeSync(2, 49, "VWSlaveSystemName");
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getResultValue(0) + " " + job.getResultState(0)
                    + " " + job.getEcuAnswer();
        }));
    }

    @Test
    void readIdentifiedClass12SystemsS22() {
        // One class 1/2 system, subsystem 1, with the same fields as set 1 of
        // ReadECUIdentification2.
        assertEquals("0 1 1 3C0959701  /3C0959701A /0020/H02/0A0B/TSG FS", run(ctx -> {
            final IReadIdentifiedClass12SystemsS22 job = (IReadIdentifiedClass12SystemsS22) ctx.createEcuComJob("ReadIdentifiedClass12SystemsS22");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getSubSysIndex(0) + " " + job.getPartNumberSW(0) + "/"
                    + job.getPartNumberHW(0) + "/" + job.getVersionSW(0) + "/" + job.getVersionHW(0) + "/" + job.getCodingValue(0)
                    + "/" + job.getSystemIdentification(0);
        }));
    }

    @Test
    void readIdentifiedClass12Systems2S22ReadsTheLongList() {
        // getList and getResultSets are both 2, and the two sets are subsystems 1 and 49.
        assertEquals("0 2 2 1/TSG FS 49/TSG HR", run(ctx -> {
            final IReadIdentifiedClass12Systems2S22 job = (IReadIdentifiedClass12Systems2S22) ctx.createEcuComJob("ReadIdentifiedClass12Systems2S22");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getList() + " " + job.getResultSets() + " " + job.getSubSysIndex(0) + "/"
                    + job.getSystemIdentification(0) + " " + job.getSubSysIndex(1) + "/" + job.getSystemIdentification(1);
        }));
    }

    @Test
    void readBuildInSlaveSystemsS22() {
        // The short list reports only subsystem 1, while the long list in the next test also
        // reports 49.
        assertEquals("0 1 1", run(ctx -> {
            final IReadBuildInSlaveSystemsS22 job = (IReadBuildInSlaveSystemsS22) ctx.createEcuComJob("ReadBuildInSlaveSystemsS22");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getSubSysIndex(0);
        }));
    }

    @Test
    void readBuildInSlaveSystems2S22() {
        assertEquals("0 2 2 1 49", run(ctx -> {
            final IReadBuildInSlaveSystems2S22 job = (IReadBuildInSlaveSystems2S22) ctx.createEcuComJob("ReadBuildInSlaveSystems2S22");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getList() + " " + job.getResultSets() + " " + job.getSubSysIndex(0) + " "
                    + job.getSubSysIndex(1);
        }));
    }

    @Test
    void wrongArgumentsAndRefusedIdentifiersEndTheS22JobsWithTheirCodes() {
        // Traced in order: unknown identifier 5, refused spare part number 4113 with no sets,
        // slave index 48 gives 5, VIN on a slave 6 with no sets, slave2 index 96 gives 6, and the
        // LIN table on slave2 gives 7.
        assertEquals("5 4113 0 | 5 6 0 | 6 7", run(ctx -> {
            final IReadIdentDataMasterS22 master = (IReadIdentDataMasterS22) ctx.createEcuComJob("ReadIdentDataMasterS22");
            master.executeSync("NoSuchIdentifier");
            // Each status is captured before its job object runs again, because the next
            // executeSync replaces it.
            final String unknown = master.getJobStatusCode() + " ";
            master.executeSync("VWSparePartNumber");
            final IReadIdentDataSlaveS22 slave = (IReadIdentDataSlaveS22) ctx.createEcuComJob("ReadIdentDataSlaveS22");
            slave.executeSync(48, "VWSlaveSystemName");
            final String slaveIndex = slave.getJobStatusCode() + " ";
            slave.executeSync(1, "VIN");
            final String slaveRdi = slave.getJobStatusCode() + " ";
            final IReadIdentDataSlave2S22 slave2 = (IReadIdentDataSlave2S22) ctx.createEcuComJob("ReadIdentDataSlave2S22");
            // Index 96 gives a different code from the slave job's index 48, because slave2 also
            // takes the list argument 2.
            slave2.executeSync(2, 96, "VWSlaveSystemName");
            final String slave2Index = slave2.getJobStatusCode() + " ";
            slave2.executeSync(2, 49, "VWLINIdentificationTable");
            return unknown + master.getJobStatusCode() + " " + master.getResultSets() + " | " + slaveIndex + slaveRdi
                    + slave.getResultSets() + " | " + slave2Index + slave2.getJobStatusCode();
        }));
    }
}
