/*
 * Pairs a VCI with an optional gateway VCI as a value object, with null inputs turned into
 * IVCIData.NONE. valueOf returns the shared NONE instance when both sides are absent, so callers
 * can test for no connection by identity. The copy methods go through valueOf and return new
 * objects instead of changing this one. equals and hashCode use both sides.
 */
package de.daldazo.ecf.server.vwmcd;

import de.daldazo.framework.server.IConnectedInterfaceData;

public final class ConnectedVCI implements IConnectedInterfaceData.IConnectedVCI {

	/**
	 * NONE holds no VCI of its own, so copying from it builds a connection with only the given
	 * side, or NONE again if that side is absent too.
	 */
	public static final IConnectedInterfaceData.IConnectedVCI NONE = new IConnectedInterfaceData.IConnectedVCI.NONE() {

		@Override
		public IConnectedInterfaceData.IConnectedVCI copyWithVCI(IConnectedInterfaceData.IVCIData vci) {
			return ConnectedVCI.valueOf(vci, IConnectedInterfaceData.IVCIData.NONE);
		}

		@Override
		public IConnectedInterfaceData.IConnectedVCI copyWithVCIGateway(IConnectedInterfaceData.IVCIData gatewayVCI) {
			return ConnectedVCI.valueOf(IConnectedInterfaceData.IVCIData.NONE, gatewayVCI);
		}
	};

	private final IConnectedInterfaceData.IVCIData vci;
	private IConnectedInterfaceData.IVCIData vciGateway = IConnectedInterfaceData.IVCIData.NONE;

	private ConnectedVCI(IConnectedInterfaceData.IVCIData vci, IConnectedInterfaceData.IVCIData vciGateway) {
		this.vci = vci != null ? vci : IConnectedInterfaceData.IVCIData.NONE;
		this.vciGateway = vciGateway != null ? vciGateway : IConnectedInterfaceData.IVCIData.NONE;
	}

	static final IConnectedInterfaceData.IConnectedVCI valueOf(IConnectedInterfaceData.IVCIData vci, IConnectedInterfaceData.IVCIData vciGateway) {
		// Example: valueOf(null, NONE) returns NONE, while valueOf(NONE, g) with a real gateway g
		// builds a connection that has only a gateway.
		return ((vci == null) || (vci == IConnectedInterfaceData.IVCIData.NONE))
				&& ((vciGateway == null) || (vciGateway == IConnectedInterfaceData.IVCIData.NONE)) ? NONE : new ConnectedVCI(vci, vciGateway);
	}

	@Override
	public final IConnectedInterfaceData.IConnectedVCI copyWithVCI(IConnectedInterfaceData.IVCIData vci) {
		return valueOf(vci, vciGateway());
	}

	@Override
	public final IConnectedInterfaceData.IConnectedVCI copyWithVCIGateway(IConnectedInterfaceData.IVCIData gatewayVCI) {
		return valueOf(vci(), gatewayVCI);
	}

	@Override
	public final IConnectedInterfaceData.IVCIData vci() {
		return vci;
	}

	@Override
	public final boolean hasVCI() {
		return vci != IConnectedInterfaceData.IVCIData.NONE;
	}

	@Override
	public final IConnectedInterfaceData.IVCIData vciGateway() {
		return vciGateway;
	}

	@Override
	public final boolean hasVCIGateway() {
		// A gateway counts only if it is not NONE and also reports a serial number, so toString
		// leaves out a gateway without one.
		return (vciGateway != IConnectedInterfaceData.IVCIData.NONE) && vciGateway.hasSerialNumber();
	}

	@Override
	public final String toString() {
		return hasVCIGateway() ? vci.toString() + " -- Gateway VCI: " + vciGateway : vci.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + vciGateway.hashCode();
		result = prime * result + vci.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Needs the exact class, so the anonymous NONE object never equals a ConnectedVCI.
		if (getClass() != obj.getClass())
			return false;
		final ConnectedVCI other = (ConnectedVCI) obj;
		if (!vciGateway.equals(other.vciGateway))
			return false;
		if (!vci.equals(other.vci))
			return false;
		return true;
	}
}
