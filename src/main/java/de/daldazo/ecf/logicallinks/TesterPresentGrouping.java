package de.daldazo.ecf.logicallinks;

import de.daldazo.ecf.utils.Option;
import de.daldazo.ecf.utils.Pair;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verwaltet den Status für die Funktionalität <i>Gemeinsames TesterPresent</i>.
 * <p>
 * Gesteuert wird die Funktionsaktivierung über den COM-Parameter {@code CPM_VW_TesterPresentGrouping}.
 */
public final class TesterPresentGrouping {

	private static final Log log =
			LogFactory.getLog(TesterPresentGrouping.class);

	/**
	 * nextState holds the setting for the next openVehicle; activeState holds the one last
	 * adopted. Both start as none, shown as "Defaultverhalten".
	 */
	private final AtomicReference<Option<Boolean>> nextState =
			new AtomicReference<Option<Boolean>>(Option.<Boolean> none());
	private final AtomicReference<Option<Boolean>> activeState =
			new AtomicReference<Option<Boolean>>(Option.<Boolean> none());

	/**
	 * Aktuelle Einstellung, ob <i>Gemeinsames TesterPresent</i> aktiviert werden soll, zur Übernahme bei der
	 * nächsten Verbindungsaufnahme ({@code IEcuComFramework.openVehicle}).
	 * 
	 * @return Aktivierungseinstellung für die nächste Verbindungsaufnahme oder <code>none</code>
	 */
	public final Option<Boolean> getActivationState() {
		return nextState.get();
	}

	/**
	 * Aktueller Status, ob <i>Gemeinsames TesterPresent</i> aktiviert ist. Der Status ist die zuletzt mit
	 * {@link #updateCurrentState()} übernommene Aktivierungseinstellung.
	 * 
	 * <p>
	 * <b>Ausnahme: </b> Der Aktivwert kann noch <i>unbekannt</i> sein, wenn noch nichts übernommen wurde.
	 * 
	 * @return aktueller Status oder <code>none</code>
	 */
	public final Option<Boolean> getCurrentState() {
		return activeState.get();
	}

	/**
	 * Übernimmt den zur Verbindungsaufnahme eingestellten Status, ob <i>Gemeinsames TesterPresent</i> eingesetzt wird.
	 * 
	 * @return Liefert den bisherigen und den neuen Status in einem Tupel von Optionen (bisher, neu).
	 * @see #getCurrentState()
	 */
	public final Pair<Option<Boolean>, Option<Boolean>> updateCurrentState() {
		// nextState is only read, not cleared, so each call adopts the same setting again until it
		// is changed.
		final Option<Boolean> newActiveState = getActivationState();
		// getAndSet swaps atomically. Reading nextState and swapping activeState are still two
		// separate steps.
		final Pair<Option<Boolean>, Option<Boolean>> change =
				Pair.of(activeState.getAndSet(newActiveState), newActiveState);
		// Option equality decides the log text: "geändert" for a change, otherwise "gesetzt".
		if (!change._1().equals(change._2())) {
			log.info("Gemeinsames TesterPresent von " + stateText(change._1()) + " auf " + stateText(change._2()) + " geändert");
		} else {
			log.info("Gemeinsames TesterPresent auf " + stateText(change._2()) + " gesetzt");
		}
		return change;
	}

	/**
	 * Prüft den Namen eines zu verarbeitenden Comparam auf Übereinstimmung mit dem Parameternamen
	 * {@code CPM_VW_TesterPresentGrouping}.
	 * 
	 * @param comparamShortName
	 *            Kurzname eines zu verarbeitenden Comparam, kann auch <code>null</code> enthalten
	 * @return Liefert <code>true</code>, wenn die übergebene Referenz auf den Namen des für <i>Gemeinsames
	 *         TesterPresent</i> notwendigen Parameters verweist,
	 *         sonst <code>false</code>
	 */
	public static final boolean isCpmVwTesterPresentGrouping(final String comparamShortName) {
		// Vergleich vom Konstantennamen aus wg. Nullvalues
		return getComparamName().equals(comparamShortName);
	}

	/**
	 * Kurzname des COM-Parameters, mit dem die Funktion <i>Gemeinsames TesterPresent</i> gesetzt wird.
	 * 
	 * @return Kurzname des COM-Parameters
	 * @see #logicalToCodedValue(boolean)
	 */
	public static final String getComparamName() {
		return "CPM_VW_TesterPresentGrouping";
	}

	/**
	 * Liefert den Kodierwert (String) für den Logical-Wert des <i>Gemeinsames TesterPresent</i> Parameter.
	 * 
	 * @param active
	 *            Status, ob <i>Gemeinsames TesterPresent</i> eingesetzt werden soll.
	 * @return Kodierwert ("1" oder "0")
	 */
	public static final String logicalToCodedValue(final boolean active) {
		// The coded value is the decimal string "1" for true and "0" for false.
		return active
				? Long.toString(1L)
				: Long.toString(0L);
	}

	/**
	 * Hinterlegt die für die nächste Verbindungsaufnahme einzusetzende Aktivierungseinstellung für <i>Gemeinsames
	 * TesterPresent</i> und liefert den
	 * bisher eingestellten Wert zurück.
	 * 
	 * @param active
	 *            erwünschter Zustand für <i>Gemeinsames TesterPresent</i>
	 * @return Wert des vor diesem Aufruf verwendeten Aktivierungszustand oder <code>none</code>, wenn zuvor kein
	 *         Zustand eingestellt war
	 */
	public final Option<Boolean> setActivationState(final Option<Boolean> active) throws EcuComException {
		// active must not be null, since active.equals is called on it. getAndSet returns exactly
		// the value that was replaced.
		final Option<Boolean> previous = nextState.getAndSet(active);
		if (!active.equals(previous)) {
			log.info("Gemeinsames TesterPresent wird auf " + stateText(active) + " gesetzt - wirksam nach nächstem IEcuComFramework.openVehicle(String)");
		} else {
			log.debug("Gemeinsames TesterPresent auf " + stateText(active) + " bestätigt");
		}
		return previous;
	}

	private static String stateText(final Option<Boolean> active) {
		final String action;
		// none is logged as "Defaultverhalten" rather than as a boolean.
		if (active.isSet()) {
			action = active.get()
					? "\"aktiviert\""
					: "\"deaktiviert\"";
		} else {
			action = "\"Defaultverhalten\"";
		}
		return action;
	}
}
