/*
 * Derives the supported KWP2000 function codes from the codes returned by the SupportedFunctions
 * service, using a single pass with a short mapping. The method creates and runs the service and
 * copies its status into the job status. On status 0 it adds four fixed codes, maps each reported
 * code and the range 0x0201..0x0215, then writes the SAE error table usage, actuator end code and
 * four Service22 flags to the link. The flags are never set in this class, so each S22 setter
 * receives 0.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISupportedFunctions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ermittelt die vom Steuergeraet unterstuetzten Funktionen und legt sie als Funktionscodes ab.
 */
public class SupportedFunctionsMOV2000 extends SupportedFunctions implements ISupportedFunctions {

    private static final Log LOG = LogFactory.getLog(SupportedFunctionsMOV2000.class);

    /**
     * Only forwards the link to the parent constructor, which may throw EcuComException.
     */
    protected SupportedFunctionsMOV2000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync() {

        // Log job arguments
        if (JobLogger.isActive()) {
            LOG.info("JOB: SupportedFunctionsMOV2000");
            LOG.info("   No Arguments");
        }

        // Init Result Variables
        initializeDataSupportedFunctions();

        de.daldazo.ecf.services.kwp2000.SupportedFunctions service;
        // A failed service creation is logged, stored as job status 3, and ends the job before the
        // service is executed.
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
        boolean Service22x114 = false;
        boolean Service22x115 = false;
        boolean Service22x116 = false;
        boolean Service22x117 = false;
        int SAEErrorTableUsage = 0;

        // The defaults are set first, so a non-zero service status leaves usage 0 and actuator end
        // code 1195 on the link.
        getLogicalLink().setSaeErrorTableUsage(SAEErrorTableUsage);
        getLogicalLink().setActuatorEndCode(1195);

        if (service.getServiceStatusCode() == 0) {
            addFunctionCode(0x0005);     /*EcuIdentificationAfterSales*/
            addFunctionCode(0x0006);     /*EcuIdentificationEndOfProd */
            addFunctionCode(0x0010);
            int nbr = service.getFunctionCount();
            // Added before the loop and without any condition, together with 0x0005, 0x0006 and
            // 0x0010.
            addFunctionCode(0x0066);    /* Code 22.01.66 */
            // Each reported code is checked against the switch and then, separately, against the
            // offset range. Codes matching neither add nothing.
            for (int t = 0; t < nbr; t++) {
                switch (service.getFunctionCode(t)) {
                    case 0x0101:        /* $01  OLS                       */
                        addFunctionCode(0x0004);
                        break;
                    case 0x0102:        /* $01  SAE-Prüfsumme             */
                        addFunctionCode(0x0003);
                        break;
                    case 0x0103:        /* $01  Variantencode (VWDCD)     */
                        addFunctionCode(0x000A);
                        break;
                    // 0x0104 yields 0x0007 here with no flag condition.
                    case 0x0104:        /* $01  Service22x114             */
                        addFunctionCode(0x0007);
                        break;
                    case 0x0105:        /* $01  Tannenbaum                */
                        addFunctionCode(0x000B);
                        break;
                    case 0x0106:        /* $01  ServiceStringPart3        */
                        addFunctionCode(0x0008);
                        addFunctionCode(0x000F);
                        break;
                    // 0x0118 adds 0x006D and selects SAE error table usage, which suppresses
                    // 0x0002 and sets end code 6911 below.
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
            getLogicalLink().getS22().setService22x114(Service22x114 ? 1 : 0, true);
            getLogicalLink().getS22().setService22x115(Service22x115 ? 1 : 0);
            getLogicalLink().getS22().setService22x116(Service22x116 ? 1 : 0);
            getLogicalLink().getS22().setService22x117(Service22x117 ? 1 : 0);
            if (SAEErrorTableUsage == 0) {
                addFunctionCode(0x0002);    /*Fehlerspeicher */
            }
            // Replaces the usage default written before the status check, so the link reflects
            // whether 0x0118 was reported.
            getLogicalLink().setSaeErrorTableUsage(SAEErrorTableUsage);
            if (SAEErrorTableUsage == 1) {
                getLogicalLink().setActuatorEndCode(6911);
            }
        }

        // Set the Job Status to OK or the actual ServiceStatusCode in case of an Error
        setJobStatus();
    }
}
