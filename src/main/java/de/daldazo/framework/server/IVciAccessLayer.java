/*
 * Declares a two-state prepared or unprepared switch whose transitions may throw EcuComException.
 */
package de.daldazo.framework.server;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public interface IVciAccessLayer {

	public static enum State {
		Unprepared, Prepared,
	}

	void setPrepared() throws EcuComException;
	void setUnprepared() throws EcuComException;

}
