package de.daldazo.ecf.logicallinks;

import asam.d.MCDConfigurationRecord;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDError;
import asam.d.MCDEventHandler;
import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDLogicalLink;
import asam.d.MCDMonitoringLink;
import asam.d.MCDResultState;
import asam.d.MCDValues;

import de.daldazo.ecf.utils.Duration;
import de.daldazo.ecf.utils.Pair;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.logicallinks.ILogicalLinkRemover;
import de.daldazo.framework.server.CommonMcd;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verarbeitet die MCD-Events eines LogicalLinks zur ECU.
 *
 */
public class LinkEventHandler implements MCDEventHandler {

    /** The Constant LOG. */
    private static final Log LOG = LogFactory.getLog(LinkEventHandler.class);

    /** Der zugehoerige LogicalLink. */
    private final AbstractEcuComDiagLogicalLink loLi;

    /**
     * Attribut zum Entfernen eines LogicalLinks nach einem verzoegerten Zeitpunkt.
     */
    private final ILogicalLinkRemover linkRemover;

    /**
     * Instantiates a new link event handler.
     */
    public LinkEventHandler(final ILogicalLinkRemover linkRemover,
                            final AbstractEcuComDiagLogicalLink ecfLogicalLink) {

        // Only the remover is checked for null. The link is dereferenced right after, so a null
        // link also makes this constructor throw a NullPointerException.
        this.linkRemover = Objects.requireNonNull(linkRemover);

        // The state is set to CREATED here, so the link holds CREATED from construction on, before
        // any callback arrives.
        this.loLi = ecfLogicalLink;

        // 769 -- MCDLinkState.CREATED
        this.loLi.setMcdState(769);

        LOG.debug("Created LinkEventHandler");
    }

    /**
     * On link state created.
     *
     * @param link the link
     */
    @Override
    public void onLinkStateCreated(final MCDLogicalLink link) {
        // 769 -- MCDLinkState.CREATED
        this.loLi.setMcdState(769);
    }

    /**
     * On link state offline.
     *
     * @param link the link
     */
    @Override
    public void onLinkStateOffline(final MCDLogicalLink link) {
        // 770 -- MCDLinkState.OFFLINE
        this.loLi.setMcdState(770);
    }

    /**
     * On link state online.
     *
     * @param loLi the lo li
     */
    @Override
    public void onLinkStateOnline(final MCDLogicalLink loLi) {
        // 771 -- MCDLinkState.ONLINE
        final int previousMcdState = this.loLi.setMcdState(771);

        // Wechsel von COMMUNICATION (772) nach ONLINE: Link schliessen und entfernen
        if (772 == previousMcdState) {
            // Only the drop from COMMUNICATION back to ONLINE leads here; going ONLINE from
            // CREATED or OFFLINE just records the new state. The first element of the returned
            // pair decides whether this handler closes and removes the link. When it is false,
            // nothing is logged or scheduled.
            final Pair<Boolean, IAbstractEcuComDiagLogicalLink.LockState> transition = this.loLi.setErrorShutdown();
            final boolean lockAcquired = transition._1().booleanValue();

            if (lockAcquired) {
                // The second element is logged as the lock state the link left for ERROR_SHUTDOWN.
                final IAbstractEcuComDiagLogicalLink.LockState previousLock = transition._2();

                LOG.info(String.format("%s: %s -> %s - Link Schließen und Entfernen...",
                        this.loLi.getLogString(), previousLock,
                        IAbstractEcuComDiagLogicalLink.LockState.ERROR_SHUTDOWN));

                // Removal is handed to the remover, not done inside the callback. The activation
                // delay is relative (4 ms), while both deadlines are absolute instants taken at
                // this call. For a call at time t, the retry deadline is t + 5 s and the time
                // limit is t + 2 min.
                this.linkRemover.scheduleRemove(
                        Duration.of(4L).millis(), // activationDelay
                        Duration.of(5L).seconds().fromNow(), // retryDeadline
                        Duration.of(2L).minutes().fromNow()); // timeLimit
            }
        }
    }

