/*
 * Holds a battery voltage as whole millivolts and classifies it as a clamp power state. Two
 * sentinel instances with negative values mark a voltage that could not be read or is not
 * supported. They are recognized by identity and print their own names. Values below MINIMUM map
 * to OFF, and isOffOrError logs and reports the OFF and UNKNOWN states.
 */
package de.daldazo.ecf.interfaces;

import de.daldazo.framework.interfaces.ClampPowerState;

import java.util.EnumSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BatteryVoltage {
	private static final Log log = LogFactory.getLog( BatteryVoltage.class );

	/**
	 * Minimale Batteriespannung um einen stabilen Betrieb aufrechtzuerhalten.
	 */
	public final static BatteryVoltage MINIMUM = new BatteryVoltage( 5000 );

	/**
	 * Batteriespannung konnte nicht ermittelt werden.
	 */
	public final static BatteryVoltage NOT_AVAILABLE = new BatteryVoltage( -1.0 ) {
		@Override
		public final String toString() {
			return "NOT_AVAILABLE"; //$NON-NLS-1$
		}
	};

	/**
	 * Batteriespannung wird nicht unterstützt.
	 */
	public final static BatteryVoltage NOT_SUPPORTED = new BatteryVoltage( -2.0 ) {
		@Override
		public final String toString() {
			return "NOT_SUPPORTED"; //$NON-NLS-1$
		}
	};

	private final int milliVolt;

	/**
	 * Used only for the sentinels; the double is truncated, so -1.0 and -2.0 become -1 and -2
	 * millivolts.
	 */
	private BatteryVoltage( double specialValue ) {
		this.milliVolt = (int) specialValue;
	}

	private BatteryVoltage( int milliVolts ) {
		this.milliVolt = milliVolts;
	}

	/**
	 * Erstellt eine BatteryVoltage aus einem Double
	 */
	public static final BatteryVoltage ofVolts( double volts ) {
		return new BatteryVoltage( (int) Math.round( volts * 1000 ) );
	}

	/**
	 * Erstellt eine BatteryVoltage aus einer Integer
	 */
	public static final BatteryVoltage ofMilliVolts( int milliVolts ) {
		return new BatteryVoltage( milliVolts );
	}

	/**
	 * konvertiert eine BatteryVoltage in einen ClampPowerState
	 */
	public final ClampPowerState toClampPowerState() {
		if( this == NOT_AVAILABLE )
			return ClampPowerState.UNKNOWN;
		if( this == NOT_SUPPORTED )
			return ClampPowerState.NOT_SUPPORTED;
		// Strict comparison: 4999 mV is OFF and exactly 5000 mV is ON, so ofVolts(4.9996) rounds
		// up to 5000 and counts as ON.
		if( this.getInMilliVolt() < BatteryVoltage.MINIMUM.getInMilliVolt() )
			return ClampPowerState.OFF;
		return ClampPowerState.ON;
	}

	/**
	 * NOT_SUPPORTED is not in this set, so an unsupported voltage never counts as off or error.
	 */
	private static final EnumSet<ClampPowerState> UNUSABLE_STATE = EnumSet.of( ClampPowerState.OFF, ClampPowerState.UNKNOWN );

	/**
	 * liefert, ob zum BatterieZustand keine Kommunikation möglich ist
	 */
	public final boolean isOffOrError() {
		if( BatteryVoltage.UNUSABLE_STATE.contains( this.toClampPowerState() ) ) {
			log.error( "BatteryVoltage = <" + this + ">" );
			return true;
		}
		return false;
	}

	public final double getApiValue() {
		// Returns the millivolt count widened to double, not volts: 12346 mV gives 12346.0.
		return this.milliVolt;
	}
	public final int getInMilliVolt() {
		return this.milliVolt;
	}

	@Override
	public String toString() {
		// Splits the value into volts and millivolts with a comma separator, e.g. 12346 mV prints
		// as 12,346 V and 5000 as 5,000 V.
		int v = getInMilliVolt() / 1000;
		int mV = getInMilliVolt() % 1000;

		return String.format( "%d,%03d V", v, mV );
	}

	@Override
	public final int hashCode() {
		return 31 + this.getInMilliVolt();
	}

	@Override
	public final boolean equals( Object obj ) {
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		// Requires an exact class match; the sentinels are anonymous subclasses, so NOT_AVAILABLE
		// never equals ofMilliVolts(-1) although both hold -1.
		if( this.getClass() == obj.getClass() )
			return this.getInMilliVolt() == ( (BatteryVoltage) obj ).getInMilliVolt();
		return false;
	}
}
