package de.daldazo.smardlang.corpext.ecucom.framework.monitor;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Monitor eines Busses, der den Verkehr in eine Trace-Datei schreibt.
 */
public interface IEcuComLogicalLinkMonitor {

	/**
	 * Öffnet die Trace-Datei des Monitors.
	 *
	 * @param filename Name der Trace-Datei
	 * @param overwriteExistingFile eine schon geöffnete Trace-Datei vorher schließen
	 */
	void openTraceFile(String filename, boolean overwriteExistingFile) throws EcuComException;

	/**
	 * Startet das Schreiben in die Trace-Datei.
	 */
	void startTraceFile() throws EcuComException;

	/**
	 * Hält das Schreiben in die Trace-Datei an.
	 */
	void stopTraceFile() throws EcuComException;

	/**
	 * Schließt die Trace-Datei.
	 */
	void closeTraceFile() throws EcuComException;
}
