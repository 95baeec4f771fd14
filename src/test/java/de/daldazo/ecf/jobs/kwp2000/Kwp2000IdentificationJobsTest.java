/*
 * Runs the KWP2000 identification jobs on the ECUs of ident2000.ini, mostly the engine link that
 * answers service 1A and the dashboard link that refuses it. Each test opens a fresh framework,
 * sends one lambda through the private run helper to a logical link, and compares the joined job
 * results with one expected string. Tests that need variant detection first call knowEcus, which
 * installs a 5-baud table on the framework. close resets those tables after closing the framework.
 * The last test checks which job class the producer hands out for each variant, using the class's
 * simple name.
 */
package de.daldazo.ecf.jobs.kwp2000;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2Diag;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadExhaustRegulationOrTypeApprovalNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadGatewayComponentList;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadSoftwareVersionNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadSystemNameOrEngineType;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVWLINIdentificationTable;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVehicleIdentificationNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVehicleManufacturerECUHardwareNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISupportedFunctions;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The KWP2000 identification jobs (service 1A and the LIN table) on the ECUs of vehicles/ident2000.ini.
 */
class Kwp2000IdentificationJobsTest {

    private static final String ENGINE = "LL_EnginContrModul1KWP2000CAN20";

    /** The ECU that answers service 22 only; its variant is not known. */
    private static final String DASHBOARD = "LL_DashBoardKWP2000CAN20";

    /**
     * Assigned in open. close both closes it and resets its 5-baud tables.
     */
    private EcuComFramework framework;

    @BeforeEach
    void open() throws Exception {
        framework = JobTestSupport.open("ident2000.ini", "Demo", "Car");
    }

    @AfterEach
    void close() {
        JobTestSupport.close(framework);
        // Undoes knowEcus. It runs after every test, including tests that never installed a table,
        // and it is called after JobTestSupport.close.
        framework.reset5BaudTables();
    }

    /** Makes the variant detection know engine (MOT2V03 by its part number), Kessy (ZUS6000) and gateway (DID6000). */
    private void knowEcus() {
        // Three entries with 5-baud addresses 0x01, 0x05 and 0x19. Only the gateway entry has its
        // last flag set to true.
        framework.set5BaudTables(List.of(framework.create5BaudTableEntry(0x01, "MOT01", "", "EnginContrModul1", "Engine", false, false),
                                         framework.create5BaudTableEntry(0x05, "ZUS01", "", "Kessy", "Kessy", false, false),
                                         framework.create5BaudTableEntry(0x19, "DID01", "", "Gatew", "Gateway", false, true)));
    }

    /**
     * Binds the framework field, so a test passes only the link and the work.
     */
    private String run(final String link, final Function<IEcuComJobContext<EcuComFramework>, String> work) {
        return JobTestSupport.run(framework, link, work);
    }

    @Test
    void readEcuIdentification() {
        // In order: status 0, one set, software part number, system identification, coding table
        // 3, coding value 291, maximum 8388607, flashable true, not in compound, and workshop code
        // 12345.
        assertEquals("0 1 [1K0907115B  ] [MOTRONIC ME7.5      0010] 3 291 8388607 true false 12345", run(ENGINE, ctx -> {
            final IReadECUIdentification job = (IReadECUIdentification) ctx.createEcuComJob("ReadECUIdentification");
            job.executeSync("");
            return job.getJobStatusCode() + " " + job.getResultSets() + " [" + job.getPartNumberSW(0) + "] ["
                    + job.getSystemIdentification(0) + "] " + job.getCodingTable(0) + " " + job.getCodingValue(0) + " "
                    + job.getCodingValueMax(0) + " " + job.isFlashable(0) + " " + job.isInCompound(0) + " "
                    + job.getFingerprint(0).getWorkshopCode();
        }));
    }

    @Test
    void readEcuIdentification2OverService1A() {
        // The second field is getServiceType. It is 0 here, while the dashboard's service-22 tests
        // read 1. Then come the hardware part number, the software and hardware versions, coding
        // value 291, flashable 1, and the system identification with its trailing blanks.
        assertEquals("0 0 1 [1K0907115B  ] [1K0907115   ] 0010 H07 291 1 [MOTRONIC ME7.5     ]", run(ENGINE, ctx -> {
            final IReadECUIdentification2 job = (IReadECUIdentification2) ctx.createEcuComJob("ReadECUIdentification2");
            job.executeSync("", 0);
            return job.getJobStatusCode() + " " + job.getServiceType() + " " + job.getResultSets() + " [" + job.getPartNumberSW(0)
                    + "] [" + job.getPartNumberHW(0) + "] " + job.getVersionSW(0) + " " + job.getVersionHW(0) + " "
                    + job.getCodingValue(0) + " " + job.getFlashable(0) + " [" + job.getSystemIdentification(0) + "]";
        }));
    }

