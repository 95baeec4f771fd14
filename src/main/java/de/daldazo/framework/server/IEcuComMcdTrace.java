/*
 * Declares per-bus byte tracing: open to a file, start, stop and close, each keyed by BusName,
 * plus lookup of that bus's MCD interface resource.
 */
package de.daldazo.framework.server;

import asam.d.MCDInterfaceResource;

import de.daldazo.framework.trace.BusName;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public interface IEcuComMcdTrace {

	void openByteTrace(BusName busName, String filename) throws EcuComException;

	void startByteTrace(BusName busName) throws EcuComException;

	void stopByteTrace(BusName busName) throws EcuComException;

	void closeByteTrace(BusName busName) throws EcuComException;

	MCDInterfaceResource findInterfaceResource(BusName busName);

}
