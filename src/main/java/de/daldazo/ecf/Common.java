package de.daldazo.ecf;

import de.daldazo.ecf.flashmute.FlashMuteHandler;
import de.daldazo.ecf.kdrt.ecuinfo.KDRT;
import de.daldazo.ecf.linkcontrol.LinkControllerThread;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verwaltet die Liste aller Logicallinks.
 *
 */
public final class Common {

	/**
	 * Holds all state as static fields. init resets the link list, the ComParams, both flags and
	 * the link numbering, so anything stored before init is lost.
	 */
	@Nonnull
	private static final Log LOG = LogFactory.getLog(Common.class);
	
	/**
	 * Globales "sync" Objekt, das einen gemeinsamen Lock fuer mehrere sync-Bloecke ermoeglicht.
	 */
	@Nonnull
	public static final Object sync = new Object();

	/**
	 * Liste aller LogicalLinks.
	 */
	@Nonnull
	private static final List<IManagedLogicalLink> logicalLinkList = new Vector<>();

    /**
     * comParamsMap[logicalLink, map[comParamName, comParamValue]]
     */
    @Nonnull
    private static final Map<String, Map<String, String>> comParamsMap = new HashMap<>();

    /**
     * Globale logical-link-Indizierung. Startet mit einem Zufallswert (24 Bit)
     * und wird bei jeder Vergabe hochgezaehlt.
     */
    @Nonnull
    private static final AtomicInteger logicalLinkIndex = new AtomicInteger();


    /**
     * Standard-Parameter fuer das Pruefen der Batteriespannung 
     * zu Beginn jedes ECF-Aufrufs.
     */
	private static boolean checkBattery = true;
	
	/**
	 * Flashmute-Handler, wird in init erzeugt.
	 */
	@Nullable
	private static FlashMuteHandler flashMuteHandler;

	/**
	 * Die verwendete ECF.
	 */
    @Nullable
    private static EcuComFramework ecf;
    
    /** 
     * ist das automatische Bedienen des Extended Session Handling per Enforcement aktiv.
     */
    private static boolean extendedSessionAutoHandling = false;
	
	/**
	 * Throwing here also blocks creating an instance through reflection, not just from outside the
	 * class.
	 */
	private Common() throws InstantiationException {
		throw new InstantiationException("Class cannot be instantiated.");
	}
	
	/**
	 * Initialisiert das Common.
	 *
	 * @param myecf die ECF-Instanz
	 */
	protected static void init(@Nonnull EcuComFramework myecf) {
        // ecf must be assigned first, because the FlashMuteHandler on the next line is built from
        // it.
        ecf = myecf;
        flashMuteHandler = new FlashMuteHandler(ecf);
        // Clears the list without closing the links in it. Call closeAndRemoveAllLLs first if open
        // links must be shut down.
        logicalLinkList.clear();
        resetAllComParams();
        checkBattery = true;
        extendedSessionAutoHandling = false;
        Random generator = new Random();  // Random number generator
        // The mask keeps the low 24 bits, so the start value is in 0..16777215 and never negative.
        // For example, nextInt() = -1 gives 0xFFFFFF = 16777215.
        logicalLinkIndex.set(generator.nextInt() & 0x00FFFFFF);  // Random non-negative integer
        LOG.info("LL-numbering starts with " + logicalLinkIndex + "  $" + Integer.toHexString(logicalLinkIndex.get()));
	}
	
	/**
	 * Liefert die verwendete ECF, null vor dem ersten init.
	 */
	@CheckForNull
	public static EcuComFramework getEcuComFramework() {
        return ecf;
    }

	/**
	 * Needs init to have run first. Before that ecf is null and this call throws a
	 * NullPointerException.
	 */
	public static LinkControllerThread getLinkControllerThread() {
        return ecf.linkControllerThread;
    }