    @Test
    void readEcuExtendedIdentificationOverService1A() {
        // After status and count come the bracketed component code, company identifier, production
        // date, modification state, test bench number, factory number, and response format 2.
        assertEquals("0 1 [ME7.5     ] BOSCH   20060314 B1H07    0042 0815 2", run(ENGINE, ctx -> {
            final IReadECUExtendedIdentification job = (IReadECUExtendedIdentification) ctx.createEcuComJob("ReadECUExtendedIdentification");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " [" + job.getComponentCode(0) + "] "
                    + job.getCompanyIdentifier(0) + " " + job.getProductionDate(0) + " " + job.getModificationState(0) + " "
                    + job.getTestBenchNumber(0) + " " + job.getFactoryNumber(0) + " " + job.getResponseFormat(0);
        }));
    }

    @Test
    void readVehicleManufacturerEcuHardwareNumber() {
        // This job reports response format 3, while the extended identification above reports 2.
        assertEquals("0 1 [1K0907115   ] H03 AB 3", run(ENGINE, ctx -> {
            final IReadVehicleManufacturerECUHardwareNumber job =
                    (IReadVehicleManufacturerECUHardwareNumber) ctx.createEcuComJob("ReadVehicleManufacturerECUHardwareNumber");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " [" + job.getPartNumber(0) + "] "
                    + job.getComponentCodeHW(0) + " " + job.getVarietyKeyHW(0) + " " + job.getResponseFormat(0);
        }));
    }

    @Test
    void readSoftwareVersionNumber() {
        // isAvailable takes no index and prints 1 here; the refused-1A test expects 0 from it.
        assertEquals("0 1 01 1234 1", run(ENGINE, ctx -> {
            final IReadSoftwareVersionNumber job = (IReadSoftwareVersionNumber) ctx.createEcuComJob("ReadSoftwareVersionNumber");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getSoftwareVersionNumber(0) + " " + job.isAvailable();
        }));
    }

    @Test
    void readVehicleIdentificationNumberOverService1A() {
        assertEquals("0 1 WVWZZZ1KZ6W000001", run(ENGINE, ctx -> {
            final IReadVehicleIdentificationNumber job = (IReadVehicleIdentificationNumber) ctx.createEcuComJob("ReadVehicleIdentificationNumber");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getVehicleIdentificationNumber(0);
        }));
    }

    @Test
    void readSystemNameOrEngineType() {
        // The brackets show the name exactly as returned, including the trailing question mark.
        assertEquals("0 1 [R4 1.4L 55kW?]", run(ENGINE, ctx -> {
            final IReadSystemNameOrEngineType job = (IReadSystemNameOrEngineType) ctx.createEcuComJob("ReadSystemNameOrEngineType");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " [" + job.getSystemNameOrEngineType(0) + "]";
        }));
    }

    @Test
    void readExhaustRegulationOrTypeApprovalNumber() {
        // Two result sets with one value each, joined by a slash.
        assertEquals("0 2 EU4/E1 0815", run(ENGINE, ctx -> {
            final IReadExhaustRegulationOrTypeApprovalNumber job =
                    (IReadExhaustRegulationOrTypeApprovalNumber) ctx.createEcuComJob("ReadExhaustRegulationOrTypeApprovalNumber");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getExhaustRegulationOrTypeApprovalNumber(0) + "/"
                    + job.getExhaustRegulationOrTypeApprovalNumber(1);
        }));
    }

    @Test
    void aRepeatedReadOfTheTypeApprovalNumberGivesOnlyItsOwnResults() {
        assertEquals("0 2", run(ENGINE, ctx -> {
            final IReadExhaustRegulationOrTypeApprovalNumber job =
                    (IReadExhaustRegulationOrTypeApprovalNumber) ctx.createEcuComJob("ReadExhaustRegulationOrTypeApprovalNumber");
            job.executeSync();
            // Running the same job object a second time still gives a count of 2, so the first
            // run's results are not added to the second's.
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets();
        }));
    }

    @Test
    void readVwLinIdentificationTable() {
        // Each of the two LIN entries gives a state of 1 and a value printed as hex digits.
        assertEquals("0 2 1 0102030405 06 07/1 1112131415 16 17", run(ENGINE, ctx -> {
            final IReadVWLINIdentificationTable job = (IReadVWLINIdentificationTable) ctx.createEcuComJob("ReadVWLINIdentificationTable");
            job.executeSync();
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getResultState(0) + " " + job.getResultValue(0) + "/"
                    + job.getResultState(1) + " " + job.getResultValue(1);
        }));
    }

    @Test
    void refusedService1AEndsTheJobsWithTheNegativeResponseCode() {
        // On the dashboard link both jobs end with 4113 and no result sets, and isAvailable then
        // prints 0.
        assertEquals("4113 0 4113 0 0", run(DASHBOARD, ctx -> {
            final IReadECUIdentification ident = (IReadECUIdentification) ctx.createEcuComJob("ReadECUIdentification");
            ident.executeSync("");
            final IReadSoftwareVersionNumber version = (IReadSoftwareVersionNumber) ctx.createEcuComJob("ReadSoftwareVersionNumber");
            version.executeSync();
            return ident.getJobStatusCode() + " " + ident.getResultSets() + " " + version.getJobStatusCode() + " "
                    + version.getResultSets() + " " + version.isAvailable();
        }));
    }

