/*
 * Gives every callback of the MCDEventHandler interface an empty body, so a subclass overrides
 * only the events it needs and inherits a no-op for all the others. The class holds no state, so
 * callbacks may arrive in any order and nothing is kept between them. The callbacks cover system,
 * configuration, interface, logical link state and activity, monitoring and diagnostic primitive
 * events.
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

/**
 * Abstract even though it declares no abstract method, so it can only be used through a subclass;
 * a subclass that overrides nothing ignores every event it is sent.
 */
public abstract class AbstractMcdEventHandler implements MCDEventHandler {

	@Override
	public void onConfigurationRecordLoaded(MCDConfigurationRecord configurationRecord) {

	}

	@Override
	public void onDefinableDynIdListChanged(MCDValues dynIdList, MCDLogicalLink link) {

	}

	/**
	 * Returns without action, like every method in this class; onFirstEvent and onLastEvent are
	 * both empty, so a subclass may override either one without the other.
	 */
	@Override
	public void onFirstEvent() {

	}

	@Override
	public void onInterfaceError(MCDInterface carinterface, MCDError error) {

	}

	@Override
	public void onInterfaceStatusChanged(MCDInterface carinterface, int status) {

	}

	@Override
	public void onInterfacesModified() {

	}

	@Override
	public void onLastEvent() {

	}

	@Override
	public void onLinkActivityStateIdle(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onLinkActivityStateRunning(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onLinkActivityStateSuspended(MCDLogicalLink link, int linkstate) {

	}

	/**
	 * Link errors arrive here and not through onLinkStateOffline or the other link callbacks, so a
	 * subclass that wants to see failures must override this one as well.
	 */
	@Override
	public void onLinkError(MCDLogicalLink link, MCDError error) {

	}

	@Override
	public void onLinkOneVariantIdentified(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onLinkOneVariantSelected(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onLinkQueueCleared(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onLinkStateCommunication(MCDLogicalLink link) {

	}

	@Override
	public void onLinkStateCreated(MCDLogicalLink link) {

	}

	@Override
	public void onLinkStateOffline(MCDLogicalLink link) {

	}

	@Override
	public void onLinkStateOnline(MCDLogicalLink link) {

	}

	@Override
	public void onLinkVariantIdentified(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onLinkVariantSelected(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onLinkVariantSet(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onMonitoringFramesReady(MCDMonitoringLink monLink) {

	}

	@Override
	public void onPrimitiveBufferOverflow(MCDDiagComPrimitive primitive, MCDLogicalLink link) {

	}

	@Override
	public void onPrimitiveCanceledDuringExecution(MCDDiagComPrimitive primitive, MCDLogicalLink link) {

	}

	@Override
	public void onPrimitiveCanceledFromQueue(MCDDiagComPrimitive primitive, MCDLogicalLink link) {

	}

	@Override
	public void onPrimitiveError(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDError error) {

	}

	/**
	 * Intermediate and final results come through separate callbacks; a subclass that overrides
	 * only onPrimitiveHasResult drops every intermediate result without notice.
	 */
	@Override
	public void onPrimitiveHasIntermediateResult(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultstate) {

	}

	@Override
	public void onPrimitiveHasResult(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultstate) {

	}

	@Override
	public void onPrimitiveJobInfo(MCDDiagComPrimitive primitive, MCDLogicalLink link, String info) {

	}

	/**
	 * The progress value arrives as a short and is ignored here.
	 */
	@Override
	public void onPrimitiveProgressInfo(MCDDiagComPrimitive primitive, MCDLogicalLink link, short progress) {

	}

	@Override
	public void onPrimitiveRepetitionStopped(MCDDiagComPrimitive primitive, MCDLogicalLink link) {

	}

	@Override
	public void onPrimitiveTerminated(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultstate) {

	}

	/**
	 * Unlike onInterfaceError, this receives only the error and no interface reference.
	 */
	@Override
	public void onStaticInterfaceError(MCDError error) {

	}

	@Override
	public void onSystemClampStateChanged(String clamp, int clampState) {

	}

	@Override
	public void onSystemConfigurationClosed() {

	}

	@Override
	public void onSystemConfigurationOpened() {

	}

	@Override
	public void onSystemError(MCDError error) {

	}

	@Override
	public void onSystemLocked() {

	}

	@Override
	public void onSystemLogicallyConnected() {

	}

	@Override
	public void onSystemLogicallyDisconnected() {

	}

	@Override
	public void onSystemProjectDeselected() {

	}

	@Override
	public void onSystemProjectSelected() {

	}

	@Override
	public void onSystemUnlocked() {

	}

	@Override
	public void onSystemVehicleInfoDeselected() {

	}

	@Override
	public void onSystemVehicleInfoSelected() {

	}

}
