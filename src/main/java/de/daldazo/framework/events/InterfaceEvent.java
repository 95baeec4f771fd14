/*
 * Defines typed interface events for connection quality, connection type, interface power, battery
 * and ignition state, and hands them to an IEcuComInterfaceEventListener through fireEvent. The
 * events without data exist as one shared constant each, built once when the class loads through
 * private constructors; the two events that carry a value are made anew by static factory methods
 * and compare by that value. fireEvent passes an event to one listener callback wrapped in >>> and
 * <<< info log lines, or writes only a debug line when the listener is null. The unknown events
 * and the up/down-not-supported event derive from a private base whose delivery step only logs, so
 * they never reach a listener callback.
 */
package de.daldazo.framework.events;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.ConnectionTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Diese Klasse ist nur für den internen Gebrauch des ECF gedacht!!!</b>
 *
 * Diese Klasse stellt die Basis eines fest typisierten Events dar. Jeder Event kann <b>beliebig oft
 * erzeugt</b> und weitergereicht werden. Eine Überprüfung der Eigenschaften (z.B. Ob der Spannungswert
 * innerhalb der erlaubten Grenzen liegt) findet nicht statt! Jeder Event wird an einen
 * {@link IEcuComInterfaceEventListener} ausgeliefert.
 *
 *
 * @see IEcuComInterfaceEventListener
 */
@SuppressWarnings("ClassReferencesSubclass")
public abstract class InterfaceEvent
{
    /**
     * One logger is shared by the base class and every nested event: info for the lines around
     * each delivered callback, debug for events that are not delivered or have no listener.
     */
    private static final Log LOG = LogFactory.getLog(InterfaceEvent.class);

    /**
     * Liefert den Event an den übergebenen Listener aus. Ist kein Listener vorhanden, wird der Event
     * lediglich über {@link #logEvent()} geloggt.
     *
     * @param listener {@link IEcuComInterfaceEventListener} der den Event zugeordnet werden soll
     */
    void fireEvent(final IEcuComInterfaceEventListener listener)
    {
        // This null check is the only guard before fireEventUnchecked, whose overrides dereference
        // the listener in sendSpec and in the callback, so they may assume it is non-null.
        if (null != listener)
        {
            fireEventUnchecked(listener);
        }
        else
        {
            // With no listener nothing is delivered and no exception is raised; the event just
            // appears in the debug log.
            logEvent();
        }
    }

    /**
     * Each concrete event maps itself to exactly one listener callback, or only logs in the
     * undeliverable group; it is package-private and meant to be reached through fireEvent, which
     * has already checked the listener for null.
     */
    abstract void fireEventUnchecked(IEcuComInterfaceEventListener listener);


    /**
     * Ausgabe des aktuellen Events zur Log, wenn kein Listener registriert ist.
     */
    final void logEvent()
    {
        // toString of the concrete event names it, e.g. "InterfaceUpEvent - Kein Listener
        // registriert".
        LOG.debug(toString() + " - Kein Listener registriert");
    }


    /**
     * Builds the label for the info log lines from the listener's simple class name, its identity
     * hash as eight upper-case hex digits and the callback text; for a class Listener with
     * identity hash 0x1A2B and "onInterfaceUp()" it yields "Listener[00001A2B].onInterfaceUp()".
     * The identity hash tells two instances of one class apart even if hashCode is overridden, and
     * an anonymous listener class has an empty simple name, so the label then starts with "[".
     */
    private // -------------------------------------------------------------------
    static final String sendSpec(final IEcuComInterfaceEventListener listener, String methodCall)
    {
        return String.format(
                "%s[%08X].%s",
                listener.getClass().getSimpleName(),
                Integer.valueOf(System.identityHashCode(listener)),
                methodCall
                            );
    }

    // ------------------------------------------------------------------------

    private abstract static class InterfaceEventUndelivarable extends InterfaceEvent
    {
        /**
         * Only the nested event classes of this file can extend this private base.
         */
        InterfaceEventUndelivarable()
        {
        }

