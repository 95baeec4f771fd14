// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * Receives the events of the system, its links and interfaces.
 */
public interface MCDEventHandler {
	void onConfigurationRecordLoaded(MCDConfigurationRecord configurationRecord);

	void onDefinableDynIdListChanged(MCDValues dynIdList, MCDLogicalLink link);

	void onFirstEvent();

	void onInterfaceError(MCDInterface carinterface, MCDError error);

	void onInterfaceStatusChanged(MCDInterface carinterface, int status);

	void onInterfacesModified();

	void onLastEvent();

	void onLinkActivityStateIdle(MCDLogicalLink link, int linkstate);

	void onLinkActivityStateRunning(MCDLogicalLink link, int linkstate);

	void onLinkActivityStateSuspended(MCDLogicalLink link, int linkstate);

	void onLinkError(MCDLogicalLink link, MCDError error);

	void onLinkOneVariantIdentified(MCDLogicalLink link, int linkstate);

	void onLinkOneVariantSelected(MCDLogicalLink link, int linkstate);

	void onLinkQueueCleared(MCDLogicalLink link, int linkstate);

	void onLinkStateCommunication(MCDLogicalLink link);

	void onLinkStateCreated(MCDLogicalLink link);

	void onLinkStateOffline(MCDLogicalLink link);

	void onLinkStateOnline(MCDLogicalLink link);

	void onLinkVariantIdentified(MCDLogicalLink link, int linkstate);

	void onLinkVariantSelected(MCDLogicalLink link, int linkstate);

	void onLinkVariantSet(MCDLogicalLink link, int linkstate);

	void onMonitoringFramesReady(MCDMonitoringLink monLink);

	void onPrimitiveBufferOverflow(MCDDiagComPrimitive primitive, MCDLogicalLink link);

	void onPrimitiveCanceledDuringExecution(MCDDiagComPrimitive primitive, MCDLogicalLink link);

	void onPrimitiveCanceledFromQueue(MCDDiagComPrimitive primitive, MCDLogicalLink link);

	void onPrimitiveError(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDError error);

	void onPrimitiveHasIntermediateResult(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultstate);

	void onPrimitiveHasResult(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultstate);

	void onPrimitiveJobInfo(MCDDiagComPrimitive primitive, MCDLogicalLink link, String info);

	void onPrimitiveProgressInfo(MCDDiagComPrimitive primitive, MCDLogicalLink link, short progress);

	void onPrimitiveRepetitionStopped(MCDDiagComPrimitive primitive, MCDLogicalLink link);

	void onPrimitiveTerminated(MCDDiagComPrimitive primitive, MCDLogicalLink link, MCDResultState resultstate);

	void onStaticInterfaceError(MCDError error);

	void onSystemClampStateChanged(String clamp, int clampState);

	void onSystemConfigurationClosed();

	void onSystemConfigurationOpened();

	void onSystemError(MCDError error);

	void onSystemLocked();

	void onSystemLogicallyConnected();

	void onSystemLogicallyDisconnected();

	void onSystemProjectDeselected();

	void onSystemProjectSelected();

	void onSystemUnlocked();

	void onSystemVehicleInfoDeselected();

	void onSystemVehicleInfoSelected();
}