    @Test
    void readGatewayComponentListOfTheDid6000Gateway() {
        // The table must be installed before run, so that the gateway link is detected with its
        // variant when the job is created.
        knowEcus();
        assertEquals("0 true 2 1/1/1/1/1/0/0/1 21/21/2/2/1/1/1/4 true 5 1234", run("LL_GatewKWP2000CAN20", ctx -> {
            final IReadGatewayComponentList job = (IReadGatewayComponentList) ctx.createEcuComJob("ReadGatewayComponentList");
            job.executeSync();
            // The list-available flag and the count of 2 come before the entries.
            final StringBuilder sb = new StringBuilder(job.getJobStatusCode() + " " + job.isComponentListAvailable() + " " + job.getResultSets());
            for (int i = 0; i < job.getResultSets(); i++) {
                // Each entry prints eight slash-separated fields. The first reads 5-baud address
                // 1, destination 1, bus 1, protocol 1, nominal 1, extra 0, status value 0 and
                // index 1. The second reads 21/21/2/2/1/1/1/4.
                sb.append(' ').append(job.getKl5BaudAddress(i) + "/" + job.getTpDestinAddress(i) + "/" + job.getBusSystem(i) + "/"
                        + job.getCommProtocol(i) + "/" + job.getNominalComponents(i) + "/" + job.getExtraComponents(i) + "/"
                        + job.getStatusInfoValue(i) + "/" + job.getStatusInfoIndex(i));
            }
            // Each of the first two coding bytes is printed as two upper-case hex digits, so bytes
            // 0x12 and 0x34 print as 1234. Before them come the table flag true and table number
            // 5.
            return sb + " " + job.isCodingTable() + " " + job.getTableNumber() + " "
                    + String.format("%02X%02X", job.getCodingValues()[0], job.getCodingValues()[1]);
        }));
    }

    @Test
    void theProducerChoosesTheJobClassByTheEcuVariant() {
        knowEcus();
        // other gateways: the component list is not implemented
        assertEquals("ReadGatewayComponentList 1", run(DASHBOARD, ctx -> {
            final IReadGatewayComponentList job = (IReadGatewayComponentList) ctx.createEcuComJob("ReadGatewayComponentList");
            job.executeSync();
            return job.getClass().getSimpleName() + " " + job.getJobStatusCode();
        }));
        // a hardware number whose scaling ends without FF: ZUS6000 keeps a dash entry, the others report a scaling error
        final Function<IEcuComJobContext<EcuComFramework>, String> hardwareNumber = ctx -> {
            final IReadVehicleManufacturerECUHardwareNumber job =
                    (IReadVehicleManufacturerECUHardwareNumber) ctx.createEcuComJob("ReadVehicleManufacturerECUHardwareNumber");
            job.executeSync();
            return job.getClass().getSimpleName() + " " + job.getJobStatusCode() + " " + job.getResultSets()
                    + (job.getResultSets() > 0 ? " " + job.getPartNumber(0) + "/" + job.getComponentCodeHW(0) + "/" + job.getVarietyKeyHW(0) : "");
        };
        // The Kessy link gets the ZUS6000 subclass, with status 0, one set, and every field filled
        // with dashes.
        assertEquals("ReadVehicleManufacturerECUHardwareNumberZUS6000 0 1 ------------/---/--", run("LL_KessyKWP2000CAN20", hardwareNumber));
        // The dashboard gets the plain class, with status 79 and no sets, so nothing is appended.
        assertEquals("ReadVehicleManufacturerECUHardwareNumber 79 0", run(DASHBOARD, hardwareNumber));
        // MOT2V03 reads over service 1A even after the supported functions have announced service 22
        assertEquals("ReadECUIdentification2MOT2V03 0 0 06A906018AB  ReadECUIdentification2MOT2V3Diag 0 0 06A906018AB ",
                     run("LL_EnginContrModul1KWP2000KLINE", ctx -> {
            // SupportedFunctions runs first on the same context, before either identification job
            // is created.
            final ISupportedFunctions functions = (ISupportedFunctions) ctx.createEcuComJob("SupportedFunctions");
            functions.executeSync();
            // The producer returns ReadECUIdentification2MOT2V03 here. It reports service type 0
            // and reads part number 06A906018AB with a trailing blank.
            final IReadECUIdentification2 job = (IReadECUIdentification2) ctx.createEcuComJob("ReadECUIdentification2");
            job.executeSync("", 0);
            // The diag job gets its own variant class, ReadECUIdentification2MOT2V3Diag, which
            // also reports service type 0 and reads the same part number.
            final IReadECUIdentification2Diag diag = (IReadECUIdentification2Diag) ctx.createEcuComJob("ReadECUIdentification2Diag");
            diag.executeSync("", 0);
            return job.getClass().getSimpleName() + " " + job.getJobStatusCode() + " " + job.getServiceType() + " "
                    + job.getPartNumberSW(0) + " " + diag.getClass().getSimpleName() + " " + diag.getJobStatusCode() + " "
                    + diag.getServiceType() + " " + diag.getPartNumberSW(0);
        }));
    }
}
