/*
 * Passes each MCD event it receives on to every registered MCDEventHandler, one after another in
 * registration order, on the thread that raised the event. The handlers sit in one plain ArrayList
 * that add, remove and all callbacks share, with no synchronization. Adding or removing a handler
 * from inside a callback, or from another thread while an event is being delivered, can therefore
 * make the loop throw ConcurrentModificationException. An exception from one handler stops
 * delivery to the handlers after it and goes back to whoever raised the event. Most callbacks
 * write a debug line first; the monitoring callback and most primitive callbacks do not.
 */
package de.daldazo.ecf.events;

import asam.d.MCDConfigurationRecord;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDError;
import asam.d.MCDEventHandler;
import asam.d.MCDInterface;
import asam.d.MCDLogicalLink;
import asam.d.MCDMonitoringLink;
import asam.d.MCDResultState;
import asam.d.MCDValues;

import de.daldazo.framework.events.McdEventForwarder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class McdEventForwarderImpl implements McdEventForwarder {

	/**
	 * The debug lines written through this logger name only the event and never its arguments.
	 */
	private static final Log LOG = LogFactory.getLog(McdEventForwarderImpl.class);

	// List of all Listeners
	List<MCDEventHandler> eventListenerList = new ArrayList<>();

	@Override
	public boolean add(MCDEventHandler handler) {
		// ArrayList.add always returns true and accepts duplicates, so a handler added twice
		// receives each event twice.
		return this.eventListenerList.add(handler);
	}

	@Override
	public boolean remove(MCDEventHandler handler) {
		// Removes only the first entry equal to the handler and returns false if there is none; a
		// handler added twice needs two calls before it stops getting events.
		return this.eventListenerList.remove(handler);
	}

	/**
	 * The list starts empty, so a new forwarder delivers nothing until add is called.
	 */
	public McdEventForwarderImpl() {
		eventListenerList.clear();
	}

	@Override
	public void onConfigurationRecordLoaded(MCDConfigurationRecord configurationRecord) {
		// The debug line is written before any handler runs, so it appears even when a handler
		// then throws.
		LOG.debug("onConfigurationRecordLoaded-Event: ");
		// Loops over the live list; if a handler adds or removes a handler during this loop, the
		// iterator may throw ConcurrentModificationException on its next step.
		for (MCDEventHandler handler : eventListenerList) {
			handler.onConfigurationRecordLoaded(configurationRecord);
		}
	}

	@Override
	public void onDefinableDynIdListChanged(MCDValues dynIdList, MCDLogicalLink link) {
		LOG.debug("onDefinableDynIdListChanged-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onDefinableDynIdListChanged(dynIdList, link);
		}
	}

	@Override
	public void onFirstEvent() {
		LOG.debug("onFirstEvent-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onFirstEvent();
		}
	}

	@Override
	public void onInterfaceError(MCDInterface carinterface, MCDError error) {
		LOG.debug("onInterfaceError-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onInterfaceError(carinterface, error);
		}
	}

	@Override
	public void onInterfaceStatusChanged(MCDInterface carinterface, int status) {
		LOG.debug("onInterfaceStatusChanged-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onInterfaceStatusChanged(carinterface, status);
		}
	}

	@Override
	public void onInterfacesModified() {
		LOG.debug("onInterfacesModified-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onInterfacesModified();
		}
	}

	@Override
	public void onLastEvent() {
		// Passed on like any other event; the forwarder does not pair it with onFirstEvent and
		// does not reject events that arrive after it.
		LOG.debug("onLastEvent-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLastEvent();
		}
	}

	@Override
	public void onLinkActivityStateIdle(MCDLogicalLink link, int linkstate) {
		LOG.debug("onLinkActivityStateIdle-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkActivityStateIdle(link, linkstate);
		}
	}

	@Override
	public void onLinkActivityStateRunning(MCDLogicalLink link, int linkstate) {
		LOG.debug("onLinkActivityStateRunning-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkActivityStateRunning(link, linkstate);
		}
	}

	@Override
	public void onLinkActivityStateSuspended(MCDLogicalLink link, int linkstate) {
		LOG.debug("onLinkActivityStateSuspended-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkActivityStateSuspended(link, linkstate);
		}
	}

	@Override
	public void onLinkOneVariantIdentified(MCDLogicalLink link, int linkstate) {
		LOG.debug("onLinkOneVariantIdentified-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkOneVariantIdentified(link, linkstate);
		}
	}

	@Override
	public void onLinkOneVariantSelected(MCDLogicalLink link, int linkstate) {
		LOG.debug("onLinkOneVariantSelected-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkOneVariantSelected(link, linkstate);
		}
	}

	@Override
	public void onLinkQueueCleared(MCDLogicalLink link, int linkstate) {
		LOG.debug("onLinkQueueCleared-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkQueueCleared(link, linkstate);
		}
	}

	@Override
	public void onLinkStateCreated(MCDLogicalLink link) {
		LOG.debug("onLinkStateCreated-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkStateCreated(link);
		}
	}

	@Override
	public void onLinkStateOffline(MCDLogicalLink link) {
		LOG.debug("onLinkStateOffline-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkStateOffline(link);
		}
	}

	@Override
	public void onLinkStateOnline(MCDLogicalLink link) {
		LOG.debug("onLinkStateOnline-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkStateOnline(link);
		}
	}

	@Override
	public void onLinkStateCommunication(MCDLogicalLink link) {
		LOG.debug("onLinkStateCommunication-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkStateCommunication(link);
		}
	}

	@Override
	public void onLinkError(MCDLogicalLink link, MCDError error) {
		// Each handler receives the same link and error references in turn, with nothing copied
		// between handlers.
		LOG.debug("onLinkError-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkError(link, error);
		}
	}

	@Override
	public void onLinkVariantIdentified(MCDLogicalLink link, int linkstate) {
		LOG.debug("onLinkVariantIdentified-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkVariantIdentified(link, linkstate);
		}
	}

	@Override
	public void onLinkVariantSelected(MCDLogicalLink link, int linkstate) {
		LOG.debug("onLinkVariantSelected-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkVariantSelected(link, linkstate);
		}
	}

	@Override
	public void onLinkVariantSet(MCDLogicalLink link, int linkstate) {
		LOG.debug("onLinkVariantSet-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onLinkVariantSet(link, linkstate);
		}
	}

	@Override
	public void onMonitoringFramesReady(MCDMonitoringLink monLink) {
		// No debug line here, unlike the system and link callbacks; monitoring frames are only
		// passed on.
		for (MCDEventHandler handler : eventListenerList) {
			handler.onMonitoringFramesReady(monLink);
		}
	}

	/**
	 * From here through onPrimitiveTerminated no callback writes a debug line, so these events
	 * leave no trace in the log; the arguments go out as received.
	 */
	@Override
	public void onPrimitiveBufferOverflow(MCDDiagComPrimitive primitive, MCDLogicalLink link) {
		for (MCDEventHandler handler : eventListenerList) {
			handler.onPrimitiveBufferOverflow(primitive, link);
		}
	}

	@Override
	public void onPrimitiveCanceledDuringExecution(MCDDiagComPrimitive primitive, MCDLogicalLink link) {
		for (MCDEventHandler handler : eventListenerList) {
			handler.onPrimitiveCanceledDuringExecution(primitive, link);
		}
	}

	@Override
	public void onPrimitiveCanceledFromQueue(MCDDiagComPrimitive primitive, MCDLogicalLink link) {
		for (MCDEventHandler handler : eventListenerList) {
			handler.onPrimitiveCanceledFromQueue(primitive, link);
		}
	}

	@Override
	public void onPrimitiveError(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDError error) {
		for (MCDEventHandler handler : eventListenerList) {
			handler.onPrimitiveError(primitive, link, error);
		}
	}

	@Override
	public void onPrimitiveHasIntermediateResult(MCDDiagComPrimitive primitive, MCDLogicalLink link,
			MCDResultState resultstate) {
		for (MCDEventHandler handler : eventListenerList) {
			handler.onPrimitiveHasIntermediateResult(primitive, link, resultstate);
		}
	}

	@Override
	public void onPrimitiveHasResult(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultState) {
		// The same resultState reference is handed to every handler in turn, and nothing is copied
		// between them.
		for (MCDEventHandler handler : eventListenerList) {
			handler.onPrimitiveHasResult(primitive, link, resultState);
		}
	}

	@Override
	public void onPrimitiveJobInfo(MCDDiagComPrimitive primitive, MCDLogicalLink link, String info) {
		for (MCDEventHandler handler : eventListenerList) {
			handler.onPrimitiveJobInfo(primitive, link, info);
		}
	}

	@Override
	public void onPrimitiveProgressInfo(MCDDiagComPrimitive primitive, MCDLogicalLink link, short progress) {
		// The progress value is passed on as a short, with no scaling or bounds check.
		for (MCDEventHandler handler : eventListenerList) {
			handler.onPrimitiveProgressInfo(primitive, link, progress);
		}
	}

	@Override
	public void onPrimitiveTerminated(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultState) {
		for (MCDEventHandler handler : eventListenerList) {
			handler.onPrimitiveTerminated(primitive, link, resultState);
		}
	}

	@Override
	public void onStaticInterfaceError(MCDError error) {
		LOG.debug("onStaticInterfaceError-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onStaticInterfaceError(error);
		}
	}

	@Override
	public void onSystemClampStateChanged(String clamp, int clampState) {
		// The clamp name and its state go to each handler unchanged; the forwarder keeps no record
		// of the last state.
		LOG.debug("onSystemClampStateChanged-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemClampStateChanged(clamp, clampState);
		}
	}

	@Override
	public void onSystemConfigurationClosed() {
		LOG.debug("onSystemConfigurationClosed-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemConfigurationClosed();
		}
	}

	@Override
	public void onSystemConfigurationOpened() {
		LOG.debug("onSystemConfigurationOpened-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemConfigurationOpened();
		}
	}

	@Override
	public void onSystemError(MCDError error) {
		// Passed on like any other event; if a handler throws, the handlers after it never see
		// this error and the exception goes back to the caller.
		LOG.debug("onSystemError-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemError(error);
		}
	}

	@Override
	public void onSystemLocked() {
		LOG.debug("onSystemLocked-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemLocked();
		}
	}

	@Override
	public void onSystemLogicallyConnected() {
		LOG.debug("onSystemLogicallyConnected-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemLogicallyConnected();
		}
	}

	@Override
	public void onSystemLogicallyDisconnected() {
		LOG.debug("onSystemLogicallyDisconnected-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemLogicallyDisconnected();
		}
	}

	@Override
	public void onSystemProjectDeselected() {
		LOG.debug("onSystemProjectDeselected-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemProjectDeselected();
		}
	}

	@Override
	public void onSystemProjectSelected() {
		LOG.debug("onSystemProjectSelected-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemProjectSelected();
		}
	}

	@Override
	public void onSystemUnlocked() {
		LOG.debug("onSystemUnlocked-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemUnlocked();
		}
	}

	@Override
	public void onSystemVehicleInfoDeselected() {
		LOG.debug("onSystemVehicleInfoDeselected-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemVehicleInfoDeselected();
		}
	}

	@Override
	public void onSystemVehicleInfoSelected() {
		LOG.debug("onSystemVehicleInfoSelected-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onSystemVehicleInfoSelected();
		}
	}

	@Override
	public void onPrimitiveRepetitionStopped(MCDDiagComPrimitive primitive, MCDLogicalLink link) {
		// Unlike the other primitive callbacks, this one writes a debug line before delivering the
		// event.
		LOG.debug("onPrimitiveRepetitionStopped-Event: ");
		for (MCDEventHandler handler : eventListenerList) {
			handler.onPrimitiveRepetitionStopped(primitive, link);
		}
	}

}