    /**
	 * Liefert, ob die Batteriespannung zu Beginn jedes ECF-Aufrufs geprueft wird.
     *
     * @return true/false
     */
	public static boolean getCheckBattery() {
        return checkBattery;
    }

	/**
	 * Konfiguriert, ob die Batterie geprueft werden soll.
	 * 
	 * @param checkBattery
	 */
	public static void setCheckBattery(final boolean checkBattery) {
        Common.checkBattery = checkBattery;
    }

	/**
	 * Returns null until init has created the handler.
	 */
	public static FlashMuteHandler getFlashMuteHandler() {
        return flashMuteHandler;
    }

	/**
	 * globalen logical link Index verwenden
	 * 
	 * @return logicalLinkIndex-Wert und erhoeht den globalen Index
	 */
	public static int getLogicalLinkIndexAndIncrement() {
        // Atomic, so concurrent callers always get distinct numbers. It returns the value before
        // the increment.
        return logicalLinkIndex.getAndIncrement();
    }

	/**
	 * konkrete logicalLink-Klasse ueber Namen suchen
	 */
	@Nonnull
	public static Option<IManagedLogicalLink> find(@Nonnull final String llName) {
        // Guards against null even though the parameter is annotated @Nonnull. A null name gives
        // none instead of an exception.
        if (null != llName) {
            // Vector locks each single call, but not a whole iteration. Holding sync keeps add and
            // remove from changing the list mid-loop. With duplicate names, the first entry added
            // wins.
            synchronized (sync) {
                for (final IManagedLogicalLink ll : logicalLinkList) {
                    if (llName.equals(ll.getLogicalLinkName())) {
                        return Option.some(ll);
                    }
                }
            }
        }
        return Option.none();
	}

	/**
	 * neue logicalLink-Klasse zur Liste hinzufuegen
	 */
	protected static void add(@Nonnull final IManagedLogicalLink logicalLink) {
        // A null is logged and dropped, so add never puts null into the list. Duplicates are not
        // checked and are kept.
        if (logicalLink == null) {
            LOG.error("<null> wird nicht in LogicalLinkListe eingetragen");
        } else {
            synchronized (sync) {
                logicalLinkList.add(logicalLink);
            }
        }
	}

	/**
	 * Holt alle aktuellen LogicalLinks aus der LL-Liste.
	 * 
	 * @return Liste der LogicalLinks
	 */
	@Nonnull
	public static List<IManagedLogicalLink> getLLs() {
        // Snapshot taken under sync. Callers can iterate it without the lock, and changes to the
        // copy do not reach logicalLinkList.
        final List<IManagedLogicalLink> copy;
        synchronized (sync) {
            copy = new ArrayList<>(logicalLinkList);
        }
        return copy;
	}

	/**
	 * Holt den LogicalLink aus der LL-Liste.
	 * 
	 * @param index Index des LogicalLinks
	 * @return LogicalLink
	 * @throws IndexOutOfBoundsException
	 */
	@Nonnull
	public static IManagedLogicalLink getLL(final int index) throws IndexOutOfBoundsException {
        // Takes no sync lock and relies on Vector's own per-call locking. An index can point to a
        // different link after another thread removes one.
        return logicalLinkList.get(index); 
	}

	/**
	 * LL-Eintrag aus der Liste entfernen
	 *
	 * @param logicalLink
	 */
	static void remove(@Nonnull final IManagedLogicalLink logicalLink) {
        synchronized (sync) {
            if (logicalLink == null) {
                LOG.error("Kein LogicalLink \u00fcbergeben (<null>)");
            } else {
                // On an empty list the link is only logged. It is not marked REMOVED.
                if (logicalLinkList.isEmpty()) {
                    LOG.error("Problems with number of LL's detected - logicalLinkList is empty");
                } else {
                    // Vector.remove(Object) matches by equals and removes only the first
                    // occurrence.
                    final boolean existedBefore = logicalLinkList.remove(logicalLink);
                    final IAbstractEcuComDiagLogicalLink abstrLoLi = logicalLink.getLogicalLink();
                    // The link is marked REMOVED even if it was no longer in the list.
                    // closeAndRemoveAllLLs uses this state to skip clearReopening.
                    abstrLoLi.setLockState(IAbstractEcuComDiagLogicalLink.LockState.REMOVED);
                    if (!existedBefore) {
                        LOG.error("Link " + abstrLoLi.getLogString() + " war bereits nicht mehr in Liste vorhanden");
                        // Runs while sync is held. printLogicalLinks takes the same lock, which is
                        // reentrant.
                        printLogicalLinks();
                    }
                }
            }
        }
	}

