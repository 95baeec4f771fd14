/*
 * Checks generic ODX access on the gateway link of odx.ini. Services and MCD jobs are created by
 * name inside scheduler jobs; request parameters are set as simple values, text-table texts or
 * table rows, and response parameters are read back by name or by slash-separated path. The run
 * helper wraps each piece of work in a JobTestSupport scheduler job and turns an EcuComException
 * into the text code plus its ECF error code, so successes and failures are both compared as
 * strings. Each test opens its own framework and closes it in finally.
 */
package de.daldazo.ecf.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterTexttable;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterComplex;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Services and jobs of an ODX link, created by name, with request parameters that change the
 * request the ECU sees and response parameters decoded from its answer (vehicles/odx.ini).
 */
class McdGenericAccessTest {

    /**
     * Every piece of work runs on this logical link, and the service and job names below are
     * looked up on it.
     */
    private static final String LINK = "LL_GatewUDS";

    /**
     * Works like a Function, but may throw the checked EcuComException, which run catches.
     */
    private interface Work {
        String run(IEcuComJobContext<EcuComFramework> ctx) throws EcuComException;
    }

    /** Runs the work in a scheduler job on the gateway; an exception gives its code. */
    private static String run(final EcuComFramework f, final Work work) {
        return JobTestSupport.run(f, LINK, ctx -> {
            try {
                return work.run(ctx);
            } catch (EcuComException e) {
                // The error becomes the returned text, so the scheduler job ends normally and the
                // test compares error codes like any other result.
                return "code " + e.getEcfErrorCode();
            }
        });
    }

    private static IEcuComDiagRequestParameterSimple simple(final IEcuComDiagRequest request, final String name) throws EcuComException {
        // The cast assumes the parameter is simple; an unknown name makes getParameterByName
        // throw, with code 3020 as tested below.
        return (IEcuComDiagRequestParameterSimple) request.getParameterByName(name);
    }

    /** The response's parameters as name=value; status and acknowledgement first. */
    private static String values(final IEcuComMcdService service, final List<IEcuComDiagResponse> responses) {
        final List<String> out = new ArrayList<>();
        // Only the first response is read; a negative answer shows as acknowledged false with no
        // parameters after it, giving for example "0 false".
        out.add(service.getServiceStatusCode() + " " + responses.get(0).isAcknowledged());
        for (IEcuComDiagResponseParameter p : responses.get(0).getParameters()) {
            // Every response parameter is cast to the simple type, so this helper only suits flat
            // responses.
            out.add(p.getShortName() + "=" + ((IEcuComDiagResponseParameterSimple) p).getValueAsObject());
        }
        return String.join(" ", out);
    }