    /**
     * On link state communication.
     *
     * @param link the link
     */
    @Override
    public void onLinkStateCommunication(final MCDLogicalLink link) {
        // 772 -- MCDLinkState.COMMUNICATION
        this.loLi.setMcdState(772);
    }

    /**
     * On link error.
     *
     * @param link the link
     * @param err the err
     */
    @Override
    public void onLinkError(final MCDLogicalLink link, final MCDError err) {
        // Error callbacks log at error level and append the MCDError as rendered by
        // CommonMcd.mkString. The remaining events log at info level.
        LOG.error(logErrorEvent(err));
    }

    /**
     * On configuration record loaded.
     *
     * @param link the link
     */
    @Override
    public void onConfigurationRecordLoaded(final MCDConfigurationRecord link) {
        // do nothing
    }

    /**
     * On definable dyn id list changed.
     *
     * @param values the values
     * @param link the link
     */
    @Override
    public void onDefinableDynIdListChanged(final MCDValues values, final MCDLogicalLink link) {
        // do nothing
    }

    /**
     * On first event.
     */
    @Override
    public void onFirstEvent() {
        LOG.info(logEvent());
    }

    /**
     * On interface error.
     *
     * @param mcdInterface the mcd interface
     * @param err the err
     */
    @Override
    public void onInterfaceError(final MCDInterface mcdInterface, final MCDError err) {
        LOG.error(logErrorEvent(err));
    }

    /**
     * On interface status changed.
     *
     * @param mcdInterface the mcd interface
     * @param status the status
     */
    @Override
    public void onInterfaceStatusChanged(final MCDInterface mcdInterface, final int status) {
        LOG.info(logEvent());
    }

    /**
     * On interfaces modified.
     */
    @Override
    public void onInterfacesModified() {
        LOG.info(logEvent());
    }

    /**
     * On last event.
     */
    @Override
    public void onLastEvent() {
        LOG.info("onLastEvent()");

        // This is the last event delivered to this handler. It asks the remover to cancel whatever
        // onLinkStateOnline may have scheduled, and is called whether or not a removal was
        // scheduled.
        this.linkRemover.cancel();
    }

    /**
     * On link activity state idle.
     *
     * @param loLi the lo li
     * @param linkstate the linkstate
     */
    @Override
    public void onLinkActivityStateIdle(final MCDLogicalLink loLi, final int linkstate) {
        // do nothing
    }

    /**
     * On link activity state running.
     *
     * @param loLi the lo li
     * @param linkstate the linkstate
     */
    @Override
    public void onLinkActivityStateRunning(final MCDLogicalLink loLi, final int linkstate) {
        // do nothing
    }

    /**
     * On link activity state suspended.
     *
     * @param link the link
     * @param linkstate the linkstate
     */
    @Override
    public void onLinkActivityStateSuspended(final MCDLogicalLink link, final int linkstate) {
        // do nothing
    }

    /**
     * On link one variant identified.
     *
     * @param link the link
     * @param eventValue the event value
     */
    @Override
    public void onLinkOneVariantIdentified(final MCDLogicalLink link, final int eventValue) {
        LOG.info(logEvent());
    }

    /**
     * On link one variant selected.
     *
     * @param link the link
     * @param eventValue the event value
     */
    @Override
    public void onLinkOneVariantSelected(final MCDLogicalLink link, final int eventValue) {
        LOG.info(logEvent());
    }

    /**
     * On link queue cleared.
     *
     * @param link the link
     * @param eventValue the event value
     */
    @Override
    public void onLinkQueueCleared(final MCDLogicalLink link, final int eventValue) {
        LOG.info(logEvent());
    }

    /**
     * On link variant identified.
     *
     * @param link the link
     * @param eventValue the event value
     */
    @Override
    public void onLinkVariantIdentified(final MCDLogicalLink link, final int eventValue) {
        LOG.info(logEvent());
    }

    /**
     * On link variant selected.
     *
     * @param link the link
     * @param eventValue the event value
     */
    @Override
    public void onLinkVariantSelected(final MCDLogicalLink link, final int eventValue) {
        LOG.info(logEvent());
    }

