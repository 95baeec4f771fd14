/*
 * Checks the UDS identification jobs against the ECUs that identuds.ini configures, mostly on the
 * gateway link. Each test gets its own framework, opened before it and closed after it. Each test
 * runs its jobs through JobTestSupport.run on one logical link, and the lambda joins the job
 * status, the result counts and the read values into one string, so a single assertEquals checks
 * them together. The helper readEcuIdentificationUds turns the parameter tree of
 * ReadECUIdentificationUDS into the same kind of string.
 */
package de.daldazo.ecf.jobs.uds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IReadECUIdentification2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IReadECUIdentificationUDS;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IReadECUIdentificationUDS.SupportedDID;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterComplex;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterSimple;

import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The UDS identification jobs on the gateway of vehicles/identuds.ini.
 */
class UdsIdentificationJobsTest {

    /**
     * The link that the tests and the helper use unless a test needs an ECU with other answers.
     */
    private static final String GATEWAY = "LL_GatewUDS";

    private EcuComFramework framework;

    @BeforeEach
    void open() throws Exception {
        // The project "Demo" and the vehicle "Car" are used in every test file here, with a
        // different ini per file.
        framework = JobTestSupport.open("identuds.ini", "Demo", "Car");
    }

    @AfterEach
    void close() {
        // Runs even when a test fails, so the next test's open does not meet a framework that is
        // still open.
        JobTestSupport.close(framework);
    }

    @Test
    void readEcuIdentification2() {
        // The expected string is the job status, the number of result sets, then the fields of
        // result set 0 joined by "/", and last the programming state and two flags, each separated
        // by a blank.
        assertEquals("0 1 5Q0907530A /5Q0907530  /0120/H07/030012/GW MQB/1/true/12345 68 true true", JobTestSupport.run(framework, GATEWAY, ctx -> {
            final IReadECUIdentification2 job = (IReadECUIdentification2) ctx.createEcuComJob("ReadECUIdentification2");
            job.executeSync("");
            // Index 0 is the only result set, since getResultSets is 1 in the expected value.
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getPartNumberSW(0) + "/" + job.getPartNumberHW(0)
                    + "/" + job.getVersionSW(0) + "/" + job.getVersionHW(0) + "/" + job.getCodingValue(0) + "/"
                    + job.getSystemIdentification(0) + "/" + job.getFlashable(0) + "/" + job.isIdentificationComplete(0) + "/"
                    + job.getFingerprint(0).getWorkshopCode() + " " + job.getProgState() + " " + job.isUpdateExists() + " "
                    + job.isInconsistencyBit();
        }));
    }

    @Test
    void readVehicleIdentificationNumber() {
        assertEquals("0 1 Param_VehicleIdentificationNumber=WVWZZZAUZFW000003", JobTestSupport.run(framework, GATEWAY, ctx -> {
            final IEcuComMcdJob job = ctx.createEcuComMcdJob("ReadVehicleIdentificationNumber");
            final List<IEcuComDiagResponse> responses = job.executeJobSync();
            // The VIN is the first parameter of the first response, and it must be a simple
            // parameter for the cast to hold.
            final IEcuComDiagResponseParameterSimple vin = (IEcuComDiagResponseParameterSimple) responses.get(0).getParameters().get(0);
            // Gives status, response count and name=value, for example "0 1
            // Param_VehicleIdentificationNumber=...".
            return job.getJobStatusCode() + " " + responses.size() + " " + vin.getShortName() + "=" + vin.getValueAsString();
        }));
    }