    @Test
    void servicesByNameSendTheirRequestParametersAndDecodeTheAnswer() throws Exception {
        final EcuComFramework f = JobTestSupport.open("odx.ini", "Demo", "Car");
        try {
            assertEquals("[DiagnServi_DiagnSessiContr, DiagnServi_RoutiContrEraseMemor, DiagnServi_WriteDataByIdentAdapt, "
                         + "DiagnServi_ReadDataByIdentActuaValue] true",
                         run(f, ctx -> ctx.getEcuComMcdServiceNames() + " " + ctx.getEcuComMcdJobNames().contains("Job_ReadSupplNumbe")));
            // text table: the session's text gives its coded byte
            assertEquals("[Default Session, Extended Diagnostic Session] | 0 true Param_DiagnSessiType=Extended Diagnostic Session "
                         + "Param_P2Max=50 Param_P2StarMax=500", run(f, ctx -> {
                final IEcuComMcdService s = ctx.createEcuComMcdService("DiagnServi_DiagnSessiContr");
                final IEcuComDiagRequestParameterTexttable type = (IEcuComDiagRequestParameterTexttable) s.getRequest()
                        .getParameterByName("Param_DiagnSessiType");
                // Setting by text selects the coded value; the answer echoes the session text
                // together with its timing values 50 and 500.
                type.setValue("Extended Diagnostic Session");
                return type.getTextTableElements().stream().map(e -> e.getLongName()).collect(Collectors.toList()) + " | "
                       + values(s, s.executeServiceSync());
            }));
            // simple parameters: a byte field and a number
            assertEquals("0 true Param_RoutiStatu=0", run(f, ctx -> {
                final IEcuComMcdService s = ctx.createEcuComMcdService("DiagnServi_RoutiContrEraseMemor");
                // The memory address is given as three raw bytes and the size as a number; with
                // size 256 the routine answers positively with status 0 and Param_RoutiStatu 0.
                simple(s.getRequest(), "Param_MemorAddre").setValue(new byte[] {0x00, 0x10, 0x00});
                simple(s.getRequest(), "Param_MemorSize").setValue(256);
                return values(s, s.executeServiceSync());
            }));
            // table: the row of the key's text; its parameter's value follows the key's coded bytes
            assertEquals("[Row_IdleSpeed, Row_MirroAngle] -5 | 0 6E 04 01", run(f, ctx -> {
                final IEcuComMcdService s = ctx.createEcuComMcdService("DiagnServi_WriteDataByIdentAdapt");
                final IEcuComDiagRequestParameterComplex table = (IEcuComDiagRequestParameterComplex) s.getRequest()
                        .getParameterByName("Param_AdaptValue");
                final List<String> rows = table.getParameters().stream().map(IEcuComDiagRequestParameter::getShortName)
                        .collect(Collectors.toList());
                // The path runs through table, row and parameter; the angle row reads -5 before
                // anything has been set.
                final Object angle = ((IEcuComDiagRequestParameterSimple) s.getRequest()
                        .getParameterByPath("Param_AdaptValue/Row_MirroAngle/Param_Angle")).getValueAsObject();
                final IEcuComDiagRequestParameterComplex row = (IEcuComDiagRequestParameterComplex) table.getParameterByName("Row_IdleSpeed");
                ((IEcuComDiagRequestParameterSimple) row.getParameterByName("Param_Speed")).setValue(900);
                final List<IEcuComDiagResponse> responses = s.executeServiceSync();
                return rows + " " + angle + " | " + s.getServiceStatusCode() + " "
                       + FrameworkUtils.byteArrayToHexStringWithSpaces(responses.get(0).getCollectedResponseMessageBytes());
            }));
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void anMcdJobByNameGivesItsResponseParameters() throws Exception {
        final EcuComFramework f = JobTestSupport.open("odx.ini", "Demo", "Car");
        try {
            assertEquals("0 1 VAG [4660, 22136]", run(f, ctx -> {
                final IEcuComMcdJob job = ctx.createEcuComMcdJob("Job_ReadSupplNumbe");
                // Only the first response is read. The supplier VAG and the parts 4660 and 22136
                // come from the nested record, read by path; a second executeJobSync call again
                // gives exactly one response.
                final IEcuComDiagResponse response = job.executeJobSync().get(0);
                final IEcuComDiagResponseParameterComplex parts = (IEcuComDiagResponseParameterComplex) response
                        .getParameterByPath("Param_DataRecor/Param_Parts");
                return job.getJobStatusCode() + " " + job.executeJobSync().size() + " "
                       + ((IEcuComDiagResponseParameterSimple) response.getParameterByPath("Param_DataRecor/Param_Suppl")).getValueAsObject()
                       + " " + parts.getParameters().stream().map(p -> ((IEcuComDiagResponseParameterSimple) p).getValueAsObject())
                               .collect(Collectors.toList());
            }));
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void wrongNamesTextsAndNegativeOrUndecodableAnswersEndInTheirErrors() throws Exception {
        final EcuComFramework f = JobTestSupport.open("odx.ini", "Demo", "Car");
        try {
            // An unknown service or job name gives 3016, an empty service name 1001 and an unknown
            // parameter 3020; run catches each and returns it as text.
            assertEquals("code 3016", run(f, ctx -> "" + ctx.createEcuComMcdService("DiagnServi_Unknown").getServiceStatusCode()));
            assertEquals("code 1001", run(f, ctx -> "" + ctx.createEcuComMcdService("").getServiceStatusCode()));
            assertEquals("code 3016", run(f, ctx -> ctx.createEcuComMcdJob("Job_Unknown").getShortName()));
            assertEquals("code 3020", run(f, ctx -> ctx.createEcuComMcdService("DiagnServi_DiagnSessiContr").getRequest()
                    .getParameterByName("Param_Unknown").getShortName()));
            // a text the text table lacks is not taken
            assertEquals("false", run(f, ctx -> {
                final IEcuComDiagRequestParameterTexttable type = (IEcuComDiagRequestParameterTexttable) ctx
                        .createEcuComMcdService("DiagnServi_DiagnSessiContr").getRequest().getParameterByName("Param_DiagnSessiType");
                // setValue reports the rejected text by returning false rather than throwing.
                return "" + type.setValue("Programming Session");
            }));
            // a negative answer has none of the positive answer's parameters
            assertEquals("0 false", run(f, ctx -> {
                final IEcuComMcdService s = ctx.createEcuComMcdService("DiagnServi_RoutiContrEraseMemor");
                simple(s.getRequest(), "Param_MemorAddre").setValue(new byte[] {0x00, 0x10, 0x00});
                // Size 512 instead of 256 makes the ECU answer negatively: the status is still 0,
                // but the response is not acknowledged and has no parameters.
                simple(s.getRequest(), "Param_MemorSize").setValue(512);
                return values(s, s.executeServiceSync());
            }));
            // a job whose answer is negative ends with status 30 and the not acknowledged response
            assertEquals("30 1 false", run(f, ctx -> {
                final IEcuComMcdJob job = ctx.createEcuComMcdJob("Job_ReadSerialNumbe");
                final List<IEcuComDiagResponse> responses = job.executeJobSync();
                // The job ends with status 30 on a negative answer, whereas the service above
                // keeps status 0 on one.
                return job.getJobStatusCode() + " " + responses.size() + " " + responses.get(0).isAcknowledged();
            }));
            // a coded value that the text table lacks gives a data error
            assertEquals("02 true", run(f, ctx -> {
                final IEcuComMcdService s = ctx.createEcuComMcdService("DiagnServi_DiagnSessiContr");
                // The raw value 02 is still returned, while a non-null getDataError marks that it
                // could not be decoded through the text table.
                final IEcuComDiagResponseParameter type = s.executeServiceSync().get(0).getParameterByName("Param_DiagnSessiType");
                return ((IEcuComDiagResponseParameterSimple) type).getValueAsObject() + " "
                       + (type.getDataError() != null);
            }));
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void aFieldPathToAnUnknownOrNonFieldParameterEndsInItsError() throws Exception {
        final EcuComFramework f = JobTestSupport.open("odx.ini", "Demo", "Car");
        try {
            assertEquals("code 3020", run(f, ctx -> ctx.createEcuComMcdService("DiagnServi_DiagnSessiContr").getRequest()
                    .getParameterByPath("Param_Unknown[0]").getShortName()));
            // An index on an unknown name gives 3020, like a plain unknown name, while an index on
            // an existing non-field parameter gives 1011.
            assertEquals("code 1011", run(f, ctx -> ctx.createEcuComMcdService("DiagnServi_DiagnSessiContr").getRequest()
                    .getParameterByPath("Param_DiagnSessiType[0]").getShortName()));
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void aServiceThatNeedsTheExtendedSessionIsRepeatedInIt() throws Exception {
        final EcuComFramework f = JobTestSupport.open("odx.ini", "Demo", "Car");
        try {
            // With auto handling on, a service that needs the extended session is repeated in that
            // session and answers 42 with status 0.
            f.setExtendedSessionAutoHandling(true);
            assertEquals("0 true Param_Value=42", run(f, ctx -> {
                final IEcuComMcdService s = ctx.createEcuComMcdService("DiagnServi_ReadDataByIdentActuaValue");
                return values(s, s.executeServiceSync());
            }));
        } finally {
            // Turned off again in finally, even when the assertion failed, before the framework is
            // closed.
            f.setExtendedSessionAutoHandling(false);
            JobTestSupport.close(f);
        }
    }
}
