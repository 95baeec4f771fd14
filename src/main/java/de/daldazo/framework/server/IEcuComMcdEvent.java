package de.daldazo.framework.server;

import asam.d.MCDException;

import de.daldazo.framework.events.McdEventForwarder;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventConfig;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;

/***************************************************************************************************************************************************************************************
 * Geerbtes Interface, um Zugriff auf die Event-spezifischen Methoden des MCD-Server
 */

public interface IEcuComMcdEvent extends IEcuComInterfaceEventConfig {

    /**
     * Methode zur Übergabe des MCDEventForwarder Objekts an den Emitter.
     *
     * @param mcdEventForwarder Der  MCDEventForwarder des MCD-Servers
     */
    void setMCDEventForwarder (McdEventForwarder mcdEventForwarder) throws MCDException;

    /**
     * Methode zum Holen des MCDEventForwarder Objekts aus dem Server.
     *
     * @return Der MCDEventForwarder des MCD-Servers
     */
    McdEventForwarder getMcdEventForwarder ();

    /**
     * Methode zum Freigeben des MCDEventForwarder Objekts aus dem Server.
     */
    void releaseMcdEventForwarder () throws MCDException;

    /**
     * Methode, um den aktuellen Status einer Verbindung zu ueberpruefen
     */
    void checkInterfacePowerState ();

    /**
     * Event-Emitter-Prozess stoppen.
     */
    void stopInterfaceEventEmitter ();

    /**
     * Methode zum Registrieren für Events über Interfacestatus.
     *
     * @param pEcuComInterface Die Referenz auf das spezifisches Interface
     */
    void setInterface (IEcuComStandardInterface pEcuComInterface);


    /**
     * Methode zum Holen des Events Listeners
     *
     * @return Listener
     */
    IEcuComInterfaceEventListener getEcuComInterfaceEventListener ();

    /**
     * Methode zum setzen des Events Listeners
     *
     * @param pInterfaceEventListener Listener
     */
    void setEcuComInterfaceEventListener (IEcuComInterfaceEventListener pInterfaceEventListener);
}
