package de.daldazo.framework;

import de.daldazo.framework.server.IEcuComMcdInfo;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComConnectedInterface;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ECF-Releaseinformationen und Prüfung der Komponentenkonfiguration (MCD-Server, D-PDU API) gegen die Freigaben.
 */
public interface IReleaseVersions {

	/**
	 * Prüft, ob die Kombination aus ECF, MCD-Server und D-PDU API der verbundenen Schnittstelle freigegeben ist.
	 *
	 * @param connectedInterface die verbundene Schnittstelle oder <code>null</code>
	 * @param mcdInfo Informationen zum MCD-Server
	 * @return <code>true</code>, wenn die Komponentenkonfiguration freigegeben ist
	 */
	boolean checkReleaseVersion(@Nullable IEcuComConnectedInterface connectedInterface,
								@Nonnull IEcuComMcdInfo mcdInfo);

	/**
	 * @return <code>true</code>, wenn diese ECF-Version freigegeben ist
	 */
	boolean ecfIsReleased();

	/**
	 * @return die Build-Version des ECF
	 */
	@Nonnull
	String getEcfBuildVersion();
}
