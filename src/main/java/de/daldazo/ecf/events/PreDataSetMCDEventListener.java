/*
 * Adapts MCD system event callbacks to the job-info notifications of an
 * IEcuComMcdJobEventListener. Only onPrimitiveJobInfo forwards anything: it wraps the info text in
 * an EcuComJobInfoEvent and passes it to the listener given at construction, when one is set. Most
 * other callbacks only write a fixed debug message tagged PreDataSet and ignore their arguments.
 * The link activity, monitoring frame and progress callbacks do nothing at all. The handler keeps
 * no state beyond the final listener, so it records neither which events arrived nor their order.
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

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComMcdJobEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreDataSetMCDEventListener implements MCDEventHandler {

	/**
	 * One logger shared by every instance; all messages go out at debug level, so they appear only
	 * when debug logging is enabled for this class.
	 */
	private static final Log LOG = LogFactory.getLog(PreDataSetMCDEventListener.class);
	
	/**
	 * Target for job info events; set once in the constructor and may be null, in which case job
	 * info is only logged.
	 */
	private final IEcuComMcdJobEventListener eventListener ;

	/**
	 * Stores the listener as given without a null check; a null listener is allowed and handled in
	 * onPrimitiveJobInfo.
	 */
	public PreDataSetMCDEventListener(IEcuComMcdJobEventListener eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	public void onConfigurationRecordLoaded(MCDConfigurationRecord configurationRecord) {
		LOG.debug( "PreDataSet JobInfo-Event: " );
	}

	@Override
	public void onDefinableDynIdListChanged(MCDValues dynIdList, MCDLogicalLink link) {
		// Like most callbacks here, it writes a fixed text and leaves the dynamic ID list and the
		// link untouched, so the event has no effect beyond the log line.
		LOG.debug( "PreDataSet onDefinableDynIdListChanged-Event: " );

	}

	@Override
	public void onFirstEvent() {
		LOG.debug( "PreDataSet onFirstEvent-Event: " );

	}

	@Override
	public void onInterfaceError(MCDInterface carinterface, MCDError error) {
		// The MCDError is neither read nor rethrown, so an interface error does not stop
		// processing or reach the job event listener.
		LOG.debug( "PreDataSet onInterfaceError-Event: " );

	}

	@Override
	public void onInterfaceStatusChanged(MCDInterface carinterface, int status) {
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
	 * The three link activity callbacks have empty bodies and write no log line, so changes
	 * between idle, running and suspended leave no trace here.
	 */
	@Override
	public void onLinkActivityStateIdle(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onLinkActivityStateRunning(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onLinkActivityStateSuspended(MCDLogicalLink link, int linkstate) {

	}

	@Override
	public void onLinkError(MCDLogicalLink link, MCDError error) {
		LOG.debug( "PreDataSet onLinkError-Event: " );
	}

	@Override
	public void onLinkOneVariantIdentified(MCDLogicalLink link, int linkstate) {
		LOG.debug( "PreDataSet onLinkOneVariantIdentified-Event: " );

	}

	@Override
	public void onLinkOneVariantSelected(MCDLogicalLink link, int linkstate) {
		LOG.debug( "PreDataSet onLinkOneVariantSelected-Event: " );

	}

	@Override
	public void onLinkQueueCleared(MCDLogicalLink link, int linkstate) {
		LOG.debug( "PreDataSet onLinkQueueCleared-Event: " );

	}

	@Override
	public void onLinkStateCommunication(MCDLogicalLink link) {
		LOG.debug( "PreDataSet onLinkStateCommunication-Event: " );

	}

	@Override
	public void onLinkStateCreated(MCDLogicalLink link) {
		LOG.debug( "PreDataSet onLinkStateCreated-Event: " );

	}

	@Override
	public void onLinkStateOffline(MCDLogicalLink link) {
		LOG.debug( "PreDataSet onLinkStateOffline-Event: " );

	}

	@Override
	public void onLinkStateOnline(MCDLogicalLink link) {
		LOG.debug( "PreDataSet onLinkStateOnline-Event: " );

	}

	@Override
	public void onLinkVariantIdentified(MCDLogicalLink link, int linkstate) {
		LOG.debug( "PreDataSet onLinkVariantIdentified-Event: " );

	}

	@Override
	public void onLinkVariantSelected(MCDLogicalLink link, int linkstate) {
		LOG.debug( "PreDataSet onLinkVariantSelected-Event: " );

	}

	@Override
	public void onLinkVariantSet(MCDLogicalLink link, int linkstate) {
		LOG.debug( "PreDataSet onLinkVariantSet-Event: " );

	}

	/**
	 * Monitoring frames are not fetched from monLink; this handler does nothing when they are
	 * ready.
	 */
	@Override
	public void onMonitoringFramesReady(MCDMonitoringLink monLink) {

	}

	@Override
	public void onPrimitiveBufferOverflow(MCDDiagComPrimitive primitive, MCDLogicalLink link) {
		LOG.debug( "PreDataSet onPrimitiveBufferOverflow-Event: " );
	}

	@Override
	public void onPrimitiveCanceledDuringExecution(MCDDiagComPrimitive primitive, MCDLogicalLink link) {
		
		LOG.debug( "PreDataSet onPrimitiveCanceledDuringExecution-Event: " );
	}

	@Override
	public void onPrimitiveCanceledFromQueue(MCDDiagComPrimitive primitive, MCDLogicalLink link) {
		LOG.debug( "PreDataSet onPrimitiveCanceledFromQueue-Event: " );

	}

	@Override
	public void onPrimitiveError(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDError error) {
		// Primitive errors are only logged; neither the error nor the primitive is forwarded to
		// the listener.
		LOG.debug( "PreDataSet onPrimitiveError-Event: " );

	}

	@Override
	public void onPrimitiveHasIntermediateResult(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultstate) {
		LOG.debug( "PreDataSet onPrimitiveHasIntermediateResult-Event: " );
	}

	@Override
	public void onPrimitiveHasResult(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultstate) {
		// Intermediate and final results are only logged; the MCDResultState is not read, so no
		// result is passed on through this handler.
		LOG.debug( "PreDataSet onPrimitiveHasResult-Event: " );
	}

	@Override
	public void onPrimitiveJobInfo(MCDDiagComPrimitive primitive, MCDLogicalLink link, String info) {
		// The info text is concatenated into the message, so a null info shows up as the word null
		// instead of failing.
		LOG.debug( "PreDataSet onPrimitiveJobInfo-Event: " + info);
		
		// Read through the getter rather than the field, so a subclass that overrides
		// getEventListener changes where events go.
		if(this.getEventListener() != null) {
			// A new event object is built for every job info call; info is not checked for null or
			// empty text before it is passed in.
			IEcuComJobInfoEvent jobInfoEvent = new EcuComJobInfoEvent(info);
			// Called synchronously on the thread that delivered the MCD event; an exception thrown
			// by the listener propagates back out of this callback.
			this.getEventListener().onJobInfo(jobInfoEvent);
		}
	}

	/**
	 * The progress value is ignored; progress updates are neither logged nor forwarded.
	 */
	@Override
	public void onPrimitiveProgressInfo(MCDDiagComPrimitive primitive, MCDLogicalLink link, short progress) {

	}

	public void onPrimitiveProgressInfo(MCDDiagComPrimitive primitive, MCDLogicalLink link) {

	}

	@Override
	public void onPrimitiveTerminated(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultstate) {
		LOG.debug( "PreDataSet onPrimitiveTerminated-Event: " );

	}

	@Override
	public void onStaticInterfaceError(MCDError error) {
		LOG.debug( "PreDataSet onStaticInterfaceError-Event: " );

	}

	@Override
	public void onSystemClampStateChanged(String clamp, int clampState) {
		// Neither the clamp name nor its state is logged, only the fixed event text.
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
	public void onSystemError(MCDError error) {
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
	public void onPrimitiveRepetitionStopped(MCDDiagComPrimitive primitive, MCDLogicalLink link) {
		LOG.debug( "PreDataSet onPrimitiveRepetitionStopped-Event: " );
	}

	/**
	 * Protected so subclasses can reach or replace the listener; onPrimitiveJobInfo reads the
	 * listener only through this method.
	 */
	protected IEcuComMcdJobEventListener getEventListener() {
		return this.eventListener;
	}

}