        /**
         * Being final, this stops every subclass from reaching the listener: with a listener the
         * event is logged as not transmitted, without one fireEvent logs it as having no listener.
         */
        @Override
        final void fireEventUnchecked(final IEcuComInterfaceEventListener listener)
        {
            LOG.debug(toString() + " -> |nicht übertragen|");
        }
    }
    // ------------------------------------------------------------------------

    public static final // -------------------------------------------------------------------
    WLANConnectionQualityEvent wlanConnectionQualityEvent(short wlanQuality)
    {
        // Each call returns a new event; the quality value is not range-checked.
        return new WLANConnectionQualityEvent(wlanQuality);
    }


    /**
     * <code>WLANConnectionQualityEvent</code> kapselt den aktuellen Qualitätswert eines WLANs.
     *
     */
    public static final class WLANConnectionQualityEvent extends InterfaceEvent
    {

        /**
         * Public and final so a reader can take the value directly; toString shows it with the
         * unit dBm, and equals and hashCode use only this field.
         */
        public final short wlanQuality;

        /**
         * Private, so the factory method is the only way to make this event.
         */
        private WLANConnectionQualityEvent(final short wlanQuality)
        {
            this.wlanQuality = wlanQuality;
        }

        @Override
        final void fireEventUnchecked(final IEcuComInterfaceEventListener listener)
        {
            // The message is built once and used for both log lines, so >>> and <<< show the same
            // text around the callback; if the callback throws, no <<< line is written and the
            // exception goes on to the caller of fireEvent.
            final String msg = sendSpec(listener, "onWLANConnectionQuality(" + wlanQuality + ")");
            LOG.info(">>> " + msg);
            listener.onWLANConnectionQuality(wlanQuality);
            LOG.info("<<< " + msg);
        }


        @Override
        public final String toString()
        {
            return "WLANConnectionQualityEvent [wlanQuality=" + wlanQuality + " dBm]";
        }


        @Override
        public final int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // The short is widened to int, so a quality of -55 gives 31 * 1 + (-55) = -24; equal
            // qualities always give equal hashes.
            result = prime * result + wlanQuality;
            return result;
        }


