package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadCodingValue2S22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Auslesen der Codierwerte fuer ein Steuergeraet fuer Service 2Fxx.22. Der
 * erste Funktionsparameter bestimmt in welcher Liste nach dem Steuergeraet zu
 * suchen ist (0, 1 oder 2; ein Subsystemindex ist nur bei Liste 1 oder 2
 * zulaessig). Im zweiten Funktionsparameter wird der Suchindex in der Liste
 * spezifiziert (-1 fuer das Steuergeraet selbst).
 */
public class ReadCodingValue2S22 extends EcuComJobKWP2000 implements IReadCodingValue2S22 {

    private static final Log LOG = LogFactory.getLog(ReadCodingValue2S22.class);

    /**
     * Only assigned on a successful read whose length matches. It is not cleared at the start of
     * executeSync, so it keeps the value of the last run that set it, or null.
     */
    private byte[] codingValue;


    /**
     * System-Konstruktor. Dieser Konstruktor darf nicht direkt aufgerufen
     * werden.
     */
    protected ReadCodingValue2S22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Auslesen der Codierwerte fuer ein Steuergeraet fuer Service 2Fxx.22
     */
    @Override
    public void executeSync(int list, int subSystemIndex) { //NOSONAR
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadCodingValue2S22");
            LOG.info("   Argument 'list' = " + list);
            LOG.info("   Argument 'subSystemIndex' = " + subSystemIndex);
        }
        byte[] service22Args;
        byte[] respMsgBytes;
        int lenCod = 0;

        service22Args = new byte[2];

        setJobStatusCode(0);

        // Pruefen der Eingabeparameter
        if (list < 0 || list > 2) {
            setJobStatusCode(5);
            setJobStatus();
            return;
        }
        // List 0 only accepts -1 (the master itself). A subsystem index of 0 or more requires list
        // 1 or 2.
        if (subSystemIndex > -1 && (list != 1 && list != 2)) {
            setJobStatusCode(5);
            setJobStatus();
            return;
        }
        // min. negativ Wert (-1) ist zulaessig
        if (subSystemIndex < -1) {
            // Status 6 marks an index out of range, as opposed to status 5 for an invalid
            // combination.
            setJobStatusCode(6);
            setJobStatus();
            return;
        }
        // List 1 covers 48 subsystems (0 to 47) and list 2 covers 96 (0 to 95), matching the 6-
        // and 12-byte bitmasks of the slave jobs.
        if (list == 1 && subSystemIndex > 47) {
            setJobStatusCode(6);
            setJobStatus();
            return;
        }
        if (list == 2 && subSystemIndex > 95) {
            setJobStatusCode(6);
            setJobStatus();
            return;
        }

        // ***************************************
        // **** Ermitteln der Laenge beginnt *****
        // ***************************************
        // Nur Index -1 (Master) benoetigt eine Laengenabfrage
        if (subSystemIndex == -1) {
            // Abfragen der Laenge des angeforderten Codierwertes
            // des Steuergeraetes
            service22Args[0] = (byte) (0x06); // high byte
            // Identifier 0x0601 asks for the length of the master's coding value. For a slave the
            // length is fixed at 3.
            service22Args[1] = (byte) (0x01); // low byte
            // Erzeugen und Ausfuehren des ReadDataById-Objekts
            ReadDataById readDataById;
            try {
                readDataById = (ReadDataById) getLogicalLink().createEcuComService("ReadDataById");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            readDataById.executeSync(service22Args);
            setJobStatusCode(readDataById.getServiceStatusCode());
            if (readDataById.getServiceStatusCode() == 0) {
                // Laenge auslesen
                respMsgBytes = readDataById.getCollectedResponseMessageBytes();

                if (respMsgBytes == null) {
                    setJobStatusCode(11);
                } else {
                    // The fourth response byte, read unsigned, holds the coding length. For
                    // example, 0x05 gives 5 bytes.
                    lenCod = FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
                    // Status 76 marks a length mismatch, both here and when comparing the data
                    // later.
                    if (lenCod < 3) {
                        // kleinste gueltige Codier-Laenge: 3 Bytes
                        setJobStatusCode(76);
                    }
                }
            }
        } else {
            // Es ist ein Slave
            lenCod = 3;
        }
        // **************************************
        // **** Ermitteln der Laenge beendet ****
        // **************************************

        // **********************************************
        // **** Ermitteln der Codierwerte beginnt *******
        // **********************************************
        if (getJobStatusCode() == 0) {
            // Abfrage des CL/U kodierten Substystems
            if (subSystemIndex == -1) { // Master
                // Identifier 0x0600 returns the master's coding value itself.
                service22Args[0] = (byte) (0x06); // high byte
                service22Args[1] = (byte) (0x00); // low byte
            } else {
                // Bestimmen des SubSysCLU dessen Codierwert abgefragt wird
                int pos;
                // Indices 0 to 47 map to 0x0610 onward, and 48 to 95 map to 0x3610 onward. For
                // example, index 5 gives 0x0615 and index 50 gives 0x3612.
                if (subSystemIndex < 48) {
                    // Index 0-47
                    pos = 0x610 + subSystemIndex;
                } else {
                    // Index 48-95
                    pos = 0x3610 + subSystemIndex - 48;
                }
                // The byte cast keeps only the low 8 bits, so 0x3612 is sent as 0x36, 0x12.
                service22Args[0] = (byte) (pos >> 8); // high byte
                service22Args[1] = (byte) (pos); // low byte
            }
            // Erzeugen und Ausfuehren des ReadDataById-Objekts
            ReadDataById readDataById;
            try {
                readDataById = (ReadDataById) getLogicalLink().createEcuComService("ReadDataById");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                setJobStatusCode(3);
                setJobStatus();
                return;
            }
            readDataById.executeSync(service22Args);
            setJobStatusCode(readDataById.getServiceStatusCode());
            if (readDataById.getServiceStatusCode() == 0) {
                // der Codierwert des gewaehlten Steuergeraetes auslesen
                respMsgBytes = readDataById.getCollectedResponseMessageBytes();

                // A missing response gives status 11 and returns immediately; codingValue is left
                // unchanged.
                if (respMsgBytes == null) {
                    setJobStatusCode(11);
                    setJobStatus();
                    return;
                } else {
                    // Drops the first 3 response bytes. The remainder must be exactly lenCod bytes
                    // long, otherwise status 76 is set and nothing is stored.
                    byte[] databuff = FrameworkUtils.dataerase(respMsgBytes, 0, 3);
                    int length = databuff.length;
                    if (length == lenCod) {
                        this.codingValue = FrameworkUtils.datacopy(databuff, 0, length);
                    } else {
                        setJobStatusCode(76);
                    }
                }
            }
        }
        setJobStatus();
    }

    /**
     * Es muss ein {@link #executeSync(int, int)} Lauf vor dem Abruf
     * dieser Methode ausgewertet worden sein!
     *
     * @return liefert den Codierwert, der ueber die positive Rueckmeldung des
     * Steuergeraets erhalten wurde
     */
    @JobResult
    public byte[] getCodingValue() {
        return this.codingValue;
    }
}