	/**
	 * Hole sich die ECUInformations
	 */
	public static IEcuInformations getEcuInformations() {
        return KDRT.getEcuInformations();
	}

    /**
     * Holt eine Liste aller geoeffneten Logicallinks.
     * 
     * @return Liste der Namen der geoeffneten LogicalLinks
     */
    @Nonnull
    public static List<String> getOpenLogicalLinkNames() {
        final List<String> openLogicalLinkNames;
        synchronized (sync) {
            // Presized to the whole list; only links that are currently communicating are added.
            openLogicalLinkNames = new ArrayList<>(logicalLinkList.size());
            for (final IManagedLogicalLink logicalLink : logicalLinkList) {
                if (logicalLink != null) {
                    if (logicalLink.isCommunicating()) {
                        openLogicalLinkNames.add(logicalLink.getLogicalLinkName());
                    }
                }
            }
        }

        // The caller gets a read-only view of a fresh list, not of logicalLinkList.
        return Collections.unmodifiableList(openLogicalLinkNames);
    }

    /**
     * Holt eine Liste aller geoeffneten Logicallinks.
     * 
     * @return Liste der geoeffneten LogicalLinks
     */
    @Nonnull
    public static List<IManagedLogicalLink> getOpenLogicalLinks() {
        final List<IManagedLogicalLink> retval;
        synchronized (sync) {
            retval = new ArrayList<>(logicalLinkList.size());
            for (final IManagedLogicalLink loLi : logicalLinkList) {
                if (loLi != null) {
                    // Unlike getOpenLogicalLinkNames, links in the open/close state also count as
                    // open here.
                    if (loLi.isCommunicating() || loLi.isOpenClose()) {
                        retval.add(loLi);
                    }
                }
            }
        }
        return Collections.unmodifiableList(retval);
    }

