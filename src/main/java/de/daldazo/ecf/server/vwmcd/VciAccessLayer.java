package de.daldazo.ecf.server.vwmcd;

import asam.d.MCDException;
import asam.d.MCDSystem;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IVciAccessLayer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Die Klasse 'VciAccessLayer' kapselt den Zustand (Prepared/Unprepared)
 * des VCI Access Layers eines 'MCDSystem' und synchronisiert
 * die Zustandswechsel.
 */
public class VciAccessLayer implements IVciAccessLayer
{
    /** Logger. */
    private static final Log LOG = LogFactory.getLog(VciAccessLayer.class);

    /**
     * Im Konstruktor übergebenes MCDSystem Objekt
     */
    private final MCDSystem mcdSystem;

    /** Lock zur Synchronisierung der Zugriffe auf <tt>state</tt> und <tt>nextState</tt> */
    private final Object lock = new Object();

    /** Aktueller VciAccessLayer Status */
    private State state = IVciAccessLayer.State.Unprepared;

    /** Ziel Status einer aktuell laufenden Änderung des <tt>state</tt> */
    private volatile State nextState = null;

    /**
     * Constructor of VciAccessLayer
     * @param mcdSystem
     */
    VciAccessLayer(MCDSystem mcdSystem)
    {
        // Fails immediately on a null system instead of at the first state change.
        this.mcdSystem = Objects.requireNonNull(mcdSystem, "mcdSystem darf nicht <null> sein");
        LOG.info(this.toString());
    }

    /**
     * Schaltet den VCIAL in den Prepare Zustand, sofern er sich nicht
     * bereits darin befindet.
     * @throws EcuComException
     */
    @Override
    public final void setPrepared() throws EcuComException
    {
        changeState(IVciAccessLayer.State.Prepared);
    }

    /**
     * Schaltet den VCIAL in den Unprepare Zustand, sofern er sich nicht
     * bereits darin befindet.
     * @throws EcuComException
     */
    @Override
    public final void setUnprepared() throws EcuComException
    {
        changeState(IVciAccessLayer.State.Unprepared);
    }

    /**
     * Funktion ändert (wenn notwendig) den Status des VCI Access Layers.<br/>
     * Eine notwendige Statusänderung wird in den Exceptions der Prepare-
     * bzw. Unprepare Kapselungen nicht behandelt.
     *
     * @param targetState
     *            Zielzustand der Statusänderung.
     */
    private final void changeState(IVciAccessLayer.State targetState) throws EcuComException
    {
        // Warten bis Äderungen nicht mehr laufen
        synchronized(lock) {
            // wait() releases the lock while blocked. Re-entering the same monitor here is allowed
            // because Java monitors are reentrant.
            waitForLock(targetState);

            if(state == targetState) {
                // Wakes any other waiters even though nothing changed, so they can re-check
                // nextState.
                lock.notifyAll();
                return;
            }
            // A non-null nextState marks a change in progress. Other callers block on it until the
            // finally block clears it.
            nextState = targetState;
        }

        // Eigentliche Änderung außerhalb des Locks
        State resultState = state;
        try {
            resultState = doChangeState(targetState);
        }
        finally {
            synchronized(lock) {
                state = resultState;
                // nextState is cleared even on failure. Otherwise every later caller would wait
                // forever.
                nextState = null;
                lock.notifyAll();
            }
        }
    }

    /**
     * Funktion führt die Statusänderung am MCDSystem aus und behandelt die entsprechenden Fehler.
     *
     * @param targetState
     * @return Aktueller Status der Änderung
     */
    private final IVciAccessLayer.State doChangeState(IVciAccessLayer.State targetState)
    {
        try {
            final IVciAccessLayer.State resultState = changeState(state, targetState, mcdSystem);
            // toString still shows the state from before the change, so the log reads old state
            // --> new state.
            LOG.info(this.toString() + " --> "+ String.valueOf(resultState));
            return resultState;
        }
        catch(MCDException ex) {
            final String failedAction = "Fehlgeschlagen: " + this.toString() + " --> " + targetState;
            LOG.error(failedAction + " *** " + CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
        }
    }

    /**
     * Wartet, bis keine andere Statusänderung mehr aktiv ist.
     *
     * @param targetState
     * @throws EcuComException
     */
    private final void waitForLock(IVciAccessLayer.State targetState) throws EcuComException
    {
        // Prüfen ob Status der Änderung (noch) Null ist
        if(targetState == null) {
            throw new EcuComException("changeState(null): Zielzustand darf nicht <null> sein");
        }
        //
        // Andere Änderung aktiv?
        //
        synchronized(lock) {
            try {
                if(nextState != null) {
                    // Warten...
                    while(nextState != null) {
                        LOG.error("changeState(" + nextState + ") aktiv - changeState("
                                + targetState + ") wartet");
                        // The one-second timeout bounds each wait, and the loop re-checks
                        // nextState. An error is logged on every pass while another change is
                        // running.
                        lock.wait(1000);
                    }
                    LOG.debug("changeState(" + targetState + ") fortgesetzt");
                }

            } catch(InterruptedException e){
                // Re-interrupt
                Thread.currentThread().interrupt();

                // After an interrupt, the caller proceeds only if no other change is still active.
                // Otherwise it fails with 3007 for Prepared or 3008 for Unprepared, and the
                // interrupt flag stays set.
                if (nextState != null) {
                    if (targetState == IVciAccessLayer.State.Prepared) {
                        throw new EcuComException("VCI Access Layer konnte nicht initialisiert werden", 3007);
                    } else {
                        throw new EcuComException("VCI Access Layer konnte nicht deinitialisiert werden", 3008);
                    }
                }
            }  // try..catch
        }
    }

    /**
     * Statusänderung des <tt>mcdSystem</tt>Objekts.
     * Case-Anweisung bildet Änderungen von 'VciAccessLayer-State' auf
     * die Aufrufe des 'MCDSystem' ab.
     *
     * @param sourceState
     * @param targetState
     * @param mcdSystem
     * @return Zuletzt gesetzter Zustand
     * @throws MCDException
     */
    private static IVciAccessLayer.State changeState(IVciAccessLayer.State sourceState,
                                                               IVciAccessLayer.State targetState,
                                                               MCDSystem mcdSystem) throws MCDException
    {
        switch(targetState) {
            case Prepared:
                mcdSystem.prepareVciAccessLayer();
                return targetState;

            case Unprepared:
                mcdSystem.unprepareVciAccessLayer();
                return targetState;

            default:
                LOG.fatal("Unbehandelter Soll-Zustand '" + targetState+ "'");
                // Any unmapped target keeps the source state, so state does not move.
                return sourceState;
        }
    }

    @Override
    public String toString()
    {
        synchronized(lock) {
            // Shows the MCDSystem identity hash as 8 hex digits, which tells apart layers of
            // different systems in the log.
            return "VciAccessLayer("+String.format("%08X", System.identityHashCode(mcdSystem))+"): " + state;
        }
    }
}
