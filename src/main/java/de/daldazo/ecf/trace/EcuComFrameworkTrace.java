package de.daldazo.ecf.trace;

import de.daldazo.ecf.utils.Precondition;
import de.daldazo.framework.TracingStates;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.trace.BusName;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verwaltet die Byte Traces je Bus und deren Zustand.
 */
public class EcuComFrameworkTrace {

	@Nonnull
	private static final Log LOG = LogFactory.getLog(EcuComFrameworkTrace.class);

	@Nonnull
	private static final String suffix = ".vmt";

	@Nonnull
	private final IEcuComMcdServer mcdServer;

	/**
	 * Holds the trace base name per bus, without the .vmt suffix. Null means there is nothing to
	 * restore. reActivateTracing and closeTracing walk every key of this map.
	 */
	@Nonnull
	private final EnumMap<BusName, String> activeTraces = new EnumMap<>(BusName.class);

	/**
	 * One flag shared by both buses. stopByteTrace sets it, start and close clear it, and
	 * closeTracing reads it to decide whether stored base names are dropped.
	 */
	private boolean bPaused;

	@Nonnull
	private final EnumMap<BusName, TracingStates> tracingState = new EnumMap<>(BusName.class);

	/**
	 * Erzeugt eine TraceInstanz
	 *
	 * @param mcdServer Mcd Server
	 */
	private EcuComFrameworkTrace(@Nonnull final IEcuComMcdServer mcdServer) {
		LOG.info("Instanz von EcuComFrameworkTrace.");
		this.mcdServer = mcdServer;

		// Seeding both buses with null makes them keys of activeTraces, so the loops over it visit
		// them before any trace was opened.
		this.setTraceBasename(BusName.CAN1, null);
		this.setTraceBasename(BusName.KLINE1, null);

		// Only CAN1 and KLINE1 get a state here. The public methods dereference
		// tracingState.get(busName), so they expect one of these two buses.
		this.tracingState.put(BusName.CAN1, TracingStates.CLOSED);
		this.tracingState.put(BusName.KLINE1, TracingStates.CLOSED);

		this.bPaused = false;
	}

	/**
	 * Speichert den Basisnamen der Tracedatei für einen Bus
	 *
	 * @param busName Bus Name der gespeichert werden soll
	 * @param basename Basis-Name
	 */
	private final void setTraceBasename(final BusName busName, final String basename) {
		this.activeTraces.put(busName, basename);
		return;
	}

	/**
	 * @param filename
	 * @return den Dateinamen ohne VMT_Suffix
	 */
	private final String stripExtension(final String filename) {
		// The suffix matches case-insensitively, e.g. "bus.VMT" becomes "bus". Only one trailing
		// suffix is removed.
		if (filename.toLowerCase().endsWith(EcuComFrameworkTrace.suffix)) {
			return filename.substring(0, filename.length() - EcuComFrameworkTrace.suffix.length());
		}

		return filename;
	}

	/**
	 * @param fileName Dateiname
	 * @param cont Erweiterung zu Dateiname
	 * @return den Dateinamen mit Erweiterung und suffix
	 */
	private final String createFileName(final String fileName, final String cont) {
		// The suffix is always appended, e.g. base "bus" with cont ".a" gives "bus.a.vmt".
		// openByteTrace strips it from its input first, so "bus.vmt" with ".a" also gives
		// "bus.a.vmt".
		return FrameworkUtils.replaceEmpty(fileName, "unknown") + FrameworkUtils.normalizeEmpty(cont)
				+ EcuComFrameworkTrace.suffix;
	}

	/**
	 * Oeffnet und initialisiert Byte Trace
	 *
	 * @param busName Bus Name
	 * @param fileName Tracedatei
	 * @param cont Erweiterung zum Dateinamen
	 */
	public void openByteTrace(final BusName busName, final String fileName, final String cont)
			throws EcuComException {
		Precondition.Argument.nonnull(busName, "busName", 1025);

		// Opening proceeds only when the state reports closed and not opened. From any other state
		// the call returns without error and without calling the server.
		if ((this.tracingState.get(busName).isOpened()) || (!this.tracingState.get(busName).isClosed())) {
			LOG.debug("Byte Trace ist bereits offen fuer '" + busName + "'");
			return;
		}

		LOG.info("Open Byte Trace für '" + busName + "'");

		try {
			final String baseName = this.stripExtension(fileName);
			final String traceFilename = this.createFileName(baseName, cont);
			LOG.debug("Dateiname für Tracedatei erzeugt: \"" + traceFilename + "\"");
			this.mcdServer.getMcdTrace().openByteTrace(busName, traceFilename);
			// State and base name change only after the server accepted the open, so a failing
			// open leaves the bus CLOSED with its previous base name.
			this.tracingState.put(busName, TracingStates.OPENED);
			// The stored name is the stripped base, which reActivateTracing later reopens with a
			// new cont.
			this.setTraceBasename(busName, baseName);
		} catch (final EcuComException exc) {
			LOG.error("openByteTrace fehlgeschlagen für '" + busName + "'");
			throw exc;
		}

		return;
	}