    /**
     * gibt ein ManagedLogicalLink mit dem angegebenen Namen zurück
     * 
     * @param logicalLinkName
     * @return IManagedLogicalLink oder null
     */
    @CheckForNull
    public static IManagedLogicalLink getOpenLogicalLink(final @Nonnull String logicalLinkName) {
        // Same lookup as find, but it skips null entries and returns null instead of Option when
        // there is no match. The link's state is not checked.
        if (null != logicalLinkName) {
            synchronized (sync) {
                for (final IManagedLogicalLink loLi : logicalLinkList) {
                    if (loLi != null) {
                        if (logicalLinkName.equals(loLi.getLogicalLinkName())) {
                            LOG.info("Ein LL-Objekt gefunden fuer: " + logicalLinkName);
                            return loLi;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Holt alle gesperrten LogicalLinks.
     * 
     * @return Liste der gesperrten LogicalLinks
     */
    @Nonnull
    public static List<String> getLockedLogicalLinkNames() {
        final List<String> lockedLogicalLinkNames;
        synchronized (sync) {
            lockedLogicalLinkNames = new ArrayList<>(logicalLinkList.size());
            for (final IManagedLogicalLink logicalLink : logicalLinkList) {
                if (logicalLink != null) {
                    if (logicalLink.getLock()) {
                        lockedLogicalLinkNames.add(logicalLink.getLogicalLinkName());
                    }
                }
            }
        }

        return Collections.unmodifiableList(lockedLogicalLinkNames);
    }

    /**
     * Schliesst alle LogicalLinks und entfernt sie wieder aus der Liste.
     *
     * @return 0 bei Erfolg, -1 wenn ein Schliessen oder Entfernen fehlschlug
     */
    public static int closeAndRemoveAllLLs() {
        int ecf_close_retval = 0;
        // Holds sync for the whole cleanup. Java monitors are reentrant, so calls back into Common
        // from this thread inside the block do not block.
        synchronized (sync) {
            LOG.info("Alle LogicalLinks schliessen ...");
            // After removeLogicalLink, ll is also taken out of logicalLinkList directly, so index 0
            // always moves on to the next link.
            while (!logicalLinkList.isEmpty()) {
                LOG.info("Noch " + logicalLinkList.size() + " Link(s) zu l\u00f6schen...");
                final IManagedLogicalLink ll = getLL(0);
                LOG.info("Close '" + ll.getLogicalLinkName() + "' for CLEANUP");
                try {
                    final IAbstractEcuComDiagLogicalLink abstrLL
                    = ll.getLogicalLink();
                    if (abstrLL != null) {
                        // clearReopening is skipped for links already marked REMOVED by remove.
                        if (abstrLL.getLockState() != IAbstractEcuComDiagLogicalLink.LockState.REMOVED) {
                            abstrLL.clearReopening();
                        }
                    }
                    // Close and remove are tried independently. A failed close still leads to the
                    // remove attempt. Any failure makes the result -1, but the loop carries on.
                    ll.close();
                    LOG.info("Closed '" + ll.getLogicalLinkName() + "' for CLEANUP");
                } catch (EcuComException ex) {
                    LOG.error("Failed to close link'" + ll.getLogicalLinkName() + "'");
                    ecf_close_retval = -1;
                }
                try {
                    LOG.info("Try to remove '" + ll.getLogicalLinkName() + "' for CLEANUP");
                    // separates Entfernen des LL nach dem Schliessen
                    ecf.getLLHandler().removeLogicalLink(ll);
                    LOG.info("Removed '" + ll.getLogicalLinkName() + "' for CLEANUP");
                } catch (EcuComException ex) {
                    LOG.error("Failed to remove link '" + ll.getLogicalLinkName() + "'");
                    ecf_close_retval = -1;
                }
                logicalLinkList.remove(ll);
            }
        }
        return ecf_close_retval;
    }
    
    /**
     * erzeugt nur einen Comparameter ==&gt; nur für IManagedLogicalLink-Objekte der ECF
     * 
     * @param logicalLinkName
     * @param comParamName
     * @param comParamValue
     */
    public static void createTempComParam(final @Nonnull String logicalLinkName, final @Nonnull String comParamName, final @Nonnull String comParamValue) {
        // Overwrites an earlier value with the same name for this link.
        getOrCreateLoLiComparams(logicalLinkName).put(comParamName, comParamValue);
    }

    /**
     * erzeugt mehrere ComParameter ==&gt; eigentlich nur für IManagedLogicalLink-Objekte der ECF
     * 
     * @param logicalLinkName
     * @param comParams
     */
    public static void createTempComParams(final @Nonnull String logicalLinkName, final @Nonnull Map<String, String> comParams) {
    	// Merges into the stored values. Keys in comParams overwrite, other stored keys stay. An
    	// empty map still creates an empty entry for the link.
    	Map<String, String> loLiParams = getOrCreateLoLiComparams(logicalLinkName);
    	for (Map.Entry<String, String> comParam : comParams.entrySet()){
    		loLiParams.put(comParam.getKey(), comParam.getValue());
    	}
    }
 
    /** interne Hilfsfunktion */
    @Nonnull
    private final static Map<String, String> getOrCreateLoLiComparams(final @Nonnull String loLiName) {
        // The per-link map is created lazily on the first write. The read methods never create
        // one.
        Map<String, String> loLiParams = comParamsMap.get(loLiName);
        if (loLiParams != null) {
            return loLiParams;
        }
        Map<String, String> newLoLiParams = new HashMap<>();
        comParamsMap.put(loLiName, newLoLiParams);
        return newLoLiParams;
    }

    /**
     * loescht ComParameter
     * @param logicalLinkName
     * @param comParamName
     */
    public static void resetComParam(final @Nonnull String logicalLinkName, final @Nonnull String comParamName) {
        Map<String, String> loLiParams = comParamsMap.get(logicalLinkName);
        if (loLiParams != null) {
            // Does nothing if the link has no stored ComParams.
            loLiParams.remove(comParamName);
        }
    }

    /**
     * loescht alle ComParameter eines LogicalLinks
     * @param logicalLinkName
     */
    public static void resetComParams(final @Nonnull String logicalLinkName) {
        // Drops the whole entry. The next write creates a fresh map.
        comParamsMap.remove(logicalLinkName);
    }

    /**
     * loescht alle ComParameter
     */
    public static void resetAllComParams() {
        comParamsMap.clear();
    }


    /**
     * Liefert den gespeicherten Wert eines ComParams.
     * 
     * @param logicalLinkName
     *            Name des LogicalLinks.
     * @param comParamName
     *            Name des ComParams.
     * @return Wert des ComParams bzw. null, wenn nicht gesetzt.
     */
    @CheckForNull
    public static String getComParam(final @Nonnull String logicalLinkName, final @Nonnull String comParamName) {
        final Map<String, String> loLiParams = comParamsMap.get(logicalLinkName);
        if (loLiParams != null) {
            return loLiParams.get(comParamName);
        }
        return null;
    }

    @Nonnull
    public static Map<String, String> getComParams(final @Nonnull String logicalLinkName) {
        // Always returns a new map, so changes by the caller never reach comParamsMap.
        final Map<String, String> loLiParams = comParamsMap.get(logicalLinkName);
        if (loLiParams == null) {
            return new HashMap<>();
        }
        return new HashMap<>(loLiParams);
    }
    
    /** alle ComParameter für einen LogicalLink */
    @Nonnull
    public static Map<String, String> getUnmodifiableComParams(final @Nonnull String loLiName) {
        // Unlike getComParams this is a live view: later writes show through it. emptyMap is
        // returned when nothing is stored, and it is also read-only.
        final Map<String, String> loLiParams = comParamsMap.get(loLiName);
        if (loLiParams == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(loLiParams);
    }
    
    /**
     * alle gespeicherten ComParameter
     */
    @Nonnull
    public static Map<String, Map<String, String>> getComParamMap() {
        // Only the outer map is read-only. The inner per-link maps can still be changed through
        // it.
        return Collections.unmodifiableMap(comParamsMap);
    }


    /**
     * Toggelt das Bedienen des Extended Session Handling per Enforcement.
     *  
     * @param extendedSessionAutoHandling
     */
    public static void setExtendedSessionAutoHandling(final boolean extendedSessionAutoHandling) {
        Common.extendedSessionAutoHandling = extendedSessionAutoHandling;
    }

    /**
     * Ist das automatische Bedienen des Extended Session Handling per Enforcement aktiv.
     */
    public static boolean isExtendedSessionAutoHandling() {
        return extendedSessionAutoHandling;
    }

    /**
     * Info: listet alle aktuellen Logical Links im Log auf.
     */
    public static void printLogicalLinks() {
        LOG.info("########## Listing of LogicalLinks ##########");
        synchronized (sync) {
            for (final IManagedLogicalLink link : logicalLinkList) {
                final IAbstractEcuComDiagLogicalLink abstrLink = link.getLogicalLink();
                LOG.info("LogicalLink = " + abstrLink.getLogString() +
                        " | isCommunicating=" + abstrLink.isCommunicating());
            }
        }
    }
}
