/*
 * Forwards every call to whichever logical link it currently holds, so callers keep one stable
 * handle while the link behind it can be exchanged. swap exchanges the held links of two instances
 * under the shared lock Common.sync and has each link point back to its new holder through
 * setManagedLink. The forwarding methods read the held link without that lock, so a call that
 * races a swap goes to whichever link was held when the field was read.
 */
package de.daldazo.ecf.logicallinks;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.utils.Option;
import de.daldazo.ecf.utils.Pair;
import de.daldazo.ecf.utils.Precondition;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.framework.logicallinks.IStartCommData;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.Service22AvailabilityState;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdg;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComService;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * ManagedLogicalLink ist eine Fassade, die alle Aufrufe an den aktuell
 * verbundenen logischen Link weiterleitet; der verbundene Link kann
 * per swap zwischen zwei ManagedLogicalLinks ausgetauscht werden.
 */
public class ManagedLogicalLink implements IManagedLogicalLink {

	/**
	 * Volatile so that forwarding calls on other threads see a link installed by connectLink
	 * without locking; after construction, only connectLink changes it.
	 */
	@Nonnull
	private volatile IAbstractEcuComDiagLogicalLink logicalLink;
	
	/**
	 * A null link is rejected through Precondition.Argument.nonnull, which is why the constructor
	 * declares EcuComArgumentException; unlike connectLink, it does not register this wrapper on
	 * the link through setManagedLink.
	 */
	ManagedLogicalLink(@Nonnull IAbstractEcuComDiagLogicalLink logicalLink) throws EcuComArgumentException {
		this.logicalLink = Precondition.Argument.nonnull(logicalLink, "logicalLink");
	}

	/**
	 * Called only from swap, so it always runs while Common.sync is held; returning this lets swap
	 * build the result pair directly from the two calls.
	 */
	@Nonnull
	private final ManagedLogicalLink connectLink(@Nonnull IAbstractEcuComDiagLogicalLink logicalLink) {
		// The field is set before the back reference, so the link is reachable through this
		// wrapper before it knows its holder.
		this.logicalLink = logicalLink;
		logicalLink.setManagedLink(this);
		return this;
	}
	
	@Override
	@Nonnull
	public IAbstractEcuComDiagLogicalLink getLogicalLink() {
		return logicalLink;
	}

	@Override
	@Nonnull
	public Pair<IManagedLogicalLink, IManagedLogicalLink> swap(@Nonnull IManagedLogicalLink other) {
		// Holding Common.sync keeps two swaps that share an instance from interleaving their reads
		// and writes. Example: A holds L1 and B holds L2; after A.swap(B), A holds L2, B holds L1,
		// L2's managed link is A, L1's is B, and the result is Pair(A, B).
		synchronized (Common.sync) {
			// Only a ManagedLogicalLink is accepted, since connectLink exists only on this class;
			// if other is this instance, both captured links are the same and nothing changes.
			final ManagedLogicalLink otherManaged = Precondition.Argument.isOfClass(ManagedLogicalLink.class, other, "other");
			final IAbstractEcuComDiagLogicalLink otherLinkImpl = other.getLogicalLink();
			
			final ManagedLogicalLink thisManaged = this;
			// Both old links are captured before either connectLink runs; otherwise the second
			// call would receive the link the first one had just installed.
			final IAbstractEcuComDiagLogicalLink thisLinkImpl = logicalLink;
			
			// The pair is ordered as (this, other), each already holding the link the other held
			// before.
			return Pair.of(thisManaged.connectLink(otherLinkImpl), otherManaged.connectLink(thisLinkImpl));
		}
	}

	@Override
	public void close() throws EcuComException {
		// Closing goes to the current link only; this wrapper keeps holding it afterwards.
		logicalLink.close();
	}

	/**
	 * This and the following methods each read the volatile field once and forward the call
	 * unchanged, including any exception the link throws.
	 */
	@Override
	public IEcuComJob createEcuComJob(String jobName) throws EcuComException {
		return logicalLink.createEcuComJob(jobName);
	}

	@Override
	public IEcuComMcdJob createEcuComMcdJob(String jobName)
			throws EcuComException {
		return logicalLink.createEcuComMcdJob(jobName);
	}

	@Override
	public IEcuComMcdService createEcuComMcdService(String serviceName)
			throws EcuComException {
		return logicalLink.createEcuComMcdService(serviceName);
	}

	@Override
	public IEcuComHexService createEcuComHexService() throws EcuComException {
		return logicalLink.createEcuComHexService();
	}

	@Override
	public IEcuComService createEcuComService(String serviceName)
			throws EcuComException {
		return logicalLink.createEcuComService(serviceName);
	}

	@Override
	public List<String> getEcuComJobNames() {
		return logicalLink.getEcuComJobNames();
	}