	/**
	 * Startet den Byte Trace
	 *
	 * @param busName Bus Name
	 */
	public final void startByteTrace(final BusName busName) throws EcuComException {
		Precondition.Argument.nonnull(busName, "busName", 1026);

		if (this.tracingState.get(busName).isStarted()) {
			LOG.debug("Byte Trace ist bereits gestartet für '" + busName + "'");
			return;
		}

		// Starting needs a prior open; on a closed bus this returns silently.
		if (this.tracingState.get(busName).isClosed()) {
			LOG.debug("Byte Trace ist geschlossen für '" + busName + "'");
			return;
		}

		// Cleared before the server call, so it stays false even if the start fails.
		this.bPaused = false;

		LOG.info("Start Byte Trace fuer: " + busName);

		try {
			this.mcdServer.getMcdTrace().startByteTrace(busName);
			this.tracingState.put(busName, TracingStates.STARTED);
		} catch (final EcuComException exc) {
			LOG.error("startByteTrace fehlgeschlagen für '" + busName + "'");
			throw exc;
		}

		return;
	}

	/**
	 * Stoppt den Byte Trace
	 *
	 * @param busName Bus Name
	 */
	public final void stopByteTrace(final BusName busName) throws EcuComException {
		Precondition.Argument.nonnull(busName, "busName", 1027);

		if (this.tracingState.get(busName).isStopped() || this.tracingState.get(busName).isOpened()
				|| this.tracingState.get(busName).isClosed()) {
			LOG.debug("Byte Trace ist nicht gestartet für '" + busName + "'");
			return;
		}

		this.bPaused = true;

		LOG.info("Stop Byte Trace fuer: " + busName);

		// Unlike in open and start, the state is set before the server call, so a failing stop
		// still leaves the bus STOPPED.
		this.tracingState.put(busName, TracingStates.STOPPED);
		try {
			this.mcdServer.getMcdTrace().stopByteTrace(busName);
		} catch (final EcuComException exc) {
			LOG.error("stopByteTrace fehlgeschlagen für '" + busName + "'");
			throw exc;
		}

		return;
	}

	/**
	 * Schliesst die Bytetrace
	 *
	 * @param busName Bus Name
	 */
	public final void closeByteTrace(final BusName busName) throws EcuComException {
		Precondition.Argument.nonnull(busName, "busName", 1028);

		if (this.tracingState.get(busName).isClosed()) {
			LOG.debug("Byte Trace  ist bereits  geschlossen für '" + busName + "'");
			return;
		}

		// A running trace is stopped on the server first. The state does not pass through STOPPED
		// because it becomes CLOSED below.
		if (this.tracingState.get(busName).isStarted()) {
			LOG.debug("Byte Trace  vor dem Schliessen stoppen für '" + busName + "'");
			this.mcdServer.getMcdTrace().stopByteTrace(busName);
		}

		LOG.info("Close Byte Trace fuer: " + busName);

		// Local state is reset before the server close, so if that call throws, the bus already
		// counts as closed. Its base name is also gone, so reActivateTracing skips it.
		this.setTraceBasename(busName, null);
		this.bPaused = false;
		this.tracingState.put(busName, TracingStates.CLOSED);
		this.mcdServer.getMcdTrace().closeByteTrace(busName);

		return;
	}

	/**
	 * Startet alle Traces, welche vorher aktiv waren, anhand der gespeicherten Parameter neu.
	 */
	public final void reActivateTracing() {
		// Trace TS ermitteln
		final String cont = "." + EcuComFrameworkTrace.timestamp(System.currentTimeMillis());

		// All buses share one cont, "." plus the timestamp, so one call names every new file the
		// same way. The loop replaces values of existing keys, which an EnumMap iterator
		// tolerates. An exception on one bus ends the loop for the rest.
		for (final BusName key : this.activeTraces.keySet()) {
			this.reActivateTracing(key, cont);
		}

		return;
	}

