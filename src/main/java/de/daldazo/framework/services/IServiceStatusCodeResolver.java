package de.daldazo.framework.services;

import asam.d.MCDResult;

/**
 * Declares a mapping from an MCD result to an int service status.
 */
public interface IServiceStatusCodeResolver {
	public int serviceStatus_eALL_INVALID_RESPONSE(MCDResult result);
}
