/*
 * Runs each pair of KWP2000 jobs, the MOV2000 and MOV6000 classes, synchronously through one
 * shared scheduler and checks the outcome as a single string. One framework is opened from
 * scheduler.ini before all tests and closed after them, and the scheduler built from it is kept in
 * static fields and reused by every test. Each test creates its own job, sets its execute
 * parameters, including the variant whose result it keeps, and runs it with k() on the K-line link
 * or with can() on the two CAN links. It then appends the job's status and results through a
 * formatting helper. The run has to be the left operand of each concatenation, because Java
 * evaluates it before the getters on the right read the job's results.
 */
package de.daldazo.ecf.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.ecf.scheduler.jobs.kwp2000.BasicSetting2MOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.BasicSetting2MOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.BasicSetting3MOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.BasicSetting3MOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ClearDiagnosticInformationMOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ClearDiagnosticInformationMOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadDTCEnvironmentalConditionsMOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadDTCEnvironmentalConditionsMOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadDTCMOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadDTCMOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadDTCSAEMOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadDTCSAEMOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadECUExtendedIdentificationMOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadECUExtendedIdentificationMOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadECUIdentificationMOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadECUIdentificationMOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadMeasurementValueBlock2MOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadMeasurementValueBlock2MOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadMeasurementValueBlockMOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadMeasurementValueBlockMOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadVehicleManufacturerECUHardwareNumberMOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.ReadVehicleManufacturerECUHardwareNumberMOV6000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.SupportedFunctionsMOV2000;
import de.daldazo.ecf.scheduler.jobs.kwp2000.SupportedFunctionsMOV6000;
import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComScheduler;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IBasicSetting2MOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IBasicSetting3MOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IClearDiagnosticInformationMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadDTCEnvironmentalConditionsMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadDTCMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadDTCSAEMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadECUExtendedIdentificationMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadECUIdentificationMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadMeasurementValueBlock2MOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadMeasurementValueBlockMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadVehicleManufacturerECUHardwareNumberMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.ISupportedFunctionsMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IEvaluatedMeasurementValue;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ready scheduler jobs of the engine electronics group (MOV) run through the scheduler on the
 * ECU answers of vehicles/scheduler.ini: MOV2000 on the K-line link, MOV6000 on the CAN links of
 * the engine and of the group, each keeping the result of the group's variant. Each test gives
 * the job's success, then its status code and results.
 */
class SchedulerKwp2000JobsTest {

    /**
     * Logical link name that k() hands to runSyncJob; KLINE_VARIANT is the variant name that
     * MOV2000 tests pass as the last execute parameter.
     */
    private static final String KLINE = "LL_EnginElectGroupKWP2000KLINE";
    private static final String KLINE_VARIANT = "EnginElectGroupKWP2000KLINE";
    /**
     * Both CAN logical link names, which can() passes together as one immutable list, so a single
     * runSyncJob call receives both links.
     */
    private static final List<String> CAN = List.of("LL_EnginContrModul1KWP2000CAN20", "LL_EnginElectGroupKWP2000CAN20");
    /**
     * Also passed to a MOV2000 job run on the K-line link, in the test that expects failure.
     */
    private static final String CAN_VARIANT = "EnginElectGroupKWP2000CAN20";

    /**
     * Shared by all tests: set once in open() and released in close(), so no test may close or
     * replace them.
     */
    private static EcuComFramework framework;
    private static IEcuComScheduler<IEcuComFramework> scheduler;

    @BeforeAll
    static void open() throws Exception {
        // Must run before createScheduler, which is called on this framework instance and also
        // receives it as its argument.
        framework = JobTestSupport.open("scheduler.ini", "Demo", "Car");
        scheduler = framework.createScheduler(framework);
        // Three covers the one K-line link and the two CAN links that the tests name.
        scheduler.setMaxNumOfLogicalLink(3);
    }

    @AfterAll
    static void close() {
        JobTestSupport.close(framework);
    }

    /** Runs a MOV2000 job on the K-line link. */
    private static String k(final IEcuComSchedulerJob<IEcuComFramework, Boolean> job) {
        // The Boolean run result turns into "true" or "false" through concatenation; the trailing
        // space separates it from the status code the caller appends.
        return scheduler.runSyncJob(KLINE, job) + " ";
    }

