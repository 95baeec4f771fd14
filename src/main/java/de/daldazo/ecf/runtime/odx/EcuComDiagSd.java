package de.daldazo.ecf.runtime.odx;

import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSd;

/**
 * Special Data (SD) einer SDG: Inhalt und Semantik-Information; beide koennen <code>null</code>
 * sein.
 */
public class EcuComDiagSd implements IEcuComDiagSd {

	private final String content;

	private final String semanticInformation;

	/**
	 * @param content
	 *            Inhalt des SD
	 * @param semanticInformation
	 *            Semantik-Information des SD
	 */
	public EcuComDiagSd(final String content, final String semanticInformation) {
		this.content = content;
		this.semanticInformation = semanticInformation;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String getSemanticInformation() {
		return semanticInformation;
	}
}
