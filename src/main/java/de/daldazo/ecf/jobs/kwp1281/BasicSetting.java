/*
 * Runs the KWP1281 basic-setting read as a state-dependent job, using hex mode for group 0 and
 * standardised mode for any other group, and exposes the decoded measurement values as result
 * sets. START runs the read with tester-present handling switched off. If the read succeeds, START
 * installs a mode-specific tester-present message and then switches handling back on. INTERMEDIATE
 * and NOT_STATE_BOUND only repeat the read. STOP restores the one-byte message 0x09 and sends an
 * ACK. doBasicSettingCall sets both the job status code and testerPresentSpecial, which START
 * reads afterwards.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.ComParams;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.services.kwp1281.ReadBasicSettingsHex;
import de.daldazo.ecf.services.kwp1281.ReadBasicSettingsStandardised;
import de.daldazo.ecf.services.kwp1281.SendAck;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.BasicSettingsModes1281;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IBasicSetting;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Konkrete Abbildung des Jobs BasicSetting. Vereint Hexa- und Standard-Modus.
 *
 */
public class BasicSetting extends EcuComJobKWP1281 implements IBasicSetting {

    private static final Log LOG = LogFactory.getLog(BasicSetting.class);

    /**
     * Replaced only when a read succeeds and never cleared, so a failed read leaves the previous
     * values as the results.
     */
    private List<IMeasurementValue> measurementValueList;

    /**
     * Created on the first standardised read and reused by later calls on this instance; the hex
     * service, by contrast, is created anew for every read.
     */
    private ReadBasicSettingsStandardised readBasicStd = null;
    /**
     * Set by the last doBasicSettingCall to {0x11} in hex mode or {0x28, group} in standardised
     * mode. START installs it only when the read succeeded.
     */
    private byte[] testerPresentSpecial;

    /**
     * Konstruktor. Erzeugt eine Instanz, die ihrer direkten übergeordneten Instanz zugeordnet wird.
     *
     * @param parentLogicalLink
     *            die Instanz des übergeordneten Elements
     * @throws EcuComException
     *             falls ein Laufzeitfehler (Exception) erkannt wurde
     */
    protected BasicSetting(final EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);

