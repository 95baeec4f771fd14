package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

import java.util.List;

/**
 * Request-Parameter, dessen Wert aus einer Texttabelle gewählt wird.
 */
public interface IEcuComDiagRequestParameterTexttable extends IEcuComDiagRequestParameterSimple {

	/**
	 * @return die Elemente der Texttabelle
	 */
	List<IEcuComDiagTextTableElement> getTextTableElements();
}
