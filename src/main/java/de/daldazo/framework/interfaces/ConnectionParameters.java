package de.daldazo.framework.interfaces;

import de.daldazo.framework.events.InterfaceEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.ConnectionTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable pair of connection type and signal quality. Equality compares both fields, so two
 * instances built by of() with the same values are equal even though they are different objects.
 */
public class ConnectionParameters {

    /**
     * Number of fields that can raise an event. It sizes the event lists so they never need to
     * grow.
     */
    public static final int PROPERTY_COUNT = 2;

    /** Immutable, recommended singleton instance */
    public static final ConnectionParameters UNKNOWN = new ConnectionParameters(ConnectionTypes.UNKNOWN, (short) 999);

    /** connection-type of a mobile VCI */
    public final ConnectionTypes connectionType;

    /** signal-quality [dBm] */
    public final short signalQuality;

    /** Constructor of an immutable ConnectionParameters structure. */
    private ConnectionParameters(ConnectionTypes connectionType, short signalQuality) {
        this.connectionType = connectionType;
        this.signalQuality = signalQuality;
    }

    /**
     * Creates an immutable ConnectionParameters structure. For repeatedly appearing values, use
     * the defined instances whenever possible to reduce the object count, e.g. UNKNOWN.
     */
    public static final ConnectionParameters of(ConnectionTypes connectionType, short signalQuality) {
        return new ConnectionParameters(connectionType, signalQuality);
    }

    @Override
    public final int hashCode() {
        // This uses the same two fields as equals(), so equal instances always get the same hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.connectionType == null) ? 0 : this.connectionType.hashCode());
        result = prime * result + this.signalQuality;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConnectionParameters other = (ConnectionParameters) obj;
        if (this.connectionType != other.connectionType) {
            return false;
        }
        if (this.signalQuality != other.signalQuality) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "VCI-connection: " + connectionType + ", signal quality: " + signalQuality + " dBm";
    }

    /**
     * If the current values differ from the given ConnectionParameters, an event for each changed
     * value is returned. Otherwise an unmodifiable, empty list is returned.
     *
     * @param newParameters may be null or UNKNOWN.
     * @return [EventType.CONNECTION_TYPE, EventType.WLAN_CONNECTION_QUALITY] in any order.
     */
    public final List<InterfaceEvent> changeEvents(ConnectionParameters newParameters) {

        // simple object-compare first
        if (this == newParameters) {
            // The same instance means nothing changed. The returned empty list is immutable.
            return Collections.emptyList();
        }
        if (newParameters == null) {
            // A null new value counts as a switch to UNKNOWN, so both UNKNOWN events are reported.
            return UNKNOWN.getEvents();
        }
        if (this == UNKNOWN) {
            // Leaving UNKNOWN reports every property, even one that matches. Example: UNKNOWN
            // (quality 999) to of(type, 999) still yields a quality event.
            return newParameters.getEvents();
        }

        // When both properties differ, the connection-type event always comes before the quality
        // event.
        final List<InterfaceEvent> events = new ArrayList<>(PROPERTY_COUNT);
        {
            if (!newParameters.connectionType.equals(this.connectionType)) {
                events.add(InterfaceEvent.connectionTypeEvent(newParameters.connectionType));
            }

            if (newParameters.signalQuality != this.signalQuality) {
                events.add(InterfaceEvent.wlanConnectionQualityEvent(newParameters.signalQuality));
            }
        }
        return Collections.unmodifiableList(events);
    }

    /**
     * Always returns exactly two events, whatever the values are.
     */
    public final List<InterfaceEvent> getEvents() {
        final List<InterfaceEvent> events = new ArrayList<>(PROPERTY_COUNT);
        {
            events.add(InterfaceEvent.connectionTypeEvent(this.connectionType));

            events.add(InterfaceEvent.wlanConnectionQualityEvent(this.signalQuality));
        }
        return Collections.unmodifiableList(events);
    }
}
