/*
 * Runs a multi-step ABS bleed sequence on a KWP1281 link, one executeSync call per step.
 * channelNumber 10 to 14 picks the step and control picks start, intermediate or stop handling.
 * START and NOT_STATE_BOUND send an initial WriteRAM, StartDownload or ACK. INTERMEDIATE sends
 * StartDownload/ACK sequences built from the constant tables. Each step that passes the checks
 * ends with an ACK whose reply must be the single byte 0x09. The schrittZaehler field carries the
 * cycle count across calls on the same instance, and the results are computed from a constant
 * table chosen by channel and count, not from received bytes.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.services.kwp1281.SendAck;
import de.daldazo.ecf.services.kwp1281.StartDownload;
import de.daldazo.ecf.services.kwp1281.WriteRAM;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IAbsBleed;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ReadAdaptionControls1281;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbsBleedBRE extends AbsBleed implements IAbsBleed {

    private static final Log LOG = LogFactory.getLog(AbsBleedBRE.class);

    /**
     * Paired StartDownload payloads: within a cycle each _E table is sent first and its _A
     * counterpart afterwards. PUM_E is sent when channels 11 and 13 start, and PUM_A ends each
     * INTERMEDIATE call once the cycle limit is reached.
     */
    private static final byte[] PUM_E = new byte[] { (byte) 0xFF, (byte) 0x22, (byte) 0xFF, (byte) 0x62, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x64, (byte) 0x00, (byte) 0x00 };
    private static final byte[] PUM_A = new byte[] { (byte) 0x00, (byte) 0x22, (byte) 0x00, (byte) 0x62, (byte) 0x00,
            (byte) 0x00, (byte) 0xFF, (byte) 0x64, (byte) 0x00, (byte) 0x00 };

    private static final byte[] AV_HR_HL_E = new byte[] { (byte) 0xFF, (byte) 0x38, (byte) 0xFF, (byte) 0x3A,
            (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0x3C, (byte) 0xFF, (byte) 0x3E };
    private static final byte[] AV_HR_HL_A = new byte[] { (byte) 0x00, (byte) 0x38, (byte) 0x00, (byte) 0x3A,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x3C, (byte) 0x00, (byte) 0x3E };

    private static final byte[] AV_VR_VL_E = new byte[] { (byte) 0xFF, (byte) 0x34, (byte) 0xFF, (byte) 0x36,
            (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0x30, (byte) 0xFF, (byte) 0x32 };
    private static final byte[] AV_VR_VL_A = new byte[] { (byte) 0x00, (byte) 0x34, (byte) 0x00, (byte) 0x36,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x30, (byte) 0x00, (byte) 0x32 };

    /**
     * Constant 12-byte blocks that serve as the measurement-value input for the chosen channel and
     * count. Each one is passed to computeMeasurementValues with a value count of 4.
     */
    private static final byte[] PSCHRI01 = new byte[] { (byte) 0x25, (byte) 0x00, (byte) 0x45, (byte) 0x25,
            (byte) 0x00, (byte) 0x46, (byte) 0x25, (byte) 0x00, (byte) 0x47, (byte) 0x25, (byte) 0x00, (byte) 0x48 };

    private static final byte[] PSCHRI02 = new byte[] { (byte) 0x25, (byte) 0x00, (byte) 0x49, (byte) 0x25,
            (byte) 0x00, (byte) 0x4A, (byte) 0x25, (byte) 0x01, (byte) 0x34, (byte) 0x25, (byte) 0x00, (byte) 0x00 };

    private static final byte[] PSCHRI04 = new byte[] { (byte) 0x25, (byte) 0x00, (byte) 0x4B, (byte) 0x25,
            (byte) 0x00, (byte) 0x4C, (byte) 0x25, (byte) 0x00, (byte) 0x00, (byte) 0x25, (byte) 0x00, (byte) 0x00 };

    private static final byte[] PSCHRI05 = new byte[] { (byte) 0x25, (byte) 0x00, (byte) 0x45, (byte) 0x25,
            (byte) 0x01, (byte) 0xE4, (byte) 0x25, (byte) 0x00, (byte) 0x47, (byte) 0x25, (byte) 0x00, (byte) 0x48 };

    private static final byte[] PSCHRI06 = new byte[] { (byte) 0x25, (byte) 0x00, (byte) 0x49, (byte) 0x25,
            (byte) 0x00, (byte) 0x4A, (byte) 0x25, (byte) 0x01, (byte) 0x34, (byte) 0x25, (byte) 0x00, (byte) 0x00 };

    private static final byte[] PSCHRI07 = new byte[] { (byte) 0x25, (byte) 0x00, (byte) 0x4B, (byte) 0x25,
            (byte) 0x00, (byte) 0x4C, (byte) 0x25, (byte) 0x00, (byte) 0x00, (byte) 0x25, (byte) 0x00, (byte) 0x00 };

    private static final byte[] PSCHRI08 = new byte[] { (byte) 0x25, (byte) 0x00, (byte) 0x4D, (byte) 0x25,
            (byte) 0x00, (byte) 0x4E, (byte) 0x25, (byte) 0x00, (byte) 0x4F, (byte) 0x25, (byte) 0x00, (byte) 0x50 };

    /**
     * Payload sent with WriteRAM only for channel 10 under START or NOT_STATE_BOUND; the reply to
     * it is not checked.
     */
    private static final byte[] STELLGLIED_DL = new byte[] { (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0xBB,
            (byte) 0x07, (byte) 0x07, (byte) 0x64, (byte) 0x07, (byte) 0x00, (byte) 0xB1, (byte) 0x02, (byte) 0x24,
            (byte) 0xA3, (byte) 0x01, (byte) 0xA2, (byte) 0x20, (byte) 0x20, (byte) 0xA2, (byte) 0x79, (byte) 0x22,
            (byte) 0xA2, (byte) 0x21, (byte) 0x1E, (byte) 0x88, (byte) 0x00, (byte) 0x1E, (byte) 0xDF, (byte) 0x34,
            (byte) 0x51, (byte) 0xFE, (byte) 0x1E, (byte) 0x1D, (byte) 0x78, (byte) 0x23, (byte) 0x1D, (byte) 0xD7,
            (byte) 0xEF, (byte) 0x51, (byte) 0xF8, (byte) 0x1F, (byte) 0x1C, (byte) 0x08, (byte) 0x02, (byte) 0x1C,
            (byte) 0x67, (byte) 0x01, (byte) 0xAC, (byte) 0x20, (byte) 0x1C, (byte) 0xA2, (byte) 0x1C, (byte) 0x1C,
            (byte) 0x38, (byte) 0x1E, (byte) 0x16, (byte) 0xA1, (byte) 0x01, (byte) 0x01, (byte) 0x20, (byte) 0x71,
            (byte) 0x07, (byte) 0x1F, (byte) 0x09, (byte) 0x1F, (byte) 0x20, (byte) 0x92, (byte) 0x1C, (byte) 0x20,
            (byte) 0x3A, (byte) 0x22, (byte) 0x03, (byte) 0x94, (byte) 0x21, (byte) 0x20, (byte) 0xB0, (byte) 0x20,
            (byte) 0x22, (byte) 0xC6, (byte) 0x1C, (byte) 0x22, (byte) 0xE0, (byte) 0x24, (byte) 0xB9, (byte) 0x07,
            (byte) 0x40, (byte) 0x9A, (byte) 0x40, (byte) 0x00, (byte) 0xDF, (byte) 0x15, (byte) 0xA2, (byte) 0x79,
            (byte) 0x7C, (byte) 0x88, (byte) 0x00, (byte) 0x7C, (byte) 0xD7, (byte) 0x04, (byte) 0x07, (byte) 0x40,
            (byte) 0x27, (byte) 0xA3, (byte) 0x6B, (byte) 0x01, (byte) 0xA6, (byte) 0x20, (byte) 0x7C, (byte) 0xD9,
            (byte) 0x02, (byte) 0x07, (byte) 0x40, (byte) 0xF0 };

    /**
     * Number of _E/_A cycles run on channels 11 and 13 before INTERMEDIATE switches to the
     * sequence ending with PUM_A. The same limit also decides which of the two response tables is
     * used for those channels.
     */
    private static final int SCHRITTZAHL_SOLL = 10;

    /**
     * Cleared at the start of each executeSync and replaced only when a step completes, so any
     * early return leaves zero results.
     */
    private List<IMeasurementValue> measurementValueList;
    /**
     * Persists across executeSync calls on this instance and is shared by channels 11 and 13. It
     * is reset to 0 by channels 10, 11 and 13 under START/NOT_STATE_BOUND and by channel 14 under
     * INTERMEDIATE.
     */
    private int schrittZaehler = 0;

    /**
     * Standard Konstruktor
     *
     * @param parentLogicalLink
     *            parent dieses Jobs
     * @throws EcuComException
     *             im Fehlerfall
     */
    protected AbsBleedBRE(final EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);

        // Starts empty, so getResultSets returns 0 and getMeasurementValue has no valid index
        // before the first completed step.
        measurementValueList = new ArrayList<IMeasurementValue>();
    }

    @Override
    public void executeSync(int channelNumber, int control) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: AbsBleed");
            LOG.info("   Argument 'channelNumber' = " + channelNumber);
            LOG.info("   Argument 'control' = " + ReadAdaptionControls1281.toString(control));
        }

        // Clearing comes first, so the parameter, control and ACK checks below all return with an
        // empty result list.
        measurementValueList.clear();
        setJobStatusCode(EcuComErrors.OKAY);
        setJobStatus();

        // Parameterprüfung
        if (channelNumber < 10 || channelNumber > 14) {
            // Channels outside 10..14, such as 9 or 15, end here with status 5 before any
            // communication. The range also makes every switch below hit a case, so antwortMWB is
            // always assigned.
            this.setJobStatusCode(5);
            this.setJobStatus();
            return;
        }

        // STOP sends nothing, leaves schrittZaehler unchanged and reports OKAY with no results.
        if (control == ReadAdaptionControls1281.STOP) {
            setJobStatusCode(EcuComErrors.OKAY);
            setJobStatus();
            return;
        }

        try {
            byte[] rcvbuff;

            // Stellglied ansteuern
            if (control == ReadAdaptionControls1281.INTERMEDIATE) {
                // Channels 10 and 12 send only an ACK. Channels 11 and 13 run a cycle on their own
                // table pair. Channel 14 resets the shared counter.
                switch (channelNumber) {
                    case 10:
                        sendAck();
                        break;

                    case 11:
                        // While the count is below 10, a cycle is StartDownload(_E), five ACKs,
                        // StartDownload(_A), four ACKs, then the count increments. The replies
                        // inside the sequence are overwritten unchecked. Example: at count 9 the
                        // cycle runs and the count becomes 10, so PSCHRI04 is chosen below, and
                        // the next INTERMEDIATE call takes the else branch.
                        if (schrittZaehler < SCHRITTZAHL_SOLL) {
                            rcvbuff = startDownload(AV_VR_VL_E);
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = startDownload(AV_VR_VL_A);
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            schrittZaehler++;
                        } else {
                            // Once the limit is reached, each further call sends only the _A
                            // table, four ACKs and PUM_A, and leaves the count unchanged.
                            rcvbuff = startDownload(AV_VR_VL_A);
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = startDownload(PUM_A);
                        }
                        break;

                    case 12:
                        sendAck();
                        break;

                    case 13:
                        // Same cycle as channel 11 but with the AV_HR_HL tables. Because the
                        // counter is shared, cycles done on 11 count here too, unless a START on
                        // 13 resets it.
                        if (schrittZaehler < SCHRITTZAHL_SOLL) {
                            rcvbuff = startDownload(AV_HR_HL_E);
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = startDownload(AV_HR_HL_A);
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            schrittZaehler++;
                        } else {
                            rcvbuff = startDownload(AV_HR_HL_A);
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = sendAck();
                            rcvbuff = startDownload(PUM_A);
                        }
                        break;

                    case 14:
                        // Resets the shared counter so that a later sequence on 11 or 13 starts
                        // again from zero cycles.
                        schrittZaehler = 0;
                        rcvbuff = sendAck();
                        break;
                }
            }

            // Stellglied initialisieren
            if (control == ReadAdaptionControls1281.NOT_STATE_BOUND || control == ReadAdaptionControls1281.START) {
                // START and NOT_STATE_BOUND share this branch. Channels 10, 11 and 13 reset the
                // counter, which restarts the cycle count for both 11 and 13.
                switch (channelNumber) {
                    case 10:
                        schrittZaehler = 0;
                        writeRAM(STELLGLIED_DL);
                        break;

                    case 11:
                        schrittZaehler = 0;
                        rcvbuff = startDownload(PUM_E);
                        break;

                    case 12:
                        rcvbuff = sendAck();
                        break;

                    case 13:
                        schrittZaehler = 0;
                        rcvbuff = startDownload(PUM_E);
                        break;

                    case 14:
                        rcvbuff = sendAck();
                        break;
                }
            } else if (control != ReadAdaptionControls1281.INTERMEDIATE) {
                // Reached only for a control that is none of START, NOT_STATE_BOUND, INTERMEDIATE
                // or STOP, since STOP returned earlier. Neither switch has sent anything, and the
                // job ends with status 6.
                setJobStatusCode(6);
                setJobStatus();
                return;
            }

            // Every accepted step ends with one more ACK, and only this reply is checked.
            rcvbuff = sendAck();

            // ACK-Prüfung
            if (rcvbuff.length != 1 || rcvbuff[0] != 0x09) {
                // The step passes only if the reply is exactly one byte equal to 0x09. For
                // example, {0x09, 0x00} fails on length, and an empty reply is logged as having no
                // data; both end with status 8193 and no results.
                LOG.info("ACK-Prüfung = " + (rcvbuff.length > 0 ? "0x" + Integer.toHexString(rcvbuff[0] & 0xFF) : "(keine Daten)"));
                setJobStatusCode(8193);
                setJobStatus();
                return;
            }

            // Antwort Messwertblock
            byte[] antwortMWB = null;
            // The table is chosen by channel and, for 11 and 13, by the count after this call's
            // cycle. For channel 11, a count of 3 gives PSCHRI02 and a count of 10 gives PSCHRI04.
            switch (channelNumber) {
                case 10:
                    antwortMWB = PSCHRI01;
                    break;

                case 11:
                    if (schrittZaehler < SCHRITTZAHL_SOLL) {
                        antwortMWB = PSCHRI02;
                    } else {
                        antwortMWB = PSCHRI04;
                    }
                    break;

                case 12:
                    antwortMWB = PSCHRI05;
                    break;

                case 13:
                    if (schrittZaehler < SCHRITTZAHL_SOLL) {
                        antwortMWB = PSCHRI06;
                    } else {
                        antwortMWB = PSCHRI07;
                    }
                    break;

                case 14:
                    antwortMWB = PSCHRI08;
                    break;
            }

            // Messwertblock errechnen
            MeasurementValues measurementValues = new MeasurementValues();
            // Fills the cleared list with values computed from the chosen 12-byte table.
            measurementValueList = measurementValues.computeMeasurementValues(1, 4, antwortMWB);

        } catch (EcuComException ex) {
            // Service failures from the helpers end here. A helper that could not create its
            // service has already set status 3, which this status 8193 then replaces.
            LOG.error("Job nach Fehler abgebrochen.");
            setJobStatusCode(8193);
            setJobStatus();
        }
    }

    @Override
    public int getResultSets() {
        // Size of the list from the last executeSync; it is 0 before the first call and after any
        // early return.
        return measurementValueList.size();
    }

    @Override
    @JobResult
    public IMeasurementValue getMeasurementValue(final int resultSetIndex) {
        // The index must be below getResultSets(); otherwise List.get throws
        // IndexOutOfBoundsException.
        return measurementValueList.get(resultSetIndex);
    }

    /*********************************************************************************************************************/

    // interne Hilfsmethoden

    /**
     * Allgemein für die Bestätigung mit dem Dienst ACK
     *
     * @return Antwort-Bytes
     * @throws EcuComException
     *             falls der Dienst nicht erzeugt oder ausgeführt werden konnte
     */
    private byte[] sendAck() throws EcuComException {
        // Creates a new SendAck service on every call. If creation fails, it sets status 3 and
        // rethrows; otherwise it runs the service and returns the collected response bytes without
        // checking them.
        SendAck sendAck;
        try {
            sendAck = (SendAck) getLogicalLink().createEcuComService(SendAck.class.getSimpleName());
        } catch (EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            throw ex;
        }
        sendAck.executeSync();
        return sendAck.getCollectedResponseMessageBytes();
    }

    /**
     * Diese Methode führt den Dienst StartDownload durch
     *
     * @param dataToWrite
     *            zu schreibende Byte
     * @return Antwort-Bytes
     * @throws EcuComException
     *             falls der Dienst nicht erzeugt oder ausgeführt werden konnte
     */
    private byte[] startDownload(final byte[] dataToWrite) throws EcuComException {
        // Same pattern as sendAck, with dataToWrite passed as the StartDownload payload; callers
        // decide whether the reply matters.
        StartDownload startDownload;
        try {
            startDownload = (StartDownload) getParentLogicalLink().createEcuComService(
                    StartDownload.class.getSimpleName());
        } catch (EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            throw ex;
        }

        startDownload.executeSync(dataToWrite);
        return startDownload.getCollectedResponseMessageBytes();
    }

    /**
     * Sendet den Dienst WriteRAM mit den übergebenen Bytes
     *
     * @param dataToWrite
     *            zu schreibende Byte
     * @return Antwort-Bytes
     * @throws EcuComException
     *             falls der Dienst nicht erzeugt oder ausgeführt werden konnte
     */
    private byte[] writeRAM(final byte[] dataToWrite) throws EcuComException {
        // Same pattern for WriteRAM; its only caller discards the returned bytes.
        WriteRAM writeRAM;
        try {
            writeRAM = (WriteRAM) getParentLogicalLink().createEcuComService(WriteRAM.class.getSimpleName());
        } catch (EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            throw ex;
        }

        writeRAM.executeSync(dataToWrite);
        return writeRAM.getCollectedResponseMessageBytes();
    }
}
