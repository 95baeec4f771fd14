package de.daldazo.framework.events;

import de.daldazo.framework.interfaces.ConnectionParameters;
import de.daldazo.framework.interfaces.VciPowerState;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.ConnectionTypes;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Klasse, die zur Unterstützung von {@link InterfaceEventEmitter}n dient, um benötigte Objekte zu kapseln und den
 * Emitter von weiteren Einflüssen, die zu einer Änderung der zu emittierenden Information führen können, zu trennen.
 *
 */
public class InterfaceEventSupport {
	@Nonnull
	private static final Log LOG = LogFactory.getLog(InterfaceEventSupport.class);

	/**
	 * Quelle
	 */
	@Nonnull
	private final InterfaceEventSourceSupport source;
	/**
	 * Ziel
	 */
	@Nonnull
	private final InterfaceEventDestinationSupport destination;

	/**
	 * Private Constructor
	 * @param stdInterface Schnittstelle mit {@code Standard Vehicle Interface}
	 * @param mcdServer Schnittstelle mit {@code MCD 2D Server}
	 * @param listener Verbraucher von Daten und/oder Log von Daten
	 */
	private InterfaceEventSupport(@Nonnull final IEcuComStandardInterface stdInterface
			                        ,@Nonnull final IEcuComMcdServer mcdServer
			                        ,final IEcuComInterfaceEventListener listener) {
		// A fresh destination starts with UNKNOWN power state and UNKNOWN connection parameters.
		this.source = new InterfaceEventSourceSupport(stdInterface, mcdServer);
		this.destination = InterfaceEventDestinationSupport.of(listener);
	}

	/**
	 * Privater Constructor aus Quelle und Ziel
	 * @param stdInterface Schnittstelle mit {@code Standard Vehicle Interface}
	 * @param mcdServer Schnittstelle mit {@code MCD 2D Server}
	 * @param destination Ziel
	 */
	private InterfaceEventSupport(@Nonnull final IEcuComStandardInterface stdInterface
			                        ,@Nonnull final IEcuComMcdServer mcdServer
			                        ,@Nonnull final InterfaceEventDestinationSupport destination) {
		this.source = new InterfaceEventSourceSupport(stdInterface, mcdServer);
		this.destination = Objects.requireNonNull(destination,"destination darf nicht null sein");
	}

	/**
	 * Erzeugt ein neues {@code InterfaceEventSupport}
	 * @param standardInterface Schnittstelle mit {@code Standard Vehicle Interface}
	 * @param mcdServer Schnittstelle mit {@code MCD 2D Server}
	 * @param listener Verbraucher von Daten und/oder Log von Daten
	 * @return das neue {@code InterfaceEventSupport}
	 */
	static final InterfaceEventSupport of(@Nullable final IEcuComStandardInterface standardInterface
			                                 ,@Nonnull final IEcuComMcdServer mcdServer
			                                 ,@Nullable final IEcuComInterfaceEventListener listener) {
		// Returns null instead of throwing, so an emitter can exist without an interface.
		// mcdServer is checked only when an interface is given.
		if (standardInterface == null) {
			LOG.debug("InterfaceEventSupport nicht erzeugt: standardInterface == 0");
			return null; // NOSONAR - nur für interne Verwendung
		}
		else {
			return new InterfaceEventSupport(standardInterface, Objects.requireNonNull(mcdServer,"mcdServer darf nicht null sein"), listener);
		}
	}

	/**
	 * Stops the current destination and copies this instance to a new one with same source and a restarted destination
	 * @return a new instance with same source and a restarted destination keeping the cached state
	 */
	@Nonnull
	final InterfaceEventSupport copy() {
		// The old destination is stopped first, so tasks still holding this instance get empty
		// event lists from setState. The copy keeps the cached state and the listener.
		destination.stop();
		// The source is rebuilt from the same interface and server references.
		return new InterfaceEventSupport(this.source.stdInterface, this.source.mcdServer, destination.copyRestarted());
	}

	/**
	 * Creates a new {@code InterfaceEventSupport} instance with same interface but changed listener
	 * @param listener new listener
	 * @return {@link #copy()}, if the listener is unchanged, otherwise a new instance with the new listener and reset state
	 */
	@Nonnull
	final InterfaceEventSupport copyWith(final IEcuComInterfaceEventListener listener) {
		// This is an identity comparison. Only the same listener object keeps the cached state;
		// any other listener, even an equal one, starts over from UNKNOWN.
		if (listener == this.destination.listener) {
			return copy();
		}
		else {
			destination.stop();
			return new InterfaceEventSupport(this.source.stdInterface, this.source.mcdServer, listener);
		}
	}

