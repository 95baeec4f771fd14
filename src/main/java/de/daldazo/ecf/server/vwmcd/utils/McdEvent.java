package de.daldazo.ecf.server.vwmcd.utils;

import asam.d.MCDSystem;

import de.daldazo.framework.events.InterfaceEventEmitter;
import de.daldazo.framework.server.AbstractMcdEvent;

/**
 * VW-Extension: Klasse zur Behandlung von McdEvents
 * 
 */
public class McdEvent extends AbstractMcdEvent {

  /**
   * @param mcdSystem
   * @param eventEmitter
   */
  public McdEvent(MCDSystem mcdSystem, InterfaceEventEmitter eventEmitter) {
    // All event handling is inherited; this class only passes the system and emitter on.
    super(mcdSystem, eventEmitter);
  }
}
