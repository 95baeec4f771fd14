/*
 * Chooses how a VCI is connected based on its type, then performs the connection.
 * getConnectFeature returns one of three shared strategies: a plain connect, one that also checks
 * connect failures for a specific vendor error, or one that always refuses. Both connecting
 * strategies go through callConnect, which logs the interface status before and after connecting
 * and returns the time the connect call finished. MCD failures are converted to
 * EcuComMcdException.
 */
package de.daldazo.ecf.interfaces;

import asam.d.MCDException;
import asam.d.MCDInterface;

import de.daldazo.ecf.server.VendorError;
import de.daldazo.ecf.utils.Utils;
import de.daldazo.framework.interfaces.VciFeature;
import de.daldazo.framework.interfaces.VciFeatureSupport;
import de.daldazo.framework.interfaces.VciType;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;

import java.util.EnumSet;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class VciConnectFeature implements VciFeatureSupport {
	private static final Log log = LogFactory.getLog( VciConnectFeature.class );

	private VciConnectFeature() {
	}

	/**
	 * Ermittelt aus dem VciType, ob und wie das VCI verbunden werden kann.<br>
	 * 
	 * @param vciType
	 */
	public static final VciConnectFeature getConnectFeature( @Nonnull VciType vciType ) {
		// Types without the Connectable feature get UNSUPPORTED even if they are listed in
		// supportingTypes.
		if( vciType.isFeatureSupported( VciFeature.Connectable ) ) {
			if( VciConnectSupportSftg.supportingTypes.contains( vciType ) ) {
				return SFTNG_CONNECT;
			}
			return DEFAULT_CONNECT;
		}
		return UNSUPPORTED;
	}

	@Override
	public VciFeature feature() {
		return VciFeature.Connectable;
	}

	/**
	 * Verbindet das VCI
	 * @throws EcuComException 
	 */
	public abstract long connect( @Nonnull MCDInterface vci, @Nonnull String longName ) throws EcuComException;

	private static long callConnect( @Nonnull MCDInterface vci, @Nonnull String longName ) throws MCDException {
		String name = Utils.quotedString( longName );
		try {
			log.info( "Verbinde VCI " + name + " (Status: " + CommonMcd.decodeMcdInterfaceState( vci.getStatus() ) + ")" );
			vci.connect();
			// Taken after connect returns, so the timestamp marks the completed connection in
			// milliseconds since the epoch.
			long timestamp = System.currentTimeMillis();
			log.info( "VCI " + name + " verbunden (Status: " + CommonMcd.decodeMcdInterfaceState( vci.getStatus() ) + ")" );
			return timestamp;
		} catch( MCDException e ) {
			// Logged at info level and rethrown unchanged so each caller can translate it.
			log.info( "VCI " + name + " konnte nicht verbunden werden - " + CommonMcd.mkString( e ) );
			throw e;
		}
	}

	private static final VciConnectFeature DEFAULT_CONNECT = new VciConnectFeature() {
		@Override
		public final long connect( @Nonnull MCDInterface vci, @Nonnull String longName ) throws EcuComMcdException {
			try {
				return callConnect( vci, longName );
			} catch( MCDException e ) {
				throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
			}
		}
	};

	private static final VciConnectFeature SFTNG_CONNECT = new VciConnectSupportSftg();

	private static final class VciConnectSupportSftg extends VciConnectFeature {
		private VciConnectSupportSftg() {
		}
		
		/**
		 * Only this one VCI type gets the extra failure check; every other connectable type uses
		 * DEFAULT_CONNECT.
		 */
		private static final EnumSet<VciType> supportingTypes = EnumSet.of( VciType.VAS5054 );		
		
		@Override
		public final long connect( @Nonnull MCDInterface vci, @Nonnull String longName ) throws EcuComMcdException {
			try {
				return callConnect( vci, longName );
			} catch( MCDException e ) {
				// Only when the vendor error matches is the specific code 5005 used; any other MCD
				// failure is converted the same way as in DEFAULT_CONNECT.
				if( vciIsFake( e ) ) {
					log.error( " *****************************************************************" );
					log.error( " *** PLAGIAT ERKANNT *********************************************" );
					log.error( " *** VCI " + Utils.quotedString(longName) + " ist ein illegaler Nachbau ***" );
					log.error( " *** VCI kann nicht f\u00fcr Diagnosekommunikation verwendet werden ***" );
					log.error( " *****************************************************************" );
					throw EcuComMcdExceptionFactory.createEcuComMcdException(e, 5005);
				}
				throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
			}
		}
		
		private final boolean vciIsFake( @Nonnull MCDException e ) {
			final int moduleConnectError = 6274;
			final String fakeVciPduErr = "PDU_ERR_MODULE_FW_OUT_OF_DATE";
			VendorError err = VendorError.of( e.getError() );
			// Both must hold, vendor code 6274 and a description containing
			// PDU_ERR_MODULE_FW_OUT_OF_DATE; either one alone is treated as an ordinary connect
			// failure.
			return err.hasVendorCode( moduleConnectError ) && err.descriptionContains( fakeVciPduErr );
		}
	}

	private static final VciConnectFeature UNSUPPORTED = new VciConnectFeature() {
		@Override
		public final long connect( @Nonnull MCDInterface vci, @Nonnull String longName ) throws EcuComException {
			// Fails with code 1030 without touching the interface.
			throw new EcuComException("VCI-Typ nicht unterst\u00fctzt", 1030);
		}
	};
}