	/**
	 * Creates a new {@code InterfaceEventSupport} instance with a new {@code Standard Vehicle Interface} or
	 * calls copyWith(IEcuComInterfaceEventListener listener)
	 * @param standardInterface new {@code Standard Vehicle Interface}
	 * @param listener new listener
	 * @return result of copyWith(listener), if the interface is unchanged, otherwise a new instance with the new interface
	 */
	@Nonnull
	final InterfaceEventSupport copyWith(final IEcuComStandardInterface standardInterface, final IEcuComInterfaceEventListener listener) {
		// This is also an identity comparison. A different interface object always gets a fresh
		// destination starting from UNKNOWN.
		if (standardInterface == this.source.stdInterface) {
			return copyWith(listener);
		}
		else {
			destination.stop();
			return new InterfaceEventSupport(standardInterface, this.source.mcdServer, listener);
		}
	}

	/**
	 * Source as InterfaceEventSourceSupport
	 * @return Source as InterfaceEventSourceSupport
	 */
	@Nonnull
	final InterfaceEventSourceSupport source() {
		return source;
	}

	/**
	 *
	 * @return destination as InterfaceEventDestinationSupport
	 */
	@Nonnull
	final InterfaceEventDestinationSupport destination() {
		return destination;
	}


	/**
	 * Quelle
	 */
	public static final class InterfaceEventSourceSupport {
		@Nonnull
		private static final Log LOG = LogFactory.getLog(InterfaceEventSourceSupport.class);

		/**
		 * Schnittstelle mit {@code Standard Vehicle Interface}
		 */
		@Nonnull
		private final IEcuComStandardInterface stdInterface;
		/**
		 * Schnittstelle mit {@code MCD 2D Server}
		 */
		@Nonnull
		private final IEcuComMcdServer mcdServer;

		/**
		 * Constructor
		 * @param standardInterface Schnittstelle mit {@code Standard Vehicle Interface}
		 * @param mcdServer Schnittstelle mit {@code MCD 2D Server}
		 */
		private InterfaceEventSourceSupport(@Nonnull final IEcuComStandardInterface standardInterface
				                               ,@Nonnull final IEcuComMcdServer mcdServer) {
			super();
			this.stdInterface = standardInterface;
			this.mcdServer = mcdServer;
		}

		/**
		 * Schnittstelle mit {@code Standard Vehicle Interface}
		 * @return getter for standard interface
		 */
		@Nonnull
		final IEcuComStandardInterface stdInterface() {
			return stdInterface;
		}

		/**
		 * Delegates to {@code connection type} of standard interface.
		 * @return {@code connection type} of standard interface
		 */
		@Nonnull
		final ConnectionTypes getConnectionType() {
			// EcuComMcdException from these delegates is not caught here; the emitter maps it to
			// fallback values.
			final ConnectionTypes connType = stdInterface.getConnectionType();
			LOG.debug("Ermittelt: Aktuelle Verbindungsart ist \"" + connType + "\"");
			return connType;
		}

		/**
		 * Delegates to {@code WLAN connection quality in dBms} of standard interface.
		 * @return {@code WLAN connection quality in dBms} of standard interface
		 */
		final short getWlanConnectionQuality() {
			final short wlanQuality = stdInterface.getWlanConnectionQuality();
			LOG.debug("Ermittelt: Aktuelle WLAN Signalstärke ist " + wlanQuality + " dBm");
			return wlanQuality;
		}

		/**
		 * Delegates to {@code interface state} of MCD 2 D server.
		 * @return {@code interface state} of MCD 2 D server
		 */
		@Nonnull
		final VciPowerState getInterfaceState() {
			final VciPowerState powerState = mcdServer.getInterfaceState();
			LOG.debug("Ermittelt: Aktueller Klemmenstatus ist \"" + powerState + "\"");
			return powerState;
		}
	}

	/**
	 * Ziel
	 */
	public static final class InterfaceEventDestinationSupport {
		/**
		 * Zwischenspeicher für letzte geloggte {@code InterfaceState}.
		 */
		@Nonnull
		private InterfaceState state;
		/**
		 * Listener der Ereignisse (ansonsten Logging)
		 */
		@CheckForNull
		private final IEcuComInterfaceEventListener listener;

