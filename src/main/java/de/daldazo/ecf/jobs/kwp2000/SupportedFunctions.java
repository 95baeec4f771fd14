package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISupportedFunctions;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ermittelt die vom Steuergeraet unterstuetzten Funktionen und legt sie als Funktionscodes ab.
 * This generic job is used for every variant without a class of its own and maps only the codes
 * that all variant jobs share. The variant jobs override executeSync and fill the same list
 * through addFunctionCode.
 */
public class SupportedFunctions extends EcuComJobKWP2000 implements ISupportedFunctions {

    private static final Log LOG = LogFactory.getLog(SupportedFunctions.class);

    /**
     * Function codes of the last run, in the order they were added.
     */
    private final List<Integer> functionCodes = new ArrayList<Integer>();

    protected SupportedFunctions(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Queries the SupportedFunctions service once and maps the codes it reports to this job's
     * function codes. It also passes the S22 flags, the SAE error table usage and the actuator end
     * code to the logical link.
     */
    public void executeSync() {

        // Log job arguments
        if (JobLogger.isActive()) {
            LOG.info("JOB: SupportedFunctions");
            LOG.info("   No Arguments");
        }

        // Init Result Variables
        initializeDataSupportedFunctions();

        de.daldazo.ecf.services.kwp2000.SupportedFunctions service;
        try {
            service = (de.daldazo.ecf.services.kwp2000.SupportedFunctions) getLogicalLink().createEcuComService("SupportedFunctions");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }
        service.executeSync();

        // --- Process Data ---
        setJobStatusCode(service.getServiceStatusCode());
        int SAEErrorTableUsage = 0;

        // The defaults stay on the link when the service reports an error.
        getLogicalLink().setSaeErrorTableUsage(SAEErrorTableUsage);
        getLogicalLink().setActuatorEndCode(1195);

        if (service.getServiceStatusCode() == 0) {
            addFunctionCode(0x0005);     /*EcuIdentificationAfterSales*/
            addFunctionCode(0x0006);     /*EcuIdentificationEndOfProd */
            int nbr = service.getFunctionCount();
            for (int t = 0; t < nbr; t++) {
                switch (service.getFunctionCode(t)) {
                    case 0x0101:        /* $01  OLS                       */
                        addFunctionCode(0x0004);
                        break;
                    case 0x0102:        /* $01  SAE-Prüfsumme             */
                        addFunctionCode(0x0003);
                        break;
                    case 0x0118:
                        addFunctionCode(0x006D);
                        SAEErrorTableUsage = 1;
                        break;
                }
                // codes 0x0201..0x0215 are passed on with an offset of 10000
                if ((service.getFunctionCode(t) >= 0x0201) && (service.getFunctionCode(t) <= 0x0215)) {
                    addFunctionCode(10000 + service.getFunctionCode(t));
                }
            }
            getLogicalLink().getS22().setService22x114(0, true);
            getLogicalLink().getS22().setService22x115(0);
            getLogicalLink().getS22().setService22x116(0);
            getLogicalLink().getS22().setService22x117(0);
            // 0x0002 is added only when no 0x0118 was reported. With 0x0118, the link switches to
            // table usage 1 and actuator end code 6911.
            if (SAEErrorTableUsage == 0) {
                addFunctionCode(0x0002);    /*Fehlerspeicher */
            }
            getLogicalLink().setSaeErrorTableUsage(SAEErrorTableUsage);
            if (SAEErrorTableUsage == 1) {
                getLogicalLink().setActuatorEndCode(6911);
            }
        }

        // Set the Job Status to OK or the actual ServiceStatusCode in case of an Error
        setJobStatus();
    }

    /**
     * Clears the function codes of an earlier run.
     */
    protected void initializeDataSupportedFunctions() {
        functionCodes.clear();
    }

    /**
     * Appends one function code to the result.
     *
     * @param functionCode function code
     */
    protected void addFunctionCode(int functionCode) {
        functionCodes.add(functionCode);
    }

    /**
     * Anzahl der ermittelten Funktionscodes
     */
    public int getResultSets() {
        return functionCodes.size();
    }

    /**
     * Nummer der Diagnosefunktion, die im Steuergeraet realisiert ist
     */
    @JobResult
    public int getFunctionCode(int index) {
        return functionCodes.get(index);
    }
}
