package de.daldazo.framework.interfaces;

import de.daldazo.framework.events.InterfaceEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Each constant fixes three clamp states: interface, battery and ignition. A transition between
 * constants produces one event per clamp that changed.
 */
public enum VciPowerState {

    /** Not included in configuration -> no current property */
    UNKNOWN(ClampPowerState.UNKNOWN, ClampPowerState.UNKNOWN, ClampPowerState.UNKNOWN),
    /**
     * Not initialzed yet or receiver thread stopped -> the assumption is that the VCI is
     * switched off from power.
     */
    DOWN(ClampPowerState.OFF, ClampPowerState.UNKNOWN, ClampPowerState.UNKNOWN),
    /**
     * Yes, VCI-board powered, but battery-voltage off (should never happen as soon as any
     * software hook is running).
     */
    BATTERY_OFF(ClampPowerState.ON, ClampPowerState.OFF, ClampPowerState.UNKNOWN),
    /** Yes, VCI-board powered, but both terminal-properties "...not supported". */
    BATTERY_IGNITION_NOT_SUPPORTED(ClampPowerState.ON, ClampPowerState.NOT_SUPPORTED, ClampPowerState.NOT_SUPPORTED),
    /** Yes, VCI-board powered, battery on, but ignition off. */
    IGNITION_OFF(ClampPowerState.ON, ClampPowerState.ON, ClampPowerState.OFF),
    /** Yes, VCI-board powered, battery on, and indicated the ignition property, but no value. */
    IGNITION_NOT_SUPPORTED(ClampPowerState.ON, ClampPowerState.ON, ClampPowerState.NOT_SUPPORTED),
    /** Yes, VCI-board powered, battery on, also ignition on. */
    ALL_ON(ClampPowerState.ON, ClampPowerState.ON, ClampPowerState.ON);

    /**
     * One slot per clamp (interface, battery, ignition). It sizes the event lists.
     */
    public static final int PROPERTY_COUNT = 3;

    @Nonnull
    public final ClampPowerState interfaceConnected;
    @Nonnull
    public final ClampPowerState battery;
    @Nonnull
    public final ClampPowerState ignition;

    private VciPowerState(@Nonnull ClampPowerState interfaceUp,
                          @Nonnull ClampPowerState batteryOn,
                          @Nonnull ClampPowerState ignitionOn) {
        this.interfaceConnected = interfaceUp;
        this.battery = batteryOn;
        this.ignition = ignitionOn;
    }

    @Nonnull
    private final InterfaceEvent interfaceConnectedAsEvent() {
        // The default branch covers UNKNOWN. Any ClampPowerState constant added later would also
        // map to the *_UNKNOWN event here and in the two switches below.
        switch (this.interfaceConnected) {
            case OFF:
                return InterfaceEvent.INTERFACE_DOWN;
            case ON:
                return InterfaceEvent.INTERFACE_UP;
            case NOT_SUPPORTED:
                return InterfaceEvent.INTERFACE_UP_DOWN_NOT_SUPPORTED;
            default:
                return InterfaceEvent.INTERFACE_UP_DOWN_UNKNOWN;
        }
    }

    /**
     * Identity comparison is enough because ClampPowerState is an enum.
     */
    private final boolean interfaceConnectedChanged(@Nonnull VciPowerState other) {
        return this.interfaceConnected != other.interfaceConnected;
    }

    @Nonnull
    private final InterfaceEvent batteryAsEvent() {
        switch (this.battery) {
            case OFF:
                return InterfaceEvent.BATTERY_OFF;
            case ON:
                return InterfaceEvent.BATTERY_ON;
            case NOT_SUPPORTED:
                return InterfaceEvent.BATTERY_NOT_SUPPORTED;
            default:
                return InterfaceEvent.BATTERY_UNKNOWN;
        }
    }

    private final boolean batteryChanged(@Nonnull VciPowerState other) {
        return this.battery != other.battery;
    }

    @Nonnull
    private final InterfaceEvent ignitionAsEvent() {
        switch (this.ignition) {
            case OFF:
                return InterfaceEvent.IGNITION_OFF;
            case ON:
                return InterfaceEvent.IGNITION_ON;
            case NOT_SUPPORTED:
                return InterfaceEvent.IGNITION_NOT_SUPPORTED;
            default:
                return InterfaceEvent.IGNITION_UNKNOWN;
        }
    }

    private final boolean ignitionChanged(@Nonnull VciPowerState other) {
        return this.ignition != other.ignition;
    }

    // [public methods]-----------------------------------------------------------------------------------------------

    /**
     * If the current values differ from the given VciPowerState, an event describing the new state
     * of each changed clamp is returned. Otherwise an unmodifiable, empty list is returned.
     */
    @Nonnull
    public final List<InterfaceEvent> changeEvents(@Nullable VciPowerState newPowerState) {

        if (this == newPowerState) {
            return Collections.emptyList();
        }
        // Switching to null or UNKNOWN yields no events, so a known state is never reported as
        // becoming unknown. Example: ALL_ON to UNKNOWN gives an empty list.
        if ((newPowerState == null) || UNKNOWN.equals(newPowerState)) {
            return Collections.emptyList();
        }

        // Events describe the new state, and their order is always interface, then battery, then
        // ignition.
        final List<InterfaceEvent> events = new ArrayList<>(PROPERTY_COUNT);
        {
            // Example: IGNITION_OFF to ALL_ON yields only [IGNITION_ON]. DOWN to ALL_ON yields
            // [INTERFACE_UP, BATTERY_ON, IGNITION_ON]. UNKNOWN to DOWN yields only
            // [INTERFACE_DOWN].
            if (this.interfaceConnectedChanged(newPowerState)) {
                events.add(newPowerState.interfaceConnectedAsEvent());
            }
            if (this.batteryChanged(newPowerState)) {
                events.add(newPowerState.batteryAsEvent());
            }
            if (this.ignitionChanged(newPowerState)) {
                events.add(newPowerState.ignitionAsEvent());
            }
        }
        return Collections.unmodifiableList(events);
    }

    /**
     * @return 3 event-list in any order.
     */
    @Nonnull
    public final List<InterfaceEvent> getEvents() {
        // Always three events, even for UNKNOWN, which yields the three *_UNKNOWN events.
        final List<InterfaceEvent> events = new ArrayList<>(PROPERTY_COUNT);
        {
            events.add(interfaceConnectedAsEvent());

            events.add(batteryAsEvent());

            events.add(ignitionAsEvent());
        }
        return Collections.unmodifiableList(events);
    }
}
