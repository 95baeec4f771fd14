/*
 * Derives the supported KWP2000 function codes from the SupportedFunctions service reply. A
 * separate first pass handles only 0x010E, so its result decides the 0x0068/0x0069 pair before the
 * fixed codes are added. The method creates and runs the service and copies its status into the
 * job status. Only on status 0 does it add the fixed codes, map each reported code in a second
 * pass, offset the range 0x0201..0x0215 by 10000, and write the SAE error table usage, actuator
 * end code and Service22 flags to the link. The Service22 flags stay false, so each S22 setter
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

public class SupportedFunctionsMOV2BUG extends SupportedFunctions implements ISupportedFunctions {

    private static final Log LOG = LogFactory.getLog(SupportedFunctionsMOV2BUG.class);

    /**
     * Only forwards the link to the parent constructor, which may throw EcuComException.
     */
    protected SupportedFunctionsMOV2BUG(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync() {

        // Log job arguments
        if (JobLogger.isActive()) {
            LOG.info("JOB: SupportedFunctionsMOV2BUG");
            LOG.info("   No Arguments");
        }

        // Init Result Variables
        initializeDataSupportedFunctions();

        de.daldazo.ecf.services.kwp2000.SupportedFunctions service;
        // A failed service creation is logged with its ECF code and description, stored as job
        // status 3, and ends the job before the service is executed.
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
        boolean WFS2V = false;

        // The defaults are written before the status check, so a non-zero service status leaves
        // usage 0 and actuator end code 1195 on the link.
        getLogicalLink().setSaeErrorTableUsage(SAEErrorTableUsage);
        getLogicalLink().setActuatorEndCode(1195);

        if (service.getServiceStatusCode() == 0) {
            int nbr = service.getFunctionCount();
            // The first pass looks only for 0x010E. It adds 0x0450 and 0x0451 and sets WFS2V,
            // which must be known over the whole list before the check below.
            for (int t = 0; t < nbr; t++) {
                switch (service.getFunctionCode(t)) {
                    case 0x010E:
                        WFS2V = true;
                        addFunctionCode(0x0450);
                        addFunctionCode(0x0451);
                        break;
                }
            }
            // If 0x010E is absent from the whole list, this pair is added instead. For example,
            // the list [0x0101, 0x0102] yields 0x0068 and 0x0069 here.
            if (!WFS2V) {
                addFunctionCode(0x0068);    /*WegfahrsperreContrAct */
                addFunctionCode(0x0069);    /*WegfahrsperreContrDEAH */
            }

            // These fixed codes are added on every successful run, after the 0x010E result and
            // before the per-code mapping, and do not depend on the reply.
            addFunctionCode(0x0005);     /*EcuIdentificationAfterSales*/
            addFunctionCode(0x0006);     /*EcuIdentificationEndOfProd */
            addFunctionCode(0x0065);    /* Code 22.01.65 */
            addFunctionCode(0x0010);
            addFunctionCode(0x0096);    /* Code 22.01.96 */
            addFunctionCode(0x0066);    /* Code 22.01.66 */
            addFunctionCode(0x0066);    /* Code 22.01.66 */
            // The second pass maps each reported code. 0x010E has no case here, so it contributes
            // only through the first pass.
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
                    // 0x0104 always yields 0x0007 here, since no flag is checked.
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
                    case 0x0107:        /* $01  EngineIdentification      */
                        addFunctionCode(0x0067);
                        break;
                    case 0x0108:        /* $01  EngineType                */
                        addFunctionCode(0x006B);
                        addFunctionCode(0x006C);
                        break;
                    case 0x010A:        /* $01  Auslieferstand            */
                        addFunctionCode(0x03F2);
                        break;
                    case 0x010B:        /* $01  Instrumentenkontrollstand */
                        addFunctionCode(0x006A);
                        break;
                    case 0x010C:        /* $01  Wegfahrsperre             */
                        addFunctionCode(0x0452);
                        break;
                    case 0x010F:        /* $01  FirstIdleReference        */
                        addFunctionCode(0x03F0);
                        addFunctionCode(0x03F7);
                        break;
                    case 0x0110:        /* $01  KonfigurationSCO          */
                        addFunctionCode(0x03EB);
                        break;
                    case 0x0111:        /* $01  EcuCurentData             */
                        addFunctionCode(0x044F);
                        break;
                    case 0x0112:
                        addFunctionCode(0x03EC);
                        break;
                    case 0x0113:        /* $01  PaketausstattungPU        */
                        addFunctionCode(0x07DA);
                        break;
                    // 0x0118 adds 0x006D and sets usage 1, which later removes 0x0002 and switches
                    // the end code from 1195 to 6911.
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
                addFunctionCode(0x0002);    /*Fehlerspeicher  */
            }
            // Replaces the usage default written before the status check.
            getLogicalLink().setSaeErrorTableUsage(SAEErrorTableUsage);
            if (SAEErrorTableUsage == 1) {
                getLogicalLink().setActuatorEndCode(6911);
            }
        }

        // Set the Job Status to OK or the actual ServiceStatusCode in case of an Error
        setJobStatus();
    }
}
