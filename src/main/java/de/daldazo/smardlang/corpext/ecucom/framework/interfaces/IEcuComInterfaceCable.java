/*
 * Read access to one cable of a VCI; getters declaring EcuComMcdException report MCD server errors
 * through it, while long name, description and connector type declare none.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.interfaces;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;

/**
 * Ein Kabel einer Schnittstelle.
 */
public interface IEcuComInterfaceCable {

    String getShortName() throws EcuComMcdException;

    String getLongName();

    String getDescription();

    int getObjectType() throws EcuComMcdException;

    String getDbInterfaceConnectorPins() throws EcuComMcdException;

    String getInterfaceConnectorType();
}
