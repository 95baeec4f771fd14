/*
 * Maps an MCD result to a status code: 2 when the result carries no responses or they cannot be
 * read, and 0 otherwise.
 */
package de.daldazo.ecf.server.vwmcd.services;

import asam.d.MCDException;
import asam.d.MCDResponses;
import asam.d.MCDResult;

import de.daldazo.framework.services.IServiceStatusCodeResolver;

public class ServiceStatusCodeResolver implements IServiceStatusCodeResolver {

  /* (non-Javadoc)
   * @see de.daldazo.framework.services.IServiceStatusCodeResolver#serviceStatus_eALL_INVALID_RESPONSE(asam.d.MCDResult)
   */
  @Override
  public final int serviceStatus_eALL_INVALID_RESPONSE(final MCDResult mcdResult) {
    try {
      MCDResponses rsps = mcdResult.getResponses();
      if ( rsps == null || rsps.getCount() == 0) {
        return 2;
      } 
      return 0;
    } catch (MCDException e) {
      // A failure to read the responses is treated like an empty result instead of being
      // propagated.
      return 2;
    }
  }
}
