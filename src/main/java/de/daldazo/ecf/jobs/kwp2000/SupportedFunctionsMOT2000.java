/*
 * Builds the list of function codes that a KWP2000 job reports as supported, from the raw codes
 * returned by the SupportedFunctions service, and writes the settings derived from them onto the
 * logical link. The single method creates and runs the service, copies its status into the job
 * status, and maps the raw codes only when that status is 0. The mapping takes two passes: the
 * first sets flags, and the second adds per-code results, some of which depend on those flags. On
 * the link it writes the SAE error table usage, the actuator end code and four Service22 flags on
 * the S22 object. Both return paths end with setJobStatus.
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
public class SupportedFunctionsMOT2000 extends SupportedFunctions implements ISupportedFunctions {
    private static final Log LOG = LogFactory.getLog(SupportedFunctionsMOT2000.class);

    /**
     * Only forwards the KWP2000 link to the parent constructor, which may throw EcuComException;
     * being protected, it is reachable from this package and from subclasses.
     */
    protected SupportedFunctionsMOT2000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Runs synchronously and returns nothing. The outcome is the codes added through
     * addFunctionCode, the job status and the link settings.
     */
    @Override
    public void executeSync() {

        // Log job arguments
        if (JobLogger.isActive()) {
            LOG.info("JOB: SupportedFunctionsMOT2000");
            LOG.info("   No Arguments");
        }

        // Init Result Variables
        initializeDataSupportedFunctions();

        de.daldazo.ecf.services.kwp2000.SupportedFunctions service;
        // The service is looked up by name on the link and cast to the KWP2000 service type. A
        // creation failure is logged with its ECF code and description, stored as job status 3,
        // and ends the job before any service is executed.
        try {
            service = (de.daldazo.ecf.services.kwp2000.SupportedFunctions) getLogicalLink().createEcuComService("SupportedFunctions");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            setJobStatusCode(3);
            setJobStatus();
            return;
        }
        // Blocks until the service finishes, and its status code then decides whether any codes
        // are mapped below.
        service.executeSync();

        // --- Process Data ---
        setJobStatusCode(service.getServiceStatusCode());
        // These flags are collected in the first pass and must all be final before the second
        // pass, because 0x0104 is skipped there when Service22x114 is set.
        boolean Service22x114 = false;
        boolean Service22x115 = false;
        boolean Service22x116 = false;
        boolean Service22x117 = false;
        int SAEErrorTableUsage = 0;
        boolean WFS2V = false;

        // The link defaults are written before the status check, so a failed service still leaves
        // usage 0 and actuator end code 1195 on the link. They are replaced only at the end of a
        // run whose service status is 0.
        getLogicalLink().setSaeErrorTableUsage(SAEErrorTableUsage);
        getLogicalLink().setActuatorEndCode(1195);

        if (service.getServiceStatusCode() == 0) {
            // These five codes are added on every successful run, whatever the service reported.
            addFunctionCode(0x0005);     /*EcuIdentificationAfterSales*/
            addFunctionCode(0x0006);     /*EcuIdentificationEndOfProd */
            addFunctionCode(0x0010);
            addFunctionCode(0x012D);     /*Write without Check Sum */
            addFunctionCode(0x012E);     /*Write with Check Sum    */
            int nbr = service.getFunctionCount();
            // The first pass handles only the flag-setting codes. 0x0115 sets its flag without
            // adding any code.
            for (int t = 0; t < nbr; t++) {
                switch (service.getFunctionCode(t)) {
                    case 0x010E:
                        WFS2V = true;
                        addFunctionCode(0x0450);
                        addFunctionCode(0x0451);
                        break;
                    case 0x0114:        /*Service22x114           */
                        Service22x114 = true;
                        addFunctionCode(0x00C9);
                        addFunctionCode(0x00CB);
                        addFunctionCode(0x00CC);
                        break;
                    case 0x0115:        /*Service22x115           */
                        Service22x115 = true;
                        break;
                    case 0x0116:        /*Service22x116           */
                        Service22x116 = true;
                        addFunctionCode(0x0097);
                        addFunctionCode(0x0098);
                        addFunctionCode(0x0099);
                        break;
                    case 0x0117:        /*Service22x117           */
                        Service22x117 = true;
                        addFunctionCode(0x009A);
                        addFunctionCode(0x009B);
                        break;
                }
            }
            // This is decided after the whole first pass. If 0x010E was present, 0x0450 and 0x0451
            // were added and 0x0068 and 0x0069 are left out; otherwise only 0x0068 and 0x0069 are
            // added.
            if (!WFS2V) {
                addFunctionCode(0x0068);    /*WegfahrsperreContrAct */
                addFunctionCode(0x0069);    /*WegfahrsperreContrDEAH */
            }
            // Without 0x0114 the three 22.01 codes are added. With it, the two 22.04 codes are
            // added instead, next to 0x00C9, 0x00CB and 0x00CC from the first pass.
            if (!Service22x114) {
                addFunctionCode(0x0065);    /* Code 22.01.65 */
                addFunctionCode(0x0096);    /* Code 22.01.96 */
                addFunctionCode(0x0066);    /* Code 22.01.66 */
            } else {
                addFunctionCode(0x047E);    /* Code 22.04.7E */
                addFunctionCode(0x044E);    /* Code 22.04.4E */
            }
            // The second pass over the same codes relies on the final Service22x114. For the list
            // [0x0104, 0x0114], a single pass would add 0x0007 before the flag was set; here
            // 0x0007 is skipped.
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
                    case 0x0104:        /* $01  Service22x114             */
                        if (Service22x114 == true) break;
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
                    case 0x0118:
                        addFunctionCode(0x006D);
                        // 0x0118 switches to SAE error table usage, which later drops 0x0002 and
                        // changes the actuator end code.
                        SAEErrorTableUsage = 1;
                        break;
                    case 0x0300:        /* $01  ApplicationSoftwareID     */
                        addFunctionCode(0x006E);
                        break;
                }
                // codes 0x0201..0x0215 are passed on with an offset of 10000
                if ((service.getFunctionCode(t) >= 0x0201) && (service.getFunctionCode(t) <= 0x0215)) {
                    addFunctionCode(10000 + service.getFunctionCode(t));
                }
            }
            // The flags are passed to the S22 object as 1 or 0, and only the 22x114 setter takes
            // the extra true argument.
            getLogicalLink().getS22().setService22x114(Service22x114 ? 1 : 0, true);
            getLogicalLink().getS22().setService22x115(Service22x115 ? 1 : 0);
            getLogicalLink().getS22().setService22x116(Service22x116 ? 1 : 0);
            getLogicalLink().getS22().setService22x117(Service22x117 ? 1 : 0);
            // 0x0002 and SAE table usage exclude each other, so a list containing 0x0118 yields
            // 0x006D and no 0x0002.
            if (SAEErrorTableUsage == 0) {
                addFunctionCode(0x0002);    /*Fehlerspeicher */
            }
            // Overwrites the usage default written before the status check. 6911 replaces 1195
            // only when usage is 1.
            getLogicalLink().setSaeErrorTableUsage(SAEErrorTableUsage);
            if (SAEErrorTableUsage == 1) {
                getLogicalLink().setActuatorEndCode(6911);
            }
        }

        // Set the Job Status to OK or the actual ServiceStatusCode in case of an Error
        setJobStatus();
    }
}