    /**
     * On link variant set.
     *
     * @param link the link
     * @param eventValue the event value
     */
    @Override
    public void onLinkVariantSet(final MCDLogicalLink link, final int eventValue) {
        LOG.info(logEvent());
    }

    /**
     * On monitoring frames ready.
     *
     * @param monitoringLink the monitoring link
     */
    @Override
    public void onMonitoringFramesReady(final MCDMonitoringLink monitoringLink) {
        LOG.info(logEvent());
    }

    /**
     * On primitive buffer overflow.
     *
     * @param primitive the primitive
     * @param link the link
     */
    @Override
    public void onPrimitiveBufferOverflow(final MCDDiagComPrimitive primitive, final MCDLogicalLink link) {
        LOG.info(logEvent());
    }

    /**
     * On primitive canceled during execution.
     *
     * @param primitive the primitive
     * @param link the link
     */
    @Override
    public void onPrimitiveCanceledDuringExecution(final MCDDiagComPrimitive primitive,
                                                   final MCDLogicalLink link) {
        LOG.info(logEvent());
    }

    /**
     * On primitive canceled from queue.
     *
     * @param primitive the primitive
     * @param link the link
     */
    @Override
    public void onPrimitiveCanceledFromQueue(final MCDDiagComPrimitive primitive, final MCDLogicalLink link) {
        LOG.info(logEvent());
    }

    /**
     * On primitive error.
     *
     * @param primitive the primitive
     * @param link the link
     * @param err the err
     */
    @Override
    public void onPrimitiveError(final MCDDiagComPrimitive primitive, final MCDLogicalLink link, final MCDError err) {
        LOG.error(logErrorEvent(err));
    }

    /**
     * On primitive has intermediate result.
     *
     * @param primitive the primitive
     * @param link the link
     * @param resultState the result state
     */
    @Override
    public void onPrimitiveHasIntermediateResult(final MCDDiagComPrimitive primitive, final MCDLogicalLink link,
                                                 final MCDResultState resultState) {
        LOG.info(logEvent());
    }

    /**
     * On primitive has result.
     *
     * @param primitive the primitive
     * @param link the link
     * @param resultState the result state
     */
    @Override
    public void onPrimitiveHasResult(final MCDDiagComPrimitive primitive, final MCDLogicalLink link,
                                     final MCDResultState resultState) {
        LOG.info(logEvent());
    }

    /**
     * On primitive job info.
     *
     * @param primitive the primitive
     * @param link the link
     * @param jobInfo the job info
     */
    @Override
    public void onPrimitiveJobInfo(final MCDDiagComPrimitive primitive, final MCDLogicalLink link,
                                   final String jobInfo) {
        // jobInfo is appended as given; a null string shows as "null".
        LOG.info(logEventJobAdditionalInfo(primitive, jobInfo));
    }

    /**
     * On primitive progress info.
     *
     * @param primitive the primitive
     * @param link the link
     * @param progressInPercent the progress in percent
     */
    @Override
    public void onPrimitiveProgressInfo(final MCDDiagComPrimitive primitive, final MCDLogicalLink link,
                                        final short progressInPercent) {
        // Progress is appended with a percent sign. For a link named L, a primitive with short
        // name P and progress 42, the line reads "*** L/P: 42%".
        LOG.info(logEventJobAdditionalInfo(primitive, Short.toString(progressInPercent) + "%"));
    }

    /**
     * On primitive repetition stopped.
     *
     * @param primitive the primitive
     * @param link the link
     */
    @Override
    public void onPrimitiveRepetitionStopped(final MCDDiagComPrimitive primitive, final MCDLogicalLink link) {
        LOG.info(logEvent());
    }

    /**
     * On primitive terminated.
     *
     * @param primitive the primitive
     * @param link the link
     * @param resultState the result state
     */
    @Override
    public void onPrimitiveTerminated(final MCDDiagComPrimitive primitive, final MCDLogicalLink link,
                                      final MCDResultState resultState) {
        LOG.info(logEvent());
    }

