package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

import java.util.List;

/**
 * Special Data Group (SDG) aus der Diagnosedatenbank.
 */
public interface IEcuComDiagSdg extends IEcuComDiagSdgBase {

	/**
	 * @return die Caption der SDG, <code>null</code>, wenn keine vorhanden ist
	 */
	String getCaption();

	/**
	 * @return die Kinder (SDGs und SDs) in der Reihenfolge der Datenbank
	 */
	List<IEcuComDiagSdgBase> getChildren();
}
