package de.daldazo.framework.interfaces;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterfaces;

/**
 * Internal view of the VCI collection. Serial-number lookup returns the internal interface type
 * instead of the public one.
 */
public interface IEcuComStandardInterfacesIntern extends IEcuComStandardInterfaces {

    /**
     * Returns a specific VCI.
     *
     * @param serialNumber The VCI serial number
     * @return The VCI
     */
    IEcuComStandardInterfaceIntern getItemBySerialNumber(String serialNumber) throws EcuComMcdException;
}