    /**
     * On static interface error.
     *
     * @param err the err
     */
    @Override
    public void onStaticInterfaceError(final MCDError err) {
        LOG.error(logErrorEvent(err));
    }

    /**
     * On system clamp state changed.
     *
     * @param clampName the clamp name
     * @param clampState the clamp state
     */
    @Override
    public void onSystemClampStateChanged(final String clampName, final int clampState) {
        LOG.info(logEvent());
    }

    /**
     * On system configuration closed.
     */
    @Override
    public void onSystemConfigurationClosed() {
        LOG.info(logEvent());
    }

    /**
     * On system configuration opened.
     */
    @Override
    public void onSystemConfigurationOpened() {
        LOG.info(logEvent());
    }

    /**
     * On system error.
     *
     * @param err the err
     */
    @Override
    public void onSystemError(final MCDError err) {
        LOG.error(logErrorEvent(err));
    }

    /**
     * On system locked.
     */
    @Override
    public void onSystemLocked() {
        LOG.info(logEvent());
    }

    /**
     * On system logically connected.
     */
    @Override
    public void onSystemLogicallyConnected() {
        LOG.info(logEvent());
    }

    /**
     * On system logically disconnected.
     */
    @Override
    public void onSystemLogicallyDisconnected() {
        LOG.info(logEvent());
    }

    /**
     * On system project deselected.
     */
    @Override
    public void onSystemProjectDeselected() {
        LOG.info(logEvent());
    }

    /**
     * On system project selected.
     */
    @Override
    public void onSystemProjectSelected() {
        LOG.info(logEvent());
    }

    /**
     * On system unlocked.
     */
    @Override
    public void onSystemUnlocked() {
        LOG.info(logEvent());
    }

    /**
     * On system vehicle info deselected.
     */
    @Override
    public void onSystemVehicleInfoDeselected() {
        LOG.info(logEvent());
    }

    /**
     * On system vehicle info selected.
     */
    @Override
    public void onSystemVehicleInfoSelected() {
        LOG.info(logEvent());
    }

    /**
     * Log error event.
     *
     * @param error the error
     * @return the string
     */
    private final String logErrorEvent(final MCDError error) {
        // Error lines extend the plain event text, e.g. "*** L " followed by the mkString
        // rendering of the error.
        return logEvent() + " " + CommonMcd.mkString(error);
    }

    /**
     * Log event.
     *
     * @return the string
     */
    private String logEvent() {
        // This is the prefix shared by all event lines. It holds only the link name and nothing
        // about which event fired, so the info callbacks that use it all write the same text.
        return "*** " + this.loLi.getLogicalLinkName();
    }

    /**
     * Log event job additional info.
     *
     * @param comPrim the primitive
     * @param info the additional info
     * @return the string
     */
    private String logEventJobAdditionalInfo(final MCDDiagComPrimitive comPrim, final String info) {
        // Builds "*** <link>/<short name>: <info>". A null primitive or an unreadable short name
        // still yields a line, with placeholder text in place of the name, so neither case aborts
        // the message.
        final StringBuilder logMsg = new StringBuilder(logEvent() + "/");
        if (null != comPrim) {
            try {
                logMsg.append(comPrim.getDbObject().getShortName());
            } catch (final MCDException ex) {
                logMsg.append("Shortname konnte nicht gelesen werden");
                // The read failure is logged separately at error level, with the primitive's
                // toString and the exception text, while the info line is still completed.
                LOG.error("Der Shortname von \"" + comPrim + "\" konnte nicht gelesen werden: "
                        + CommonMcd.mkString(ex));
            }
        } else {
            logMsg.append("unbekannter MCDDiagComPrimitive (<null>)");
        }
        logMsg.append(": " + info);

        return logMsg.toString();
    }

    @Override
    public final String toString() {
        // For a link named L this gives e.g. "LinkEventHandler[L]". getSimpleName reports a
        // subclass's own name.
        return this.getClass().getSimpleName() + "[" + this.loLi.getLogicalLinkName() + "]";
    }
}
