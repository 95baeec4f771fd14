/*
 * Sends raw request bytes to the ECUs of raw.ini three ways: through the SendRaw job of each
 * protocol (KWP1281, KWP2000, UDS), through the hex service, and through the UDS RawService job.
 * Each test opens its own framework, runs its work on one link through JobTestSupport.run, and
 * folds job status, answer bytes and flags into one string per link for assertEquals. Positive
 * answers are compared across the ways of sending; negative, missing and empty answers are
 * compared by their status codes. A last test runs CheckTesterPresent twice on the same job
 * object.
 */
package de.daldazo.ecf.raw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.ecf.services.uds.RawService;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISendRaw;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Raw bytes sent through SendRaw, the hex service and the UDS raw service (vehicles/raw.ini).
 */
class RawAccessTest {

    private static String hex(final byte[] bytes) {
        // Missing data prints as "null", so an expected value like "8193 null" checks both the
        // status and the absence of data.
        return bytes == null ? "null" : FrameworkUtils.byteArrayToHexStringWithSpaces(bytes);
    }

    @Test
    void sendRawHexServiceAndRawServiceGiveTheEcuAnswers() throws Exception {
        final EcuComFramework f = JobTestSupport.open("raw.ini", "Demo", "Car");
        try {
            // Expected: status 0, then the answer bytes of the SendRaw job.
            assertEquals("0 E7 01 C8 00 05 0A 3C", JobTestSupport.run(f, "LL_AirbaKWP1281KLINE", ctx -> {
                final ISendRaw job = (ISendRaw) ctx.createEcuComJob("SendRaw");
                job.executeSync(new byte[] {0x29, 0x01});
                return job.getJobStatusCode() + " " + hex(job.getData());
            }));
            // The part before "|" comes from the SendRaw job and the part after from the hex
            // service; both must give the same bytes for the same request.
            assertEquals("0 5A 9B 30 33 4C 39 30 36 30 32 33 41 | 0 5A 9B 30 33 4C 39 30 36 30 32 33 41",
                         JobTestSupport.run(f, "LL_EnginContrModul1KWP2000CAN20", ctx -> {
                // Fully qualified because the KWP2000 and UDS ISendRaw types share their simple
                // name with the imported KWP1281 one.
                final de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISendRaw job =
                        (de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISendRaw) ctx.createEcuComJob("SendRaw");
                job.executeSync(new byte[] {0x1A, (byte) 0x9B});
                final IEcuComHexService hexService = ctx.createEcuComHexService();
                final List<IEcuComDiagResponse> responses = hexService.executeServiceSync(new byte[] {0x1A, (byte) 0x9B});
                return job.getJobStatusCode() + " " + hex(job.getData()) + " | " + hexService.getServiceStatusCode() + " "
                        + hex(responses.get(0).getCollectedResponseMessageBytes());
            }));
            assertEquals("0 62 F1 90 57 56 57 5A 5A 5A 31 4B 5A 41 57 30 30 30 30 30 31 | 0 62 F1 90 57 56 57 5A 5A 5A 31 4B 5A 41 57 30 30 30 30 30 31",
                         JobTestSupport.run(f, "LL_GatewUDS", ctx -> {
                // An exception becomes the returned string, so a failure shows up as the
                // mismatching value of the assertion.
                try {
                    final de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.ISendRaw job =
                            (de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.ISendRaw) ctx.createEcuComJob("SendRaw");
                    job.executeSync(new byte[] {0x22, (byte) 0xF1, (byte) 0x90});
                    // RawService is cast to its class, since executeSync(byte[]) and
                    // getCollectedResponseMessageBytes are called on it.
                    final RawService raw = (RawService) ctx.createEcuComMcdJob("RawService");
                    raw.executeSync(new byte[] {0x22, (byte) 0xF1, (byte) 0x90});
                    return job.getJobStatusCode() + " " + hex(job.getData()) + " | " + raw.getJobStatusCode() + " "
                            + hex(raw.getCollectedResponseMessageBytes());
                } catch (Exception e) {
                    return e.toString();
                }
            }));
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void negativeMissingAndEmptyAnswersEndInTheErrorCodes() throws Exception {
        final EcuComFramework f = JobTestSupport.open("raw.ini", "Demo", "Car");
        try {
            // KWP1281: a NAK block, listed or the ECU's own to a request not listed; the hex service takes it
            // as not acknowledged
            assertEquals("8193 null | 8193 null | false 0A", JobTestSupport.run(f, "LL_AirbaKWP1281KLINE", ctx -> {
                final ISendRaw job = (ISendRaw) ctx.createEcuComJob("SendRaw");
                job.executeSync(new byte[] {0x29, 0x02});
                final String listed = job.getJobStatusCode() + " " + hex(job.getData());
                // The same job object is run again, so its status and data below are those of this
                // second call only.
                job.executeSync(new byte[] {0x08, 0x08});
                final IEcuComDiagResponse response = ctx.createEcuComHexService().executeServiceSync(new byte[] {0x08, 0x08}).get(0);
                return listed + " | " + job.getJobStatusCode() + " " + hex(job.getData()) + " | " + response.isAcknowledged() + " "
                        + hex(response.getCollectedResponseMessageBytes());
            }));
            // KWP2000: request out of range, no data to send; the hex service gives the negative answer
            assertEquals("4145 null | 5 null | 0 false 7F 21 31", JobTestSupport.run(f, "LL_EnginContrModul1KWP2000CAN20", ctx -> {
                final de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISendRaw job =
                        (de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISendRaw) ctx.createEcuComJob("SendRaw");
                job.executeSync(new byte[] {0x21, 0x01});
                final String negative = job.getJobStatusCode() + " " + hex(job.getData());
                // An empty request is not rejected by an exception; it ends in status 5.
                job.executeSync(new byte[0]);
                final IEcuComHexService hexService = ctx.createEcuComHexService();
                final IEcuComDiagResponse response = hexService.executeServiceSync(new byte[] {0x21, 0x01}).get(0);
                return negative + " | " + job.getJobStatusCode() + " " + hex(job.getData()) + " | "
                        + hexService.getServiceStatusCode() + " " + response.isAcknowledged() + " "
                        + hex(response.getCollectedResponseMessageBytes());
            }));
            // UDS: a negative answer, no answer
            assertEquals("4112 null | 2 null true", JobTestSupport.run(f, "LL_GatewUDS", ctx -> {
                final de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.ISendRaw job =
                        (de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.ISendRaw) ctx.createEcuComJob("SendRaw");
                job.executeSync(new byte[] {0x22, (byte) 0xF1, (byte) 0x91});
                final String negative = job.getJobStatusCode() + " " + hex(job.getData());
                final RawService raw;
                try {
                    raw = (RawService) ctx.createEcuComMcdJob("RawService");
                } catch (Exception e) {
                    // Returning the exception text makes a failed job creation show as the
                    // compared value instead of throwing inside run.
                    return e.toString();
                }
                raw.executeSync(new byte[] {0x31, 0x01, 0x02, 0x03});
                return negative + " | " + raw.getJobStatusCode() + " " + hex(raw.getCollectedResponseMessageBytes()) + " "
                        + raw.isErrorOccurred();
            }));
        } finally {
            JobTestSupport.close(f);
        }
    }

    /** The answer flag of a tester present response, after the job status. */
    private static String testerPresent(final IEcuComMcdJob job) {
        // The job is run on each call, so two calls on one job object give two separate results.
        final List<IEcuComDiagResponse> responses = job.executeJobSync();
        try {
            // With no responses only " -" follows the status. Otherwise the answer flag of the
            // first response is read, and a missing parameter's EcuComException becomes the
            // returned text.
            return job.getJobStatusCode() + (responses.isEmpty() ? " -" : " " + ((IEcuComDiagResponseParameterSimple) responses.get(0)
                    .getParameterByName("Param_AnsweRecei")).getValueAsObject());
        } catch (EcuComException e) {
            return e.toString();
        }
    }

    @Test
    void testerPresentRunsTheServiceOrFallsBackToTheRawRequest() throws Exception {
        final EcuComFramework f = JobTestSupport.open("raw.ini", "Demo", "Car");
        try {
            // The first run answers with status 0 and flag true; the second run of the same job
            // gets status 2 and no response. Both links must show this same pair.
            assertEquals("0 true | 2 -", JobTestSupport.run(f, "LL_GatewUDS", ctx -> {
                try {
                    final IEcuComMcdJob job = ctx.createEcuComMcdJob("CheckTesterPresent");
                    return testerPresent(job) + " | " + testerPresent(job);
                } catch (EcuComException e) {
                    return e.toString();
                }
            }));
            assertEquals("0 true | 2 -", JobTestSupport.run(f, "LL_AirbaUDS", ctx -> {
                try {
                    final IEcuComMcdJob job = ctx.createEcuComMcdJob("CheckTesterPresent");
                    return testerPresent(job) + " | " + testerPresent(job);
                } catch (EcuComException e) {
                    return e.toString();
                }
            }));
        } finally {
            JobTestSupport.close(f);
        }
    }
}
