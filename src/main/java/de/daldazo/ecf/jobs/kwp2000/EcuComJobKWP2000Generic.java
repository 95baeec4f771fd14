package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <h1>EcuComJobKWP2000Generic</h1>
 * Generische Basisklasse für KWP2000-Jobs, deren Ergebnisse nach Varianten abgelegt werden.
 */
public class EcuComJobKWP2000Generic<T> extends EcuComJobKWP2000 {

	/** Liste mit den Namen der Varianten */
	private List<String> ecuComJobResultVariantNames = new ArrayList<String>();

	/** Aktuell selektierte Variante */
	private String selectedVariantName = "";

	/** Referenz auf das Ergebnis der selektierten Variante */
	private EcuComJobResult<T> selectedJobResult = null;

	/** Map mit den Job-Ergebinsklassen */
	private Map<String, EcuComJobResult<T>> ecuComJobResults = null;

	/**
	 * Parametrisierter Konstruktor.
	 * 
	 * @param parentLogicalLink
	 */
	public EcuComJobKWP2000Generic(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Setzt Varianten, Selektion und Job-Ergebnisse zurück
	 */
	protected void cleanUpJob() {
		// clear() empties the list in place. A list handed in through
		// setEcuComJobResultVariantNames is therefore emptied for its owner too.
		ecuComJobResultVariantNames.clear();
		selectedVariantName = "";
		selectedJobResult = null;
		// With the name list now empty, both select methods return false before the null map is
		// read.
		ecuComJobResults = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getEcuComJobResultCount() {
		return getEcuComJobResultVariantNames().size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<String> getEcuComJobResultVariantNames() {
		return ecuComJobResultVariantNames;
	}

	/**
	 * Setzt die Liste der Varianten
	 * 
	 * @param variantNames Liste der Variantennamen
	 */
	protected void setEcuComJobResultVariantNames(List<String> variantNames) {
		ecuComJobResultVariantNames = variantNames;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean selectEcuComJobResultByIndex(int index) {
		// Rule: every name in the list must have an entry in the results map. A missing entry
		// leaves selectedJobResult null, and the next lines dereference it.
		if (index < 0 || index >= getEcuComJobResultCount()) {
			return false;
		}
		selectedVariantName = getEcuComJobResultVariantNames().get(index);
		selectedJobResult = ecuComJobResults.get(selectedVariantName);
		// Selecting a variant also overwrites this job's own status code and status with that
		// variant's.
		setJobStatusCode(selectedJobResult.getJobStatusCode());
		setJobStatus();
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean selectEcuComJobResultByName(String variantName) {
		// A null or unknown name returns false and keeps the previous selection and status.
		if (variantName == null) {
			return false;
		}

		if (!getEcuComJobResultVariantNames().contains(variantName)) {
			return false;
		}

		selectedVariantName = variantName;
		selectedJobResult = ecuComJobResults.get(selectedVariantName);
		setJobStatusCode(selectedJobResult.getJobStatusCode());
		setJobStatus();
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getSelectedVariantName() {
		// If variants exist but none is selected, the first name is stored and returned.
		// selectedJobResult and the status are not updated by this.
		if (ecuComJobResultVariantNames.size() > 0 && selectedVariantName.length() == 0) {
			selectedVariantName = ecuComJobResultVariantNames.get(0);
		}
		return selectedVariantName;
	}

	/**
	 * Liefert die Map der Job-Ergebnisse je Variante
	 * 
	 * @return Map mit den Job-Ergebnissen
	 */
	protected Map<String, EcuComJobResult<T>> getEcuComJobResults() {
		return ecuComJobResults;
	}

	/**
	 * Setzt die Map der Job-Ergebnisse je Variante
	 * 
	 * @param ecuComJobResults Map mit den Job-Ergebnissen
	 */
	protected void setEcuComJobResults(Map<String, EcuComJobResult<T>> ecuComJobResults) {
		this.ecuComJobResults = ecuComJobResults;
	}

	/**
	 * Liefert das EcuComJobResult-Objekt der aktuell selektierten Variante
	 * 
	 * @return aktuell selektierte Variante
	 */
	public EcuComJobResult<T> getSelectedJobResult() {
		return selectedJobResult;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAllJobStatusOkay() {
		// Each check selects a variant. After true the last variant stays selected; after false
		// the failing one does. With no variants the result is true.
		for (int i = 0; i < getEcuComJobResultCount(); i++) {
			/* aktuelle Variante auswählen */
			selectEcuComJobResultByIndex(i);
			/* Job-Ergebnis prüfen */
			if (getSelectedJobResult().getJobStatusCode() != 0) {
				return false;
			}
		}
		return true;
	}

}