		/**
		 * Klasse die den Status des Standard Vehicle Interfaces abbildet.
		 * <b>interfacePowerState</b> und <b>connectionParameters</b> sind der Zwischenspeicher für letzte geloggte Werte.
		 */
		public static final class InterfaceState {
			/**
			 * interface power state
			 */
			@Nonnull
			public final VciPowerState interfacePowerState;
			/**
			 * connection parameters
			 */
			@Nonnull
			public final ConnectionParameters connectionParameters;

			/**
			 * Private constructor
			 * @param interfacePowerState {@code Interface State} des Standard Vehicle Interfaces
			 * @param connectionParameters {@code Connection Parameters} (Verbindungsart und Qualität)
			 */
			private InterfaceState(@Nullable final VciPowerState interfacePowerState
					                  ,@Nullable final ConnectionParameters connectionParameters) {
				// Nulls are replaced by UNKNOWN, so both fields are never null, and copyWith(null)
				// resets that part to UNKNOWN.
				this.interfacePowerState = (interfacePowerState != null ? interfacePowerState : VciPowerState.UNKNOWN);
				this.connectionParameters = (connectionParameters != null ? connectionParameters : ConnectionParameters.UNKNOWN);
			}

			/**
			 * Create new instance
			 * @param interfacePowerState {@code Interface State} des Standard Vehicle Interfaces
			 * @param connectionParameters {@code Connection Parameters} (Verbindungsart und Qualität)
			 * @return a new {@code InterfaceState} instance
			 */
			@Nonnull
			private static final InterfaceState of(@Nullable final VciPowerState interfacePowerState
	                                          ,@Nullable final ConnectionParameters connectionParameters) {
				return new InterfaceState(interfacePowerState, connectionParameters);
			}

			/**
			 * Create new instance with other {@code interfacePowerState}
			 * @param interfacePowerState {@code Interface State} des Standard Vehicle Interfaces
			 * @return a new {@code InterfaceState} instance
			 */
			@Nonnull
			private final InterfaceState copyWith(@Nullable final VciPowerState interfacePowerState) {
				return new InterfaceState(interfacePowerState, this.connectionParameters);
			}

			/**
			 * Create new instance with other {@code connectionParameters}
			 * @param connectionParameters {@code Connection Parameters} (Verbindungsart und Qualität)
			 * @return a new {@code InterfaceState} instance
			 */
			@Nonnull
			private final InterfaceState copyWith(@Nullable final ConnectionParameters connectionParameters) {
				return new InterfaceState(this.interfacePowerState, connectionParameters);
			}

			/* (non-Javadoc)
			 * @see java.lang.Object#hashCode()
			 */
			@Override
			public int hashCode() {
				// Hashes the same two fields that equals compares, so equal states hash equally.
				final int prime = 31;
				int result = 1;
				result = prime * result + ((connectionParameters == null) ? 0 : connectionParameters.hashCode());
				result = prime * result + ((interfacePowerState == null) ? 0 : interfacePowerState.hashCode());
				return result;
			}

			/* (non-Javadoc)
			 * @see java.lang.Object#equals(java.lang.Object)
			 */
			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				InterfaceState other = (InterfaceState) obj;
				if (connectionParameters == null) {
					if (other.connectionParameters != null) {
						return false;
					}
				}
				else if (!connectionParameters.equals(other.connectionParameters)) {
					return false;
				}
				// Power states are compared by reference.
				if (interfacePowerState != other.interfacePowerState) {
					return false;
				}
				return true;
			}

			/* (non-Javadoc)
			 * @see java.lang.Object#toString()
			 */
			@Override
			@Nonnull
			public String toString() {
				return "InterfaceState [interfacePowerState=" + interfacePowerState
						+ ", connectionParameters=" + connectionParameters + "]";
			}
		}

		/**
		 * Status: Zuweisen von VCI-Status oder Logverbraucher ist gestoppt
		 */
		private boolean stopped;

		/**
		 * private constructor
		 * @param listener optionaler Logger
		 */
		private InterfaceEventDestinationSupport(@Nullable final IEcuComInterfaceEventListener listener) {
			state = InterfaceState.of(VciPowerState.UNKNOWN, ConnectionParameters.UNKNOWN);
			stopped = false;
			this.listener = listener;
			LOG.debug("InterfaceEventDestination: state=" + state + ", listener=" + listener);
		}