	/**
	 * @param millis Zeitstempel
	 * @return Millisekunden TimeStamp in (YYYYMMDD-hhmmssmmm)
	 */
	public static final String timestamp(final long millis) {
		// Formats in the default time zone as 18 characters: four-digit year, month and day, a
		// hyphen, then hour, minute, second and three-digit milliseconds.
		return String.format("%1$tY%1$tm%1$td-%1$tH%1$tM%1$tS%1$tL", millis);
	}

	/**
	 * @param busName Bus Name
	 * @param cont Erweiterung zum Tracefilenamen
	 */
	public final void reActivateTracing(final BusName busName, final String cont) {
		// Read before closeByteTrace, which sets the stored base name to null; openByteTrace
		// stores it again.
		final String baseName = this.activeTraces.get(busName);

		if ((baseName != null) && (!baseName.isEmpty())) {
			// Schließen und neu starten
			this.closeByteTrace(busName);
			LOG.info("Restart Trace für '" + busName + "' in (Basisname) \"" + baseName + "\"");

			// Forces CLOSED so the guard in openByteTrace lets the reopen through.
			this.tracingState.put(busName, TracingStates.CLOSED);

			try {
				this.openByteTrace(busName, baseName, cont);
				this.startByteTrace(busName);
			} catch (final EcuComException exc) {
				// Tracing beenden und Fehler weiterreichen
				LOG.error("open/start byte trace fehlgeschlagen <" + busName + "> Basisname: \"" + baseName + "\" - "
						+ exc.getEcfErrorCodeDescription() + " - " + exc.getMessage());
				// A failed open stored nothing, so the base name stays as closeByteTrace left it.
				this.stopAndCloseTracing(busName);
				throw exc;
			}
		}

		return;
	}

	/**
	 * Beendet ein Tracing.
	 *
	 * @param busName Bus Name
	 */
	private final void stopAndCloseTracing(final BusName busName) throws EcuComException {
		// Any non-closed state, even merely opened, gets both stop and close on the server. The
		// base name and bPaused are left unchanged.
		if (!this.tracingState.get(busName).isClosed()) {
			LOG.debug("Byte Trace  vor dem Schließen stoppen für '" + busName + "'");
			this.mcdServer.getMcdTrace().stopByteTrace(busName);
			this.mcdServer.getMcdTrace().closeByteTrace(busName);
			this.tracingState.put(busName, TracingStates.CLOSED);
			LOG.info("Trace beendet für '" + busName + "'");
		}

		return;
	}

	/**
	 * Beendet alle aktiven Tracings.
	 *
	 * @param initActiveTraces true, wenn die gespeicherten Basisnamen zurückgesetzt werden sollen
	 */
	public final void closeTracing(final boolean initActiveTraces) {
		LOG.info("Aktive Traces beenden");

		for (final Map.Entry<BusName, String> activeTrace : this.activeTraces.entrySet()) {
			if (activeTrace.getValue() != null) {
				// Equivalent to initActiveTraces || bPaused. A kept name lets reActivateTracing
				// reopen the bus later. bPaused is shared, so a stop on either bus drops the names
				// of both.
				if (initActiveTraces || (!initActiveTraces && this.bPaused)) {
					LOG.info("Tracing zurueck setzen fuer: " + activeTrace.getKey());
					activeTrace.setValue(null);
				}

				// Buses with a null base name are skipped, whatever their state.
				this.stopAndCloseTracing(activeTrace.getKey());
			}
		}

		LOG.info("Aktive Traces beendet");
		return;
	}

	/**
	 * Erzeugt eine {@code EcuComFrameworkTrace}-Instanz
	 *
	 * @param mcdServer - Die McdServer Instanz
	 * @return Eine {@code EcuComFrameworkTrace}-Instanz
	 */
	@Nonnull
	public static final EcuComFrameworkTrace createInstance(final IEcuComMcdServer mcdServer) {
		LOG.info("Instanz von EcuComFrameworkTrace erzeugen.");
		// Each call yields an independent instance with both buses closed.
		return new EcuComFrameworkTrace(mcdServer);
	}
}
