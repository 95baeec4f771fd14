package de.daldazo.ecf;

import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.INITIALIZED;
import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.PROJECT_OPENED;
import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.VEHICLE_OPENED;
import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.LOGICALLY_CONNECTED;

import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbVehicleInformation;
import asam.d.MCDException;
import asam.d.MCDProject;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkBroadcast;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkLT3;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkOBD;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.logicallinks.LogicalLinkRemover;
import de.daldazo.ecf.logicallinks.TesterPresentGrouping;
import de.daldazo.ecf.mcd.McdCollections;
import de.daldazo.ecf.utils.Option;
import de.daldazo.ecf.utils.Precondition;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.logicallinks.ILogicalLinkRemover;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.framework.logicallinks.IStartCommData;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComCommunicationException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Allgemeine Hilfsklasse fuer LogicalLinks.
 */
public class EcuComLLHandler implements IEcuComLLHandler  {
    
    /** Logger */
    @Nonnull private static final Log LOG = LogFactory.getLog(EcuComLLHandler.class);

    /** Reihenfolge der abzuarbeitenden Protokolle */
    @Nonnull private static final String[] DEFAULT_PROTOCOL_ORDER =
    { "UDS", "KWP2000CAN20", "KWP2000KLINE", "KWP1281KLINE", "KWP2000CAN16", "KWP1281CAN16" };

    /** Helfer Klasse */
    @Nonnull private final EcuComFramework framework;
    
    /** Helfer fuer Tester Present */
    @Nonnull private final TesterPresentGrouping testerPresentGrouping = new TesterPresentGrouping();

    /**
     * Kontruktor
     * 
     * @param theFramework A framework instance.
     */
    public EcuComLLHandler(@Nonnull final EcuComFramework theFramework) {
        this.framework = theFramework;
    }

    /**
     * Suche einen LogicalLink mit Namen <code>logicalLinkName</code>.
     * 
     * @return LogicalLink mit Namen <code>logicalLinkName</code>.
     * @throws EcuComException Bei ungueltigem Argument oder unzulaessigem Framework-Zustand.
     */
    @SuppressWarnings("boxing")
    @Override
    @Nonnull
    public final Option<IManagedLogicalLink> findLogicalLinkByName(@Nonnull final String logicalLinkName)
        throws EcuComException {

        // This is checked before the framework state, so a bad name is reported as 1001 in any
        // state.
        final boolean validParam = (logicalLinkName != null) && (logicalLinkName.length() > 0);

        if (!validParam) {
            LOG.error("Argument <logicalLinkName> ist ungueltig");
            throw new EcuComArgumentException("Argument <logicalLinkName> ist ungueltig.", 1001);
        }

        // Lookup is allowed only in states 3 and 4.
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(
            framework.getEcuComFrameworkState(), new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });

