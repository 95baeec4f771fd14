/*
 * Declares an optional activation state and an optional current state, both Option<Boolean>, so
 * "unset" is distinct from true and false.
 */
package de.daldazo.framework.logicallinks;

import de.daldazo.ecf.utils.Option;
import de.daldazo.ecf.utils.Pair;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import javax.annotation.Nonnull;

public interface TesterPresentGrouping {

  @Nonnull Option<Boolean> setActivationState(@Nonnull Option<Boolean> state) throws EcuComException;

  @Nonnull Option<Boolean> getActivationState();

  @Nonnull Option<Boolean> getCurrentState();
  
  /**
   * Updating the current state returns a pair of optional Boolean values.
   */
  @Nonnull Pair<Option<Boolean>, Option<Boolean>> updateCurrentState();
}
