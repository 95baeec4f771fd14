/*
 * Holds a single progress value from the constructor; the zero default is always overwritten by
 * the argument.
 */
package de.daldazo.ecf.events;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComProgressInfoEvent;

public class EcuComProgressInfoEvent implements IEcuComProgressInfoEvent {
	
	private int progress = 0;

	public EcuComProgressInfoEvent(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return this.progress;
	}
}