        return Common.find(logicalLinkName);
    }

    /**
     * 创建一个{@link ILogicalLinkRemover}
     */
    @Override
    @Nonnull
    public final ILogicalLinkRemover createLinkRemover(@Nonnull final IAbstractEcuComDiagLogicalLink loLi) {
        return LogicalLinkRemover.create(this,loLi);
    }

    /**
     * Erstelle einen LogicalLink. In Abhaengigkeit vom Namen und dem Protokollpraefix
     * wird ein entsprechendes logisches Objekt und seine Abstraktion erzeugt.
     *
     * @param logicalLinkName Name des LogicalLinks
     * @return Proxy Objekt auf zugrunde liegenden Objekt.
     * @throws EcuComException
     */
    @Override
    @Nonnull
    public IManagedLogicalLink createLogicalLinkByName(@Nonnull final String logicalLinkName)
        throws EcuComException {

        Precondition.Argument.nonempty(logicalLinkName, "logicalLinkName");
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(
            framework.getEcuComFrameworkState(), new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });

        LOG.info("==================== CREATE LOGICAL LINK [" + logicalLinkName + "] ==================== ");

        IAbstractEcuComDiagLogicalLink diagLogicalLink = null;
        final IEcuComMcdServer mcdServer = framework.getEcuComMcdServer();

        // Branch order matters. Combi names are checked first and are created as KWP1281 objects.
        // "LT3UDS" is tested inside the UDS branch because it also ends with "UDS". Names that
        // match nothing fall through to UDS, so diagLogicalLink is never null after this chain.
        if (logicalLinkName.endsWith("KWPCOMBIKLINE")) {
            LOG.info("Type: KWPCOMBI/1281");
            diagLogicalLink = new EcuComDiagLogicalLinkKWP1281(mcdServer, logicalLinkName, this);
        }
        else if (logicalLinkName.endsWith("KWP1281KLINE") ||
                 logicalLinkName.endsWith("KWP1281CAN16") ) {
            LOG.info("Type: KWP1281");
            diagLogicalLink = new EcuComDiagLogicalLinkKWP1281(mcdServer, logicalLinkName, this);
        }
        else if (logicalLinkName.endsWith("KWP2000KLINE") ||
                 logicalLinkName.endsWith("KWP2000CAN16") ||
                 logicalLinkName.endsWith("KWP2000CAN20")) {
            LOG.info("Type: KWP2000");
            diagLogicalLink = new EcuComDiagLogicalLinkKWP2000(mcdServer, logicalLinkName, this);
        }
        else if (logicalLinkName.endsWith("KWP2000CANISO")) {
            LOG.info("Type: DC-KWPCANISO (LT3)");
            diagLogicalLink = new EcuComDiagLogicalLinkLT3(mcdServer, logicalLinkName, this);
        }
        else if (logicalLinkName.endsWith("UDS")) {
            if (logicalLinkName.endsWith("LT3UDS")) {
                LOG.info("Type: DC-UDS (LT3)");
                diagLogicalLink = new EcuComDiagLogicalLinkLT3(mcdServer, logicalLinkName, this);
            }
            else {
                LOG.info("Type: UDS");
                diagLogicalLink = new EcuComDiagLogicalLinkUDS(mcdServer, logicalLinkName, this);
            }
        }
        else if (logicalLinkName.endsWith("AllUDSSyste") || 
                 logicalLinkName.endsWith("AllEmissRelatUDSSyste") ||
                 logicalLinkName.endsWith("AllUDSDistrSysteVW80127") ||
                 logicalLinkName.endsWith("AllUDSFunctIdentReadVW80125")) {
            LOG.info("Type: AllUDS");
            diagLogicalLink = new EcuComDiagLogicalLinkUDS(mcdServer, logicalLinkName, this);
        }
        // OBDKLINE und AllOBDSyste
        else if (logicalLinkName.endsWith("OBDKLINE") || logicalLinkName.contains("AllOBDSyste")) {
            LOG.info("Type: OBD");
            diagLogicalLink = new EcuComDiagLogicalLinkOBD(mcdServer, logicalLinkName, this);
        }
        // LL_CANRAW
        else if ("PR_SFTNGISO11898OnBoard".equals(logicalLinkName) ||
                ("LL_CANRAW").equals(logicalLinkName)) {
            LOG.info("Type: LL_CANRAW");
            diagLogicalLink = new EcuComDiagLogicalLinkBroadcast(mcdServer, logicalLinkName, this);
        }
        // LL_ISO11898RAW
        else if ("PR_ISO11898RAW".equals(logicalLinkName) ||
                 "LL_ISO11898RAW".equals(logicalLinkName)) {
            LOG.info("Type: LL_ISO11898RAW");
            diagLogicalLink = new EcuComDiagLogicalLinkBroadcast(mcdServer, logicalLinkName, this);
        }
        // OBDCANISO
        else if (logicalLinkName.endsWith("OBDCANISO")) {
            LOG.info("Type: UDS  (!!!Only OBD-Responses!!!)");
            diagLogicalLink = new EcuComDiagLogicalLinkUDS(mcdServer, logicalLinkName, this);
        }
        else {
            LOG.info("Type: UDS  (!!!USED AS DEFAULT!!!)");
            diagLogicalLink = new EcuComDiagLogicalLinkUDS(mcdServer, logicalLinkName, this);
        }

        IManagedLogicalLink managedLink;
        // Registering the link and switching to state 4 happen together under Common.sync. Code
        // that synchronizes on the same object therefore never sees a registered link with the old
        // state.
        synchronized (Common.sync) {
            managedLink = diagLogicalLink.getManagedLink();
            Common.add(managedLink);
            framework.setEcuComFrameworkState(LOGICALLY_CONNECTED);
        }

        return managedLink;
    }
    
    /**
     * Entfernt den angegebenen LogicalLink.
     *
     * @param diagLogicalLink Zu entfernender LogicalLink.
     * @throws EcuComException Bei ungueltigem Argument.
     */
    @SuppressWarnings("javadoc")
	@Override
    public void removeLogicalLink(@Nonnull final IAbstractEcuComDiagLogicalLink diagLogicalLink)
        throws EcuComException {
    	Precondition.Argument.nonnull(diagLogicalLink, "diagLogicalLink");
    	// The managed link of the given link must not be null before the removal is delegated.
    	removeLogicalLink(Precondition.Argument.nonnull(diagLogicalLink.getManagedLink(), "logicalLink.getManagedLink()"), 
    	                   diagLogicalLink);
    }


    /**
     * Entfernt den angegebenen LogicalLink. 
     *
     * @param proxyLoLi Zu entfernender LogicalLink.
     * @throws EcuComException Bei ungueltigem Argument.
     */
    @Override
    public void removeLogicalLink(@Nonnull final IManagedLogicalLink proxyLoLi) throws EcuComException {
        
        Precondition.Argument.nonnull(proxyLoLi, "managedLink");
        // The given link must carry its underlying logical link; both are handed to the common
        // removal.
        removeLogicalLink(
            proxyLoLi,
            Precondition.Argument.nonnull(proxyLoLi.getLogicalLink(), "managedLink.getLogicalLink()")
        );

    }

    /**
     * Entfernt den angegebenen LogicalLink.
     *
     * @param proxyLoLi Zu entfernender LogicalLink.
     */
    private void removeLogicalLink(@Nonnull final IManagedLogicalLink proxyLoLi,
                                   @Nonnull final IAbstractEcuComDiagLogicalLink diagLogicalLink ) {
        //@formatter:off
        if ( IAbstractEcuComDiagLogicalLink.LockState.REMOVED == diagLogicalLink.getLockState()) /* First check on State "removed" */
            LOG.info("Bereits entfernt: " + diagLogicalLink.getLogString());
        else if (!diagLogicalLink.hasMcdLogicalLink()) { /* Second check if still hold up by MCD */
            /* Aufraeumen wenn IEcf nicht beachtet wurde */
            LOG.warn("Bereits entfernt, aber noch in Liste(?): " + diagLogicalLink.getLogString());
            // A link in lock state REMOVED is only logged, and its list entry is left as it is. A
            // link that no longer holds an MCD link only loses its list entry, without any state
            // check.
            removeFromList(proxyLoLi);
        } else {
            // The MCD link is removed only in state 4.
            EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(framework.getEcuComFrameworkState(), new Integer[] { LOGICALLY_CONNECTED });
            // If the MCD removal fails, the link stays in the list and only an error is logged.
            if (diagLogicalLink.removeMcdLogicalLink())
                removeFromList(proxyLoLi);
            else
                LOG.error("MCDLogicalLink konnte nicht erntfernt werden - " + diagLogicalLink.getLastError() + ": " + diagLogicalLink.getLogString());
        }
        //@formatter:on
    }

    /**
     * Remove logical link from internal list of open links. 
     */
    private final void removeFromList( @Nonnull final IManagedLogicalLink proxyLoLi) {
        // State 3 is restored only when the last registered link is removed. Together with the
        // state change at creation, this keeps state 4 while at least one link is registered.
        synchronized (Common.sync) {
            Common.remove(proxyLoLi);
            if (Common.getLLs().isEmpty())
                framework.setEcuComFrameworkState(VEHICLE_OPENED);
        }
    }

    /**
     * Oeffnet den LogicalLink.
     *
     * @param logicalLinkNameArgument Name des zu suchenden LogicalLinks
     * @return Den geoeffneten LogicalLink.
     * @throws EcuComException
     *             Exceptions Details: {@link IManagedLogicalLink#open()}
     */
    @Override
    @Nonnull
    public IManagedLogicalLink openLogicalLink(@Nonnull final String logicalLinkNameArgument) throws EcuComException {

        // Combi names are never created directly here; they go through protocol detection.
        if (!logicalLinkNameArgument.endsWith("KWPCOMBIKLINE")) {
            final IManagedLogicalLink diagLogicalLink = createLogicalLinkByName(logicalLinkNameArgument);

            try {
                // Aufraeumen bei Fehler beim Oeffnen
                diagLogicalLink.open();
                return diagLogicalLink;
            } catch (final EcuComException ex) {
                // A failed open removes the new link before any fallback or rethrow, so neither
                // path leaves the failed link registered.
                removeLogicalLink(diagLogicalLink);
                // Two fixed link names get one retry under an alternate name. The alternates match
                // neither check, so the recursion ends there.
                if ("LL_EnginContrModul1KWP2000KLINE".equals(logicalLinkNameArgument))
                    return openLogicalLink("LL_EnginContrModul1SkodaKWP2000KLINE");
                else if ("LL_DisplContrUnitKWP2000CAN16".equals(logicalLinkNameArgument))
                    return openLogicalLink("LL_DisplContrUnitPhaetGP2KWP2000CAN16");

                LOG.error("ECF-Laufzeitfehler (Exception) erkannt fuer LogicalLink '" + logicalLinkNameArgument + "': " + ex.getMessage());
                LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
                throw ex;
            }
        }
        
        // Porprietaeres END-Tag fuer Combi-Links entfernen
        final String[] combiProtocolOrder = { "KWPCOMBIKLINE" };
        // Combi names are resolved through detection with only the combi protocol, no protocol
        // rules and no variant selection. The substring strips "LL_" (3 characters) and
        // "KWPCOMBIKLINE" (13 characters): "LL_FooKWPCOMBIKLINE" becomes "Foo". "LL_KWPCOMBIKLINE"
        // yields an empty ECU name, which detection rejects with 1001. A name shorter than 16
        // characters throws StringIndexOutOfBoundsException.
        return doLogicalLinkDetection(
            logicalLinkNameArgument.substring(3, logicalLinkNameArgument.length() - "KWPCOMBIKLINE".length()),
            combiProtocolOrder, null, false);
    }

    /**
     * Offnet den LogicalLink.
     *
     * @param logicalLinkNameArgument Name des zu suchenden LogicalLinks.
     * @return Den geoeffneten LogicalLink.
     * @throws EcuComException Exceptions Details: {@link IManagedLogicalLink#openWithVariantSelection()}
     */
    @Override
    @Nonnull
    public IManagedLogicalLink openLogicalLinkWithVariantSelection(@Nonnull final String logicalLinkNameArgument)
        throws EcuComException {
        // Opens with variant selection and without protocol rules.
        return openLogicalLinkWithVariantSelection(logicalLinkNameArgument, null, true);
    }


    /**
     * Open the logical link with variant selection or without variant selection, dependent on the given value for
     * property 'setVariantActivated'.
     */
    @Override
    public IManagedLogicalLink openLogicalLinkWithVariantSelection(@Nonnull final String logicalLinkNameArgument,
                                                                   final List<IProtocolRule> protocolRuleList,
                                                                   final boolean setVariantActivated) 
                                                                   throws EcuComException {
        
        // Wenn kein KWPCombi-Link, dann...
        if (!logicalLinkNameArgument.endsWith("KWPCOMBIKLINE")) 
        {
            // This waits once, before the first attempt; later attempts are spaced by
            // waitAfterError.
            EcuComFrameworkHelper.waitBeforeOpen(logicalLinkNameArgument, protocolRuleList);                        

            IManagedLogicalLink diagLogicalLink = null;
            try {
                diagLogicalLink = diagLogicalLinkOpenWithVariantSelection(
                    logicalLinkNameArgument, protocolRuleList, setVariantActivated
                );

                return diagLogicalLink;
            }
            catch (final EcuComException ex) {

                if (diagLogicalLink != null) {
                    removeLogicalLink(diagLogicalLink);
                    diagLogicalLink = null;
                }
                if ("LL_EnginContrModul1KWP2000KLINE".equals(logicalLinkNameArgument)) {
                    // The fallback drops the protocol rules but keeps the variant flag.
                    return openLogicalLinkWithVariantSelection( 
                       "LL_EnginContrModul1SkodaKWP2000KLINE", null, setVariantActivated 
                    );
                }
                else if ("LL_DisplContrUnitKWP2000CAN16".equals(logicalLinkNameArgument)) {
                    return openLogicalLinkWithVariantSelection(
                        "LL_DisplContrUnitPhaetGP2KWP2000CAN16", null, setVariantActivated
                    );
                }
                
                // if fails then just throw exception
                LOG.error( "ECF-Laufzeitfehler (Exception) erkannt fuer LogicalLink '" + logicalLinkNameArgument + "': " + ex.getMessage() );
                LOG.error( "Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">" );
            
                throw ex;
            }            
        }
        else {  // Porprietaeres END-Tag fuer Combi-Links entfernen
            LOG.info("!!!!!!!!!!!!!!!!!!!! KWPCOMBIKLINE !!!!!!!!!!!!!!!"); 
            final String[] combiProtocolOrder = { "KWPCOMBIKLINE" };
            // Same stripping as in openLogicalLink, but the caller's protocol rules and variant
            // flag are passed on.
            return doLogicalLinkDetection(
                logicalLinkNameArgument.substring(3, logicalLinkNameArgument.length() - "KWPCOMBIKLINE".length()), 
                combiProtocolOrder, protocolRuleList, setVariantActivated
            );
        }
    }

    
    @Nonnull
    private IManagedLogicalLink diagLogicalLinkOpenWithVariantSelection(@Nonnull final String logicalLinkNameArgument,
                                                                final List<IProtocolRule> protocolRuleList,
                                                                final boolean setVariantActivated)
                                                                throws EcuComException
    {
        // This initial exception is thrown only when retryCount is negative and the loop never
        // runs. Otherwise the most recent failure is thrown.
        EcuComException gex = new EcuComException("No Link detected and no error occured, this should never happen.",
                                                  3011);

        final int retryCount = EcuComFrameworkHelper.getRetryCount(logicalLinkNameArgument, protocolRuleList);
        // retryCount n gives n+1 attempts; for example, 2 gives 3.
        for (int retry = 0; retry <= retryCount; retry++) 
        {   // einer mehr fuer die erste initiale ausfuehrung
            // Aufraeumen bei Fehler beim Oeffnen
            IManagedLogicalLink diagLogicalLink = createLogicalLinkByName(logicalLinkNameArgument);
            
            try {
                // When false, the link is opened without variant selection.
                if (setVariantActivated)
                    diagLogicalLink.openWithVariantSelection();
                else
                    diagLogicalLink.open();
            
                return diagLogicalLink;
            }
            catch (final EcuComException ex) 
            {
                gex = ex;
                LOG.error( "ECF-Laufzeitfehler (Exception) erkannt fuer LogicalLink '" + logicalLinkNameArgument + "': " + ex.getMessage() );
                LOG.error( "Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">" );
                // Aufraeumen bei Fehler
                if (diagLogicalLink != null) {
                    removeLogicalLink(diagLogicalLink);
                }
            }
            // This also runs after the last failed attempt, before the exception is thrown.
            EcuComFrameworkHelper.waitAfterError(logicalLinkNameArgument, protocolRuleList);
        }
        throw gex;
    }


    /**
     * Automatische Protokollerkennung. Dabei werden alle LogicalLinks versucht zu oeffnen, deren Namen mit dem uebergebenen
     * <code>ecuName</code> starten. Dabei kann man das Protokoll noch auf eine bestimmte Reihefolge festgelegen.
     *
     * @param ecuName In MCD bekannter Steuergeratename, ueber den das ECU identifiziert wird.
     * @param protocolOrder Liste mit Protokollen die probiert werden sollen.
     * @return Den geoeffneten LogicalLink.
     * @throws EcuComException Exceptions Details: {@link IManagedLogicalLink#openWithVariantSelection()}
     */
    @Override
    public IManagedLogicalLink openLogicalLinkByECUNameWithVariantSelection(@Nonnull final String ecuName, 
                                                                            @Nullable final String[] protocolOrder,
                                                                            final List<IProtocolRule> protocolRuleList,
                                                                            final boolean setVariantActivated)
                                                                            throws EcuComException {

        // A null order means the default order: UDS first, then KWP2000CAN20, KWP2000KLINE,
        // KWP1281KLINE, KWP2000CAN16 and KWP1281CAN16. KWP2000CANISO and KWPCOMBIKLINE are not in
        // it. They are tried only when the caller lists them or, for combi, through the K-Line
        // replacement.
        return doLogicalLinkDetection(
            ecuName, protocolOrder == null ? DEFAULT_PROTOCOL_ORDER : protocolOrder,
            protocolRuleList, setVariantActivated
        );
    }

    
    /**
     * Tries to open and initialize a diagnostic logical link.
     * 
     * @param ecuName In MCD bekannter Steuergeratename, ueber den das ECU identifiziert wird.
     * @param inProtocolOrder Liste mit Protokollen die probiert werden sollen.
     * @return Den geoeffneten LogicalLink.
     * @throws EcuComException if a diagnostic response couldn't be received.
     */
    @Nonnull
    private synchronized IManagedLogicalLink doLogicalLinkDetection(@Nonnull final String ecuName,
                                                                    @Nonnull final String[] inProtocolOrder,
                                                                    final List<IProtocolRule> protocolRuleList,
                                                                    final boolean withVariantSelection)
                                                                    throws EcuComException {
        
        // protocolOrder may be reassigned by the combi replacement, while inProtocolOrder keeps
        // the caller's array for the fallback recursion. The method is synchronized on this
        // handler, so detections through one handler run one at a time.
        String[] protocolOrder = inProtocolOrder;                                                                        
        LOG.info("protocolRuleList is " + ( protocolRuleList==null?"not ":"") + "available");
        
        boolean flagNoResponse = false;
        boolean flagWrongResponse = false;

        boolean validParam = (ecuName != null) && (ecuName.length() > 0);
        if (!validParam) {
            LOG.error("Argument <ecuName> ist ungueltig");
            throw new EcuComArgumentException("Argument <ecuName> ist ungueltig.", 1001);
        }

         validParam = (protocolOrder != null) && (protocolOrder.length > 0);
         if (!validParam) {
            LOG.error("Argument <protocolOrder> ist ungueltig");
            throw new EcuComArgumentException("Argument <protocolOrder> ist ungueltig.", 1001);
         }

        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(
            framework.getEcuComFrameworkState(), new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });

        // If the MCD query fails, this list is empty, nothing matches, and detection ends in the
        // fallback or error 1007.
        final List<String> logicalLinkNames = getLogicalLinkShortNamesWithCombi();
        
        // Logische Links aus dieser Liste, welche auf das Steuergeraet passen
        final List<String> matchedEcuLogicalLinkNames = new ArrayList<String>();
        
        // alle verfuegbaren LogicalLinkNamen mit diesem Steuergeraetenamen und einem der zulaessigen Protokolle
        // in eine Liste packen. Erkennung: $protocolOrder enthaelt $protocoll, Liste_der_LL enthaelt
        // $EcuName + $protocoll
        final int count = logicalLinkNames.size();
        for (int i = 0; i < count; i++) {
            final String logicalLinkName = logicalLinkNames.get(i);

            // The ECU name must start right after "LL_", and the rest of the name must be exactly
            // one of the listed suffixes. For example, ecuName "Foo" accepts "LL_FooUDS"
            // (extension "UDS") but not "LL_FooBarUDS" (extension "BarUDS").
            final int nameIndex = logicalLinkName.indexOf(ecuName);
            if ((nameIndex == 3) && (logicalLinkName.startsWith("LL_"))) {
                final String linkExtension = logicalLinkName.substring(3 + ecuName.length());
                if ("KWP1281KLINE".equals(linkExtension) ||
                    "KWP2000KLINE".equals(linkExtension) ||
                    "KWP1281CAN16".equals(linkExtension) ||
                    "KWP2000CAN16".equals(linkExtension) ||
                    "KWP2000CAN20".equals(linkExtension) ||
                    "UDS".equals(linkExtension) ||
                    "KWP2000CANISO".equals(linkExtension) ||
                    "KWPCOMBIKLINE".equals(linkExtension)) {
                    matchedEcuLogicalLinkNames.add(logicalLinkNames.get(i));
                }
            }
        }

        //---------------------------------------------
        // Link/Protocol im Combi-Mode ERKENNUNG 
        //---------------------------------------------
        // Wenn in den Protokollen und in der Liste der Logical-Links sowohl KWP1281KLINE als auch KWP2000KLINE 
        // vorkommt, dann muessen diese Protokolle KLINE im COMBI-Mode behandelt werden!!!
        if (EcuComFrameworkHelper.protocolInProtocolOrderList(protocolOrder, "KWP1281KLINE") &&
              EcuComFrameworkHelper.protocolInProtocolOrderList(protocolOrder, "KWP2000KLINE") && 
                EcuComFrameworkHelper.protocolInLinkList(matchedEcuLogicalLinkNames, "KWP1281KLINE") && 
                  EcuComFrameworkHelper.protocolInLinkList(matchedEcuLogicalLinkNames, "KWP2000KLINE") && 
                    EcuComFrameworkHelper.protocolInLinkList(matchedEcuLogicalLinkNames, "KWPCOMBIKLINE")) {
              
            LOG.info("Replace KLINE-Protocols by COMBI-Link");
            protocolOrder = EcuComFrameworkHelper.replaceKLINEInProtList(protocolOrder);
        }

        EcuComException lastException = null;
        EcuComException lastWrongRspException = null;
        EcuComException lastNoRspException = null;
        IManagedLogicalLink openDiagLogicalLink = null;
        long endTimeOfFirstD8 = 0;
        long endTimeOfFirstDisconnect = 0;
        
        // zum jeweiligen Protokoll passender LL-Name, kann auch null sein
        String testLogicalLinkName = null;
        // Protocols are tried in the given order, and the search stops at the first link that
        // opens.
        for (int prot = 0; prot < protocolOrder.length && openDiagLogicalLink == null; prot++) {
            
            // zum Protocoll passenden LL suchen
            testLogicalLinkName = null;
            // The first matching name in list order wins, so at most one link is tried per
            // protocol.
            for (int t = 0; t < matchedEcuLogicalLinkNames.size(); t++) {
                if (matchedEcuLogicalLinkNames.get(t).endsWith(protocolOrder[prot])) {
                    testLogicalLinkName = matchedEcuLogicalLinkNames.get(t);
                    break;
                }
            }

            if (testLogicalLinkName != null) 
            {
                LOG.info("Retrycounter f\u00fcr " + testLogicalLinkName + "  = " + EcuComFrameworkHelper.getRetryCount(testLogicalLinkName, protocolRuleList));
                // getRetryCount is evaluated on every iteration. A count n gives n+1 attempts,
                // unless the 3031 rules below extend them.
                for (int retry = 0; retry <= EcuComFrameworkHelper.getRetryCount(testLogicalLinkName, protocolRuleList) 
                                                          && openDiagLogicalLink == null; retry++) // einer mehr fuer die erste initiale ausfuehrung
                {
                    // Aufraeumen bei Fehler beim Oeffnen
                    IManagedLogicalLink tempDiagLogicalLink = null;
                    try {
                        EcuComFrameworkHelper.waitBeforeOpen(testLogicalLinkName, protocolRuleList);
                        // Each attempt creates and registers a fresh link. The failed one is
                        // removed in the catch, so the list of open links does not grow with
                        // failed attempts.
                        tempDiagLogicalLink = createLogicalLinkByName(testLogicalLinkName);

                        if ( withVariantSelection )
                            tempDiagLogicalLink.openWithVariantSelection();
                        else
                            tempDiagLogicalLink.open();
                        
                        // Es wurde ein passender LogicalLink gefunden
                        openDiagLogicalLink = tempDiagLogicalLink;
                        break;
                    }  
                    catch (final EcuComException ex) 
                    {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
                        LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
                        
                        LOG.info("Error while opening <" + testLogicalLinkName + ">");
                        
                        final int exEcfErrCode = ex.getEcfErrorCode();
            
                        // On error 3034 the attempt is replaced by one KWP2000KLINE attempt that
                        // reuses the start communication data of the failed link. This path always
                        // leaves the retry loop through break, whether it succeeds or not. So the
                        // remaining retries for this protocol are skipped, and the error
                        // bookkeeping below is never reached for this exception.
                        if ( exEcfErrCode == 3034 
                                && tempDiagLogicalLink != null) {

                            LOG.info("Hier den KWP2000KLINE-Link ohne Reizung \u00f6ffnen");
                            
                            // In startCommData wird der gefundene KWP2000KLINE Variante gespeichert.
                            final Option<IStartCommData> startCommData = tempDiagLogicalLink.getStartCommData();

                            // Clean up Link
                            testLogicalLinkName = testLogicalLinkName.replace("KWPCOMBIKLINE", "KWP2000KLINE");
                            
                            // startCommData was read above, before this removal, because it comes
                            // from the link being removed. testLogicalLinkName now names the
                            // KWP2000KLINE link: "LL_FooKWPCOMBIKLINE" becomes
                            // "LL_FooKWP2000KLINE", while a name without the combi suffix stays
                            // unchanged. Setting the temp link to null keeps the cleanup further
                            // down from removing it twice.
                            if (tempDiagLogicalLink != null) {
                                removeLogicalLink(tempDiagLogicalLink);
                                tempDiagLogicalLink = null;
                            }
                            
                            IManagedLogicalLink kwp2000DiagLogicalLink = createLogicalLinkByName(testLogicalLinkName);
                            try {
                                if ( withVariantSelection )
                                    kwp2000DiagLogicalLink.openWithVariantSelection(startCommData);
                                else
                                    kwp2000DiagLogicalLink.open(startCommData);
                                
                                openDiagLogicalLink = kwp2000DiagLogicalLink;
                                break;
                            }  
                            catch (final EcuComException ex1) {
                                
                                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex1.getMessage());
                                LOG.error("Code = <" + ex1.getEcfErrorCode() + "> Beschreibung = <" + ex1.getEcfErrorCodeDescription() + ">");
                                LOG.info("Error while opening <" + testLogicalLinkName + ">");
                                
                                // The fallback link is removed again and this protocol is
                                // abandoned; the loop goes on with the next protocol in the order.
                                if (kwp2000DiagLogicalLink != null) {
                                    removeLogicalLink(kwp2000DiagLogicalLink);
                                    kwp2000DiagLogicalLink = null;
                                }
                                
                                break;
                            }
                        }
                        
                        // markieren wenn eine falsche/keine Antwort bekommt
                        if (exEcfErrCode == 3030) { 
                            flagNoResponse = true;
                            lastNoRspException = ex;
                        }
                        else if (exEcfErrCode == 3031) {
                            flagWrongResponse = true;
                            lastWrongRspException = ex;
                        }
                        else // Ansonsten normale Exception speichern
                              lastException = ex;

                        // endTimeOfFirstD8 is set only once, at the first wrong-response failure
                        // (3031) on a KWP2000CAN20 link, and is never reset during this detection
                        // call. The 15 s window therefore counts from that first failure, not from
                        // each attempt.
                        if (testLogicalLinkName.endsWith("KWP2000CAN20") &&
                              3031 == exEcfErrCode) 
                        {   // bei wrongNotRsp und KWP2000/2012CAN 15s nur retry wenn Zeit <15s ist
                            // wieviel zeit hat der vorherige Verbindungsversuch gebraucht

                            if (endTimeOfFirstD8 == 0)
                                endTimeOfFirstD8 = FrameworkUtils.getTimeInMS();

                            // wurde mehr als 15s gebraucht dann weitere reties ueberspringen
                            if (FrameworkUtils.getTimeInMS() - endTimeOfFirstD8 < 15000) {
                                
                                // aber dazwischen ein wenig warten
                                FrameworkUtils.sleep(500);
                                // Setting retry to 0 lets the loop increment run next, so the
                                // following attempt is number 1 and the full retry budget starts
                                // over. For example, with retryCount 2 and a failure at retry 2,
                                // two more attempts follow. This repeats on every such failure
                                // until 15000 ms have passed since the first one, so the same link
                                // keeps being retried, with a 500 ms pause each time, for up to
                                // about 15 s.
                                retry = 0; // neuer versuch mit dem selben link
                            }
                        }

                        // Same rule for KWP2000CAN16, with its own timestamp and a 1000 ms pause.
                        // The two windows run independently.
                        if ( testLogicalLinkName.endsWith("KWP2000CAN16") &&
                              3031 == exEcfErrCode ) {   // bei wrongNotRsp und KWP2000/2012CAN 15s nur retry
                                                                                                    // wenn Zeit <15s ist
                            // wieviel zeit hat der vorherige Verbindungsversuch gebraucht

                            if (endTimeOfFirstDisconnect == 0)
                                endTimeOfFirstDisconnect = FrameworkUtils.getTimeInMS();

                            // wurde mehr als 15s gebraucht dann weitere retries ueberspringen
                            if (FrameworkUtils.getTimeInMS() - endTimeOfFirstDisconnect < 15000) {
                                FrameworkUtils.sleep(1000);
                                retry = 0; // neuer versuch mit dem selben link
                            }
                        }
                        
                        // Aufraeumen
                        if (tempDiagLogicalLink != null) {
                            removeLogicalLink(tempDiagLogicalLink);
                            tempDiagLogicalLink = null;
                        }

                        // This overwrites the value set just above, so lastException always holds
                        // the most recent failure, whatever its code. It becomes the cause of
                        // error 1007.
                        lastException = ex; // letzte Exception speichern
                    }
                }
                // Hier sollte geprueft werden ob die Verbindung auch wirklich steht !!!
            }
        }

        // Two fixed ECU names are retried once with an alternate name, the original
        // inProtocolOrder and no protocol rules. The alternate names equal neither checked name,
        // so the recursion stops after one level. The recursive call re-enters this handler's
        // monitor, which Java allows.
        if (openDiagLogicalLink == null) {
            // UGLY HACK
            if ("EnginContrModul1".equals(ecuName))
                return doLogicalLinkDetection("EnginContrModul1Skoda", inProtocolOrder, null, withVariantSelection);
            else if ("DisplContrUnit".equals(ecuName))
                return doLogicalLinkDetection("DisplContrUnitPhaetGP2", inProtocolOrder, null, withVariantSelection);

            LOG.error("Fehler bei automatischer Protokollerkennung ueber Steuergeraetenamen <" + ecuName + ">");

            // The error thrown prefers wrong response (1013) over no response (1012) over any
            // other failure (1007), regardless of which happened last. If no link name matched at
            // all, no exception was recorded and 1007 is thrown with a null cause.
            if (flagWrongResponse) // wrong response exception
                throw new EcuComCommunicationException(lastWrongRspException, 1013);
            else if (flagNoResponse) // no response exception
                throw new EcuComCommunicationException(lastNoRspException, 1012);
            else
                // hat alles nicht geklappt
                throw new EcuComCommunicationException(lastException, 1007);
        }

        return openDiagLogicalLink;
    }      
   
    /**
     * Ermittelt alle in der mcd3 bekannten LogicalLink Namen mit Praefix 'LL_', inklusive KWP COMBI Links.
     * @return Unveraenderbare Liste der Namen, bei einem MCD-Fehler eine leere Liste.
     */
    @Nonnull private final List<String> getLogicalLinkShortNamesWithCombi() {
        // MCD errors are logged and turned into an empty list, so callers see no links instead of
        // an exception.
        try {        		
            final MCDDbVehicleInformation dbVehicle = getActiveVehicleInformation();
            return getLogicalLinkShortNamesWithCombi(dbVehicle);
        }
        catch (final MCDException e) {
            LOG.error("Fehler bei Abfrage der verf\u00fcgbaren LogicalLinks: " + CommonMcd.mkString(e));
            return Collections.emptyList();
        }
    }
    
    /**
     * Ermittelt alle in der mcd3 bekannten funktionalen LogicalLink Namen.
     * 
     * @return Unveraenderbare Liste der Namen, leer wenn das Framework nicht initialisiert ist.
     * @throws MCDException
     */
    @Nonnull protected List<String> getFunctionalLogicalLinkShortNames() throws MCDException {
        try { 
            // Only states 1 and 2 give an empty list here; every other state goes on to query MCD.
            EcuComFrameworkHelper.checkEcuComFrameworkNotInNotAllowedState(
                framework.getEcuComFrameworkState(), new Integer[] { INITIALIZED, PROJECT_OPENED });
        } catch (final EcuComProgramViolationException e) {
            // Nicht initialisiert, keine Links da
            return Collections.emptyList();
        }
        
        final MCDDbVehicleInformation dbVehicle = getActiveVehicleInformation();

        return getFunctionalLogicalLinkShortNames(dbVehicle);
    }    

    @Nonnull protected List<String> getLogicalLinkShortNames() throws MCDException {
        try {
            // This check is stricter than the functional variant: only states 3 and 4 go on to
            // query MCD.
            EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(
                framework.getEcuComFrameworkState(), new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });

            final MCDDbVehicleInformation dbVehicle = getActiveVehicleInformation();

            return getLogicalLinkShortNames(dbVehicle);
        }
        catch (final EcuComProgramViolationException e) {
            // Nicht initialisiert, keine Links da
            return Collections.emptyList();
        }
    }

    /**
     * Returns a filtered list of Logical Link Short Names.
     */
    @Nonnull protected List<String> getLogicalLinkShortNames(@Nonnull final String vehicleInformationName) 
        throws MCDException, EcuComException {

        // Unlike the overload without arguments, this one does no framework state check.
        final MCDProject mcdProject = getActiveProject();
        final MCDDbVehicleInformation dbVehicle = CommonMcd.getDbVehicle(mcdProject, vehicleInformationName);
        return getLogicalLinkShortNames(dbVehicle);
    }
        
    @Nonnull private MCDDbVehicleInformation getActiveVehicleInformation() throws MCDException {
        final MCDProject mcdProject = getActiveProject();
        return mcdProject.getActiveDbVehicleInformation();
    }

    @Nonnull private final MCDProject getActiveProject() throws EcuComException {
        return Precondition.Reference.nonnull(framework.getEcuComMcdServer().getMcdProject(), "mcdProject");    
    }
    
    /**
     * Ermittelt alle in der mcd3 bekannten LogicalLink Namen mit Praefix 'LL_', inklusive KWP COMBI Links.
     * 
     * @param dbVehicle MCDDbVehicle
     * @return Unveraenderbare Liste der Namen.
     */
    @Nonnull private List<String> getLogicalLinkShortNamesWithCombi(@Nonnull final MCDDbVehicleInformation dbVehicle) 
        throws MCDException {
        final Collection<MCDDbLogicalLink> mcdDbLogicalLinks = McdCollections.mcdDbLogicalLinks(dbVehicle);
        final List<String> names = new ArrayList<String>(mcdDbLogicalLinks.size());
        for (final MCDDbLogicalLink mcdDbLogicalLink : mcdDbLogicalLinks) {
            final String shortName = mcdDbLogicalLink.getShortName();                        
            // Combi links are kept here, unlike in the other name lists.
            if (isValidLogicalLinkNameWithCombi(shortName)) {
                names.add(shortName);
            }            
        }           
        return Collections.unmodifiableList(names);
    }  
    
    /**
     * Ermittelt alle in der mcd3 bekannten LogicalLink Namen ohne KWP COMBI Links.
     * Zusaetzlich wird noch gefiltert ob der {@link MCDDbLogicalLink} funktional ist.
     *
     * @param dbVehicle MCDDbVehicle
     * @return Unveraenderbare Liste der Namen.
     */
    @Nonnull private final List<String> getFunctionalLogicalLinkShortNames(@Nonnull final MCDDbVehicleInformation dbVehicle) 
        throws MCDException {
        final Collection<MCDDbLogicalLink> mcdDbLogicalLinks = McdCollections.mcdDbLogicalLinks(dbVehicle);
        final List<String> names = new ArrayList<String>(mcdDbLogicalLinks.size());
        for (final MCDDbLogicalLink mcdDbLogicalLink : mcdDbLogicalLinks) {
            final String shortName = mcdDbLogicalLink.getShortName();                        
            if (isValidLogicalLinkName(shortName)) {
                // A name is added only if it passes both the name filter and the functional check.
                if (CommonMcd.isFunctional(mcdDbLogicalLink)) {
                    names.add(shortName);
                }
            }            
        }           
        return Collections.unmodifiableList(names);
    }

    /**
     * Ermittelt alle in der mcd3 bekannten LogicalLink Namen ohne KWP COMBI Links.
     *
     * @param dbVehicle MCDDbVehicle
     * @return Unveraenderbare Liste der Namen.
     */
    @Nonnull private final List<String> getLogicalLinkShortNames(@Nonnull final MCDDbVehicleInformation dbVehicle) 
        throws MCDException {
        
        final Collection<MCDDbLogicalLink> mcdDbLogicalLinks = McdCollections.mcdDbLogicalLinks(dbVehicle);
        final List<String> names = new ArrayList<String>(mcdDbLogicalLinks.size());
        for (final MCDDbLogicalLink mcdDbLogicalLink: mcdDbLogicalLinks) {
            final String shortName = mcdDbLogicalLink.getShortName();            
            if (isValidLogicalLinkName(shortName)) {
                    names.add(shortName);
            }            
        }            
        return Collections.unmodifiableList(names);
    }  
    
    /**
     * Filtert alle gueltigen LogicalLink Namen heraus, dabei wird noch nach dem korrekten Vortfix 'LL_' und ohne KWP COMBI Suffix unterschieden.
     *
     * @param shortName Zu filternder LogicalLink Name.
     * @return TRUE, wenn der LogicalLink Name gueltig ist.
     */
    private static boolean isValidLogicalLinkName(@Nonnull final String shortName) {
        // For example, "LL_FooKWPCOMBIKLINE" is rejected here but accepted by
        // isValidLogicalLinkNameWithCombi.
        return isValidLogicalLinkNameWithCombi(shortName) && !shortName.endsWith("KWPCOMBIKLINE");
    }
    
    /**
     * Filtert alle gueltigen LogicalLink Namen heraus, dabei wird nur nach dem korrekten Vortfix 'LL_' unterschieden.
     *
     * @param shortName Zu filternder LogicalLink Name.
     * @return TRUE, wenn der LogicalLink Name gueltig ist.
     */
    private static boolean isValidLogicalLinkNameWithCombi(@Nonnull final String shortName) {
        // Null names are rejected, so a link without a short name is skipped.
        return ((shortName != null) && (shortName.startsWith("LL_")));
    }
    
    /** 
     * @return Helfer fuer TesterPresent Handling.
     */
    @Nonnull
    public TesterPresentGrouping getTesterPresentGrouping() {
        return this.testerPresentGrouping;
    }

}
