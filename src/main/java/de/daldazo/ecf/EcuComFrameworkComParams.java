package de.daldazo.ecf;

import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Klasse, die sich um die Verwaltung von ComParams kuemmert.
 *
 */
public class EcuComFrameworkComParams {

    /**
     * Checks names and values against the project's link names and ComParamsDefault before storing
     * overrides in Common. Reads either ODX defaults, the live values of a communicating link, or
     * the stored overrides.
     */
    private static final Log LOG = LogFactory.getLog(EcuComFrameworkComParams.class);

    /**
     * Verwaltet das Wissen ueber die ComParams der LogicalLinks.
     */
    private final ComParamsDefault comParamsDefault;

    /**
     * Standardkonstruktor.
     * @param server
     */
    protected EcuComFrameworkComParams(final IEcuComMcdServer server) {
        // Each instance gets its own ComParamsDefault bound to the given server.
        comParamsDefault = new ComParamsDefault(server);
    }

    protected void resetComParamsMap() {
        // Only affects ComParamsDefault. The overrides stored in Common are kept.
        comParamsDefault.resetComParamsMap();
    }
    
    /**
     * Ueberschreibt den Parameter eines ComParams beim ersten Open. <b>Achtung:</b> Muss zwingend vor dem Open gesetzt
     * werden, da sonst nicht mehr gueltig.
     * 
     * @param logicalLinkName
     *            Name des LogicalLink.
     * @param comParamName
     *            Name des ComParam.
     * @param comParamValue
     *            Neuer Werte des ComParam.
     *
     * @throws IllegalArgumentException 
     *          Wird je nach Fehler geworfen
     */
    protected void setComParam(final String logicalLinkName, final List<String> llNames, final String comParamName, final String comParamValue) {
        // The link name is checked first, then the value. The value is stored only after both
        // checks pass; a failure throws IllegalArgumentException and stores nothing.
        LOG.info("++ComParam logicalLink: " + logicalLinkName + " comParamName/comParamValue: " + comParamName + "/"
                + comParamValue);

        if (!isLogicalLinkAvailable(logicalLinkName, llNames)) {
            LOG.error("Kein sinnvoller Name fuer den LL oder LL nicht im Projekt enthalten: " + logicalLinkName);
            throw new IllegalArgumentException("LL nicht im Projekt enthalten.");
        }
        if (!comParamsDefault.checkComParam(logicalLinkName, comParamName, comParamValue)) {
            LOG.error("setComParam " + comParamName + " = <" + comParamValue + "> failed for LL '" + logicalLinkName
                    + "' ");
            throw new IllegalArgumentException("ComParam konnte nicht gesetzt werden.");
        }
        LOG.warn("Der Parameter: " + comParamName);
    	// Replaces any earlier stored value for this ComParam on this link.
    	Common.createTempComParam(logicalLinkName, comParamName, comParamValue);
    }

    /**
     * Loescht einen in der Liste gespeicherten ComParams. <b>Achtung:</b> Das Setzen eines ComParams in der Liste ist
     * nicht zwingend notwendig.
     * 
     * @param logicalLinkName
     *            Name des LogicalLink.
     * @param comParamName
     *            Name des ComParam.
     */
    protected void resetComParam(final String logicalLinkName, final String comParamName) {
        LOG.info("++ComParam logicalLink: " + logicalLinkName + " comParamName: " + comParamName);
        // No check against the project's link names. An unknown link or ComParam is a silent
        // no-op.
        Common.resetComParam(logicalLinkName, comParamName);
    }

    /**
     * Loescht alle in der Liste gespeicherten ComParams eines Logicallinks. <b>Achtung:</b> Das Setzen eines ComParams
     * in der Liste ist nicht zwingend notwendig.
     *
     * @param logicalLinkName
     *            Name des LogicalLink.
     */
    protected void resetComParams(final String logicalLinkName) {
        LOG.info("++ComParam logicalLink: " + logicalLinkName);
        Common.resetComParams(logicalLinkName);
    }

    /**
     * Loescht alle in der Liste gespeicherten ComParams aller Logicallinks. <b>Achtung:</b> Das Setzen eines ComParams
     * in der Liste ist nicht zwingend notwendig.
     */
    protected void resetAllComParams() {
        LOG.info("Alle gesetzten ComParams zuruecksetzen.");
        Common.resetAllComParams();
    }

