/*
 * Picks one of two shared strategies for reading a VCI's battery voltage, depending on whether its
 * type supports battery recognition. The supported strategy asks the MCD interface for volts and
 * wraps them as a BatteryVoltage. The other returns a sentinel without touching the interface.
 */
package de.daldazo.ecf.interfaces;

import asam.d.MCDException;
import asam.d.MCDInterface;

import de.daldazo.framework.interfaces.VciFeature;
import de.daldazo.framework.interfaces.VciType;
import de.daldazo.framework.server.CommonMcd;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BatteryFeature {
	private static final Log log = LogFactory.getLog( BatteryFeature.class );

	/**
	 * The private constructor lets only the nested anonymous classes below subclass, so SUPPORTED
	 * and UNSUPPORTED are the only instances.
	 */
	private BatteryFeature() {
	}

	public static final BatteryFeature batterySupport( @Nonnull VciType vciType ) {
		if( vciType.isFeatureSupported( VciFeature.BatteryRecognition ) )
			return SUPPORTED;
		return UNSUPPORTED;
	}

	@Nonnull
	public abstract BatteryVoltage getBatteryVoltage( @Nonnull MCDInterface vci );

	@Nonnull
	public final VciFeature feature() {
		return VciFeature.BatteryRecognition;
	}

	// Batteriespannung

	private static final BatteryFeature SUPPORTED = new BatteryFeature() {
		@Override
		@Nonnull
		public final BatteryVoltage getBatteryVoltage( @Nonnull MCDInterface vci ) {
			try {
				// The interface reports volts; ofVolts rounds to whole millivolts, e.g. 12.3456
				// becomes 12346 mV.
				return BatteryVoltage.ofVolts( vci.getBatteryVoltage() );
			} catch( MCDException e ) {
				log.error( "Fehler: Batteriespannung nicht ermittelbar - " + CommonMcd.mkString( e ) );
				return BatteryVoltage.NOT_AVAILABLE;
			} catch( Exception e ) {
				log.error( "Fehler: Batteriespannung nicht ermittelbar - " + e.toString() );
				return BatteryVoltage.NOT_AVAILABLE;
			}
		}
	};

	private static final BatteryFeature UNSUPPORTED = new BatteryFeature() {
		@Override
		@Nonnull
		public final BatteryVoltage getBatteryVoltage( @Nonnull MCDInterface vci ) {
			// Returned without calling the interface.
			return BatteryVoltage.NOT_SUPPORTED;
		}
	};
}
