package de.daldazo.framework;

import asam.d.MCDValue;

import de.daldazo.framework.interfaces.VciPowerState;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import javax.annotation.Nonnull;

/**
 * Internal extension of IEcuComFramework that exposes the server, the logical link handler and the
 * release versions.
 */
public interface IEcuComFrameworkIntern extends IEcuComFramework
{
    public abstract IReleaseVersions getReleaseVersions();

    /**
     * @return SmardServer
     */
    public abstract IEcuComMcdServer getEcuComMcdServer();

    /**
     * @return {@linkplain IEcuComLLHandler} object
     */
    public abstract IEcuComLLHandler getLLHandler();

    /**
     * Creates an IEcuComDiagValue from a server-side MCDValue.
     */
    public abstract IEcuComDiagValue createEcuComDiagValue(MCDValue smardValue);

    /**
     * Diese Methode liefert den aktuellen State der Schnittstelle.
     *
     * @return Schnittstellenzustand. Kann nicht <code>null</code> sein!
     */
    @Nonnull
    VciPowerState getInterfaceState();
}