    /**
     * Liefert den Default-Wert fuer einen ComParam im ODX-File.
     * 
     * @param logicalLinkName
     *            Name des LogicalLink.
     * @param comParamName
     *            Name des ComParam.
     * 
     * @return Wert des ComParam im ODX bzw. leerer String, wenn kein Wert vorhanden.
     * @throws IllegalArgumentException 
     */
    protected String getComParamDefault(final String logicalLinkName, final List<String> llNames,
            final String comParamName) {
        LOG.info("LL: " + logicalLinkName + " Abfrage ODX-Wert fuer ComParam: " + comParamName);
        // The time logged includes the checks below as well as the ODX lookup.
        final long startTime = System.currentTimeMillis();
        // Stays "" when ComParamsDefault returns no value object.
        String retVal = "";

        if (!isLogicalLinkAvailable(logicalLinkName, llNames)) {
            LOG.error("Kein sinnvoller Name fuer den LL oder LL nicht im Projekt enthalten: " + logicalLinkName);
            throw new IllegalArgumentException("LL nicht im Projekt enthalten");
        }
        // Null or empty names are rejected before ComParamsDefault is asked.
        if (comParamName == null || comParamName.length() == 0) {
            LOG.error(comParamName + " failed.");
            throw new IllegalArgumentException("Fehlerhafter ComParam übergeben.");
        }
        if (!comParamsDefault.isComParamAvailable(logicalLinkName, comParamName)) {
            LOG.error(comParamName + " nicht im aktuellen Logicallink " + logicalLinkName + " enthalten.");
            throw new IllegalArgumentException("ComParam für aktuellen LogicalLink nicht verfügbar.");
        }
        final IEcuComDiagValueReadOnly iEcuComDiagValueReadOnly 
        = comParamsDefault.getComParamValueDefault(logicalLinkName, comParamName);
        if (iEcuComDiagValueReadOnly != null) {
            retVal = iEcuComDiagValueReadOnly.getValueAsString();
        }
        LOG.info(logicalLinkName + ": " + comParamName + "/" + retVal + " in  "
                + (System.currentTimeMillis() - startTime) + " ms");
        return retVal;
    }
    
    /**
     * Liefert die Default-Werte aller ComParams eines Logicallinks im ODX-File.
     * 
     * @param logicalLinkName
     *            Name des LogicalLink.
     * @return Map von ComParams [String,String].
     * @throws IllegalArgumentException 
     */

    protected Map<String, String> getComParamsDefault(final String logicalLinkName, final List<String> llNames) {
        LOG.info("LL: " + logicalLinkName + " Abfrage der ODX-Werte ");
        final long startTime = System.currentTimeMillis();
        String value = null;
      
        if (!isLogicalLinkAvailable(logicalLinkName, llNames)) {
        	LOG.error("Kein sinnvoller Name fuer den LL oder LL nicht im Projekt enthalten: " + logicalLinkName);
        	throw new IllegalArgumentException("LL nicht im Projekt enthalten.");
        }

        final Map<String, IEcuComDiagValueReadOnly> iEcuComDiagValueReadOnlyMap;
        iEcuComDiagValueReadOnlyMap = comParamsDefault.getComParamValuesDefault(logicalLinkName);
        final Map<String, String> retVal = new HashMap<>();
        IEcuComDiagValueReadOnly iEcuComDiagValueReadOnly = null;
        // A null map from ComParamsDefault gives an empty result instead of an exception.
        if (iEcuComDiagValueReadOnlyMap != null) {
            for (final String key : iEcuComDiagValueReadOnlyMap.keySet()) {
                iEcuComDiagValueReadOnly = iEcuComDiagValueReadOnlyMap.get(key);
                value = null;
                value = iEcuComDiagValueReadOnly.getValueAsString();
                retVal.put(key, value);
            }
        }
        LOG.info("LL: " + logicalLinkName + " Abfrage der ODX-Werte in  " + (System.currentTimeMillis() - startTime)
                + " ms");
        return retVal;
    }

