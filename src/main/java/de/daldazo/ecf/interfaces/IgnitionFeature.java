/*
 * Picks a strategy for reading a VCI's ignition clamp state from its type. ignitionSupport returns
 * one of three shared instances: a fixed OFF for the J2534 type, a reader that queries the MCD
 * interface, or a fixed NOT_SUPPORTED. The reader turns the clamp value text into OFF for 0, ON
 * for any other integer and UNKNOWN when it cannot be read.
 */
package de.daldazo.ecf.interfaces;

import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDValue;

import de.daldazo.framework.interfaces.ClampPowerState;
import de.daldazo.framework.interfaces.VciFeature;
import de.daldazo.framework.interfaces.VciType;
import de.daldazo.framework.server.CommonMcd;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ähnlich wie der {@link BatteryVoltage} kann das Zundungsignal erkannt werden.
 */
public abstract class IgnitionFeature {
	private static final Log log = LogFactory.getLog( IgnitionFeature.class );

	private IgnitionFeature() {
	}

	/**
	 * Ermittelt aus dem VciType, ob und wie der Zundungszustand ermittelt werden kann.<br>
	 * 
	 * @param vciType
	 */
	@Nonnull
	public static final IgnitionFeature ignitionSupport( @Nonnull VciType vciType ) {
		// Checked before the feature flag, so the J2534 type always reports OFF whatever its
		// feature support says.
		if( vciType == VciType.J2534 )
			return IGNITION_ALWAYS_OFF;
		if( vciType.isFeatureSupported( VciFeature.IgnitionRecognition ) )
			return SUPPORTED;
		return UNSUPPORTED;
	}

	/**
	 * Ermittelt String zur Zundung ("IgnitionClamp") 15
	 * 
	 * For Backward compatibility 0 = off else on
	 */
	@Nonnull
	public abstract ClampPowerState getIgnitionState( @Nonnull MCDInterface vci );

	@Nonnull
	public final VciFeature feature() {
		return VciFeature.IgnitionRecognition;
	}

	private static final IgnitionFeature SUPPORTED = new IgnitionFeature() {
		@Override
		@Nonnull
		public final ClampPowerState getIgnitionState( @Nonnull MCDInterface vci ) {
			try {
				MCDValue value = vci.getClampState( 0L, "IgnitionClamp" );
				String retValStr = value.getValueAsString();
				// A null text falls through to UNKNOWN, as do parse and MCD failures below; other
				// exceptions are not caught.
				if( retValStr != null ) {
					// Example: "0" gives OFF, "1" or "-3" gives ON, and "on" throws
					// NumberFormatException and yields UNKNOWN.
					int ignitionClamp = Integer.parseInt( retValStr );
					if( ignitionClamp == 0 )
						return ClampPowerState.OFF;
					return ClampPowerState.ON;
				}
			} catch( NumberFormatException e ) {
				log.error( e.toString() );
			} catch( MCDException e ) {
				log.error( CommonMcd.mkString( e ) );
			}
			return ClampPowerState.UNKNOWN;
		}
	};

	private static final IgnitionFeature IGNITION_ALWAYS_OFF = new IgnitionFeature() {
		@Override
		@Nonnull
		public final ClampPowerState getIgnitionState( @Nonnull MCDInterface vci ) {
			return ClampPowerState.OFF;
		}
	};

	private static final IgnitionFeature UNSUPPORTED = new IgnitionFeature() {
		@Override
		@Nonnull
		public final ClampPowerState getIgnitionState( @Nonnull MCDInterface vci ) {
			return ClampPowerState.NOT_SUPPORTED;
		}
	};
}
