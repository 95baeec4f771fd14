/*
 * Collection of IEcuComInterfaceResource, reachable by long index or by name, with getNames
 * listing the names; every accessor declares EcuComMcdException for MCD server errors.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.interfaces;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;

/**
 * Die Ressourcen einer Schnittstelle.
 */
public interface IEcuComInterfaceResources {

    long getCount() throws EcuComMcdException;

    IEcuComInterfaceResource getItemByIndex(long index) throws EcuComMcdException;

    IEcuComInterfaceResource getItemByName(String name) throws EcuComMcdException;

    String[] getNames() throws EcuComMcdException;

    int getObjectType() throws EcuComMcdException;
}
