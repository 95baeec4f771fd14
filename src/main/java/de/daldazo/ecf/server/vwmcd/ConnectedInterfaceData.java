/*
 * Tracks the VCI connection that is current now and the one that was connected last; both start as
 * ConnectedVCI.NONE. Setting a current connection stores it and then, if it differs, also makes it
 * the last one. Clearing the current connection leaves the last one untouched, so it survives a
 * disconnect. resetLastConnected drops the last value and then takes the current connection again,
 * if there is one.
 */
package de.daldazo.ecf.server.vwmcd;

import de.daldazo.framework.server.IConnectedInterfaceData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectedInterfaceData implements IConnectedInterfaceData {

	private static final Log LOG = LogFactory.getLog(ConnectedInterfaceData.class);

	private IConnectedInterfaceData.IConnectedVCI currentlyConnected = ConnectedVCI.NONE;
	private IConnectedInterfaceData.IConnectedVCI lastConnected = ConnectedVCI.NONE;

	@Override
	public final void resetLastConnected() {
		if(lastConnected != ConnectedVCI.NONE) {
			LOG.info("Zuletzt verbundenes Interface: " + lastConnected + " zurücksetzen"); //$NON-NLS-1$ //$NON-NLS-2$
			lastConnected = ConnectedVCI.NONE;
		}
		// If a connection is still current, it becomes the last connection again at once, so a
		// reset only fully empties the value while disconnected.
		updateLastConnected();
	}

	@Override
	public final IConnectedVCI lastConnected() {
		return lastConnected;
	}

	@Override
	public final boolean hasLastConnected() {
		return lastConnected != ConnectedVCI.NONE;
	}

	@Override
	public final void clearCurrentlyConnected() {
		if(currentlyConnected != ConnectedVCI.NONE) {
			LOG.info("Lösche aktuell verbundenes Interface: " + currentlyConnected); //$NON-NLS-1$
			currentlyConnected = ConnectedVCI.NONE;
		}
	}

	private final void updateLastConnected() {
		// Uses ConnectedVCI.equals, so a new but equal connection neither replaces the last one
		// nor logs.
		if((currentlyConnected != ConnectedVCI.NONE) && (currentlyConnected != lastConnected)) {
			final IConnectedVCI previousLast = lastConnected;
			lastConnected = currentlyConnected;
			LOG.info("Zuletzt verbundenes Interface aktualisiert: " + previousLast + " --> " + lastConnected); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void setCurrentlyConnected(IVCIData vci) {
		if ((vci == null) || (vci == IVCIData.NONE)) {
			clearCurrentlyConnected();
		} else {
			// If the given VCI is the current gateway, it becomes a plain VCI with no gateway.
			// Otherwise the VCI is swapped and the existing gateway is kept.
			if (currentlyConnected.vciGateway().equals(vci)) {
				currentlyConnected = ConnectedVCI.valueOf(vci, IVCIData.NONE);
			} else {
				currentlyConnected = currentlyConnected.copyWithVCI(vci);
			}
			LOG.info("Aktuell verbundenes Interface: " + currentlyConnected); //$NON-NLS-1$
			updateLastConnected();
		}

	}

	@Override
	public void setCurrentlyConnected(IVCIData vci, IVCIData vciGateway) {
		// The connection is cleared only when both sides are absent; one present side is enough to
		// store a connection.
		if (((vci == null) || (vci == IVCIData.NONE))
				&& ((vciGateway == null) || (vciGateway == IVCIData.NONE))) {
			clearCurrentlyConnected();

		} else {
			currentlyConnected = ConnectedVCI.valueOf(vci, vciGateway);
			LOG.info("Aktuell verbundenes Interface: " + currentlyConnected); //$NON-NLS-1$
			updateLastConnected();
		}
	}

	@Override
	public final IConnectedVCI currentlyConnected() {
		return currentlyConnected;
	}

	@Override
	public final boolean hasCurrent() {
		return currentlyConnected != ConnectedVCI.NONE;
	}
}
