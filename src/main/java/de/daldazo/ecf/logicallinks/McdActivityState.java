package de.daldazo.ecf.logicallinks;

import asam.d.MCDException;
import asam.d.MCDLogicalLink;

import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Enumeration für die Queue-State-Infos eines logischen Links.
 * <p>
 * Ein Link kann abhängig von Aktivitäten auf dem Link oder auf anderen Links, die Ressourcen auf dem MCD-Server teilen, verschiedene Zustände annehmen.
 * <p>
 * Diese Enum bildet die Information über einen abgefragten MCDActivityState "per toMCD" auf einen Integer-Wert ab.
 */
public enum McdActivityState {
	/**
	 * The codes are compared with MCDLogicalLink.getQueueState(). fromMCD searches linearly and
	 * maps any unmatched code to UNKNOWN. -1 is never a queue state here.
	 */
	eACTIVITY_IDLE(25857),
	eACTIVITY_RUNNING(25858),
	eACTIVITY_SUSPENDED(25859),
	UNKNOWN(-1);
	
	private static final Log LOG = LogFactory.getLog(McdActivityState.class);
	
	final int mcdActivityState;
	
	private McdActivityState(int mcdConstant) {
		this.mcdActivityState = mcdConstant;
	}
	
	public final int toMCD() {
		return mcdActivityState;
	}
	
	public static McdActivityState fromMCD(int mcdActivityState) {
		for (McdActivityState s : McdActivityState.values()) {
			if (s.toMCD() == mcdActivityState) {
				return s;
			}
		}
		return UNKNOWN;
	}
	
	public static McdActivityState ofLogicalLink(IAbstractEcuComDiagLogicalLink loLi) {
		final MCDLogicalLink mcdLoLi = loLi.getMcdLogicalLink();
		// No query is made when there is no MCD link, or when it is in the created state or its
		// state cannot be read. All these cases yield UNKNOWN.
		if (mcdLoLi != null && ! logicalLinkStateIsCreatedOrUnknown(mcdLoLi)) {
			try {
				return fromMCD(mcdLoLi.getQueueState());
			} catch (MCDException e) {
				LOG.info("MCDActivityState für " + loLi.getLogicalLinkName() + " kann nicht ermittelt werden - " + CommonMcd.mkString(e));
			}
		} else {
			LOG.info("MCDActivityState von " + loLi.getLogicalLinkName() + " kann nicht ermittelt werden");
		}
		return UNKNOWN;
	}

	private static boolean logicalLinkStateIsCreatedOrUnknown(MCDLogicalLink mcdLoLi) {
		try {
			// 769: MCD-Zustand "created" des logischen Links
			return mcdLoLi.getState() == 769;
		} catch (MCDException e) {
			// An unreadable state is treated like created, so no queue state is queried.
			return true;
		}
	}
}
