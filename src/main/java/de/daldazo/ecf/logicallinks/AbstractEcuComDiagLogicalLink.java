/*
 * Wraps one MCD logical link to an ECU and drives it from creation through opening, communication
 * and closing. The constructor creates the MCD link through the server and project, stores it and
 * registers an event forwarder on it. open() then runs MCD open, gotoOnline, a start-communication
 * primitive, the protocol hooks and variant selection. close() reverses this with
 * stop-communication and a retried MCD close. A lock-state holder guards open, close and
 * reopening: a requested transition is taken only if the current state allows it, and each action
 * resets or restores the lock state in a finally block. Most checks read a stored MCD state
 * integer, and subclasses supply the protocol hooks, variant selection and job and service
 * factories.
 */
package de.daldazo.ecf.logicallinks;

import asam.d.MCDAccessKey;
import asam.d.MCDDbFlashSession;
import asam.d.MCDDbFlashSessions;
import asam.d.MCDDbLocation;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDLogicalLink;
import asam.d.MCDProject;
import asam.d.MCDResult;
import asam.d.MCDStartCommunication;
import asam.d.MCDStopCommunication;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.EcuComLLHandler;
import de.daldazo.ecf.events.McdEventForwarderImpl;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.EcuComDiagObjectInformation;
import de.daldazo.ecf.services.EcuComHexService;
import de.daldazo.ecf.utils.Duration;
import de.daldazo.ecf.utils.LogicalLinkUtils;
import de.daldazo.ecf.utils.Option;
import de.daldazo.ecf.utils.Pair;
import de.daldazo.ecf.utils.Precondition;
import de.daldazo.ecf.utils.SdgUtils;
import de.daldazo.framework.events.McdEventForwarder;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.logicallinks.ILogicalLinkRemover;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.framework.logicallinks.IStartCommData;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComCommunicationException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.Service22AvailabilityState;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdg;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base for diagnostic logical links. Subclasses implement the start-communication result
 * analysis, the stop-communication setup, the pre- and post-online hooks and variant selection,
 * which open() and close() call in a fixed order.
 */
public abstract class AbstractEcuComDiagLogicalLink implements IAbstractEcuComDiagLogicalLink {

	@Nonnull
	private static final Log LOG = LogFactory.getLog(AbstractEcuComDiagLogicalLink.class);

	@Nonnull
	protected final IEcuComMcdServer mcdServer;

	/**
	 * Public link name. It can differ from the name the MCD link was created under, and open() may
	 * rewrite it for KWPCOMBIKLINE links.
	 */
	@CheckForNull
	private volatile String logicalLinkName;
	/**
	 * Set from a global counter each time the link is opened, so log lines of separate open
	 * attempts can be told apart.
	 */
	private volatile int logicalLinkIndex;
	/**
	 * Null once the link has been cleared or removed. Most methods test it first and return early,
	 * or report state -1, when it is null.
	 */
	@CheckForNull
	private volatile MCDLogicalLink mcdLogicalLinkReference;

	@Nonnull
	protected final OdxVariants odxVariants = new OdxVariants();

	/**
	 * Cleared to null on a successful close and when openWithoutGotoOnline(String) swaps in a new
	 * MCD link.
	 */
	@CheckForNull
	private String sgbdVariant;

	/**
	 * Empty by default. openWithVariantSelection compares it against three fixed names to decide
	 * whether to change the target address.
	 */
	@Nonnull
	private String extendedVariant = "";

	/**
	 * Last error recorded by the flash-session queries and isFunctional. It stays set until
	 * resetLastError or another setLastError call.
	 */
	@CheckForNull
	private EcuComDiagError diagError;

	@Nonnull
	private volatile IManagedLogicalLink managedLogicalLink;

	@CheckForNull
	protected final MCDProject mcdProject;

	/**
	 * Remains none until the first startComm. Each startComm first replaces it with empty data and
	 * overwrites it with decoded data only on success.
	 */
	@Nonnull
	protected Option<IStartCommData> startCommData = Option.none();

	protected boolean isSubSystemSupportingCommunicationControl;

	protected boolean variantSelectionDone;

	/**
	 * Holds -1 when no state is known. Within this class the only direct write is the reset to -1
	 * in clearMcdLogicalLink; every other value arrives through setMcdState.
	 */
	@Nonnull
	private final AtomicInteger mcdState = new AtomicInteger(-1);

	@CheckForNull
	private McdEventForwarder mcdEventForwarder;
	@CheckForNull
	private LinkEventHandler linkEventHandler;
	/**
	 * Id returned by setEventHandler. clearMcdLogicalLink passes it to releaseEventHandler when
	 * the link is cleared or replaced.
	 */
	private long eventHandlerId;

	/**
	 * Created by the link handler for this link. It is handed to each LinkEventHandler, and open()
	 * uses it to schedule removal of a link that did not end up communicating.
	 */
	@Nonnull
	private final ILogicalLinkRemover linkRemover;
	@CheckForNull
	private Date openLLTimestamp = null;
	@CheckForNull
	private Date closeLLTimestamp = null;

	/**
	 * Plain flag set through setLock. It is independent of the lock state kept in lockState.
	 */
	private volatile boolean locked = false;
	@Nonnull
	private volatile LockStateHolder lockState = new LockStateHolder();

	@Nonnull
	protected final ComParams comParams;

	/**
	 * Keeps the lock state behind its own monitor. Every read and transition synchronizes on sync,
	 * so a check and the update that follows it happen as one step.
	 */
	private final class LockStateHolder {
		@Nonnull
		private LockState lockState = LockState.CREATED;
		@Nonnull
		private final Object sync = new Object();

		@Nonnull
		public final LockState getLockState() {
			synchronized (sync) { 
				return this.lockState; 
			}
		}

		@Nonnull
		public final Pair<Boolean, LockState> setLockState(@Nonnull LockState state, boolean logDenied) {
			synchronized (sync) {
				final LockState previousState = this.lockState;
				if (previousState.isPossibleNextState(state)) {
					if (previousState != state) {
						lockState = state;
						LOG.info("LogicalLink " + getLogString() + ": " + previousState + " -> " + state);
					}
					return Pair.of(Boolean.TRUE, previousState);
				} else {
					// The error is logged only for setLockState. setLockStateIfPossible, which
					// open() and close() use, passes false and stays silent.
					if (logDenied) {
						LOG.error("LogicalLink " + getLogString() + ": " + previousState + " - Wechsel nach '" + state
								+ "' nicht m\u00f6glich");
					}
					return Pair.of(Boolean.FALSE, previousState);
				}
			}
		}

		@Nonnull
		public final Pair<Boolean, LockState> setErrorShutdown() {
			synchronized (sync) {
				LockState previousState = this.lockState;
				if (previousState != LockState.CLOSE) {
					return setLockState(LockState.ERROR_SHUTDOWN, false);
				}
				return Pair.of(Boolean.FALSE, previousState);
			}
		}

		@Override
		@Nonnull
		public final String toString() { 
			synchronized (sync) {
				return this.lockState.toString();
			}
		}
	}