    /** Runs a MOV6000 job on the CAN links. */
    private static String can(final IEcuComSchedulerJob<IEcuComFramework, Boolean> job) {
        // Same as k(), but the scheduler gets the whole CAN list instead of one link name.
        return scheduler.runSyncJob(CAN, job) + " ";
    }

    /** A value as "display number:value unit". */
    private static String value(final IMeasurementValue value) {
        // The display number, a colon, the value and the unit; for example display number 5, a
        // double of 80 with one fractional digit and unit degC give "5:80.0 degC".
        final IEvaluatedMeasurementValue v = value.getEvaluatedMeasurementValue();
        // Type 2 prints the long value as a whole number; any other type builds the format from
        // the reported fractional digits, so 0 digits gives "%.0f". Locale.ROOT keeps a dot as the
        // decimal separator, which the expected strings rely on whatever the machine's locale.
        return value.getDisplayNumberByte() + ":" + (v.getType() == 2 ? Long.toString(v.getLongValue())
                : String.format(Locale.ROOT, "%." + v.getNumberOfFractionalDigits() + "f", v.getDoubleValue())) + " "
                + value.getUnit();
    }

    private static String dtcs(final IReadDTCMOV31 job) {
        // Status code first, then one entry per result set: the code as four zero-padded
        // upper-case hex digits, then both type values. For example, code 0x815 with 0 and 1 gives
        // " 0815/0/1". With zero result sets only the status code remains.
        final StringBuilder s = new StringBuilder().append(job.getJobStatusCode());
        for (int i = 0; i < job.getResultSets(); i++) {
            s.append(String.format(" %04X/%d/%d", job.getCode(i), job.getType1Value(i), job.getType2Value(i)));
        }
        return s.toString();
    }

    /**
     * Same layout as the other dtcs overload; a second overload is needed because the parameter
     * type is the SAE job interface.
     */
    private static String dtcs(final IReadDTCSAEMOV31 job) {
        final StringBuilder s = new StringBuilder().append(job.getJobStatusCode());
        for (int i = 0; i < job.getResultSets(); i++) {
            s.append(String.format(" %04X/%d/%d", job.getCode(i), job.getType1Value(i), job.getType2Value(i)));
        }
        return s.toString();
    }

    private static String freezeFrame(final IReadDTCEnvironmentalConditionsMOV31 job) {
        // Status code, the FNR value as four hex digits, the result set count, and only the first
        // measurement value. For example, the K-line test expects "0 1234 1 1:1000 /min".
        return job.getJobStatusCode() + String.format(" %04X ", job.getFnrValue()) + job.getResultSets() + " "
                + value(job.getMeasurementValue(0));
    }

    private static String ident(final IReadECUIdentificationMOV31 job) {
        // Only result set 0 is read. Brackets make the padding of part number and system
        // identification visible, so their trailing spaces belong to the expected text. Coding
        // table, coding value and the fingerprint's workshop code follow, separated by spaces.
        return job.getJobStatusCode() + " [" + job.getPartNumber(0) + "] [" + job.getSystemIdentification(0) + "] "
                + job.getCodingTable(0) + " " + job.getCodingValue(0) + " " + job.getFingerprint(0).getWorkshopCode();
    }

    private static String extendedIdent(final IReadECUExtendedIdentificationMOV31 job) {
        // Reads result set 0 only. The component code sits in brackets, and the other fields are
        // joined with single spaces, so any padding they carry, such as the spaces after the
        // company identifier, appears in the expected strings.
        return job.getJobStatusCode() + " [" + job.getComponentCode(0) + "] " + job.getCompanyIdentifier(0) + " "
                + job.getProductionDate(0) + " " + job.getModificationState(0) + " " + job.getTestBenchNumber(0) + " "
                + job.getFactoryNumber(0);
    }

    private static String hardwareNumber(final IReadVehicleManufacturerECUHardwareNumberMOV31 job) {
        // Part number in brackets to keep its padding visible, then the hardware component code
        // and variety key from result set 0.
        return job.getJobStatusCode() + " [" + job.getPartNumber(0) + "] " + job.getComponentCodeHW(0) + " "
                + job.getVarietyKeyHW(0);
    }

