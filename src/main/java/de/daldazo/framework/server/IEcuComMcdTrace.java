package de.daldazo.framework.server;

import asam.d.MCDInterfaceResource;

import de.daldazo.framework.trace.BusName;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Byte trace control keyed by bus. Each open/start/stop/close step may throw EcuComException.
 */
public interface IEcuComMcdTrace {

	void openByteTrace(BusName can, String string) throws EcuComException;

	void startByteTrace(BusName can1) throws EcuComException;

	void stopByteTrace(BusName can) throws EcuComException;

	void closeByteTrace(BusName can) throws EcuComException;

	MCDInterfaceResource findInterfaceResource(BusName can);

}
