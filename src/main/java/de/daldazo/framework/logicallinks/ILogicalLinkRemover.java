/*
 * Declares scheduling and cancelling the removal of a logical link, with default timeouts as
 * constants.
 */
package de.daldazo.framework.logicallinks;

import de.daldazo.ecf.utils.Duration;
import de.daldazo.framework.utils.IDuration;
import de.daldazo.framework.utils.ITimePoint;

public interface ILogicalLinkRemover {
  
  /**
   * Default log timeout of five seconds.
   */
  public static final IDuration LOG_TIMEOUT_DEFAULT = Duration.of(5L).seconds();
  
  /**
   * Default reset timeout of two minutes.
   */
  public static final IDuration RESET_TIMEOUT_DEFAULT = Duration.of(2L).minutes();
  
  void scheduleRemove(IDuration logTimeout, ITimePoint next, ITimePoint resetTime);
  
  void scheduleRemove(IDuration logTimeout);
  
  void cancel();
}