    private static String functions(final ISupportedFunctionsMOV31 job) {
        // Each function code as four hex digits in the order the job returns them. The expected
        // strings are not sorted; for example, 0066 comes before 0004.
        final StringBuilder s = new StringBuilder().append(job.getJobStatusCode());
        for (int i = 0; i < job.getResultSets(); i++) {
            s.append(String.format(" %04X", job.getFunctionCode(i)));
        }
        return s.toString();
    }

    @Test
    void readDtcMov2000() {
        final ReadDTCMOV2000 job = new ReadDTCMOV2000();
        // Empty first parameter and the K-line variant; the single DTC 0x1234 is expected with
        // type values 2 and 3.
        job.setExecuteSyncParameter("", KLINE_VARIANT);
        assertEquals("true 0 1234/2/3", k(job) + dtcs(job));
    }

    @Test
    void readDtcMov2000FailsForAVariantWithoutResult() {
        final ReadDTCMOV2000 job = new ReadDTCMOV2000();
        // Asks the K-line link to keep the CAN variant's result. The run is expected to return
        // false with status code 19, so only the code is appended and no result sets are read.
        job.setExecuteSyncParameter("", CAN_VARIANT);
        assertEquals("false 19", k(job) + job.getJobStatusCode());
    }

    @Test
    void readDtcMov6000() {
        final ReadDTCMOV6000 job = new ReadDTCMOV6000();
        job.setExecuteSyncParameter("", CAN_VARIANT);
        // Two DTCs, printed in the order of their result sets.
        assertEquals("true 0 4711/1/3 0815/0/1", can(job) + dtcs(job));
    }

    @Test
    void readDtcSaeMov2000() {
        final ReadDTCSAEMOV2000 job = new ReadDTCSAEMOV2000();
        job.setExecuteSyncParameter("", KLINE_VARIANT);
        assertEquals("true 0 0123/8/2", k(job) + dtcs(job));
    }

    @Test
    void readDtcSaeMov6000() {
        final ReadDTCSAEMOV6000 job = new ReadDTCSAEMOV6000();
        job.setExecuteSyncParameter("", CAN_VARIANT);
        assertEquals("true 0 0456/0/2", can(job) + dtcs(job));
    }

    @Test
    void readDtcEnvironmentalConditionsMov2000() {
        final ReadDTCEnvironmentalConditionsMOV2000 job = new ReadDTCEnvironmentalConditionsMOV2000();
        // The DTC code that readDtcMov2000 expects is passed as the FNR parameter and is expected
        // back as the FNR value.
        job.setExecuteSyncParameter(0x1234, KLINE_VARIANT);
        assertEquals("true 0 1234 1 1:1000 /min", k(job) + freezeFrame(job));
    }

    @Test
    void readDtcEnvironmentalConditionsMov6000() {
        final ReadDTCEnvironmentalConditionsMOV6000 job = new ReadDTCEnvironmentalConditionsMOV6000();
        // Uses the first DTC of readDtcMov6000; the CAN answer's value has one fractional digit,
        // hence 80.0.
        job.setExecuteSyncParameter(0x4711, CAN_VARIANT);
        assertEquals("true 0 4711 1 5:80.0 degC", can(job) + freezeFrame(job));
    }

    @Test
    void clearDiagnosticInformationMov2000() {
        // Typed by the interface to call its methods. It is cast back to the concrete class only
        // for k(), whose parameter is the scheduler job type.
        final IClearDiagnosticInformationMOV31 job = new ClearDiagnosticInformationMOV2000();
        job.setExecuteSyncParameter(KLINE_VARIANT);
        // isSuccessful is read after the run, next to the status code, and both must show success.
        assertEquals("true 0 true", k((ClearDiagnosticInformationMOV2000) job) + job.getJobStatusCode() + " " + job.isSuccessful());
    }

    @Test
    void clearDiagnosticInformationMov6000() {
        final IClearDiagnosticInformationMOV31 job = new ClearDiagnosticInformationMOV6000();
        job.setExecuteSyncParameter(CAN_VARIANT);
        // Same check as the MOV2000 case, on the CAN links with the CAN variant.
        assertEquals("true 0 true", can((ClearDiagnosticInformationMOV6000) job) + job.getJobStatusCode() + " " + job.isSuccessful());
    }

