/*
 * Registers a McdEventForwarder with the MCDSystem and keeps the returned handler id so the same
 * handler can be released later. Listener, interface, power-state checks and check configuration
 * are delegated to the InterfaceEventEmitter, whose configuration object holds the cycle time and
 * the logging flag. Changing the cycle time starts, stops or retimes the emitter depending on how
 * the event mode changes.
 */
package de.daldazo.framework.server;

import asam.d.MCDException;
import asam.d.MCDSystem;

import de.daldazo.framework.events.InterfaceEventConfig;
import de.daldazo.framework.events.InterfaceEventEmitter;
import de.daldazo.framework.events.McdEventForwarder;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventConfig;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractMcdEvent implements IEcuComMcdEvent {

  private final static Log LOG = LogFactory.getLog(AbstractMcdEvent.class);
  private final MCDSystem         mcdSystem;
  private McdEventForwarder eventForwarder;
  /**
   * Handler id returned by the MCDSystem; 0 before any registration and again after a release.
   */
  private long                    eventHandlerId       = 0;
  private final InterfaceEventEmitter interfaceEventEmitter;
  /**
   * Package-visible listener, null until a listener is set.
   */
  IEcuComInterfaceEventListener iEcuComInterfaceEventListener;
  
  

  public AbstractMcdEvent(MCDSystem mcdSystem, InterfaceEventEmitter eventEmitter) {
    this.mcdSystem = mcdSystem;
    this.iEcuComInterfaceEventListener = null;
    // A null emitter fails construction with a NullPointerException, while mcdSystem is stored
    // unchecked.
    interfaceEventEmitter = Objects.requireNonNull(eventEmitter, "eventEmitter darf nicht null sein");

  }

  @Override
  public void setMCDEventForwarder(McdEventForwarder handler) throws MCDException {

    this.eventForwarder     = handler;
    // The id must be stored because releaseMcdEventForwarder hands exactly this id back to the
    // MCDSystem.
    this.eventHandlerId     = this.mcdSystem.setEventHandler(eventForwarder);
    LOG.info("MCDEventHandler prepared Id= " + eventHandlerId);

  }

  @Override
  public McdEventForwarder getMcdEventForwarder() {

    return eventForwarder;
  }

  /**
   * This {@code Method} Releases the McdEventForwarder to the MCDSystem.
   *
   */
  @Override
  public void releaseMcdEventForwarder() throws MCDException {
    
    LOG.info("MCDEventHandler to release Id= " + this.eventHandlerId);
    
    // If the release throws an MCDException, the id and forwarder keep their values, because they
    // are reset only after this call.
    this.mcdSystem.releaseEventHandler(this.eventHandlerId);
    
    LOG.info("MCDEventHandler released: Id= " + this.eventHandlerId);
    
    this.eventHandlerId = 0;
    
    this.eventForwarder = null;
  }

  @Override
  public final void stopInterfaceEventEmitter() {
    // Stops with both flags true, unlike the stop(false, false) used when a cycle-time change
    // leaves Timed mode.
    this.getInterfaceEventEmitter().stop(true, true);
  }

  private final InterfaceEventConfig getInterfaceCheck() {
    return this.getInterfaceEventEmitter().getInterfaceCheck();
  }

  /**
   * Delegates the interface power state check to the interface event emitter.
   */
  @Override
  public final void checkInterfacePowerState() {
    this.getInterfaceEventEmitter().checkInterfacePowerState();
  }

  private final InterfaceEventEmitter getInterfaceEventEmitter() {
    return this.interfaceEventEmitter;
  }

  @Override
  public IEcuComInterfaceEventListener getEcuComInterfaceEventListener() {
    return this.iEcuComInterfaceEventListener;
  }

  @Override
  public final void setEcuComInterfaceEventListener(IEcuComInterfaceEventListener listener) {
    final IEcuComInterfaceEventListener old = this.iEcuComInterfaceEventListener;
    this.iEcuComInterfaceEventListener = listener;
    // The emitter is told only when the listener changes by reference, so setting the same
    // listener twice calls setListener once.
    if(listener != old) {
      this.getInterfaceEventEmitter().setListener(listener);
    }
  }
  
  @Override
  public final void setInterface(IEcuComStandardInterface esi) {
    getInterfaceEventEmitter().setInterface(esi);
  }

  @Override
  public void setInterfaceEventConfig(
    int cycleTimeMs,
    boolean logConnectionTypeAndQuality) {

    setLogConnectionTypeAndQuality(logConnectionTypeAndQuality);
    setStateCheckCycleTime(cycleTimeMs);
  }
  
  @Override
  public final boolean shouldLogConnectionTypeAndQuality() {
    return getInterfaceCheck().shouldLogConnectionTypeAndQuality();
  }


  @Override
  public void setLogConnectionTypeAndQuality(boolean enable) {
    getInterfaceCheck().setLogConnectionTypeAndQuality(enable);
  }

  @Override
  public int getStateCheckCycleTime() {
    return getInterfaceCheck().getStateCheckCycleTime();
  }

  @Override
  public IEcuComInterfaceEventConfig.InterfaceEventMode setStateCheckCycleTime(int cycleTime) {
    // Old cycle time and mode are read before the configuration is updated, because the update
    // overwrites both.
    long oldCycleTime = getStateCheckCycleTime();
    IEcuComInterfaceEventConfig.InterfaceEventMode oMode = getInterfaceEventMode();
    IEcuComInterfaceEventConfig.InterfaceEventMode nMode = getInterfaceCheck().setStateCheckCycleTime(cycleTime);
    
    // Examples: a non-Timed mode that becomes Timed starts the emitter; Timed becoming another
    // mode stops it; Timed staying Timed with a cycle going from 1000 to 500 calls
    // interfaceCheckPeriodChanged(1000, 500); any other case changes nothing.
    if(oMode !=IEcuComInterfaceEventConfig.InterfaceEventMode.Timed && nMode==IEcuComInterfaceEventConfig.InterfaceEventMode.Timed ) {
      getInterfaceEventEmitter().start();
    }
    else if (oMode == IEcuComInterfaceEventConfig.InterfaceEventMode.Timed  && nMode!=IEcuComInterfaceEventConfig.InterfaceEventMode.Timed) {
      getInterfaceEventEmitter().stop(false, false);
    } else if (oMode == IEcuComInterfaceEventConfig.InterfaceEventMode.Timed  && nMode==IEcuComInterfaceEventConfig.InterfaceEventMode.Timed && oldCycleTime != cycleTime) {
      getInterfaceEventEmitter().interfaceCheckPeriodChanged(oldCycleTime, cycleTime);
    }

    // Returns the mode the configuration reports after the change.
    return nMode;
  }

  @Override
  public IEcuComInterfaceEventConfig.InterfaceEventMode getInterfaceEventMode() {
    return getInterfaceCheck().getInterfaceEventMode();
  }
}