        // Starts empty, so getResultSets is 0 until the first successful read.
        measurementValueList = new ArrayList<IMeasurementValue>();
    }

    @Override
    public boolean isStateDependend() {
        return true;
    }

    @Override
    public int getControlParameterIndex() {
        return 1;
    }

    @Override
    public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {

        final Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();

        map.put(BasicSettingsModes1281.START, SpecialDiagnosticState.START);
        map.put(BasicSettingsModes1281.INTERMEDIATE, SpecialDiagnosticState.INTERMEDIATE);
        // NOT_STATE_BOUND is reported as INTERMEDIATE, which matches executeSync handling both
        // cases the same way.
        map.put(BasicSettingsModes1281.NOT_STATE_BOUND, SpecialDiagnosticState.INTERMEDIATE);
        map.put(BasicSettingsModes1281.STOP, SpecialDiagnosticState.STOP);

        return map;
    }

    @Override
    public void executeSync(int groupNumber, int control) {

        if (JobLogger.isActive()) {
            LOG.info("JOB: BasicSetting");
            LOG.info("   Argument 'groupNumber' = " + groupNumber);
            LOG.info("   Argument 'control' = " + BasicSettingsModes1281.toString(control));
        }

        // Starting at OKAY means the START check below reflects only what doBasicSettingCall set.
        setJobStatusCode(EcuComErrors.OKAY);
        ComParams comParams = getLogicalLink().getComParams();

        switch (control) {

            case BasicSettingsModes1281.START:

                // TesterPresent-Handling deaktivieren
                LOG.info("Disable TesterPresent-Handling");
                // Handling stays disabled while the read runs and the message may be swapped, and
                // it is enabled again whatever the outcome.
                comParams.setStringComParamX("CP_TesterPresentHandling", "Disabled");

                doBasicSettingCall(groupNumber);

                // Änderung der TesterPresent-Nachricht nur bei positiv beantwortetem Dienst
                if (getJobStatusCode() == EcuComErrors.OKAY) {
                    LOG.info("TesterPresent austauschen");

                    // Hex mode installs {0x11}; group 5 installs {0x28, 0x05}.
                    comParams.setBytefieldComParamX("CP_TesterPresentMessage", testerPresentSpecial);
                }

                // TesterPresent-Handling aktivieren
                LOG.info("Enable TesterPresent-Handling");
                comParams.setStringComParamX("CP_TesterPresentHandling", "Enabled");
                break;

            case BasicSettingsModes1281.INTERMEDIATE:
                // Kein break: gleiche Behandlung wie im folgenden Fall
            case BasicSettingsModes1281.NOT_STATE_BOUND:
                doBasicSettingCall(groupNumber);
                break;

            case BasicSettingsModes1281.STOP:
                // STOP ignores groupNumber, restores the message, sends an ACK whose reply is not
                // checked, and reports OKAY once the ACK returns. The measurement list is left
                // unchanged.
                LOG.info("TesterPresent restaurieren");
                // TesterPresent-Nachricht restaurieren
                byte[] testerPresentNormal = new byte[] { 0x09 };
                comParams.setBytefieldComParamX("CP_TesterPresentMessage", testerPresentNormal);

                // Kommunikation beauftragen
                sendAck();

                setJobStatusCodeAndStatus(EcuComErrors.OKAY);
                return;

            default:
                // Unknown control values end with status 6 without any communication.
                setJobStatusCode(6);
                setJobStatus();
                return;
        }

        // Computierter Job-Status kann somit ermittelt werden
        setJobStatus();

    }

    /**
     * Ausführung des Dienstes ReadBasicSettings in Hex- oder Standard-Kommunikation
     *
     * @param groupNumber
     *            Gruppennummer, 0 für den Hex-Modus
     */
    private void doBasicSettingCall(int groupNumber) {

        // Group 0 selects hex mode; any other value, including a negative one, selects
        // standardised mode.
        if (groupNumber == 0) {
            // Hexa-Modus

            ReadBasicSettingsHex readBasicHex;
            try {
                readBasicHex = (ReadBasicSettingsHex) getLogicalLink().createEcuComService(
                        ReadBasicSettingsHex.class.getSimpleName());
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                // On creation failure the code is 3, so in START the tester-present message is not
                // replaced.
                setJobStatusCode(3);

                setJobStatus();
                return;
            }

            // Dienst beauftragen
            readBasicHex.executeSync();

            // The job code follows the service status, so a negative reply blocks both the value
            // update and, in START, the message swap.
            setJobStatusCode(readBasicHex.getServiceStatusCode());

            // TesterPresent-Nachricht für Kommunikation-End-Handling speichern
            testerPresentSpecial = new byte[] { 0x11 };

            // Values are decoded from the raw value buffer only on success, while
            // testerPresentSpecial has been set above regardless of the outcome.
            if (getJobStatusCode() == EcuComErrors.OKAY) {
                // Messwerte holen

                MeasurementValues measurementValues = new MeasurementValues();
                measurementValueList = measurementValues.computeHexMeasurementValue(readBasicHex.getValueBuffer());
            }

        } else {
            // Standard-Modus

            if (readBasicStd == null) {
                // If creation fails, readBasicStd stays null, so the next standardised call tries
                // to create it again.
                try {
                    readBasicStd = (ReadBasicSettingsStandardised) getLogicalLink().createEcuComService(
                            ReadBasicSettingsStandardised.class.getSimpleName());
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <"
                            + e.getEcfErrorCodeDescription() + ">");
                    setJobStatusCode(3);

                    setJobStatus();
                    return;
                }
            }

            // Dienst beauftragen
            readBasicStd.executeSync(groupNumber);

            setJobStatusCode(readBasicStd.getServiceStatusCode());

            // TesterPresent-Nachricht für Kommunikation-End-Handling speichern
            testerPresentSpecial = new byte[] { 0x28, (byte) groupNumber };

            // The group is cast to byte in the message above, so group 300 gives 300 - 256 = 44,
            // i.e. {0x28, 0x2C}. Values are decoded only on success.
            if (getJobStatusCode() == EcuComErrors.OKAY) {
                // Messwerte holen

                MeasurementValues measurementValues = new MeasurementValues();
                // When the service supplies parameter tables they are passed on for decoding;
                // otherwise the values are decoded from the buffer and the count alone.
                if (readBasicStd.isMeasurementParameterTables()) {
                    measurementValueList = measurementValues.computeMeasurementValues(1,
                            readBasicStd.getMeasurementValueCount(), readBasicStd.getMeasurementValueBuffer(),
                            readBasicStd.getMeasurementParameterTables());
                } else {
                    measurementValueList = measurementValues.computeMeasurementValues(1,
                            readBasicStd.getMeasurementValueCount(), readBasicStd.getMeasurementValueBuffer());
                }
            }
        }
    }

    @Override
    public int getResultSets() {
        // Size of the last successful read's value list; failures and STOP do not change it.
        return measurementValueList.size();
    }

    @Override
    @JobResult
    public IMeasurementValue getMeasurementValue(final int resultSetIndex) {
        // The index must be within 0..getResultSets()-1; otherwise List.get throws
        // IndexOutOfBoundsException.
        return measurementValueList.get(resultSetIndex);
    }

    /**
     * Allgemein für die Bestätigung mit dem Dienst ACK
     *
     * @return Antwort-Bytes
     * @throws EcuComException
     *             falls der Dienst nicht erzeugt oder ausgeführt werden konnte
     */
    private byte[] sendAck() throws EcuComException {
        // Builds a new SendAck on each call. Creation failure sets status 3 and rethrows;
        // otherwise the collected reply bytes are returned, and the STOP caller ignores them.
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

} // End-of: BasicSetting
