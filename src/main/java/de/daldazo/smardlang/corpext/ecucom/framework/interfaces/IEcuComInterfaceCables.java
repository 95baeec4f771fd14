/*
 * Collection of IEcuComInterfaceCable, reachable by long index or by name, with getNames listing
 * the names; every accessor declares EcuComMcdException for MCD server errors.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.interfaces;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;

/**
 * Die Kabel einer Schnittstelle.
 */
public interface IEcuComInterfaceCables {

    long getCount() throws EcuComMcdException;

    IEcuComInterfaceCable getItemByIndex(long index) throws EcuComMcdException;

    IEcuComInterfaceCable getItemByName(String name) throws EcuComMcdException;

    String[] getNames() throws EcuComMcdException;

    int getObjectType() throws EcuComMcdException;
}