    /**
     * Liefert den aktuellen Wert fuer einen ComParam eines LogicalLink. <br>
     * Fragt den ComParam nur beim LogicalLink ab, <b>nicht</b> in der Liste der gesetzten ComParams.
     * 
     * @param logicalLinkName
     *            Name des LogicalLink.
     * @param comParamName
     *            Name des ComParam.
     * @return Wert des ComParam bzw. leerer String, wenn kein Wert vorhanden.
     * @throws IllegalArgumentException 
     */
    protected String getComParam(final String logicalLinkName, final List<String> llNames, final String comParamName) {
        // Returned as "" when the link returns no value object for the ComParam.
        String comParamStringValue = "";
        // Pruefe Eingangsparameter
        if (!isLogicalLinkAvailable(logicalLinkName, llNames)) {
            LOG.error("Kein sinnvoller Name fuer den LL oder LL nicht im Projekt enthalten: " + logicalLinkName);
            throw new IllegalArgumentException("LL nicht im Projekt enthalten.");
        }
        if (comParamName == null || comParamName.length() == 0) {
            LOG.error(comParamName + " failed. ");
            throw new IllegalArgumentException("Fehlerhafter ComParam übergeben.");
        }

        if (!comParamsDefault.isComParamAvailable(logicalLinkName, comParamName)) {
            LOG.error(comParamName + " - Name nicht im aktuellen Logicallink " + logicalLinkName + " enthalten.");
            throw new IllegalArgumentException("ComParam für aktuellen LogicalLink nicht verfügbar.");
        }

        // The time is taken after the checks, so only the query on the link is measured.
        final long startTime = System.currentTimeMillis();
        // Hole Werte vom LogicalLink:
        final IManagedLogicalLink managedLink = Common.getOpenLogicalLink(logicalLinkName);
        if (managedLink != null && managedLink.isCommunicating()) {
            final IAbstractEcuComDiagLogicalLink logicalLink = managedLink.getLogicalLink();
            if (logicalLink != null && logicalLink.isCommunicating()) {
                final IEcuComDiagValueReadOnly comParamValue = logicalLink.getComParamValue(comParamName);
                if (comParamValue != null) {
                    comParamStringValue = comParamValue.getValueAsString();
                }
                LOG.info(logicalLinkName + ": " + comParamName + "/" + comParamStringValue + " in  "
                        + (System.currentTimeMillis() - startTime) + " ms");
            } else {
                LOG.error("Der LogicalLink '" + logicalLinkName + "' ist nicht im Zustand COMMUNICATION.");
                // The method declares no throws clause, so EcuComProgramViolationException must be
                // unchecked and reaches callers without a catch.
                throw new EcuComProgramViolationException("Der LogicalLink ist nicht im Zustand COMMUNICATION.",
                        2004);
            }
        } else {
            LOG.error("Der LogicalLink '" + logicalLinkName + "' ist nicht im Zustand COMMUNICATION.");
            throw new EcuComProgramViolationException("Der LogicalLink ist nicht im Zustand COMMUNICATION.",
                    2004);
        }
        return comParamStringValue;
    }

    /**
     * prüft, ob der übergebene LL-Name sinnvoll ist.
     * 
     * @param logicalLinkName
     * @param llNames
     * @return true, wenn der Name nicht leer und im Projekt enthalten ist
     */
    private static boolean isLogicalLinkAvailable(final String logicalLinkName, final List<String> llNames) {
        boolean retVal = true;
        // Both checks always run, so a bad name can log two errors before false is returned.
        if (logicalLinkName == null || logicalLinkName.length() == 0) {
            LOG.error("Kein sinnvoller Wert fuer logicalLinkName. ");
            retVal = false;
        }
        // Exact, case-sensitive match via equals. An empty name fails even if "" is listed,
        // because of the check above.
        if (!llNames.contains(logicalLinkName)) {
            LOG.error(logicalLinkName + " - Name nicht im aktuellen Projekt enthalten. ");
            retVal = false;
        }
        return retVal;
    }

