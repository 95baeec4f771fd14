package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISupportedFunctions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ermittelt die vom Steuergeraet unterstuetzten Funktionen und legt sie als Funktionscodes ab.
 * Used for the WEG, M2B, SCH and ZUS variants: the shared mapping plus the
 * immobiliser and instrument codes.
 */
public class SupportedFunctionsWEG2000 extends SupportedFunctions implements ISupportedFunctions {

    private static final Log LOG = LogFactory.getLog(SupportedFunctionsWEG2000.class);

    /**
     * Whether the instrument code 0x010B is mapped; SupportedFunctionsZST6V01 does not map it.
     */
    private final boolean instrumentCode;

    protected SupportedFunctionsWEG2000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        this(parentLogicalLink, true);
    }

    protected SupportedFunctionsWEG2000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink, boolean instrumentCode)
            throws EcuComException {
        super(parentLogicalLink);
        this.instrumentCode = instrumentCode;
    }

    /**
     * Same flow as the other jobs. A 0x010E anywhere in the list replaces 0x0068/0x0069 with
     * 0x0450/0x0451.
     */
    @Override
    public void executeSync() {

        // Log job arguments
        if (JobLogger.isActive()) {
            LOG.info("JOB: " + getClass().getSimpleName());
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
        boolean WFS2V = false;

        getLogicalLink().setSaeErrorTableUsage(SAEErrorTableUsage);
        getLogicalLink().setActuatorEndCode(1195);

        if (service.getServiceStatusCode() == 0) {
            addFunctionCode(0x0005);     /*EcuIdentificationAfterSales*/
            addFunctionCode(0x0006);     /*EcuIdentificationEndOfProd */
            int nbr = service.getFunctionCount();
            for (int t = 0; t < nbr; t++) {
                if (service.getFunctionCode(t) == 0x010E) {
                    WFS2V = true;
                    addFunctionCode(0x0450);
                    addFunctionCode(0x0451);
                }
            }
            if (!WFS2V) {
                addFunctionCode(0x0068);    /*WegfahrsperreContrAct */
                addFunctionCode(0x0069);    /*WegfahrsperreContrDEAH */
            }
            for (int t = 0; t < nbr; t++) {
                switch (service.getFunctionCode(t)) {
                    case 0x0101:        /* $01  OLS                       */
                        addFunctionCode(0x0004);
                        break;
                    case 0x0102:        /* $01  SAE-Prüfsumme             */
                        addFunctionCode(0x0003);
                        break;
                    case 0x010B:        /* $01  Instrumentenkontrollstand */
                        if (instrumentCode) {
                            addFunctionCode(0x006A);
                        }
                        break;
                    case 0x010C:        /* $01  Wegfahrsperre             */
                        addFunctionCode(0x0452);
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
}