        @Override
        public final boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            // Comparing runtime classes, not instanceof, means only another
            // WLANConnectionQualityEvent can be equal.
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final WLANConnectionQualityEvent other = (WLANConnectionQualityEvent) obj;
            if (wlanQuality != other.wlanQuality)
            {
                return false;
            }
            return true;
        }

    }
    // ---------------------------------------------------------------------------

    public static final // -------------------------------------------------------------------
    ConnectionTypeEvent connectionTypeEvent(ConnectionTypes connectionType)
    {
        // A null connection type is accepted here; hashCode maps it to 0 and equals treats two
        // null values as equal.
        return new ConnectionTypeEvent(connectionType);
    }


    /**
     * Dieser Event nimmt eine Änderung des Connectiontypes der VCI auf.
     *
     */
    public static final class ConnectionTypeEvent extends InterfaceEvent
    {
        public final ConnectionTypes connectionType;

        private ConnectionTypeEvent(final ConnectionTypes connType)
        {
            super();
            connectionType = connType;
        }

        @Override
        final void fireEventUnchecked(final IEcuComInterfaceEventListener listener)
        {
            // Same bracket of >>> and <<< log lines as for the other delivered events, here around
            // onConnectionType.
            final String msg = sendSpec(listener, "onConnectionType(" + connectionType + ")");
            LOG.info(">>> " + msg);
            listener.onConnectionType(connectionType);
            LOG.info("<<< " + msg);
        }

        @Override
        public final String toString()
        {
            return "ConnectionTypeEvent [connectionType=" + connectionType + "]";
        }

        @Override
        public final int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // For a null connectionType the result is 31 * 1 + 0 = 31.
            result = prime * result + ((connectionType == null) ? 0 : connectionType.hashCode());
            return result;
        }

        @Override
        public final boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final ConnectionTypeEvent other = (ConnectionTypeEvent) obj;
            // The field is compared by reference with !=, so two events are equal only when they
            // hold the same ConnectionTypes object, or both hold null.
            if (connectionType != other.connectionType)
            {
                return false;
            }
            return true;
        }

    }
    // ------------------------------------------------------------------------

    public static final InterfaceUpDownUnknownEvent INTERFACE_UP_DOWN_UNKNOWN //
            = new InterfaceUpDownUnknownEvent();
    // ---------------------------------------------------------------------------


    /**
     * <code>InterfacePowerUnknownEvent</code> zeigt an, dass keine Zustandsaussage der
     * Fahrzeugspannung vorliegt.
     *
     */
    public static final class InterfaceUpDownUnknownEvent extends InterfaceEventUndelivarable
    {

        /**
         * Private constructor: INTERFACE_UP_DOWN_UNKNOWN is the only instance, so the
         * identity-based equals of the base class is enough.
         */
        private InterfaceUpDownUnknownEvent()
        {
        }

        @Override
        public final String toString()
        {
            // This log text is what logEvent and the undeliverable path print for this event.
            return "InterfacePowerUnknownEvent";
        }
    }
    // ------------------------------------------------------------------------

    // ------------------------------------------------------------------------

    public static final InterfaceUpDownNotSupportedEvent INTERFACE_UP_DOWN_NOT_SUPPORTED //
            = new InterfaceUpDownNotSupportedEvent();
    // ---------------------------------------------------------------------------


    /**
     * <code>InterfacePowerNotSupportedEvent</code> ist ein Event, welcher anzeigt, dass die Überwachung
     * des Spannungszustands der Fahrzeugspannung nicht unterstützt wird.
     *
     */
    public static final class InterfaceUpDownNotSupportedEvent extends InterfaceEventUndelivarable
    {

        /**
         * The only instance is INTERFACE_UP_DOWN_NOT_SUPPORTED; like the unknown event it only
         * logs and never calls the listener.
         */
        private InterfaceUpDownNotSupportedEvent()
        {
        }

        @Override
        public final String toString()
        {
            return "InterfacePowerNotSupportedEvent";
        }

    }
    // ---------------------------------------------------------------------------

    // ------------------------------------------------------------------------

    public static final InterfaceDownEvent INTERFACE_DOWN = new InterfaceDownEvent();


    /**
     * Event beim Powerstate Aus.
     *
     */
    // ---------------------------------------------------------------------------
    public static final class InterfaceDownEvent extends InterfaceEvent
    {
        /**
         * Only INTERFACE_DOWN exists; callers share it, since the event holds no state.
         */
        private InterfaceDownEvent()
        {
        }

        @Override
        final void fireEventUnchecked(final IEcuComInterfaceEventListener listener)
        {
            final String msg = sendSpec(listener, "onInterfaceDown()");
            LOG.info(">>> " + msg);
            // The listener callback runs on the thread that calls fireEvent; no copy or queue is
            // used here.
            listener.onInterfaceDown();
            LOG.info("<<< " + msg);
        }


        @Override
        public final String toString()
        {
            return "InterfaceDownEvent";
        }

    }
    // ---------------------------------------------------------------------------

    // ------------------------------------------------------------------------

    public static final InterfaceUpEvent INTERFACE_UP = new InterfaceUpEvent();


    /**
     * Event beim Powerstate Ein.
     *
     */
    // ---------------------------------------------------------------------------
    public static final class InterfaceUpEvent extends InterfaceEvent
    {

        /**
         * Only INTERFACE_UP exists, which pairs with INTERFACE_DOWN for the two power states that
         * are delivered.
         */
        private InterfaceUpEvent()
        {
        }

        @Override
        final void fireEventUnchecked(final IEcuComInterfaceEventListener listener)
        {
            final String msg = sendSpec(listener, "onInterfaceUp()");
            LOG.info(">>> " + msg);
            listener.onInterfaceUp();
            LOG.info("<<< " + msg);
        }


        @Override
        public final String toString()
        {
            return "InterfaceUpEvent";
        }
    }
    // ---------------------------------------------------------------------------

    // ------------------------------------------------------------------------

    public static final BatteryUnknownEvent BATTERY_UNKNOWN = new BatteryUnknownEvent();
    // ---------------------------------------------------------------------------


    /**
     * <code>BatteryUnknownEvent</code> zeigt an, dass keine Zustandsaussage der Batteriespannung
     * vorliegt.
     *
     */
    public static final class BatteryUnknownEvent extends InterfaceEventUndelivarable
    {
        /**
         * Only BATTERY_UNKNOWN exists; it is undeliverable, so its fireEvent path only logs.
         */
        private BatteryUnknownEvent()
        {

        }

        @Override
        public final String toString()
        {
            return "BatteryUnknownEvent";
        }
    }
    // ---------------------------------------------------------------------------

    // ------------------------------------------------------------------------

    public static final BatteryNotSupportedEvent BATTERY_NOT_SUPPORTED = new BatteryNotSupportedEvent();
    // ---------------------------------------------------------------------------


    /**
     * <code>BatteryNotSupportedEvent</code> ist ein Event, welcher anzeigt, dass die Überwachung des
     * Spannungszustands der Batteriespannung nicht unterstützt wird.
     *
     */
    public static final class BatteryNotSupportedEvent extends InterfaceEvent
    {
        /**
         * Unlike BatteryUnknownEvent, this event derives from InterfaceEvent directly, so it is
         * delivered to the listener.
         */
        private BatteryNotSupportedEvent()
        {
        }

        @Override
        void fireEventUnchecked(IEcuComInterfaceEventListener listener)
        {
            final String msg = sendSpec(listener, "onBatteryNotSupported()");
            LOG.info(">>> " + msg);
            // This is the callback that tells the listener battery monitoring is not supported.
            listener.onBatteryNotSupported();
            LOG.info("<<< " + msg);
        }

        @Override
        public final String toString()
        {
            return "BatteryNotSupportedEvent";
        }
    }
    // ***************************************************************************

    // ------------------------------------------------------------------------

    public static final BatteryOffEvent BATTERY_OFF = new BatteryOffEvent();
    // ***************************************************************************


    /**
     * Event beim Batteriespannungs Status Aus.
     *
     */
    // ---------------------------------------------------------------------------
    public static final class BatteryOffEvent extends InterfaceEvent
    {

        /**
         * Only BATTERY_OFF exists; with BATTERY_ON it forms the pair of battery states that are
         * delivered.
         */
        private BatteryOffEvent()
        {
        }

        @Override
        final void fireEventUnchecked(final IEcuComInterfaceEventListener listener)
        {
            final String msg = sendSpec(listener, "onBatteryOff()");
            LOG.info(">>> " + msg);
            listener.onBatteryOff();
            LOG.info("<<< " + msg);
        }


        @Override
        public final String toString()
        {
            return "BatteryOffEvent";
        }
    }
    // ---------------------------------------------------------------------------

    // ------------------------------------------------------------------------

    public static final BatteryOnEvent BATTERY_ON = new BatteryOnEvent();


    /**
     * Event beim Batteriespannungs Status Ein.
     *
     */
    // ---------------------------------------------------------------------------
    public static final class BatteryOnEvent extends InterfaceEvent
    {

        private BatteryOnEvent()
        {
        }

        @Override
        final void fireEventUnchecked(final IEcuComInterfaceEventListener listener)
        {
            // The label string is built even when info logging is off, because it is made before
            // LOG.info is called.
            final String msg = sendSpec(listener, "onBatteryOn()");
            LOG.info(">>> " + msg);
            listener.onBatteryOn();
            LOG.info("<<< " + msg);
        }


        @Override
        public final String toString()
        {
            return "BatteryOnEvent";
        }
    }
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------

    // ------------------------------------------------------------------------

    public static final IgnitionUnknownEvent IGNITION_UNKNOWN = new IgnitionUnknownEvent();
    // ---------------------------------------------------------------------------


    /**
     * <code>IgnitionUnknownEvent</code> zeigt an, dass keine Zustandsaussage der Zündungsspannung
     * vorliegt.
     *
     */
    public static final class IgnitionUnknownEvent extends InterfaceEventUndelivarable
    {

        /**
         * Only IGNITION_UNKNOWN exists and, being undeliverable, it never calls a listener.
         */
        private IgnitionUnknownEvent()
        {
        }

        @Override
        public final String toString()
        {
            return "IgnitionUnknownEvent";
        }

    }
    // ---------------------------------------------------------------------------

    // ------------------------------------------------------------------------

    public static final IgnitionNotSupportedEvent IGNITION_NOT_SUPPORTED = new IgnitionNotSupportedEvent();
    // ---------------------------------------------------------------------------


    /**
     * <code>IgnitionNotSupportedEvent</code> ist ein Event, welcher anzeigt, dass die Überwachung des
     * Spannungszustands der Zündungsspannung nicht unterstützt wird.
     *
     */
    public static final class IgnitionNotSupportedEvent extends InterfaceEvent
    {
        /**
         * Unlike the unknown ignition event, this one is delivered through onIgnitionNotSupported.
         */
        private IgnitionNotSupportedEvent()
        {
        }

        @Override
        final void fireEventUnchecked(final IEcuComInterfaceEventListener listener)
        {
            final String msg = sendSpec(listener, "onIgnitionNotSupported()");
            LOG.info(">>> " + msg);
            listener.onIgnitionNotSupported();
            LOG.info("<<< " + msg);
        }

        @Override
        public final String toString()
        {
            return "IgnitionNotSupportedEvent";
        }
    }
    // ***************************************************************************

    // ------------------------------------------------------------------------

    public static final IgnitionOffEvent IGNITION_OFF = new IgnitionOffEvent();
    // ***************************************************************************


    /**
     * Event beim Ignition Status Aus.
     *
     */
    // ---------------------------------------------------------------------------
    public static final class IgnitionOffEvent extends InterfaceEvent
    {
        /**
         * Only IGNITION_OFF exists; equality is by identity from the base class.
         */
        private IgnitionOffEvent()
        {
        }

        @Override
        final void fireEventUnchecked(final IEcuComInterfaceEventListener listener)
        {
            final String msg = sendSpec(listener, "onIgnitionOff()");
            LOG.info(">>> " + msg);
            listener.onIgnitionOff();
            LOG.info("<<< " + msg);
        }

        @Override
        public final String toString()
        {
            return "IgnitionOffEvent";
        }
    }
    // ---------------------------------------------------------------------------

    // ------------------------------------------------------------------------

    public static final IgnitionOnEvent IGNITION_ON = new IgnitionOnEvent();


    /**
     * Event beim Ignition Status Ein.
     *
     */
    // ---------------------------------------------------------------------------
    public static final class IgnitionOnEvent extends InterfaceEvent
    {

        /**
         * Only IGNITION_ON exists; with IGNITION_OFF it gives the two ignition states that are
         * delivered.
         */
        private IgnitionOnEvent()
        {
        }

        @Override
        final void fireEventUnchecked(final IEcuComInterfaceEventListener listener)
        {
            final String msg = sendSpec(listener, "onIgnitionOn()");
            LOG.info(">>> " + msg);
            listener.onIgnitionOn();
            LOG.info("<<< " + msg);
        }

        @Override
        public final String toString()
        {
            return "IgnitionOnEvent";
        }
    }
    // ---------------------------------------------------------------------------

    @Override
    public int hashCode()
    {
        // Identity hash from Object; the stateless events each have one shared instance, so
        // identity is enough, while the two value events override this.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Identity equality, so each shared constant equals only itself.
        return super.equals(obj);
    }
}// END OF InterfaceEvent