	/**
	 * The order matters. linkRemover has to exist before setMcdLogicalLink, because
	 * initMcdLogicalLink hands it to the new LinkEventHandler. managedLogicalLink is assigned
	 * last, only after the MCD link was created. A creation failure is logged and rethrown as an
	 * EcuCom exception with code 3009.
	 */
	protected AbstractEcuComDiagLogicalLink(@Nonnull IEcuComMcdServer mcdServer, @Nonnull String logicalLinkName,
			@Nonnull Option<String> logicalLinkNameInternal, @Nonnull EcuComLLHandler llHandler) throws EcuComException {

		this.resetLastError();

		this.mcdServer = Precondition.Argument.nonnull(mcdServer, "mcdServer");
		Precondition.Argument.nonnull(logicalLinkName, "logicalLinkName");
		Precondition.Argument.nonnull(logicalLinkNameInternal, "logicalLinkNameInternal");
		Precondition.Argument.nonnull(llHandler, "llHandler");
		this.mcdProject = mcdServer.getMcdProject();

		this.isSubSystemSupportingCommunicationControl = false;

		this.comParams = new ComParams(this, llHandler);

		this.sgbdVariant = null;
		this.variantSelectionDone = false;

		this.mcdEventForwarder = null;

		this.linkRemover = llHandler.createLinkRemover(this);

		try {
			// The internal name, when given, is used only to create the MCD link; the public name
			// is what gets stored. Example: internal "A_INT" with name "A" creates the link as
			// "A_INT", while getLogicalLinkName returns "A".
			final String logicalLinkNameCreate = logicalLinkNameInternal.getOrElse(logicalLinkName);

			final MCDLogicalLink mcdLogicalLink = this.mcdServer.createLogicalLinkByNameAndInterface(logicalLinkNameCreate,
					mcdProject);

			this.setMcdLogicalLink(mcdLogicalLink, logicalLinkName);
		} catch (final MCDException ex) {
			if (logicalLinkNameInternal.isSet()) {
				LOG.error("Fehler bei Erstellung des LogicalLinks '" + this.getLogicalLinkName() + "' ('"
						+ logicalLinkNameInternal.toString() + "')" + CommonMcd.mkString(ex));
			} else {
				LOG.error("Fehler bei Erstellung des LogicalLinks '" + this.getLogicalLinkName() + "' "
						+ CommonMcd.mkString(ex));
			}

			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3009);
		}
		this.managedLogicalLink = new ManagedLogicalLink(this);
	}

	@Override
	@Nonnull
	public final IEcuComMcdServer getMcdServer() {
		return this.mcdServer;
	}

	@Override
	@Nonnull
	public final ComParams getComParams() {
		return this.comParams;
	}

	@Override
	abstract public IEcuComJob createEcuComJob(String jobName) throws EcuComException;

	@Override
	abstract public IEcuComService createEcuComService(String serviceName) throws EcuComException;

	@Override
	abstract public List<String> getEcuComJobNames();

	@Override
	abstract public List<String> getEcuComServiceNames();

	@Override
	abstract public List<String> getEcuComMcdJobNames();

	@Override
	abstract public IEcuComDiagObjectInformation getEcuComMcdJobInformation(String jobName);

	@Override
	abstract public IEcuComMcdJob createEcuComMcdJob(String jobName) throws EcuComException;

	@Override
	abstract public List<String> getEcuComMcdServiceNames();

	@Override
	abstract public IEcuComDiagObjectInformation getEcuComMcdServiceInformation(String serviceName);

	@Override
	abstract public IEcuComMcdService createEcuComMcdService(String serviceName) throws EcuComException;

	@Override
	abstract public String getOdxFileVersion();

	abstract protected byte[] analyseStartCommResult(MCDResult result);

	protected final void setLogicalLinkName(String logicalLinkName) {
		this.logicalLinkName = logicalLinkName;
	}

	@Override
	@CheckForNull
	public final String getLogicalLinkName() {
		return this.logicalLinkName;
	}

	@Override
	public final int getLogicalLinkProtocol() {
		// The protocol symbol is derived from the current link name, so it follows any renaming
		// done in open().
		return LogicalLinkHelper.getProtocolSymbolFromLogicalLink(this.logicalLinkName);
	}

	/**
	 * Derives the ECU name from the link name and looks it up in the global ECU list. Returns -1
	 * when no ECU name can be derived or no ECU matches.
	 */
	@Override
	public final int getFiveBaudAddress() {
		final String ecuName = LogicalLinkUtils.getEcuNameFromLogicalLink(this.getLogicalLinkName());
		if (ecuName != null) {
			final IEcuInformation ecuInformation = findEcuInformation(ecuName);
			if (ecuInformation != null) {
				return ecuInformation.getFiveBaudAddress();
			}
		}
		return -1;
	}

	@Override
	public final boolean hasMcdLogicalLink() {
		return this.mcdLogicalLinkReference != null;
	}

	/**
	 * The checks run in order. An already removed link with no MCD link counts as success. A link
	 * in REOPENING is kept and false is returned. A missing MCD link in any other state also
	 * counts as success.
	 */
	@Override
	public final boolean removeMcdLogicalLink() {
		final MCDLogicalLink mcdLogicalLink = this.getMcdLogicalLink();
		if (getLockState() == LockState.REMOVED && mcdLogicalLink == null) {
			return true;
		} else if (isReOpening()) {
			LOG.info("LogicalLink '" + this.getLogicalLinkName() + "' ist im Status " + LockState.REOPENING
					+ " und wird nicht entfernt!");
			return false;
		} else if (mcdLogicalLink == null) {
			LOG.debug("MCDLogicalLink bereits entfernt: " + this.getLogString());
			return true;
		}

		return removeMCDLogicalLink(mcdLogicalLink);
	}

	/**
	 * Resets the protocol parameter set before removal. The reference is cleared only when removal
	 * from the project succeeded. Without a project it returns false and keeps the link.
	 */
	private final boolean removeMCDLogicalLink(@Nonnull MCDLogicalLink loLi) {
		LOG.debug("Remove LL: " + this.getLogString());

		this.getComParams().resetMCDProtocolParameterSet();

		if (mcdProject != null) {
			if (removeLinkFromProjct(loLi, mcdProject, getLogString())) {
				clearMcdLogicalLink();
				return true;
			}
		}

		return false;
	}

	/**
	 * Makes one more attempt after resetting the link when the first removal throws. Returns false
	 * only if both attempts fail, and each failure is logged.
	 */
	private static boolean removeLinkFromProjct(@Nonnull MCDLogicalLink loLi, @Nonnull MCDProject prj, @Nonnull String loLiLogString) {
		try {
			prj.removeLogicalLink(loLi);
			return true;
		} catch (final MCDException e) {
			LOG.error("Fehler beim Entfernen des LogicalLinks " + loLiLogString + " - "
					+ CommonMcd.mkString(e));
			LOG.info("*** RESET LINK ***");
			loLi.reset();
			
			try {
				prj.removeLogicalLink(loLi);
				return true;
			} catch (final MCDException e2) {
				LOG.error("Fehler beim Entfernen des LogicalLinks " + loLiLogString + " - "
						+ CommonMcd.mkString(e2));
				return false;
			}
		}
	}

	/**
	 * Clears the old link's event handler and state before installing the new link. It neither
	 * closes the old MCD link nor removes it from the project; openWithoutGotoOnline(String) does
	 * that itself.
	 */
	protected final void setMcdLogicalLink(@Nullable MCDLogicalLink mcdLogicalLink, @Nullable String logicalLinkName)
			throws MCDException {

		clearMcdLogicalLink();

		initMcdLogicalLink(mcdLogicalLink, logicalLinkName);
	}

	/**
	 * A failure to release the handler is only logged. The state reset to -1 and the nulling of
	 * the reference happen either way.
	 */
	private final void clearMcdLogicalLink() {
		final MCDLogicalLink mcdLogicalLink = this.mcdLogicalLinkReference;
		if (mcdLogicalLink != null) {
			try {
				mcdLogicalLink.releaseEventHandler(this.eventHandlerId);
			} catch (final MCDException e) {
				LOG.error("EventHandler with id " + this.eventHandlerId + " could not be released. ("
						+ e.getError().getVendorCodeDescription() + ")");
			}
		}

		setMcdState(-1);
		this.mcdLogicalLinkReference = null;
	}

	/**
	 * With a null link only the reference is set, and the name stays unchanged. If setEventHandler
	 * throws, the link is still installed and named, but mcdEventForwarder and linkEventHandler
	 * keep their earlier values.
	 */
	private final void initMcdLogicalLink(@Nullable MCDLogicalLink mcdLogicalLink, @Nullable String logicalLinkName) throws MCDException {

		this.mcdLogicalLinkReference = mcdLogicalLink;
		if (mcdLogicalLink != null) {
			final McdEventForwarder evtFwd = new McdEventForwarderImpl();
			final LinkEventHandler linkEvtHdl = new LinkEventHandler(this.linkRemover, this);
			evtFwd.add(linkEvtHdl);

			try {
				this.eventHandlerId = mcdLogicalLink.setEventHandler(evtFwd);
				this.mcdEventForwarder = evtFwd;
				this.linkEventHandler = linkEvtHdl;

			} catch (final MCDException e) {
				LOG.error("EventHandler " + evtFwd + " could not be registered. ("
						+ e.getError().getVendorCodeDescription() + ")");
			}

			// Without an explicit name, the short name of the link's database object is used.
			if (logicalLinkName != null) {
				this.setLogicalLinkName(logicalLinkName);
			} else {
				this.setLogicalLinkName(mcdLogicalLink.getDbObject().getShortName());
			}
		}
	}

	@Override
	@CheckForNull
	public final MCDLogicalLink getMcdLogicalLink() {
		return this.mcdLogicalLinkReference;
	}

	/**
	 * Closes the MCD link directly, without the state checks and retries of callClose. An
	 * MCDException reaches the caller.
	 */
	protected final void closeMcdLogicalLink() throws MCDException {
		this.comParams.resetMCDProtocolParameterSet();

		final MCDLogicalLink mcdLogicalLink = this.mcdLogicalLinkReference;
		if (mcdLogicalLink != null) {
			mcdLogicalLink.close();
		}
	}

	@Override
	@CheckForNull
	public final String getSgbdVariantName() {
		return this.getVariant();
	}

	@CheckForNull
	public final String getVariant() {
		return this.sgbdVariant;
	}

	@Override
	public final void setVariant(@Nullable String variant) {
		LOG.info("Set Variant to <" + variant + "> for LogicalLink '" + this.getLogicalLinkName() + "'");
		this.sgbdVariant = variant;
	}

	@Override
	@Nonnull
	public final List<String> getOdxVariantNames() {
		return this.odxVariants.getOdxVariantNames();
	}

	/**
	 * Starts from an empty variant list and adds at most one name, derived from the location's
	 * access key. If any step of the link, location and access-key chain fails, the list stays
	 * empty.
	 */
	protected final void initVariantList() throws MCDException {
		this.odxVariants.resetOdxVariantNames();
		this.variantSelectionDone = false;

		final Option<MCDAccessKey> mcdAccessKeyOpt = getMCDAccessKey(getMcdLogicalLink());
		if (mcdAccessKeyOpt.isSet()) {
			final String variantName = OdxVariants.getVariantNameByAccessKey(mcdAccessKeyOpt.get());
			this.odxVariants.addOdxVariantName(variantName);
		}
	}

	/**
	 * Reports true only when the stored state is 772, the state startComm requires for success.
	 * Each call logs the full state line.
	 */
	@Override
	public final boolean isCommunicating() {
		if (getMcdLogicalLink() == null) {
			return false;
		}

		final boolean isCommunicating = (getMcdStateOfLL() == 772);
		LOG.info("LogicalLink " + this.getLogStringWithState());
		return isCommunicating;
	}

	/**
	 * Blocking covers 770, 771 and 772, the states that callOpen, callGotoOnline and startComm
	 * each require after their step. A link in any earlier state, or one without an MCD link, does
	 * not block.
	 */
	@Override
	public final boolean blocksResource() {
		if (getMcdLogicalLink() == null) {
			return false;
		}

		final int state = getMcdStateOfLL();

		final boolean isBlocking = (state == 772 || state == 771 || state == 770);
		LOG.info("LogicalLink " + this.getLogStringWithState());

		return isBlocking;
	}

	/**
	 * True while open() or close() holds the lock state. Always false once the MCD link is gone.
	 */
	@Override
	public final boolean isOpenClose() {
		if (getMcdLogicalLink() == null) {
			return false;
		}

		return isOpenAction() || isCloseAction();
	}

	public final boolean isOpenAction() {
		if (getMcdLogicalLink() == null) {
			return false;
		}

		return getLockState() == LockState.OPEN;
	}

	public final boolean isCloseAction() {
		if (getMcdLogicalLink() == null) {
			return false;
		}

		return getLockState() == LockState.CLOSE;
	}

	@Nonnull
	public final String getExtendedVariant() {
		return this.extendedVariant;
	}

	protected final void setExtendedVariant(@Nonnull String extendedVariant) {
		this.extendedVariant = extendedVariant;
	}

	/**
	 * Runs the pre hook, MCD gotoOnline, startComm and the post hook in that order, and needs an
	 * MCD link to be present. A failed startComm calls the full close() and then throws. A failed
	 * post hook closes the MCD link directly and throws with code 1006. MCD exceptions are wrapped
	 * with code 3012, while EcuCom exceptions from close() pass through unchanged.
	 */
	@Override
	public final void gotoOnline() throws EcuComException {
		LOG.info("==================== GOTO ONLINE ====================");
		LOG.info("Starte Kommunikation LogicalLink <" + this.logicalLinkName + ">");


		LOG.info("gotoOnline()");
		try {
			LOG.info("vor preGotoOnline");
			preGotoOnline(this.logicalLinkName);
			LOG.info("nach preGotoOnline");

			LOG.info("vor gotoOnline");
			getMcdLogicalLink().gotoOnline();
			LOG.info("nach gotoOnline");

			final int startCommResult = startComm();
			if (startCommResult != StartCommData.START_COMM_OKAY) {
				LOG.info("Bestehende Verbindung schliessen ...");
				close();

				// Maps the start result to an exception code: no response gives 3030, wrong
				// response 3031, wrong state 2003, and any other failure 3011.
				switch (startCommResult) {
				case StartCommData.START_COMM_NO_RESPONSE:
					throw new EcuComCommunicationException(
							"Fehler START_COMM_NO_RESPONSE bei startComm() des LL",
							3030);
				case StartCommData.START_COMM_WRONG_RESPONSE:
					throw new EcuComCommunicationException(
							"Fehler bei START_COMM_WRONG_RESPONSE startComm() des LL",
							3031);
				case StartCommData.START_COMM_WRONG_STATE:
					LOG.error("Wechsel in LogicalLink-Zustand COMMUNICATION ist fehlgeschlagen");
					throw new EcuComCommunicationException("LogicalLink ist nicht im Zustand COMMUNICATION", 2003);
				default:
					throw new EcuComCommunicationException("Fehler bei startComm() des LL",
							3011);
				}
			}

			this.logCommunicatingStatus();
			if (!postGotoOnline(this.logicalLinkName)) {
				this.closeMcdLogicalLink();
				LOG.error("Fehler bei Protokollnachbehandlung nach Kommunikationsaufbau fuer LogicalLink '"
						+ getLogicalLinkName() + "'");
				throw new EcuComProgramViolationException(
						"Fehler bei Protokollnachbehandlung nach Kommunikationsaufbau", 1006);
			}
		} catch (final MCDException ex) {
			LOG.error(
					"Fehler beim Starten der Kommunikation des LogicalLinks " + getLogString() + " " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3012);
		}
	}

	/**
	 * Performs only the first half of gotoOnline(), up to the MCD gotoOnline with no
	 * start-communication. startCommunication() supplies the second half, so callers use the two
	 * in that order.
	 */
	public final void gotoOnlineWithoutStartComm() throws EcuComException {
		LOG.info("==================== GOTO ONLINE ====================");
		LOG.info("gotoOnlineWithoutStartComm LogicalLink <" + this.logicalLinkName + ">");
		try {
			LOG.info("vor preGotoOnline");
			preGotoOnline(this.logicalLinkName);
			LOG.info("nach preGotoOnline");

			LOG.info("Vor gotoOnline: " + LogicalLinkHelper.decodeMcdLogicalLinkState(getMcdStateOfLL()));
			getMcdLogicalLink().gotoOnline();
			LOG.info("Nach gotoOnline: " + LogicalLinkHelper.decodeMcdLogicalLinkState(getMcdStateOfLL()));

		} catch (final MCDException ex) {
			LOG.error("Fehler beim Starten der Kommunikation eines LogicalLinks '" + this.getLogicalLinkName() + "': "
					+ CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3012);
		}
	}

	/**
	 * Runs the start-communication part of gotoOnline() on a link already brought online, with the
	 * same result mapping and post-hook handling.
	 */
	public final void startCommunication() throws EcuComException {
		LOG.info("startCommunication LogicalLink <" + this.logicalLinkName + ">");
		try {

			final int startCommResult = startComm();
			if (startCommResult != StartCommData.START_COMM_OKAY) {
				LOG.info("Bestehende Verbindung schliessen ...");
				close();

				switch (startCommResult) {
				case StartCommData.START_COMM_NO_RESPONSE:
					throw new EcuComCommunicationException(
							"Fehler START_COMM_NO_RESPONSE bei startComm() des LL",
							3030);
				case StartCommData.START_COMM_WRONG_RESPONSE:
					throw new EcuComCommunicationException(
							"Fehler bei START_COMM_WRONG_RESPONSE startComm() des LL",
							3031);
				case StartCommData.START_COMM_WRONG_STATE:
					LOG.error("Wechsel in LogicalLink-Zustand COMMUNICATION ist fehlgeschlagen");
					throw new EcuComCommunicationException("LogicalLink ist nicht im Zustand COMMUNICATION", 2003);
				default:
					throw new EcuComCommunicationException("Fehler bei startComm() des LL",
							3011);
				}
			}

			this.logCommunicatingStatus();
			if (!postGotoOnline(this.logicalLinkName)) {
				this.closeMcdLogicalLink();
				LOG.error("Fehler bei Protokollnachbehandlung nach Kommunikationsaufbau fuer LogicalLink '"
						+ getLogicalLinkName() + "'");
				throw new EcuComProgramViolationException(
						"Fehler bei Protokollnachbehandlung nach Kommunikationsaufbau", 1006);
			}
		} catch (final MCDException ex) {
			LOG.error("Fehler beim Starten der Kommunikation eines LogicalLinks '" + this.getLogicalLinkName() + "': "
					+ CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3012);
		}
	}

	@Override
	public final void open() throws EcuComException {
		open(Option.<IStartCommData> none());
	}

	/**
	 * Returns without throwing when the link is already in OPEN or the lock state refuses OPEN;
	 * both cases are only logged. Otherwise it runs MCD open, gotoOnline, the pre hook, optional
	 * com-param setup and startComm, then KWPCOMBIKLINE resolution, the post hook and variant
	 * selection. Every failure throws after closing as far as the link got.
	 */
	@Override
	public final void open(@Nonnull Option<IStartCommData> oldStartCommData) throws EcuComException {

		final Pair<Boolean, LockState> stateTransition = setLockStateIfPossible(LockState.OPEN);
		final boolean lockAcquired = stateTransition._1();
		final LockState previous = stateTransition._2();

		if (previous == LockState.OPEN) {
			LOG.error("LogicalLink " + this.logicalLinkName + " already in state " + previous + ". Aborting open() request.");
			return;
		} else if (!lockAcquired) {
			LOG.error("LogicalLink " + this.logicalLinkName + " could not be locked f\u00fcr open() - lockState: " + previous
					+ ". Aborting open() request.");
			return;
		}

		try {

			// The MCD link is checked through Precondition.Reference.nonnull before any state
			// change on the link.
			final MCDLogicalLink mcdLogicalLink = Precondition.Reference.nonnull(this.getMcdLogicalLink(), "mcdLogicalLink",
					3011);

			// A fresh index is taken for each open attempt, so every attempt gets its own
			// identifier in the logs.
			incrementLinkIndex(this.logicalLinkName);

			// callOpen and callGotoOnline report failure as false rather than throwing. A failed
			// gotoOnline is rolled back with callClose before the exception.
			if (!callOpen(mcdLogicalLink)) {
				throw new EcuComCommunicationException("Fehler bei open() des LL", 3011);
			}
			if (!callGotoOnline()) {
				callClose();
				throw new EcuComCommunicationException("Fehler bei gotoOnline() des LL", 3011);
			}
			// Here the pre hook runs after the MCD link is already online, whereas gotoOnline()
			// runs it before the MCD gotoOnline.
			preGotoOnline(this.logicalLinkName);


			// For a reinitialisation, the baud rate from the earlier start data and fixed header
			// and init settings are written before startComm, so the new start uses them.
			if (oldStartCommData.isSet()) {
				LOG.info("Set COM-PARAMS for Reinit");
				final HashMap<String, Object> comParams = new HashMap<String, Object>();
				comParams.put("CP_Baudrate", (long) oldStartCommData.get().getBaudrate());
				comParams.put("CP_HeaderFormatKW", "4 Bytes (dependent on length)");
				comParams.put("CP_InitializationSettings", "No Init");
				this.comParams.setComParams(comParams);
			}

			final int startCommResult = this.startComm();
			LOG.info("StartCommResult = " + startCommResult);
			if (startCommResult != StartCommData.START_COMM_OKAY) {
				callClose();

				switch (startCommResult) {
				case StartCommData.START_COMM_NO_RESPONSE:
					throw new EcuComCommunicationException(
							"Fehler START_COMM_NO_RESPONSE bei startComm() des LL",
							3030);
				case StartCommData.START_COMM_WRONG_RESPONSE:
					throw new EcuComCommunicationException(
							"Fehler bei START_COMM_WRONG_RESPONSE startComm() des LL",
							3031);
				case StartCommData.START_COMM_WRONG_STATE:
					LOG.error("Wechsel in LogicalLink-Zustand COMMUNICATION ist fehlgeschlagen");
					throw new EcuComCommunicationException("LogicalLink ist nicht im Zustand COMMUNICATION", 2003);
				default:
					throw new EcuComCommunicationException("Fehler bei startComm() des LL",
							3011);
				}
			}

			// For a combined K-line link the protocol comes from startCommData. KWP1281 keeps the
			// link and renames it, for example "X_KWPCOMBIKLINE" becomes "X_KWP1281KLINE".
			// Otherwise the link is closed and code 3034 tells the caller to reopen it.
			if (this.getLogicalLinkName().endsWith("KWPCOMBIKLINE")) {
				LOG.info("KWPCOMBIKLINE erkannt -> Protokoll bestimmen!");

				final IStartCommData scd = startCommData.getOrElse(StartCommData.empty());
				if (scd.isKwp1281()) {
					LOG.info("KWP1281 detected");

					String llName = this.getLogicalLinkName();

					llName = llName.replaceAll("KWPCOMBIKLINE", "KWP1281KLINE");

					this.setLogicalLinkName(llName);

					LOG.info("COMBI-Link umbenannt in " + llName);

				} else {
					LOG.info("KWP2000 detected");

					callClose();
					LOG.info("Must Reopen COMBI-Link");
					throw new EcuComCommunicationException("Must Reopen COMBI-Link",
							3034);
				}
			}

			logCommunicatingStatus();

			// When the post hook fails, communication is stopped before the link is closed,
			// because at this point startComm has already succeeded.
			if (!postGotoOnline(this.logicalLinkName)) {
				LOG.error("Fehler bei Protokollnachbehandlung nach Kommunikationsaufbau '" + this.getLogicalLinkName() + "'");
				stopComm();
				callClose();

				throw new EcuComProgramViolationException(
						"Fehler bei Protokollnachbehandlung nach Kommunikationsaufbau", 1006);
			}

			// The baud rate read back from the com params is used only for the log line.
			final long baudRate = this.comParams.getUint32ComParamX("CP_Baudrate");
			LOG.info("Verwendetet Baudrate: " + baudRate + " Baud.");

			this.doVariantSelection(true);

			LOG.info("Liste der selektieren Varianten:");
			for (final String variant : this.getOdxVariantNames()) {
				LOG.info("+-- " + variant);
			}

			this.openLLTimestamp = new Date();
			LOG.info("LogicalLink <" + this.logicalLinkName + "> erfolgreich geoeffnet");
		} finally {
			// A lock taken from OPEN, CREATED or NONE asks for NONE; any other previous state,
			// such as REOPENING, is requested back. Example: a first open from CREATED ends by
			// requesting NONE, after which isNewLink reports false.
			switch (previous){
			case OPEN:
			case CREATED:
			case NONE:
				setLockState(LockState.NONE);
				break;
			default:
				setLockState(previous);
				break;
			}

			// a link that did not reach the communicating state is removed
			if (getMcdState() != 772) {
				linkRemover.scheduleRemove(Duration.Duration_0);
			}
		}
	}

	/**
	 * Succeeds only when the state after MCD open is 770. If the link landed in 771 instead, it is
	 * closed again before false is returned. Exceptions are logged and reported as false.
	 */
	private final boolean callOpen(@Nonnull MCDLogicalLink mcdLogicalLink) {
		try {
			LOG.info("vor LL.open      state =" + LogicalLinkHelper.decodeMcdLogicalLinkState(this.getMcdStateOfLL()));
			mcdLogicalLink.open();
			LOG.info("nach LL.open     state =" + LogicalLinkHelper.decodeMcdLogicalLinkState(this.getMcdStateOfLL()));

			if (this.getMcdStateOfLL() == 770) {
				return true;
			}
			LOG.error("LL.open: wrong state");
			if (this.getMcdStateOfLL() == 771) {
				LOG.warn("Abbau des LL-Zustands nach eCREATED");
				callClose();
			}
			return false;
		} catch (final MCDException ex) {
			LOG.error("Exception bei LL.open() " + CommonMcd.mkString(ex));
			return false;
		}
	}

	/**
	 * Succeeds only when the state after MCD gotoOnline is 771. A missing link or an exception
	 * gives false.
	 */
	private final boolean callGotoOnline() {
		if (this.getMcdLogicalLink() == null) {
			LOG.error("MCD LogicalLink = null");
			return false;
		}
		try {
			LOG.info("vor gotoOnline   state =" + LogicalLinkHelper.decodeMcdLogicalLinkState(this.getMcdStateOfLL()));
			getMcdLogicalLink().gotoOnline();
			LOG.info("nach gotoOnline  state =" + LogicalLinkHelper.decodeMcdLogicalLinkState(this.getMcdStateOfLL()));

			if (this.getMcdStateOfLL() == 771) {
				return true;
			}
			LOG.error("gotoOnline: wrong state");
			return false;
		} catch (final MCDException ex) {
			LOG.error("Exception bei gotoOnline(): " + CommonMcd.mkString(ex));
			return false;
		}
	}

	/**
	 * Resets startCommData first, so a failed start leaves empty data and never data from an
	 * earlier run. The primitive of type 1201 is executed synchronously and removed before its
	 * result is checked. On an exception it is removed if it still exists, and the call returns
	 * START_COMM_NOT_OKAY.
	 */
	protected int startComm() {
		startCommData = Option.some(StartCommData.empty());

		MCDStartCommunication startCom = null;
		try {
			LOG.info("vor startCom     state =" + LogicalLinkHelper.decodeMcdLogicalLinkState(this.getMcdStateOfLL()));
			startCom = (MCDStartCommunication) this.getMcdLogicalLink().createDiagComPrimitiveByType(1201);
			final MCDResult result = startCom.executeSync();
			this.getMcdLogicalLink().removeDiagComPrimitive(startCom);
			startCom = null;
			LOG.info("nach startCom    state =" + LogicalLinkHelper.decodeMcdLogicalLinkState(this.getMcdStateOfLL()));

			if (result.hasError()) {
				LOG.error("startComm: has error for LogicalLink '" + this.getLogicalLinkName() + "' "
						+ CommonMcd.mkString(result.getError()));
				// StartCommData chooses the failure code from the result's error, and open() and
				// gotoOnline() turn that code into an exception.
				return StartCommData.decodeStartCommError(getLogicalLinkName(), result);
			} else if (this.getMcdStateOfLL() != 772) {
				LOG.error("startComm: wrong state");
				return StartCommData.START_COMM_WRONG_STATE;
			}

			// The subclass extracts the response PDU from the result, and extractStartCommData
			// decodes it.
			final byte pdu[] = analyseStartCommResult(result);

			startCommData = Option.some(extractStartCommData(pdu));
			return StartCommData.START_COMM_OKAY;
		} catch (final MCDException e) {
			LOG.error("Exception bei startComm() fuer LogicalLink '" + this.getLogicalLinkName() + "': "
					+ CommonMcd.mkString(e));
			if (startCom != null) {
				try {
					this.getMcdLogicalLink().removeDiagComPrimitive(startCom);
				} catch (final MCDException ex) {
					LOG.warn("REMOVE STARTCOM failed");
				}
				startCom = null;
			}
			return StartCommData.START_COMM_NOT_OKAY;
		}
	}

	// pdu[1..2]: baud rate, pdu[3..4]: key bytes, pdu[5] == 0 selects KWP1281
	@Nonnull
	private IStartCommData extractStartCommData(@Nullable byte[] pdu) {
		// Example: a PDU of {x, 0x28, 0x00, k1, k2, 0x00} gives baud rate 40*256+0 = 10240, key
		// bytes {k1, k2} and KWP1281. A PDU that is null or has fewer than six bytes gives empty
		// data.
		if (null == pdu || pdu.length < 6) {
			return StartCommData.empty();
		} else {
			final int baudrate = FrameworkUtils.unsignedByteToInt(pdu[1]) * 256 + FrameworkUtils.unsignedByteToInt(pdu[2]);
			byte[] keybytes = new byte[] {pdu[3], pdu[4]};
			if (pdu[5] == 0) {
				return StartCommData.kwp1281(keybytes, baudrate, "");
			} else {
				return StartCommData.kwp2000(keybytes, baudrate, "");
			}
		}
	}

	/**
	 * Returns true when there is nothing to stop, that is no link or a state other than 772. The
	 * subclass configures the primitive of type 1202 in doStopCom before it is executed. Otherwise
	 * success requires state 771 afterwards.
	 */
	private final boolean stopComm() {

		MCDStopCommunication stopCom = null;

		try {	
			if (this.getMcdLogicalLink() == null) {
				return true;
			}

			LOG.info("vor stopCom       state =" + LogicalLinkHelper.decodeMcdLogicalLinkState(this.getMcdStateOfLL()));
			if (this.getMcdStateOfLL() != 772) {
				LOG.error("stopCom: !COMMUNICATING");
				return true;
			}

			stopCom = (MCDStopCommunication) this.getMcdLogicalLink().createDiagComPrimitiveByType(1202);

			doStopCom(stopCom);

			final MCDResult result = stopCom.executeSync();
			this.getMcdLogicalLink().removeDiagComPrimitive(stopCom);
			stopCom = null;

			LOG.info("nach stopCom      state =" + LogicalLinkHelper.decodeMcdLogicalLinkState(this.getMcdStateOfLL()));
			if (result.hasError()) {
				LOG.error("stopComm: has error for LogicalLink '" + this.getLogicalLinkName() + "' "
						+ CommonMcd.mkString(result.getError()));
				// For this one error and vendor code pair, the link is reset and the stop counts
				// as successful regardless of the state.
				if (result.getError().getCode() == 53327
						&& result.getError().getVendorCode() == 5072) {
					this.getMcdLogicalLink().reset();
					return true;
				}
			}

			if (this.getMcdStateOfLL() != 771) {
				LOG.error("stopComm: wrong state: " + getMcdStateOfLL());
				return false;
			}
			return true;
		} catch (NullPointerException ex) {
			LOG.info("LL wurde bereits gel\u00f6scht !");
			return true;
		} catch (final MCDException e) {
			LOG.error("Exception bei stopComm() fuer LogicalLink '" + this.getLogicalLinkName() + "': "
					+ CommonMcd.mkString(e));
			if (stopCom != null) {
				try {
					this.getMcdLogicalLink().removeDiagComPrimitive(stopCom);
				} catch (final MCDException ex) {
					LOG.warn("REMOVE STOPCOM failed");
				}
				stopCom = null;
			}
		}
		return false;
	}

	abstract protected void doStopCom(MCDStopCommunication stopCom);

	/**
	 * Resets the protocol parameter set first. A missing link or one already in state 769 counts
	 * as closed. Success requires state 769 after MCD close, and a different state returns false
	 * without a retry.
	 */
	protected final boolean callClose() {
		this.comParams.resetMCDProtocolParameterSet();

		if (this.getMcdLogicalLink() == null) {
			return true;
		}
		
		try {
			if (this.getMcdStateOfLL() == 769) {
				LOG.error("Suppress close; is already eCREATED");

				return true;
			}
			

			// close is retried with increasing waits as long as the error code allows it
			final Iterator<Integer> retriesWaitMillis = Arrays.asList(new Integer[]{0, 10, 20, 40}).iterator();
			for (int retry = 0; retriesWaitMillis.hasNext(); retry++) {
				FrameworkUtils.sleep(retriesWaitMillis.next().intValue());
				
				final MCDLogicalLink loLi = this.getMcdLogicalLink();
				// Each attempt checks the link and stored state again, so a close completed
				// elsewhere during the wait counts as success.
				if (!(null != loLi)  || this.getMcdState() == 769) {
					return true;
				}
				
				try {
					if (retry != 0) {
						LOG.info("Starting LL.close()-retry[" + retry + "] now...");
					}
					
					LOG.info("vor LL.close      state =" + LogicalLinkHelper.decodeMcdLogicalLinkState(this.getMcdState()));
					loLi.close();
					LOG.info("nach LL.close     state =" + LogicalLinkHelper.decodeMcdLogicalLinkState(this.getMcdState()));

					if (this.getMcdState() == 769) {
						return true;
					} else {
						LOG.error("LL.close(): wrong state");
						return false;
					}
				} catch (final MCDException e) {

					LOG.error("Exception bei" + " LL.close" + "() fuer LogicalLink " + this.getLogString() + " "
							+ CommonMcd.mkString(e));

					final boolean andRetry = e.getError().getCode() == 53323;
					if (!andRetry) {
						return false;
					}
				}
			}
		} catch (NullPointerException ex) {
			LOG.info("LL wurde bereits gel\u00f6scht !");
			return true;
		}

		return false;
	}

	/**
	 * Protocol hook run before the MCD gotoOnline in gotoOnline() and
	 * gotoOnlineWithoutStartComm(), and after it in open().
	 */
	abstract protected void preGotoOnline(String logicalLinkName);

	/**
	 * Hook that close() calls just before stopComm, and only when the link is in state 772.
	 */
	abstract protected void preStopComm(String logicalLinkName);

	/**
	 * Returning false aborts the caller with code 1006 after closing the link.
	 */
	abstract protected boolean postGotoOnline(String logicalLinkName);

	/**
	 * Performs only the MCD open, without lock state, state checks or gotoOnline. Errors are
	 * wrapped with code 3011.
	 */
	public final void openWithoutGotoOnline() throws EcuComException {

		final MCDLogicalLink mcdLogicalLink = Precondition.Reference.nonnull(this.getMcdLogicalLink(), "mcdLogicalLink",
				3011);
		final String shortName = this.logicalLinkName;

		incrementLinkIndex(shortName);

		try {
			mcdLogicalLink.open();
			return;
		} catch (final MCDException ex) {
			LOG.error("Fehler beim Oeffnen des LogicalLinks '" + shortName + "': " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3011);
		}		

	}

	/**
	 * Creates the new MCD link first, so a creation failure (code 3009) leaves the current link in
	 * place, though the index has already advanced. Then the new link is installed, the old one is
	 * closed and removed from the project, the new one is opened and the variant information is
	 * reset.
	 */
	@Override
	public final void openWithoutGotoOnline(@Nonnull String newLogicalLinkName) throws EcuComException {

		MCDLogicalLink newMcdLogicalLink = null;

		incrementLinkIndex(newLogicalLinkName);

		try {
			newMcdLogicalLink = this.mcdServer.createLogicalLinkByNameAndInterface(newLogicalLinkName, mcdProject);
		} catch (final MCDException ex) {
			LOG.error("Fehler beim Erstellen des LogicalLinks '" + newLogicalLinkName + "': " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3009);
		}

		try {
			final MCDLogicalLink oldMcdLogicalLink = this.mcdLogicalLinkReference;
			final String oldLogString = this.getLogString();
			this.setMcdLogicalLink(newMcdLogicalLink, newLogicalLinkName);

			// The identity check keeps the just-installed link from being closed and removed when
			// the server returned the same object.
			if (oldMcdLogicalLink != null && oldMcdLogicalLink != newMcdLogicalLink) {
				try {
					oldMcdLogicalLink.close();
				} catch (final MCDException e) {
					LOG.warn("Fehler beim Schliessen des LogicalLinks " + oldLogString + " - " + CommonMcd.mkString(e));
				}
				if (mcdProject != null) {
					removeLinkFromProjct(oldMcdLogicalLink, mcdProject, oldLogString);
				}
			}

			newMcdLogicalLink.open();

			this.odxVariants.resetOdxVariantNames();
			this.variantSelectionDone = false;
			this.sgbdVariant = null;

		} catch (final MCDException ex) {
			LOG.error("Fehler beim Oeffnen des LogicalLinks '" + this.getLogicalLinkName() + "': " + ex.toString());
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3011);
		}
	}

	private final void incrementLinkIndex(@Nullable String llName) {
		this.logicalLinkIndex = Common.getLogicalLinkIndexAndIncrement();
		LOG.info("==================== OPEN LOGICAL LINK " + buildLogString(llName) + " ====================");
	}

	private void logCommunicatingStatus() {
		LOG.info("==================== LOGICAL LINK COMMUNICATING " + getLogString() + " ====================");
	}

	/**
	 * Example: index 26 gives "{0x1a}".
	 */
	@Nonnull
	public final String getLogicalLinkIdentifier() {
		return "{0x" + Integer.toHexString(logicalLinkIndex) + "}";
	}

	@Override
	@Nonnull
	public final String getLogString() {
		return buildLogString(getLogicalLinkName());
	}

	@Nonnull
	private final String buildLogString(@Nullable String name) {
		return "[" + name + "] " + getLogicalLinkIdentifier();
	}

	@Override
	@Nonnull
	public final String getLogStringWithState() {
		// The lock state is printed through the holder's synchronized toString.
		return getLogString() + " - LockState <" + lockState + "> - MCDState <" + LogicalLinkHelper.decodeMcdLogicalLinkState(getMcdStateOfLL()) + ">";
	}

	@Override
	public final void openWithVariantSelection() throws EcuComException {
		openWithVariantSelection(Option.<IStartCommData> none());
	}

	/**
	 * open() can return without an exception when the lock state refuses OPEN, and the steps below
	 * still run in that case. The protocol parameter set is reset after each step so the next step
	 * starts from it again.
	 */
	@Override
	public final void openWithVariantSelection(@Nonnull Option<IStartCommData> startCommData) throws EcuComException {
		this.open(startCommData);

		if (this.getExtendedVariant() != null && this.getExtendedVariant().length() != 0) {
			LOG.info("extendedVariant = <" + this.getExtendedVariant() + ">");
		}

		// For these three extended variants the physical request target address is set to 1 before
		// variant selection.
		if ("MOT1SKO_MOT2SKO".equals(this.getExtendedVariant()) || "MOT1SKO_MOT2V01".equals(this.getExtendedVariant())
				|| "MOT1V01_MOT2V02".equals(this.getExtendedVariant())) {
			LOG.info("Changed KWP2000-Targetaddress to 0x01.");
			int targetAddress = 1;
			this.comParams.setUint32ComParamX("CP_PhysReqTargetAddr", targetAddress);
		}

		this.comParams.resetMCDProtocolParameterSet();

		this.doVariantSelection(false);

		this.comParams.resetMCDProtocolParameterSet();

		doSpecialVariantHandling();

		this.comParams.resetMCDProtocolParameterSet();

		LOG.info("Liste der identifizierten und selektieren Varianten:");
		for (final String variant : this.getOdxVariantNames()) {
			LOG.info("+-- " + variant);
		}
	}

	/**
	 * Returns at once without an MCD link or when the lock state refuses CLOSE. Communication is
	 * stopped only in state 772, and the stopComm result is not checked. The MCD close runs only
	 * when the state is neither 769 nor -1; a failure throws with code 3013. Variant data is
	 * cleared only after that close step, but the close timestamp is set in every path that gets
	 * this far.
	 */
	@Override
	public final void close() throws EcuComException {

		if (this.getMcdLogicalLink() == null) {
			LOG.error("LogicalLink " + this.logicalLinkName + " already removed.");
			return;
		}

		final Pair<Boolean, LockState> stateTransition = setLockStateIfPossible(LockState.CLOSE);
		final boolean lockAcquired = stateTransition._1();
		final LockState previous = stateTransition._2();

		if (previous == LockState.CLOSE) {
			LOG.error("LogicalLink " + this.logicalLinkName + " already in state " + previous + ". Aborting close() request.");
			return;
		} else if (!lockAcquired) {
			LOG.error("LogicalLink " + this.logicalLinkName + " could not be locked f\u00fcr close() - lockState: " + previous + ". Aborting close() request.");
			return;
		}

		try {

			LOG.info("==================== CLOSE LOGICAL LINK " + getLogString()	+ " ====================");

			if (getMcdStateOfLL() == 772) {
				preStopComm(this.logicalLinkName);
				LOG.info("stopComm aufrufen");
				stopComm();
				LOG.info("stopComm durchgef\u00fchrt");
			}

			if ((getMcdStateOfLL() != 769 && getMcdStateOfLL() != -1)) {
				LOG.info("Closing Link...");

				if (!callClose()) {
					throw new EcuComCommunicationException("Fehler beim Schliessen eines LogicalLinks",
							3013);
				}

				this.odxVariants.resetOdxVariantNames();
				this.sgbdVariant = null;
				this.variantSelectionDone = false;
			}
			this.closeLLTimestamp = new Date();
			LOG.info("Link closed");
		} finally {
			// A lock taken from CREATED or CLOSE asks for NONE; any other previous state, such as
			// REOPENING, is requested back.
			switch (previous) {
			case CREATED:
			case CLOSE:
				setLockState(LockState.NONE);
				break;
			default:
				setLockState(previous);
				break;
			}
		}
	}


	abstract protected void doVariantSelection(boolean afterOpen) throws EcuComException;

	@Override
	abstract public void doVariantSelection() throws EcuComException;

	abstract protected void doSpecialVariantHandling() throws EcuComException;

	/**
	 * Linear scan of the global ECU list. Returns the first entry whose short name equals the
	 * given name, or null.
	 */
	@CheckForNull
	protected static final IEcuInformation findEcuInformation(@Nullable String ecuName) {
		final List<IEcuInformation> ecuList = Common.getEcuInformations().getEcuList();

		for (int t = 0; t < ecuList.size(); t++) {
			final IEcuInformation ecuInformation = ecuList.get(t);
			if (ecuInformation.getShortName().equals(ecuName)) {
				return ecuInformation;
			}
		}

		return null;
	}

	/**
	 * Returns an unmodifiable list of session short names. Without a link, or when the database
	 * chain cannot be resolved, the list is empty. A failure while reading the sessions also
	 * records the last error and gives an empty list.
	 */
	@Override
	@Nonnull
	public final List<String> getFlashSessionNames() {
		final Option<MCDDbFlashSessions> mcdDbFlashSessionsOpt = getMCDDbFlashSessions(getMcdLogicalLink());
		if (mcdDbFlashSessionsOpt.isSet()) {
			try {
				final MCDDbFlashSessions mcdDbFlashSessions = mcdDbFlashSessionsOpt.get();

				final int flashSessions = (int) mcdDbFlashSessions.getCount();
				final List<String> list = new ArrayList<String>(flashSessions);
				for (int f = 0; f < flashSessions; f++) {
					if (LOG.isInfoEnabled()) {
						LOG.info(f + ": " + mcdDbFlashSessions.getItemByIndex(f).getShortName());
					}
					list.add(mcdDbFlashSessions.getItemByIndex(f).getShortName());
				}

				return Collections.unmodifiableList(list);
			} catch (final MCDException ex) {
				LOG.error("Fehler bei Abfrage der verfuegbaren Flash-Sessions fuer LogicalLink '"
						+ this.getLogicalLinkName() + "'");
				this.setLastError(new EcuComDiagError(ex));
			}
		}

		return Collections.emptyList();
	}

	@Override
	@CheckForNull
	public final IEcuComDiagObjectInformation getFlashSessionInformation(@CheckForNull String flashSessionName) {
		final boolean validParam = (flashSessionName != null && flashSessionName.length() > 0);
		if (!validParam) {
			LOG.error("Ung\u00fcltiges Argument <flashSessionName> \u00fcbergeben: " + String.valueOf(flashSessionName));
		} else {
			final Option<MCDDbFlashSessions> dbLocationOpt = getMCDDbFlashSessions(getMcdLogicalLink());
			if (dbLocationOpt.isSet()) {
				try {
					final MCDDbFlashSession mcdDbFlashSession = dbLocationOpt.get().getItemByName(flashSessionName);
					return new EcuComDiagObjectInformation(mcdDbFlashSession);
				} catch (final MCDException ex) {
					LOG.error("Fehler bei Abfrage der Basisinformationen fuer die Flash-Session <" + flashSessionName
							+ "> ");
					this.setLastError(new EcuComDiagError(ex));
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * First link of the Option chain that getMCDDbLocation, getMCDAccessKey and
	 * getMCDDbFlashSessions build on. Each step logs its failure and returns none instead of
	 * throwing.
	 */
	@Nonnull
	private Option<MCDDbLogicalLink> getMCDDbLogicalLink(@Nullable final MCDLogicalLink mcdLogicalLink) {
		if (mcdLogicalLink == null) {
			LOG.error("Ung\u00fcltiger Zustand - kein MCDLogicalLink vorhanden");
			return Option.none();
		}

		try {
			return Option.some(mcdLogicalLink.getDbObject());
		} catch (final MCDException e) {
			LOG.error("Ung\u00fcltiger Zustand - MCDDbLogicalLink nicht ermittelbar: " + CommonMcd.mkString(e));
			return Option.none();
		}
	}

	@Nonnull
	private Option<MCDDbLocation> getMCDDbLocation(@Nullable final MCDLogicalLink mcdLogicalLink) {
		final Option<MCDDbLogicalLink> dbLinkOpt = getMCDDbLogicalLink(mcdLogicalLink);
		if (dbLinkOpt.isSet()) {
			try {
				return Option.some(dbLinkOpt.get().getDbLocation());
			} catch (final MCDException e) {
				LOG.error("Ung\u00fcltiger Zustand - MCDDbLocation nicht ermittelbar: " + CommonMcd.mkString(e));
			}
		}
		return Option.none();
	}

	@Nonnull
	private Option<MCDAccessKey> getMCDAccessKey(@Nullable final MCDLogicalLink mcdLogicalLink) {
		final Option<MCDDbLocation> dbLinkOpt = getMCDDbLocation(mcdLogicalLink);
		if (dbLinkOpt.isSet()) {
			try {
				return Option.some(dbLinkOpt.get().getAccessKey());
			} catch (final MCDException e) {
				LOG.error("Ung\u00fcltiger Zustand - MCDAccessKey nicht ermittelbar: " + CommonMcd.mkString(e));
			}
		}
		return Option.none();
	}

	@Nonnull
	private Option<MCDDbFlashSessions> getMCDDbFlashSessions(@Nullable MCDLogicalLink mcdLogicalLink) {
		final Option<MCDDbLocation> dbLocationOpt = getMCDDbLocation(mcdLogicalLink);
		if (dbLocationOpt.isSet()) {
			try {
				return Option.some(dbLocationOpt.get().getDbFlashSessions());
			} catch (final MCDException e) {
				LOG.error("Ung\u00fcltiger Zustand - MCDDbFlashSessions nicht ermittelbar: " + CommonMcd.mkString(e));
			}
		}
		return Option.none();
	}

	@Override
	public final void setLastError(@Nullable IEcuComDiagError error) {
		// The cast means only EcuComDiagError instances or null can be stored here; any other
		// implementation raises a ClassCastException.
		this.diagError = (EcuComDiagError) error;
	}

	@Override
	public final void resetLastError() {
		this.diagError = null;
	}

	@Override
	@CheckForNull
	public final IEcuComDiagError getLastError() {
		return this.diagError;
	}

	@Override
	public final boolean isErrorOccurred() {
		if (this.diagError == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	@Nonnull
	public final IManagedLogicalLink getManagedLink() {
		return this.managedLogicalLink;
	}

	@Override
	public final void setManagedLink(@Nonnull IManagedLogicalLink managedLogicalLink) {
		// Rejects null through the precondition, so getManagedLink keeps returning a value.
		this.managedLogicalLink = Precondition.Argument.nonnull(managedLogicalLink, "managedLogicalLink");
	}

	@CheckForNull
	protected final MCDProject getMcdProject() {
		return this.mcdProject;
	}

	@Override
	@Nonnull
	public final List<IEcuComDiagSdg> getSdgs(long dtc) {
		// Builds the SDGs for the given DTC through SdgUtils with this link and the server.
		return SdgUtils.createSdgs(mcdServer, this, dtc);
	}

	@Override
	@Nonnull
	public final IEcuComHexService createEcuComHexService() throws EcuComException {
		LOG.info("Erstelle Hex-Service");

		final MCDLogicalLink mcdLogicalLink = this.mcdLogicalLinkReference;
		if (mcdLogicalLink == null) {
			final String err = "Fehler bei der Erstellung des Hex-Service fuer LogicalLink '" + this.getLogicalLinkName()
					+ "': Kein MCDLogicalLink verf\u00fcgbar";
			LOG.error(err);
			throw new EcuComProgramViolationException(err, 3016);
		}

		try {
			final MCDHexService hexService = (MCDHexService) mcdLogicalLink
					.createDiagComPrimitiveByType(1190);
			final EcuComHexService service = new EcuComHexService(this, hexService);
			LOG.info("Hex-Service wurde erstellt");
			return service;
		} catch (final MCDException ex) {
			LOG.error("Fehler bei der Erstellung des Hex-Service fuer LogicalLink '" + this.getLogicalLinkName()
					+ "': " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3016);
		}
	}

	@Override
	@Nonnull
	public final Option<IStartCommData> getStartCommData() {
		return startCommData;
	}

	@Override
	public final boolean isFunctional() {
		// Without a link, or when its database object cannot be read, it reports false; the read
		// failure is also recorded as the last error.
		try {
			final MCDLogicalLink mcdLogicalLink = getMcdLogicalLink();
			if (mcdLogicalLink == null) {
				return false;
			}

			return CommonMcd.isFunctional(mcdLogicalLink.getDbObject());
		} catch (final MCDException ex) {
			LOG.error("Fehler bei Abfrage der Basisinformationen f\u00fcr den LogicalLink '" + this.getLogicalLinkName() + "'.");
			this.setLastError(new EcuComDiagError(ex));
			return false;
		}
	}

	@Override
	public final boolean isNewLink() {
		return getLockState() == LockState.CREATED;
	}

	@Override
	public final boolean isReOpening() {
		return getLockState() == LockState.REOPENING;
	}

	@Override
	public final void setReopening() {
		setLockState(LockState.REOPENING);
	}
	@Override
	public final void clearReopening() {
		// Changes the lock state only while it is REOPENING, so other states such as OPEN stay
		// unchanged.
		if (isReOpening()) {
			setLockState(LockState.NONE);
		}
	}

	@Override
	public final boolean isSubSystemSupportingCommunicationControlEnabled() {
		return this.isSubSystemSupportingCommunicationControl;
	}

	@Override
	public final boolean isVariantSelectionDone() {
		return this.variantSelectionDone;
	}


	/**
	 * Unlike getMcdState, this logs an error and reports -1 when the MCD link is missing, whatever
	 * value is stored.
	 */
	public final int getMcdStateOfLL() {
		if (this.getMcdLogicalLink() == null) {
			LOG.error("MCD LogicalLink = null");
			return -1;
		}
		return this.getMcdState();
	}

	@Override
	public final int getMcdState() {
		return this.mcdState.get();
	}

	/**
	 * Swaps atomically and logs only real changes. Returns the previous value so callers can see
	 * the transition.
	 */
	protected final int setMcdState(int mcdState) {
		final int previous = this.mcdState.getAndSet(mcdState);
		if (previous != mcdState) {
			LOG.info("LogicalLink " + getLogString() + ": " + mcdLogicalLinkStateString(previous) + " -> " + mcdLogicalLinkStateString(mcdState));
		}
		return previous;
	}

	@Nonnull
	private static String mcdLogicalLinkStateString(int mcdState) {
		// -1 stands for no state and is printed as "<None>" instead of being decoded.
		if (mcdState != -1) {
			return LogicalLinkHelper.decodeMcdLogicalLinkState(mcdState);
		} else {
			return "<None>";
		}
	}

	@Override
	@Nonnull
	public Service22AvailabilityState getService22AvailabilityState() {
		return Service22AvailabilityState.UNKWOWN;
	}

	@Override
	@CheckForNull
	public final McdEventForwarder getEventForwarder() {
		return this.mcdEventForwarder;
	}

	@Override
	@CheckForNull
	public final IEcuComDiagValueReadOnly getComParamValue(final String comParamName) {
		return this.comParams.getComParamValue(comParamName);
	}

	@Override
	public final Map<String, IEcuComDiagValueReadOnly> getComParamValues() {
		return this.comParams.getComParamValues();
	}

	@Override
	@CheckForNull
	public final Date getOpenLLTimestamp() {
		return openLLTimestamp;
	}

	@Override
	@CheckForNull
	public final Date getCloseLLTimestamp() {
		return closeLLTimestamp;
	}

	@Override
	public final void setLock(boolean lock) {
		this.locked = lock;
	}

	@Override
	public final boolean getLock() {
		return this.locked;
	}
	
	@Override
	@Nonnull
	public final LockState getLockState() {
		return this.lockState.getLockState();
	}

	@Override
	@Nonnull
	public final Pair<Boolean, LockState> setLockState(@Nonnull LockState lockState) {
		return this.lockState.setLockState(lockState, true);
	}

	@Nonnull
	public final Pair<Boolean, LockState> setLockStateIfPossible(@Nonnull LockState lockState) {
		// Same transition as setLockState but without logging a refusal, for callers that handle
		// the refusal themselves.
		return this.lockState.setLockState(lockState, false);
	}

	@Nonnull
	public final Pair<Boolean, LockState> setErrorShutdown() {
		return this.lockState.setErrorShutdown();
	}
}
