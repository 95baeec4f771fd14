/*
 * Holds the error path entries read by its subclass jobs and exposes them by index as job results.
 * executeSync only empties the list and sets the status code to 0; subclasses call it before
 * adding entries through getDataReadErrorPaths.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataReadErrorPaths;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadErrorPathsBase;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Basisklasse der Jobs zum Lesen der Fehlerpfade.
 * 
 * Haelt die gelesenen Fehlerpfade und stellt sie als Job-Ergebnisse bereit.
 * 
 */
public class ReadErrorPathsBase extends EcuComJobKWP2000 implements IReadErrorPathsBase {

	/**
	 * Final and created once, so every run of one job reuses this same list.
	 */
	private final List<DataReadErrorPaths> dataReadErrorPaths = new ArrayList<DataReadErrorPaths>();

	/**
	 * Konstruktor. Sollte nur ueber
	 * EcuComLogicalLink.createEcuComJob(jobName) aufgerufen werden.
	 * 
	 * @param parentLogicalLink
	 * 
	 * @throws EcuComException
	 *             verbindungsabhaengige Zuordnung einer Job-Variante nicht
	 *             moeglich
	 */
	protected ReadErrorPathsBase(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync() {
		dataReadErrorPaths.clear();
		setJobStatusCode(0);
	}

	public int getResultSets() {
		return dataReadErrorPaths.size();
	}

	/**
	 * Each indexed getter reads list entry index, so valid indexes run from 0 to getResultSets()
	 * minus 1; any other index throws IndexOutOfBoundsException, as does every index when a failed
	 * run leaves the list empty.
	 */
	@JobResult
	public int getErrorSymptom(int index) {
		return dataReadErrorPaths.get(index).getErrorSymptom();
	}

	@JobResult
	public int getFnrValue(int index) {
		return dataReadErrorPaths.get(index).getFnrValue();
	}

	@JobResult
	public int getMemoryState(int index) {
		return dataReadErrorPaths.get(index).getMemoryState();
	}

	@JobResult
	public boolean isMilActive(int index) {
		return dataReadErrorPaths.get(index).isMilActive();
	}

	@JobResult
	public boolean isTestFinished(int index) {
		return dataReadErrorPaths.get(index).isTestFinished();
	}

	@JobResult
	public int getTotalStatus(int index) {
		return dataReadErrorPaths.get(index).getTotalStatus();
	}

	/**
	 * Returns the list itself, not a copy, so entries added by subclasses show up directly in the
	 * getters above.
	 */
	protected List<DataReadErrorPaths> getDataReadErrorPaths() {
		return dataReadErrorPaths;
	}
}
