package de.daldazo.smardlang.corpext.ecucom.framework.interfaces;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Die Schnittstellen (VCIs) des MCD-Systems.
 */
public interface IEcuComStandardInterfaces {

    long getCount() throws EcuComMcdException;

    @Nonnull
    IEcuComStandardInterface getItemByIndex(long index) throws EcuComMcdException;

    /**
     * @return die Schnittstelle mit der VIN, null wenn keine sie hat
     */
    @CheckForNull
    IEcuComStandardInterface getItemByVIN(String vin) throws EcuComMcdException;

    /**
     * @return die DoIP-Schnittstellen
     */
    @Nonnull
    List<IEcuComStandardInterface> getDoIpItems();
}
