/*
 * Records that an ignition toggle happened and reports a fixed text and ID, both taken from the
 * TOGGLE_IGNITION entry of EcuComEventTextIDs.
 */
package de.daldazo.ecf.events;

import de.daldazo.smardlang.corpext.ecucom.framework.events.EcuComEventTextIDs;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedIgnitionToggleEvent;

import javax.annotation.Nonnull;

public final class EcuComExtendedIgnitionToggleEvent implements IEcuComExtendedIgnitionToggleEvent {

	/**
	 * Volatile, so a flag set on one thread is seen by readers on other threads; it starts false
	 * and no method resets it once it is set.
	 */
	private volatile boolean ignitionToggled = false;

	public final void setIgnitionToggled() {
		this.ignitionToggled = true;
	}

	@Override
	public final boolean isIgnitionToggled() {
		return this.ignitionToggled;
	}

	@Nonnull
	public final String getText() {
		return EcuComEventTextIDs.TOGGLE_IGNITION.getText();
	}

	public final int getTextID() {
		return EcuComEventTextIDs.TOGGLE_IGNITION.getId();
	}

	@Override
	public String toString() {
		return "EcuComExtendedIgnitionToggleEvent [ignitionToggled=" + ignitionToggled + "]";
	}

}