	@Override
	public IEcuComDiagObjectInformation getEcuComMcdJobInformation(
			String jobName) {
		return logicalLink.getEcuComMcdJobInformation(jobName);
	}

	@Override
	public List<String> getEcuComMcdJobNames() {
		return logicalLink.getEcuComMcdJobNames();
	}

	@Override
	public IEcuComDiagObjectInformation getEcuComMcdServiceInformation(
			String serviceName) {
		return logicalLink.getEcuComMcdServiceInformation(serviceName);
	}

	@Override
	public List<String> getEcuComMcdServiceNames() {
		return logicalLink.getEcuComMcdServiceNames();
	}

	@Override
	public List<String> getEcuComServiceNames() {
		return logicalLink.getEcuComServiceNames();
	}

	@Override
	public int getFiveBaudAddress() {
		return logicalLink.getFiveBaudAddress();
	}

	@Override
	public List<String> getFlashSessionNames() {
		return logicalLink.getFlashSessionNames();
	}

	@Override
	public IEcuComDiagObjectInformation getFlashSessionInformation(
			String flashSessionName) {
		return logicalLink.getFlashSessionInformation(flashSessionName);
	}

	@Override
	public IEcuComDiagError getLastError() {
		return logicalLink.getLastError();
	}

	@Override
	public String getLogicalLinkName() {
		return logicalLink.getLogicalLinkName();
	}

	@Override
	public int getLogicalLinkProtocol() {
		return logicalLink.getLogicalLinkProtocol();
	}

	@Override
	public List<String> getOdxVariantNames() {
		return logicalLink.getOdxVariantNames();
	}

	@Override
	public String getSgbdVariantName() {
		return logicalLink.getSgbdVariantName();
	}

	@Override
	public boolean isErrorOccurred() {
		return logicalLink.isErrorOccurred();
	}

	@Override
	public boolean isCommunicating() {
		return logicalLink.isCommunicating();
	}

	@Override
	public void open() throws EcuComException {
		logicalLink.open();
	}

	@Override
	public void open(@Nonnull Option<IStartCommData> oldStartCommData)
			throws EcuComException {
		// The Option is handed through as is; an empty Option is not treated specially here.
		logicalLink.open(oldStartCommData);
	}

	@Override
	public void openWithVariantSelection() throws EcuComException {
		logicalLink.openWithVariantSelection();
	}

	@Override
	public void openWithVariantSelection(
			@Nonnull Option<IStartCommData> oldStartCommData)
			throws EcuComException {
		logicalLink.openWithVariantSelection(oldStartCommData);
	}

	@Override
	public List<IEcuComDiagSdg> getSdgs(long dtc) {
		return logicalLink.getSdgs(dtc);
	}

	@Override
	@Nonnull
	public final Option<IStartCommData> getStartCommData() {
		return logicalLink.getStartCommData();
	}

	@Override
	public IEcuComDiagValueReadOnly getComParamValue(String comParamName) {
		return logicalLink.getComParamValue(comParamName);
	}

	@Override
	public boolean isFunctional() {
		return logicalLink.isFunctional();
	}

	@Override
	public void doVariantSelection() throws EcuComException {
		logicalLink.doVariantSelection();
	}

	@Override
	public boolean isVariantSelectionDone() {
		return logicalLink.isVariantSelectionDone();
	}

	@Override
	public Service22AvailabilityState getService22AvailabilityState() {
		return logicalLink.getService22AvailabilityState();
	}

	@Override
	public String getOdxFileVersion() {
		return logicalLink.getOdxFileVersion();
	}

	@Override
	public boolean isNewLink() {
		return logicalLink.isNewLink();
	}

	@Override
	public boolean isReOpening() {
		return logicalLink.isReOpening();
	}

	@Override
	public void setReopening() {
		logicalLink.setReopening();
	}

	@Override
	public void clearReopening() {
		logicalLink.clearReopening();
	}

	@Override
	public boolean isSubSystemSupportingCommunicationControlEnabled() {
		return logicalLink.isSubSystemSupportingCommunicationControlEnabled();
	}

	@Override
	public Date getOpenLLTimestamp() {
		return logicalLink.getOpenLLTimestamp();
	}

	@Override
	public Date getCloseLLTimestamp() {
		return logicalLink.getCloseLLTimestamp();
	}
	
	@Override
	public void setLock(boolean lock) {
		// The lock flag belongs to the held link, not to the wrapper, so after a swap getLock
		// reports the value of the newly held link.
		logicalLink.setLock(lock);
	}	
	
	@Override
	public boolean getLock() {
		return logicalLink.getLock();
	}
	
	@Override
	public boolean blocksResource() {
		return logicalLink.blocksResource();
	}

	/**
	 * Ends the forwarding set; any method added to IManagedLogicalLink must also forward through
	 * the current field value so swaps keep working.
	 */
	@Override
	public boolean isOpenClose() {
		return logicalLink.isOpenClose();
	}	
}
