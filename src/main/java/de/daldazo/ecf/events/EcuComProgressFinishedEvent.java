/*
 * A marker event with no state; its type alone tells receivers that progress has finished.
 */
package de.daldazo.ecf.events;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComProgressFinishedEvent;

public class EcuComProgressFinishedEvent implements IEcuComProgressFinishedEvent {
	
	public EcuComProgressFinishedEvent() {
	}
}