    @Test
    void readEcuIdentificationMov2000() {
        final ReadECUIdentificationMOV2000 job = new ReadECUIdentificationMOV2000();
        job.setExecuteSyncParameter("", KLINE_VARIANT);
        // Both bracketed fields keep their padding spaces; coding table 3 and coding value 291
        // follow.
        assertEquals("true 0 [07L906022A  ] [MOTRONIC MED17      0020] 3 291 12345", k(job) + ident(job));
    }

    @Test
    void readEcuIdentificationMov6000() {
        final ReadECUIdentificationMOV6000 job = new ReadECUIdentificationMOV6000();
        job.setExecuteSyncParameter("", CAN_VARIANT);
        // Differs from the K-line answer in part number, identification suffix and coding value,
        // which shows each test keeps its own variant's result.
        assertEquals("true 0 [07L906022B  ] [MOTRONIC MED17      0030] 3 1110 12345", can(job) + ident(job));
    }

    @Test
    void readEcuExtendedIdentificationMov2000() {
        final ReadECUExtendedIdentificationMOV2000 job = new ReadECUExtendedIdentificationMOV2000();
        job.setExecuteSyncParameter(KLINE_VARIANT);
        // Each field keeps its padding, so the single spaces in the expected text are separators
        // only where no padding follows.
        assertEquals("true 0 [MED17     ] BOSCH   20080514 B2H01    0043 0816", k(job) + extendedIdent(job));
    }

    @Test
    void readEcuExtendedIdentificationMov6000() {
        final ReadECUExtendedIdentificationMOV6000 job = new ReadECUExtendedIdentificationMOV6000();
        job.setExecuteSyncParameter(CAN_VARIANT);
        // Same fields as the K-line case, with different production date, modification state, test
        // bench number and factory number.
        assertEquals("true 0 [MED17     ] BOSCH   20090620 B2H02    0044 0817", can(job) + extendedIdent(job));
    }

    @Test
    void readVehicleManufacturerEcuHardwareNumberMov2000() {
        final ReadVehicleManufacturerECUHardwareNumberMOV2000 job = new ReadVehicleManufacturerECUHardwareNumberMOV2000();
        job.setExecuteSyncParameter(KLINE_VARIANT);
        // The bracketed part number ends in padding spaces; component code and variety key follow.
        assertEquals("true 0 [07L906022   ] H01 AA", k(job) + hardwareNumber(job));
    }

    @Test
    void readVehicleManufacturerEcuHardwareNumberMov6000() {
        final ReadVehicleManufacturerECUHardwareNumberMOV6000 job = new ReadVehicleManufacturerECUHardwareNumberMOV6000();
        job.setExecuteSyncParameter(CAN_VARIANT);
        assertEquals("true 0 [07L906022   ] H02 AB", can(job) + hardwareNumber(job));
    }

    @Test
    void readMeasurementValueBlockMov2000() {
        final IReadMeasurementValueBlockMOV31 job = new ReadMeasurementValueBlockMOV2000();
        // The two int parameters are 1 and 2. One result set is expected, whose first value is the
        // whole-number reading 1:1000 /min.
        job.setExecuteSyncParameter(1, 2, KLINE_VARIANT);
        assertEquals("true 0 1 1:1000 /min", k((ReadMeasurementValueBlockMOV2000) job) + job.getJobStatusCode() + " " + job.getResultSets() + " "
                + value(job.getMeasurementValue(0)));
    }

    @Test
    void readMeasurementValueBlockMov6000() {
        final IReadMeasurementValueBlockMOV31 job = new ReadMeasurementValueBlockMOV6000();
        job.setExecuteSyncParameter(1, 2, CAN_VARIANT);
        // Same parameters on CAN; this variant answers with the one-digit reading 5:80.0 degC.
        assertEquals("true 0 1 5:80.0 degC", can((ReadMeasurementValueBlockMOV6000) job) + job.getJobStatusCode() + " " + job.getResultSets() + " "
                + value(job.getMeasurementValue(0)));
    }