    /**
     * Liefert das Comparam-Werte Array. <br>
     * Fragt die ComParams nur vom LogicalLink ab.
     * 
     * @param logicalLinkName
     *            Name des LogicalLink.
     * @return Werte der ComParams.
     * @throws IllegalArgumentException 
     */
    protected Map<String, String> getComParams(final String logicalLinkName, final List<String> llNames) {
        // Pruefe Eingangsparameter
        if (!isLogicalLinkAvailable(logicalLinkName, llNames)) {
            LOG.error("Kein sinnvoller Name fuer den LL oder LL nicht im Projekt enthalten: " + logicalLinkName);
            throw new IllegalArgumentException("LL nicht im Projekt enthalten.");
        }

        final long startTime = System.currentTimeMillis();
        // Hole Werte vom LogicalLink:
        final IManagedLogicalLink managedLink = Common.getOpenLogicalLink(logicalLinkName);
        // Same state rule as getComParam: either level not communicating throws with code 2004.
        if (managedLink != null && managedLink.isCommunicating()) {
            final IAbstractEcuComDiagLogicalLink abstractEcuComDiagLogicalLink = managedLink.getLogicalLink();
            if (abstractEcuComDiagLogicalLink != null && abstractEcuComDiagLogicalLink.isCommunicating()) {
                final Map<String, IEcuComDiagValueReadOnly> iEcuComDiagValueReadOnlyMap = 
                		abstractEcuComDiagLogicalLink.getComParamValues();
                final Map<String, String> retVal = new HashMap<>();
                IEcuComDiagValueReadOnly iEcuComDiagValueReadOnly = null;
                // A null value map gives an empty result.
                if (iEcuComDiagValueReadOnlyMap != null) {
                    for (final String key : iEcuComDiagValueReadOnlyMap.keySet()) {
                        String value = null;
                        iEcuComDiagValueReadOnly = iEcuComDiagValueReadOnlyMap.get(key);
                        value = iEcuComDiagValueReadOnly.getValueAsString();
                        retVal.put(key, value);
                    }
                }
                LOG.info("LL: " + logicalLinkName + "Abfrage Aktive Parameter in  "
                        + (System.currentTimeMillis() - startTime) + " ms");
                return retVal;
            } else {
                LOG.error("Der LogicalLink '" + logicalLinkName + "' ist nicht im Zustand COMMUNICATION.");
                throw new EcuComProgramViolationException("Der LogicalLink ist nicht im Zustand COMMUNICATION.",
                        2004);
            }
        } else {
            LOG.error("Der LogicalLink '" + logicalLinkName + "' ist nicht im Zustand COMMUNICATION.");
            throw new EcuComProgramViolationException("Der LogicalLink ist nicht im Zustand COMMUNICATION.",
                    2004);
        }
    }

    /**
     * Liefert den aktuellen Wert fuer einen der ComParam, die in der Liste gespeichert sind. <br>
     * Fragt den ComParam des LogicalLink nicht ab.
     * 
     * @param logicalLinkName
     *            Name des LogicalLink.
     * @param comParamName
     *            Name des ComParam.
     * @return Wert des ComParam bzw. null, wenn nicht gesetzt.
     */
    protected String getComParamConfig(final String logicalLinkName, final String comParamName) {
        // Reads only the stored overrides without any name check. Returns null when none is
        // stored.
        final String retVal = Common.getComParam(logicalLinkName, comParamName);
        LOG.info(logicalLinkName + ": " + comParamName + "/" + retVal);
        return retVal;
    }

    /**
     * Liefert die ComParams, die in der Liste gespeichert sind. <br>
     * Fragt den ComParam des LogicalLink nicht ab.
     * 
     * @param logicalLinkName
     *            Name des LogicalLink.
     * @return Kopie der gespeicherten ComParams.
     * @throws EcuComException
     */
    protected Map<String, String> getComParamsConfig(final String logicalLinkName) throws EcuComException {
        // Copy, so changes by the caller do not affect the stored ComParams.
        return Common.getComParams(logicalLinkName);
    }

    /**
     * Ueberschreibt den Parameter der ComParams beim ersten Open. <b>Achtung:</b> Muss zwingend vor dem Open gesetzt
     * werden, da sonst nicht mehr gueltig.
     * 
     * @param logicalLinkName
     *            Name des LogicalLink.
     * @param comParams
     *            ComParams [String, String].
     *
     * @throws IllegalArgumentException 
     */
    protected void setComParams(final String logicalLinkName, final List<String> llNames,
            final Map<String, String> comParams) {
        LOG.info("++ComParam logicalLink: " + logicalLinkName);
        if (!isLogicalLinkAvailable(logicalLinkName, llNames)) {
            LOG.error("Kein sinnvoller Name fuer den LL oder LL nicht im Projekt enthalten: " + logicalLinkName);
            throw new IllegalArgumentException("LL nicht im Projekt enthalten.");
        }

        // Every entry is checked before anything is stored. If one fails, none of the map is
        // applied.
        for (final String comParamName : comParams.keySet()) {
            final String comParamValue = comParams.get(comParamName);
            LOG.info("++ComParam logicalLink: " + logicalLinkName + " comParamName/comParamValue: " + comParamName + "/"
                    + comParamValue);

            if (!comParamsDefault.checkComParam(logicalLinkName, comParamName, comParamValue)) {
                LOG.error("setComParam " + comParamName + " = <" + comParamValue + "> failed. ");
                // Thrown without a message; the failing name and value are only in the log line
                // above.
                throw new IllegalArgumentException();
            }
        }

        // An empty comParams passes the loop and still creates an empty entry for the link in
        // Common.
        Common.createTempComParams(logicalLinkName, comParams);
    }

}
