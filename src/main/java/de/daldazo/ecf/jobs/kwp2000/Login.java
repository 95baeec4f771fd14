package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.RequestSeedGeneric;
import de.daldazo.ecf.services.kwp2000.SendKeyGeneric;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ILogin;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Diese KWP Job loggt sich ein. Die Parameter sind der Fingerprint und der Access-Code, sowie mögliche Übertragungsmoden
 * des Access-Codes.
 * <p>
 * Es wird geprüft, ob bereits eingeloggt, dann wird nicht weitergemacht.
 */
public class Login extends EcuComJobKWP2000 implements ILogin {

    private static final Log LOG = LogFactory.getLog(Login.class);

    /**
     * These must be Long. contains() boxes the long accessMode to Long, and Long.equals never
     * matches an Integer. The array order is the order in which the levels are tried.
     */
    private final Long accessModeLevel34 = 0x022l;
    private final Long accessModeLevel56 = 0x038l;
    private final Long accessModeLevel9A = 0x38El;

    private final Long[] validAccessModes = new Long[] {accessModeLevel34, accessModeLevel56, accessModeLevel9A};

    /**
     * Job factory method.
     *
     * @param parentLogicalLink the logical link that hosts this job
     * @throws EcuComException
     */
    protected Login(final EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(String fingerprintString, long loginCode, long accessMode) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: Login");
            LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
            LOG.info("   Argument 'loginCode' = ********");
            LOG.info("   Argument 'accessMode' = " + accessMode);
        }
        Fingerprint2000 fingerprint = null;
        setJobStatusCodeAndStatus(0);
        // The parameters are checked before any ECU traffic: status 5 for a null or invalid
        // fingerprint, 6 for a login code above 99999.
        if (fingerprintString == null) {
            setJobStatusCodeAndStatus(5);
            return;
        }
        if (getJobStatusCode() == 0) {
            fingerprint = new Fingerprint2000(fingerprintString);
            if (fingerprint.isValid() == false) {
                setJobStatusCodeAndStatus(5);
                return;
            }
        }
        if (getJobStatusCode() == 0) {
            if (loginCode > 99999) {
                setJobStatusCodeAndStatus(6);
                return;
            }
        }
        if (getJobStatusCode() != 0) {
            LOG.error("Fehler w\u00e4hrend Parameter\u00fcberpr\u00fcfung gefunden; Job ohne konkreten Login-Versuch abgebrochen");
            return;
        }

        // A listed access mode tries only that level. Any other value tries every level in array
        // order until doSeedKey returns false.
        if (Arrays.asList(validAccessModes).contains(accessMode) == true) {
            // Feste Rueckgabestufe => SeedKey
            doSeedKey(accessMode, loginCode, fingerprint);
            if (getJobStatusCode() != 0) {
                LOG.info("SecurityAccess nicht erfolgreich: " + getJobStatus());
            } else {
                LOG.info("SecurityAccess erfolgreich");
            }
            return;
        }
        LOG.info("SecurityAccess auf mehreren Stufen gestartet");
        // Keine Rueckgabestufe, versuche's nacheinander
        for (int i = 0; i < validAccessModes.length; i++) {
            // Each level overwrites the job status, so the final status is that of the last level
            // tried.
            boolean continueExecution = doSeedKey(validAccessModes[i], loginCode, fingerprint);
            // Job-Status zurückmelden, mit jedem Leveldurchlauf ändern er sich => das Endergebnis ist
            // der Status der letzten Stufe

            LOG.info("SecurityAccess auf Stufe " + validAccessModes[i]);
            LOG.info("=> JobStatus: " + getJobStatus());
            LOG.info("=> SecurityAccess auf n\u00e4chster Stufe fortsetzen? " + continueExecution);
            if (continueExecution == false) {
                break;
            }
        }
    }

    /**
     * Diese Methode realisiert die Anfrage des Seeds und das Berechnen und Senden des Keys.
     *
     * @param accessmode  der zu benutzende Modus
     * @param logcode     der Login-Code
     * @param fingerprint der Fingerprint
     * @return true falls die Antwort auf SendKey mit 0x11, 0x12 oder 0x35 abgelehnt wurde und die naechste Stufe
     *         versucht werden soll, ansonsten false
     */
    private boolean doSeedKey(final long accessmode, final long logcode, final Fingerprint2000 fingerprint) {
        RequestSeedGeneric requestSeed;
        try {
            requestSeed = (RequestSeedGeneric) getLogicalLink().createEcuComService("RequestSeedGeneric");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Laufzeitfehler-Status setzen
            setJobStatusCodeAndStatus(3);
            return false;
        }
        // Request-Dienst absenden
        requestSeed.executeSync(accessmode);
        // Ergebnis abfragen, vor dem naechsten Schritt also gueltiges Seed und Fehler auswerten
        int statusCode = requestSeed.getServiceStatusCode();
        // Status der letzten ausgefuehrten Operation an den nutzer zurueckmelden
        setJobStatusCodeAndStatus(statusCode);
        // A negative RequestSeed reply stops all further levels.
        if (statusCode != 0) {
            LOG.info("Seed/Key abgebrochen, da Antwort auf RequestSeed negativ!");
            return false;
        }
        // Example: seed 1000 with login code 12345 gives key 13345.
        long seed = requestSeed.getSeed();
        // Key nunmehr nach Key=Seed+Login festlegen
        long key = seed + logcode;

        // A seed of 0 ends the attempt without SendKey. The job status stays that of RequestSeed,
        // which is 0 here.
        if (seed == 0) {
            LOG.info("Bereits eingeloggt!");
            return false;
        }

        SendKeyGeneric sendKey;
        try {
            sendKey = (SendKeyGeneric) getLogicalLink().createEcuComService("SendKeyGeneric");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            // Laufzeitfehler-Status setzen
            setJobStatusCodeAndStatus(3);
            return false;
        }
        sendKey.executeSync(accessmode, key);
        statusCode = sendKey.getServiceStatusCode();
        setJobStatusCodeAndStatus(statusCode);

        // anhand der negativResponseCode entscheiden, ob die naechste Stufe versucht wird
        int respCode = sendKey.getResponseCode();
        // Only these three codes lead to the next level. A positive reply also returns false, so
        // the loop stops after a successful level.
        if (respCode == 0x11 || respCode == 0x12 || respCode == 0x35) { // serviceNotSupported, subFunctionNotSupported,
            // invalidKey
            return true;
        }
        return false;
    }

}