    @Test
    void readMeasurementValueBlock2Mov2000() {
        final IReadMeasurementValueBlock2MOV31 job = new ReadMeasurementValueBlock2MOV2000();
        // Block2 with first parameter 2: on K-line the expected value is 5:80.0 degC, the reverse
        // of the first block pair.
        job.setExecuteSyncParameter(2, 2, KLINE_VARIANT);
        assertEquals("true 0 1 5:80.0 degC", k((ReadMeasurementValueBlock2MOV2000) job) + job.getJobStatusCode() + " " + job.getResultSets() + " "
                + value(job.getMeasurementValue(0)));
    }

    @Test
    void readMeasurementValueBlock2Mov6000() {
        final IReadMeasurementValueBlock2MOV31 job = new ReadMeasurementValueBlock2MOV6000();
        job.setExecuteSyncParameter(2, 2, CAN_VARIANT);
        // On CAN, block2 expects the whole-number reading 1:1000 /min.
        assertEquals("true 0 1 1:1000 /min", can((ReadMeasurementValueBlock2MOV6000) job) + job.getJobStatusCode() + " " + job.getResultSets() + " "
                + value(job.getMeasurementValue(0)));
    }

    @Test
    void basicSetting2Mov2000() {
        final IBasicSetting2MOV31 job = new BasicSetting2MOV2000();
        job.setExecuteSyncParameter(1, 2, KLINE_VARIANT);
        // Routine state and state follow the status code. This variant expects 7 and 2, then the
        // first measurement value.
        assertEquals("true 0 7 2 1:1000 /min", k((BasicSetting2MOV2000) job) + job.getJobStatusCode() + " " + job.getRoutineState() + " "
                + job.getState() + " " + value(job.getMeasurementValue(0)));
    }

    @Test
    void basicSetting2Mov6000() {
        final IBasicSetting2MOV31 job = new BasicSetting2MOV6000();
        job.setExecuteSyncParameter(1, 2, CAN_VARIANT);
        // The CAN variant expects routine state 16 and state 3, with the one-digit reading.
        assertEquals("true 0 16 3 5:80.0 degC", can((BasicSetting2MOV6000) job) + job.getJobStatusCode() + " " + job.getRoutineState() + " "
                + job.getState() + " " + value(job.getMeasurementValue(0)));
    }

    @Test
    void basicSetting3Mov2000() {
        final IBasicSetting3MOV31 job = new BasicSetting3MOV2000();
        job.setExecuteSyncParameter(2, 2, KLINE_VARIANT);
        // BasicSetting3 with first parameter 2 keeps the routine state and state of BasicSetting2
        // but expects the other reading.
        assertEquals("true 0 7 2 5:80.0 degC", k((BasicSetting3MOV2000) job) + job.getJobStatusCode() + " " + job.getRoutineState() + " "
                + job.getState() + " " + value(job.getMeasurementValue(0)));
    }

    @Test
    void basicSetting3Mov6000() {
        final IBasicSetting3MOV31 job = new BasicSetting3MOV6000();
        job.setExecuteSyncParameter(2, 2, CAN_VARIANT);
        // Same routine state and state as BasicSetting2 on CAN, with the whole-number reading.
        assertEquals("true 0 16 3 1:1000 /min", can((BasicSetting3MOV6000) job) + job.getJobStatusCode() + " " + job.getRoutineState() + " "
                + job.getState() + " " + value(job.getMeasurementValue(0)));
    }

    @Test
    void supportedFunctionsMov2000() {
        final SupportedFunctionsMOV2000 job = new SupportedFunctionsMOV2000();
        job.setExecuteSyncParameter(KLINE_VARIANT);
        // Seven function codes, in result order.
        assertEquals("true 0 0005 0006 0010 0066 0004 2915 0002", k(job) + functions(job));
    }

    @Test
    void supportedFunctionsMov6000() {
        final SupportedFunctionsMOV6000 job = new SupportedFunctionsMOV6000();
        job.setExecuteSyncParameter(CAN_VARIANT);
        // Four codes, the same ones as the K-line list minus 0010, 0066 and 2915, and in the same
        // relative order.
        assertEquals("true 0 0005 0006 0004 0002", can(job) + functions(job));
    }
}
