package de.daldazo.framework.logicallinks;

import de.daldazo.ecf.utils.Pair;

import javax.annotation.Nonnull;

/**
 * A link that also holds an IAbstractEcuComDiagLogicalLink. The held link and its owner change
 * only through swap.
 */
public interface IManagedLogicalLink extends IEcuComDiagLogicalLink {

  /**
   * Liefert den im {@code IManagedLogicalLink} gehalten {@code IAbstractEcuComDiagLogicalLink}. 
   * 
   * @return Der gehaltene {@code IAbstractEcuComDiagLogicalLink}.
   */
  @Nonnull
  IAbstractEcuComDiagLogicalLink getLogicalLink();

  /**
   * Tauscht den im {@code IManagedLogicalLink} verwalteten {@code IAbstractEcuComDiagLogicalLink} mit 
   * dem eines gegebenen {@code IManagedLogicalLink}. Dabei wird ggf. gegenseitig der "owner" des 
   * entsprechenden {@code IAbstractEcuComDiagLogicalLink} mit gewechselt.
   * 
   * @param managedLink Der gegenüberliegende {@code IManagedLogicalLink}.
   * @return Ein Paar, dass im ersten Element den prüfenden ({@code this}) und im zweiten Element den zu 
   *         prüfenden {@code IManagedLogicalLink} enthält. 
   */
  @Nonnull
  Pair<IManagedLogicalLink,IManagedLogicalLink> swap(@Nonnull IManagedLogicalLink managedLink);
}
