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

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComMcdJobEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adapter from MCD events to the job-event listener. Only job info is forwarded; every other
 * callback either writes a debug line without its arguments or is ignored, and no state is kept
 * between events.
 */
public class PreDataSetMCDEventListener implements MCDEventHandler {

	private static final Log LOG = LogFactory.getLog(PreDataSetMCDEventListener.class);
	
	private final IEcuComMcdJobEventListener eventListener ;

	/**
	 * The listener may be null; job info is then still logged but not forwarded.
	 */
	public PreDataSetMCDEventListener(IEcuComMcdJobEventListener eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	public void onConfigurationRecordLoaded(MCDConfigurationRecord arg0) {
		LOG.debug( "PreDataSet JobInfo-Event: " );
	}

	@Override
	public void onDefinableDynIdListChanged(MCDValues arg0, MCDLogicalLink arg1) {
		LOG.debug( "PreDataSet onDefinableDynIdListChanged-Event: " );

	}

	@Override
	public void onFirstEvent() {
		LOG.debug( "PreDataSet onFirstEvent-Event: " );

	}

	@Override
	public void onInterfaceError(MCDInterface arg0, MCDError arg1) {
		// The interface and error are neither logged nor forwarded; an error reported here leaves
		// only the event name in the debug log.
		LOG.debug( "PreDataSet onInterfaceError-Event: " );

	}

	@Override
	public void onInterfaceStatusChanged(MCDInterface arg0, int arg1) {
		LOG.debug( "PreDataSet onInterfaceStatusChanged-Event: " );

	}

	@Override
	public void onInterfacesModified() {
		LOG.debug( "PreDataSet onInterfacesModified-Event: " );

	}

	@Override
	public void onLastEvent() {
		LOG.debug( "PreDataSet onLastEvent-Event: " );

	}

	/**
	 * Link activity state changes are ignored entirely, without even a debug line.
	 */
	@Override
	public void onLinkActivityStateIdle(MCDLogicalLink arg0, int arg1) {

	}

	@Override
	public void onLinkActivityStateRunning(MCDLogicalLink arg0, int arg1) {

	}

	@Override
	public void onLinkActivityStateSuspended(MCDLogicalLink arg0, int arg1) {

	}

	@Override
	public void onLinkError(MCDLogicalLink arg0, MCDError arg1) {
		// The MCDError is dropped after the debug line; link errors do not reach the job listener.
		LOG.debug( "PreDataSet onLinkError-Event: " );
	}

	@Override
	public void onLinkOneVariantIdentified(MCDLogicalLink arg0, int arg1) {
		LOG.debug( "PreDataSet onLinkOneVariantIdentified-Event: " );

	}

	@Override
	public void onLinkOneVariantSelected(MCDLogicalLink arg0, int arg1) {
		LOG.debug( "PreDataSet onLinkOneVariantSelected-Event: " );

	}

	@Override
	public void onLinkQueueCleared(MCDLogicalLink arg0, int arg1) {
		LOG.debug( "PreDataSet onLinkQueueCleared-Event: " );

	}

	@Override
	public void onLinkStateCommunication(MCDLogicalLink arg0) {
		LOG.debug( "PreDataSet onLinkStateCommunication-Event: " );

	}

	@Override
	public void onLinkStateCreated(MCDLogicalLink arg0) {
		LOG.debug( "PreDataSet onLinkStateCreated-Event: " );

	}

	@Override
	public void onLinkStateOffline(MCDLogicalLink arg0) {
		LOG.debug( "PreDataSet onLinkStateOffline-Event: " );

	}

	@Override
	public void onLinkStateOnline(MCDLogicalLink arg0) {
		LOG.debug( "PreDataSet onLinkStateOnline-Event: " );

	}

	@Override
	public void onLinkVariantIdentified(MCDLogicalLink arg0, int arg1) {
		LOG.debug( "PreDataSet onLinkVariantIdentified-Event: " );

	}

	@Override
	public void onLinkVariantSelected(MCDLogicalLink arg0, int arg1) {
		LOG.debug( "PreDataSet onLinkVariantSelected-Event: " );

	}

	@Override
	public void onLinkVariantSet(MCDLogicalLink arg0, int arg1) {
		LOG.debug( "PreDataSet onLinkVariantSet-Event: " );

	}

	/**
	 * Monitoring frames are not read here, so this handler never consumes them.
	 */
	@Override
	public void onMonitoringFramesReady(MCDMonitoringLink arg0) {

	}

	@Override
	public void onPrimitiveBufferOverflow(MCDDiagComPrimitive arg0, MCDLogicalLink arg1) {
		LOG.debug( "PreDataSet onPrimitiveBufferOverflow-Event: " );
	}

	@Override
	public void onPrimitiveCanceledDuringExecution(MCDDiagComPrimitive arg0, MCDLogicalLink arg1) {
		
		LOG.debug( "PreDataSet onPrimitiveCanceledDuringExecution-Event: " );
	}

	@Override
	public void onPrimitiveCanceledFromQueue(MCDDiagComPrimitive arg0, MCDLogicalLink arg1) {
		LOG.debug( "PreDataSet onPrimitiveCanceledFromQueue-Event: " );

	}

	@Override
	public void onPrimitiveError(MCDDiagComPrimitive arg0, MCDLogicalLink arg1, MCDError arg2) {
		// Primitive errors are not passed to the job listener; only onPrimitiveJobInfo reaches it.
		LOG.debug( "PreDataSet onPrimitiveError-Event: " );

	}

	@Override
	public void onPrimitiveHasIntermediateResult(MCDDiagComPrimitive arg0, MCDLogicalLink arg1, MCDResultState arg2) {
		LOG.debug( "PreDataSet onPrimitiveHasIntermediateResult-Event: " );
	}

	@Override
	public void onPrimitiveHasResult(MCDDiagComPrimitive arg0, MCDLogicalLink arg1, MCDResultState arg2) {
		LOG.debug( "PreDataSet onPrimitiveHasResult-Event: " );
	}

	@Override
	public void onPrimitiveJobInfo(MCDDiagComPrimitive arg0, MCDLogicalLink arg1, String arg2) {
		LOG.debug( "PreDataSet onPrimitiveJobInfo-Event: " + arg2);
		
		// getEventListener is called twice, so an override must return the same listener for both
		// calls, or the null check no longer covers the second one.
		if(this.getEventListener() != null) {
			// A new event object is built for every job info call; arg2 is not checked for null or
			// empty text before it is passed in.
			IEcuComJobInfoEvent jobInfoEvent = new EcuComJobInfoEvent(arg2);
			this.getEventListener().onJobInfo(jobInfoEvent);
		}
	}

	/**
	 * Progress values are discarded; the job listener receives no progress.
	 */
	@Override
	public void onPrimitiveProgressInfo(MCDDiagComPrimitive arg0, MCDLogicalLink arg1, short arg2) {

	}

	public void onPrimitiveProgressInfo(MCDDiagComPrimitive arg0, MCDLogicalLink arg1) {

	}

	@Override
	public void onPrimitiveTerminated(MCDDiagComPrimitive arg0, MCDLogicalLink arg1, MCDResultState arg2) {
		LOG.debug( "PreDataSet onPrimitiveTerminated-Event: " );

	}

	@Override
	public void onStaticInterfaceError(MCDError arg0) {
		LOG.debug( "PreDataSet onStaticInterfaceError-Event: " );

	}

	@Override
	public void onSystemClampStateChanged(String arg0, int arg1) {
		LOG.debug( "PreDataSet onSystemClampStateChanged-Event: " );

	}

	@Override
	public void onSystemConfigurationClosed() {
		LOG.debug( "PreDataSet onSystemConfigurationClosed-Event: " );

	}

	@Override
	public void onSystemConfigurationOpened() {
		LOG.debug( "PreDataSet onSystemConfigurationOpened-Event: " );

	}

	@Override
	public void onSystemError(MCDError arg0) {
		LOG.debug( "PreDataSet onSystemError-Event: " );

	}

	@Override
	public void onSystemLocked() {
		LOG.debug( "PreDataSet onSystemLocked-Event: " );

	}

	@Override
	public void onSystemLogicallyConnected() {
		LOG.debug( "PreDataSet onSystemLogicallyConnected-Event: " );

	}

	@Override
	public void onSystemLogicallyDisconnected() {
		LOG.debug( "PreDataSet onSystemLogicallyDisconnected-Event: " );

	}

	@Override
	public void onSystemProjectDeselected() {
		LOG.debug( "PreDataSet onSystemProjectDeselected-Event: " );

	}

	@Override
	public void onSystemProjectSelected() {
		LOG.debug( "PreDataSet onSystemProjectSelected-Event: " );

	}

	@Override
	public void onSystemUnlocked() {
		LOG.debug( "PreDataSet onSystemUnlocked-Event: " );

	}

	@Override
	public void onSystemVehicleInfoDeselected() {
		LOG.debug( "PreDataSet onSystemVehicleInfoDeselected-Event: " );

	}

	@Override
	public void onSystemVehicleInfoSelected() {
		LOG.debug( "PreDataSet onSystemVehicleInfoSelected-Event: " );

	}

	@Override
	public void onPrimitiveRepetitionStopped(MCDDiagComPrimitive arg0, MCDLogicalLink arg1) {
		LOG.debug( "PreDataSet onPrimitiveRepetitionStopped-Event: " );
	}

	/**
	 * Protected so subclasses can supply or replace the listener; onPrimitiveJobInfo reads it only
	 * through this method.
	 */
	protected IEcuComMcdJobEventListener getEventListener() {
		return this.eventListener;
	}

}