		/**
		 * private constructor
		 * @param state zu kopierender Status
		 * @param listener optionaler Logger
		 */
		private InterfaceEventDestinationSupport(@Nonnull InterfaceState state
                                            ,@Nullable final IEcuComInterfaceEventListener listener) {
			// The state instance is shared with the original, which works because InterfaceState
			// is never mutated, only replaced.
			this.state = state;
			stopped = false;
			this.listener = listener;
			LOG.debug("InterfaceEventDestination: state=" + this.state + ", listener=" + listener);
		}


		/**
		 * Erzeugt eine eigene Instanz
		 * @param listener vorhandener oder neuer {@code IEcuComInterfaceEventListener}
		 * @return erzeugtes {@code InterfaceEventDestinationSupport}
		 */
		@Nonnull
	  public static final InterfaceEventDestinationSupport of(@Nullable final IEcuComInterfaceEventListener listener) {
			return new InterfaceEventDestinationSupport(listener);
		}

		/**
		 * Leitet die Zuweisung vom Status oder {@code listener Logverbraucher} wieder ein.
		 * @return neue, nicht gestoppte Instanz mit gleichem Status und Listener
		 */
		@Nonnull
		public final InterfaceEventDestinationSupport copyRestarted() {
			return new InterfaceEventDestinationSupport(this.state, this.listener);
		}

		/**
		 * Getter, der den Listener zurückgibt.
		 * @return Listener
		 */
		@CheckForNull
		public final IEcuComInterfaceEventListener getListener() {
			return listener;
		}

		/**
		 * Stops call listener as well as storing of state
		 */
		final synchronized void stop() {
			 // Stopping is one-way. copyRestarted() creates a new instance to resume.
			 stopped = true;
		}

		/**
		 * Checks, if listener and state is stopped.
		 * @return listener und Status gestoppt
		 */
		final synchronized boolean isStopped() {
			return stopped;
		}

		/**
		 * Returns cached state
		 * @return cached state (zuletzt geloggter Status)
		 */
		@Nonnull
			public final synchronized InterfaceState cachedState() {
			return state;
		}

		/**
		 * Returns cached connection parameters
		 * @return cached connection parameters (zuletzt geloggter Status)
		 */
		@Nonnull
			public final synchronized ConnectionParameters cachedConnectionParameters() {
			return state.connectionParameters;
		}

		/**
		 * Returns cached power state
		 * @return cached power state (zuletzt geloggter Status)
		 */
		@Nullable
		public final synchronized VciPowerState cachedInterfacePowerState() {
			return state.interfacePowerState;
		}

		/**
		 * Checks new values for connection parameters and creates corresponding event when changed.
		 * Ignored once stopped.
		 * @param newConnPars new state - ignored if null
		 * @return the list of events
		 */
		@Nonnull
		final synchronized List<InterfaceEvent> setState(@Nullable final ConnectionParameters newConnPars) {
			// A stopped destination or a null value leaves the state unchanged and yields no
			// events.
			if (!isStopped() && newConnPars != null) {
				// Erzeugen der Änderungsereignisse
				final List<InterfaceEvent> events = cachedConnectionParameters().changeEvents(newConnPars);
				state = state.copyWith(newConnPars);
				return Collections.unmodifiableList(events);
			}
			else {
				return Collections.emptyList();
			}
		}

		/**
		 * Checks new values for power state and creates corresponding event when changed.
		 * Ignored once stopped.
		 * @param newPowerState neuer Interfacestatus
		 * @param config Konfiguration, in der die Zeit der letzten Prüfung gesetzt wird (optional)
		 * @return the list of events
		 */
		@Nonnull
		final synchronized List<InterfaceEvent> setState(@Nullable final VciPowerState newPowerState, @Nullable final InterfaceEventConfig config) {
			if (!isStopped() && newPowerState != null) {
				// Erzeugen der Änderungsereignisse
			  final List<InterfaceEvent> events = cachedInterfacePowerState().changeEvents(newPowerState);
			  state = state.copyWith(newPowerState);
			  // The check time is recorded, in wall-clock milliseconds, only when the state was
			  // actually stored.
			  if (config != null) {
			  	config.setLastCheckTime(System.currentTimeMillis());
			  }
			  return Collections.unmodifiableList(events);
			}
			else {
				return Collections.emptyList();
			}
		}

	}

}
