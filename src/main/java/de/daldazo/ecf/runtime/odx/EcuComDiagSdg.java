package de.daldazo.ecf.runtime.odx;

import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdg;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdgBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Special Data Group (SDG) aus der Diagnosedatenbank mit optionaler Caption und ihren Kindern
 * (SDGs und SDs) in der Reihenfolge der Datenbank.
 */
public class EcuComDiagSdg implements IEcuComDiagSdg {

	/**
	 * Caption der SDG; <code>null</code>, wenn keine vorhanden ist.
	 */
	private String caption = null;

	private final List<IEcuComDiagSdgBase> children = new ArrayList<IEcuComDiagSdgBase>();

	/**
	 * @param caption
	 *            Caption der SDG
	 */
	public void setCaption(final String caption) {
		this.caption = caption;
	}

	/**
	 * Haengt ein Kind (SDG oder SD) an.
	 * 
	 * @param child
	 *            das Kind
	 */
	public void addChild(final IEcuComDiagSdgBase child) {
		children.add(child);
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public List<IEcuComDiagSdgBase> getChildren() {
		return Collections.unmodifiableList(children);
	}
}
