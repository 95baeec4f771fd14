/*
 * Caches the results of KWP2000 service 0x22 checks for a link: integer values named service22x114
 * to service22x117 and sub-system information held in a 12-byte array. The integer values start at
 * -1 to mean not yet known. getService22AvailabilityState runs CheckService22Availability when
 * service22x114 is unknown, or when it is not 0x01 and was flagged as coming from a
 * supported-function result. It then maps the cached value to NO, YES or UNKWOWN.
 */
package de.daldazo.ecf.logicallinks;

import de.daldazo.ecf.services.kwp2000.CheckService22Availability;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.Service22AvailabilityState;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KWP2000Service22 {

	private static final Log LOG = LogFactory.getLog(KWP2000Service22.class);


	// ********************************************************************
	// member
	// ********************************************************************

	private int service22x114;
	/**
	 * True when service22x114 was last set through the two-argument setter with the flag; a
	 * non-0x01 value flagged this way is re-queried.
	 */
	private boolean service22x114ErgebnisAusSupportedFunction;
	private int service22x115;
	private int service22x116;
	private int service22x117;

	private int s22SubSysInfoValid;
	private int s22NoOfSubSys;
	/**
	 * Fixed at 12 bytes, so an index outside 0..11 in the byte accessors throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final byte[] s22SubSysInfo;



	// ********************************************************************
	// public methods
	// ********************************************************************

	protected KWP2000Service22() {
		this.service22x114 = -1;
		this.service22x114ErgebnisAusSupportedFunction = false;
		this.service22x115 = -1;
		this.service22x116 = -1;
		this.service22x117 = -1;

		this.s22SubSysInfoValid = 0;
		this.s22NoOfSubSys = 0;
		this.s22SubSysInfo = new byte[12];
	}


	public int getService22x114() {
		return this.service22x114;
	}
	/**
	 * Passes the flag as false, so a value set this way is not re-queried.
	 */
	public void setService22x114(final int pService22x114) {
		setService22x114(pService22x114, false);
	}

	public int getService22x115() {
		return this.service22x115;
	}
	public void setService22x115(final int pService22x115) {
		this.service22x115 = pService22x115;
	}

	public int getService22x116() {
		return this.service22x116;
	}
	public void setService22x116(final int pService22x116) {
		this.service22x116 = pService22x116;
	}

	public int getService22x117() {
		return this.service22x117;
	}
	public void setService22x117(final int pService22x117) {
		this.service22x117 = pService22x117;
	}


	public int getS22SubSysInfoValid() {
		return this.s22SubSysInfoValid;
	}
	public void setS22SubSysInfoValid(final int pS22SubSysInfoValid) {
		this.s22SubSysInfoValid = pS22SubSysInfoValid;
	}

	public int getS22NoOfSubSys() {
		return this.s22NoOfSubSys;
	}
	public void setS22NoOfSubSys(final int pS22NoOfSubSys) {
		this.s22NoOfSubSys = pS22NoOfSubSys;
	}

	/**
	 * Returns the internal array itself, so writes by the caller change this cache.
	 */
	public byte[] getS22SubSysInfo() {
		return this.s22SubSysInfo;
	}
	public byte getS22SubSysInfoByte(final int pIndex) {
		return this.s22SubSysInfo[pIndex];
	}
	public void setS22SubSysInfo(final byte pS22SubSysInfo, final int pIndex) {
		this.s22SubSysInfo[pIndex] = pS22SubSysInfo;
	}


	/**
	 * After the service runs, the switch reads this.service22x114 rather than a result from the
	 * service object. A new code counts only if it has been written into this cache in the
	 * meantime; a value still at -1 maps to UNKWOWN.
	 */
	protected Service22AvailabilityState getService22AvailabilityState(final EcuComDiagLogicalLinkKWP2000 pLl) {

		// Wenn Cache-Wert nicht verfuegbar oder ungueltig -> Service ausfuehren
		if ((this.service22x114 == -1) || ((this.service22x114 != 0x01) && this.service22x114ErgebnisAusSupportedFunction)) {
			try {
				final CheckService22Availability service22 = (CheckService22Availability) pLl.createEcuComService("CheckService22Availability");
				service22.executeSync(true);
			}
			catch (final EcuComException ex) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
				LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");

				return Service22AvailabilityState.UNKWOWN;
			}
		}

		final Service22AvailabilityState availabilityState;

		// Clearing the flag means a non-0x01 value is not re-queried on the next call unless a
		// setter flags it again.
		this.service22x114ErgebnisAusSupportedFunction = false;

		switch (this.service22x114) {
			case 0x00:
				availabilityState = Service22AvailabilityState.NO;
				break;

			case 0x01:
				availabilityState = Service22AvailabilityState.YES;
				break;

			default:
				availabilityState = Service22AvailabilityState.UNKWOWN;
				break;
		}

		return availabilityState;
	}

	public boolean isService22x114ErgebnisAusSupportedFunction() {
		return this.service22x114ErgebnisAusSupportedFunction;
	}
	public void setService22x114(final int pService22x114, final boolean pService22x114ErgebnisAusSupportedFunction) {
		this.service22x114 = pService22x114;
		this.service22x114ErgebnisAusSupportedFunction = pService22x114ErgebnisAusSupportedFunction;

		// Only logs. Any value other than 0x00 or 0x01, including -1, logs UNKNOWN.
		switch (pService22x114) {
			case 0x00:
				LOG.info("Der Status Service22AvailabilityState: NO");
				break;

			case 0x01:
				LOG.info("Der Status Service22AvailabilityState: YES");
				break;

			default:
				LOG.info("Der Status Service22AvailabilityState: UNKNOWN");
				break;
		}
	}
}
