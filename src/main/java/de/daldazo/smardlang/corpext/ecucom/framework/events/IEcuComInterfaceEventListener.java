package de.daldazo.smardlang.corpext.ecucom.framework.events;

import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.ConnectionTypes;

/**
 * Empfaenger der Events ueber den Zustand der verbundenen Schnittstelle (VCI).
 */
public interface IEcuComInterfaceEventListener {

    /** Die Schnittstelle ist erreichbar geworden. */
    void onInterfaceUp();

    /** Die Schnittstelle ist nicht mehr erreichbar. */
    void onInterfaceDown();

    void onBatteryOn();

    void onBatteryOff();

    /** Die Schnittstelle liefert keine Batteriespannung. */
    void onBatteryNotSupported();

    void onIgnitionOn();

    void onIgnitionOff();

    /** Die Schnittstelle liefert keinen Zuendungszustand. */
    void onIgnitionNotSupported();

    /**
     * @param connectionType der neue Verbindungstyp
     */
    void onConnectionType(ConnectionTypes connectionType);

    /**
     * @param wlanQuality die WLAN-Signalstaerke in dBm
     */
    void onWLANConnectionQuality(short wlanQuality);
}
