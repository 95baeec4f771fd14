/*
 * Carries one job info string from the constructor; the empty default is always overwritten, so a
 * null argument is kept as null.
 */
package de.daldazo.ecf.events;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobInfoEvent;

public class EcuComJobInfoEvent implements IEcuComJobInfoEvent {
	
	private String jobInfo = "";

	public EcuComJobInfoEvent(String jobInfo) {
		this.jobInfo = jobInfo;
	}

	public String getJobInfo() {
		return this.jobInfo;
	}
}
