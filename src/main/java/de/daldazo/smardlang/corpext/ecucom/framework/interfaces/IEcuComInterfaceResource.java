/*
 * Describes one bus connection of a VCI: its names, protocol type, connector pins on the vehicle
 * and interface side, and whether it is available or in use. Besides this framework view it
 * returns the owning interface and the underlying asam.d MCDInterfaceResource, so callers can
 * reach the MCD object directly.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.interfaces;

import asam.d.MCDInterfaceResource;

import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;

/**
 * Eine Ressource (Bus-Anschluss) einer Schnittstelle.
 */
public interface IEcuComInterfaceResource {

    String getShortName() throws EcuComMcdException;

    String getLongName();

    String getDescription();

    int getObjectType() throws EcuComMcdException;

    String getType() throws EcuComMcdException;

    String getProtocolType();

    String getDbVehicleConnectorPins() throws EcuComMcdException;

    String getDbInterfaceConnectorPins();

    boolean isAvailable() throws EcuComMcdException;

    boolean isInUse() throws EcuComMcdException;

    /**
     * @return die Schnittstelle, zu der die Ressource gehoert
     */
    IEcuComStandardInterfaceIntern getInterface();

    MCDInterfaceResource getMcdInterfaceResource();
}
