/*
 * Reads the long coding value in one of two ways, chosen by the functions the control unit reports
 * as supported. executeSync clears the inherited result list and runs the SupportedFunctions
 * service. If that succeeds, it scans the reported function codes for 0x114. When the code is
 * found, doItWithService22 reads the gateway component list and stores one entry. Otherwise it
 * falls back to the inherited doItWithService1A, which checks codingType and stores one entry per
 * coding area. The inherited getters then read that shared list by index.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataCodingValueLong;
import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadGatewayComponentListS22;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadCodingValueLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job fuer das zusammenfuegen der einzelnen Bereiche der grossen Codierung.
 */
public class ReadCodingValueLongDID6000 extends ReadCodingValueLong implements IReadCodingValueLong {

    /**
     * This subclass has its own logger, so its messages appear under its own class name.
     */
    private static final Log LOG = LogFactory.getLog(ReadCodingValueLongDID6000.class);

    /**
     * System-Konstruktor. Dieser Konstruktor darf nicht direkt aufgerufen
     * werden.
     */
    protected ReadCodingValueLongDID6000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);

    }

    /**
     * Zusammensetzen der Codierbereiche zum grossen Codierwert.
     */
    @Override
    public void executeSync(int codingType) { // NOSONAR
        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadCodingValueLongDID6000");
            LOG.info("   Argument 'codingType' = " + codingType);
        }
        boolean service22 = false;
        de.daldazo.ecf.services.kwp2000.SupportedFunctions supportedFunctions;

        // The list is cleared first, so a failed run reports 0 result sets instead of the previous
        // run's entries.
        clearDataECUConfiguration();

        try {
            supportedFunctions = (de.daldazo.ecf.services.kwp2000.SupportedFunctions) getLogicalLink()
                    .createEcuComService("SupportedFunctions");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            LOG.error("createEcuComService SupportedFunctions failed");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }

        supportedFunctions.executeSync();
        setJobStatusCode(supportedFunctions.getServiceStatusCode());
        // If the function list cannot be read, neither path runs, the list stays empty and the job
        // keeps that service's status code.
        if (supportedFunctions.getServiceStatusCode() == 0) {
            int count = supportedFunctions.getFunctionCount();

            // Funktionscode 0x114 zeigt Unterstuetzung ueber Service 22 an
            for (int t = 0; t < count; t++) {
                // The scan stops at the first match, so repeated 0x114 codes change nothing.
                if (supportedFunctions.getFunctionCode(t) == 0x114) {
                    service22 = true;
                    break;
                }
            }
            if (service22) {
                // codingType is not checked on this path: doItWithService22 does not use it and
                // always records coding type 0x10.
                doItWithService22(codingType);
            } else {
                // On the inherited path, a codingType other than 0, 0x10 or 0x30 to 0x3F sets
                // status 5 before any read.
                doItWithService1A(codingType);
            }
        }
        setJobStatus();
    }

    private void doItWithService22(int codingType) { // NOSONAR
        DataCodingValueLong dataSet;
        ReadGatewayComponentListS22 readGWCL;
        int statusCode;
        try {
            readGWCL = (ReadGatewayComponentListS22) getLogicalLink().createEcuComService("ReadGatewayComponentListS22");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            // After this early return, executeSync calls setJobStatus again at its end with the
            // same status 3.
            setJobStatus();
            return;
        }
        // Ausführen
        readGWCL.executeSync();
        // Statuscode holen
        statusCode = readGWCL.getServiceStatusCode();
        setJobStatusCode(statusCode);

        // A successful read adds exactly one entry, so getResultSets returns 1 on this path.
        if (statusCode == 0) {
            dataSet = new DataCodingValueLong();
            // The fingerprint and program version are fixed values. Only the coding value comes
            // from the service response.
            dataSet.setFingerprint(new Fingerprint2000("9999999999999"));
            dataSet.setProgramVersion("0000");
            dataSet.setCodingType(0x10);
            dataSet.setCodingValue(readGWCL.getCodingValues());
            addToDataECUConfiguration(dataSet);
        }
    }
}
