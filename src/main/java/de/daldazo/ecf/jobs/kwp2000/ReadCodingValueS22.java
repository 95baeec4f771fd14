/*
 * Reads a coding value from the control unit with service 22, either for a subsystem index from 0
 * to 47 or, with -1, for the current coding value. For -1 it sends two requests through separate
 * ReadDataById services: the first (06 01) gets the number of coding bytes, and the second (06 00)
 * gets the bytes themselves. A subsystem read sends one request, 06 plus 0x10 + index, and expects
 * exactly three bytes. The job status code carries each step's result, and a step runs only while
 * that code is still 0. getCodingValue returns the bytes kept by the last successful run.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadCodingValueS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Liest den Codierwert einer KWP Subfunktion der Service-Funktion 22 Wertequelle gibt die internen
 * Daten-Identifier an (1 Byte). Der Identifier darf eine maximale L채nge von 47 haben.
 *
 */
public class ReadCodingValueS22 extends EcuComJobKWP2000 implements IReadCodingValueS22 {
    private static final Log LOG = LogFactory.getLog(ReadCodingValueS22.class);
    /**
     * Set only when the payload length matches the expected length, so a failed run leaves the
     * earlier value (or null) in place.
     */
    private byte[] codingValue;


    protected ReadCodingValueS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
            throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync(int subSystemIndex) {
        if(JobLogger.isActive()) {
            LOG.info("JOB: ReadCodingValueS22");
            LOG.info("   Argument 'subSystemIndex' = " + subSystemIndex);
        }

        // The first request byte is 0x06 on every path below; the second byte picks what is read.
        byte service22Args[] = new byte[2];
        ReadDataById readDataById;
        byte[] respMsgBytes;
        byte[] databuff;
        int lenCod = 0x00;

        setJobStatusCode(0); // Status loeschen

        // Accepted range is -1 to 47. -1 reads the current coding value, whose length is asked for
        // first, and 0 to 47 address a subsystem directly; anything else ends with status 5 before
        // any request is sent.
        if ((subSystemIndex < -1) || (subSystemIndex > 47)) {
            setJobStatusCode(5);
            setJobStatus();
            return;
        }

        // L채nge vom aktuellen Codierwert ermitteln
        if (subSystemIndex == -1) {
            // Service22: Request => 06 01 Response => 61 00 06 01 xx ...
            service22Args[0] = (byte) 0x06;
            service22Args[1] = (byte) 0x01;

            try {
                readDataById = (ReadDataById) getLogicalLink().createEcuComService("ReadDataById");
            } catch (EcuComException ex) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
                LOG.error("Code = <" + ex.getEcfErrorCode() + ">" + " Beschreibung = <"
                        + ex.getEcfErrorCodeDescription() + ">");

                setJobStatusCode(3);
                setJobStatus();
                return;
            }

            readDataById.executeSync(service22Args);
            // The service status becomes the job status, so a non-zero result here also skips the
            // second request.
            setJobStatusCode(readDataById.getServiceStatusCode());
            if (readDataById.getServiceStatusCode() == 0) {
                respMsgBytes = readDataById.getCollectedResponseMessageBytes();
                if (respMsgBytes == null) {
                    // es wird eine Antwort erwartet und das
                    // ResponseArray darf nicht leer sein!
                    setJobStatusCode(11);
                } else {
                    // Anzahl der Codierbytes
                    lenCod = FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);

                    if (lenCod < 0x03) {
                        // Laenge vom Codierwert kleiner als 3 Bytes
                        setJobStatusCode(76);
                    }
                }
            }
        } else {
            // Subsystem reads skip the length request and expect a fixed three coding bytes.
            lenCod = 0x03;
        }

        // Reached with 0 only if the argument was valid, the length request (if any) succeeded and
        // the reported length was at least 3.
        if (getJobStatusCode() == 0) {

            // Service22: Request => 06 xx Response => 61 xx 06 xx xx ...
            if (subSystemIndex == -1) {
                service22Args[0] = (byte) 0x06;
                service22Args[1] = (byte) 0x00;
            } else {
                service22Args[0] = (byte) 0x06;
                // The subsystem index is added to 0x10, so index 5 sends 06 15 and index 47 sends
                // 06 3F.
                service22Args[1] = (byte) (0x10 + subSystemIndex);
            }

            try {
                readDataById = (ReadDataById) getLogicalLink().createEcuComService("ReadDataById");
            } catch (EcuComException ex) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
                LOG.error("Code = <" + ex.getEcfErrorCode() + ">" + " Beschreibung = <"
                        + ex.getEcfErrorCodeDescription() + ">");

                setJobStatusCode(3);
                setJobStatus();
                return;
            }
            readDataById.executeSync(service22Args);
            setJobStatusCode(readDataById.getServiceStatusCode());

            if (readDataById.getServiceStatusCode() == 0) {
                respMsgBytes = readDataById.getCollectedResponseMessageBytes();

                if (respMsgBytes == null) {
                    // es wird eine Antwort erwartet und das
                    // ResponseArray darf nicht leer sein!
                    setJobStatusCode(11);
                } else {

                    // Bytes mit den Hilfsdaten entfernen (3)
                    databuff = FrameworkUtils.dataerase(respMsgBytes, 0, 0x03);

                    int length = databuff.length;

                    // A payload that is shorter or longer than lenCod gives status 76, and
                    // codingValue keeps its earlier content.
                    if (length == lenCod) {
                        codingValue = FrameworkUtils.datacopy(databuff, 0x00, length);
                    } else {
                        // Daten sind ungueltig
                        setJobStatusCode(76);
                    }
                }
            }
        }
        // Every path that did not return early ends here and reports whatever status the steps
        // above left.
        setJobStatus();
    }

    @JobResult
    @Override
    public byte[] getCodingValue() {
        return this.codingValue;
    }
}