    @Test
    void negativeAnswersToTheIdentifiers() {
        // a missing system name (NRC 31) leaves its placeholder and an incomplete identification; no VIN ends the VIN job
        assertEquals("0 1 [--------------------] false 4112 0", JobTestSupport.run(framework, "LL_EnginContrModul1UDS", ctx -> {
            final IReadECUIdentification2 job = (IReadECUIdentification2) ctx.createEcuComJob("ReadECUIdentification2");
            job.executeSync("");
            final IEcuComMcdJob vin = ctx.createEcuComMcdJob("ReadVehicleIdentificationNumber");
            final List<IEcuComDiagResponse> responses = vin.executeJobSync();
            // The brackets make the placeholder's exact length visible in the expected string,
            // blanks included.
            return job.getJobStatusCode() + " " + job.getResultSets() + " [" + job.getSystemIdentification(0) + "] "
                    + job.isIdentificationComplete(0) + " " + vin.getJobStatusCode() + " " + responses.size();
        }));
        // a refused repair shop code (NRC 11) is the job status; a DID that the ODX lacks is missing
        assertEquals("READ_REPAIR_SHOP_CODE_FAILED/2 Param_VWCodinRepaiShopCodeOrTesteSeriaNumbe=struct Param_EnginCodeLette=",
                     readEcuIdentificationUds(SupportedDID.VwCodingRepairShopCodeOrSerialNumber, SupportedDID.EngineCodeLetters));
        // an ECU that refuses the identification (NRC 11)
        assertEquals("30 0 17", JobTestSupport.run(framework, "LL_AirbaUDS", ctx -> {
            final IReadECUIdentification2 job = (IReadECUIdentification2) ctx.createEcuComJob("ReadECUIdentification2");
            job.executeSync("");
            // A refused identification gives status 30 and zero result sets, so result-set getters
            // with index 0 are not called here.
            return job.getJobStatusCode() + " " + job.getResultSets() + " " + job.getResponseID();
        }));
    }

    /** Runs ReadECUIdentificationUDS for the DIDs: "OPA_JobStatuInfor/OPA_JobStatuCode" and each result parameter as name=value. */
    private String readEcuIdentificationUds(final SupportedDID... dids) {
        // Builds "info/code" from the second and third top-level parameters, then appends each
        // child of the first parameter.
        return JobTestSupport.run(framework, GATEWAY, ctx -> {
            final IReadECUIdentificationUDS job = (IReadECUIdentificationUDS) ctx.createEcuComMcdJob("ReadECUIdentificationUDS");
            // EnumSet.of(first, rest...) needs at least one DID, and dids[0] appears in both
            // arguments; the set drops the duplicate. An empty call would fail with an index error
            // before the job runs.
            job.setRequestedDIDs(EnumSet.of(dids[0], dids));
            // Index 0 must be the complex result container and indexes 1 and 2 simple status
            // values, or the casts below fail.
            final List<IEcuComDiagResponseParameter> params = job.executeJobSync().get(0).getParameters();
            final StringBuilder sb = new StringBuilder(((IEcuComDiagResponseParameterSimple) params.get(1)).getValueAsString() + "/"
                    + ((IEcuComDiagResponseParameterSimple) params.get(2)).getValueAsString());
            for (IEcuComDiagResponseParameter p : ((IEcuComDiagResponseParameterComplex) params.get(0)).getParameters()) {
                // A child that is itself a structure prints as "struct" rather than a value, as
                // the repair shop code does in the negative test.
                sb.append(' ').append(p.getShortName()).append('=').append(p instanceof IEcuComDiagResponseParameterSimple
                        ? ((IEcuComDiagResponseParameterSimple) p).getValueAsString() : "struct");
            }
            return sb.toString();
        });
    }

    @Test
    void readEcuIdentificationUdsReadsTheRequestedDids() {
        // The result parameters come in the response's order, system name first, not in the order
        // the DIDs are passed.
        assertEquals("NO_ERROR/0 Param_VWSysteNameOrEnginType=GW MQB Param_VWSparePartNumbe=5Q0907530A  "
                     + "Param_VWFAZITIdentStrin=VDO-1232007031500420815", readEcuIdentificationUds(SupportedDID.VwSparePartNumber,
                     SupportedDID.VwSystemNameOrEngineType, SupportedDID.VwFazitIdentificationString));
    }

    @Test
    void aCommunicationControlWithoutControlTypeTextsLetsTheLinkGoOnline() {
        // Status 0 with one response shows that the link went online and the job ran.
        assertEquals("0 1", JobTestSupport.run(framework, "LL_Brake1UDS", ctx -> {
            final IEcuComMcdJob job = ctx.createEcuComMcdJob("ReadVehicleIdentificationNumber");
            final List<IEcuComDiagResponse> responses = job.executeJobSync();
            return job.getJobStatusCode() + " " + responses.size();
        }));
    }
}
