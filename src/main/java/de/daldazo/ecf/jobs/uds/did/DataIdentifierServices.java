/*
 * Starts one DataIdentifierService per requested DID on a logical link, polls them until each has
 * an answer or one runs past a time limit, and then collects the finished results. start sends all
 * requests first. evalTerminated repeatedly checks every started service for an asynchronous
 * response and evaluates it. results caches the ServiceResults on its first call, so it belongs
 * after evalTerminated: services still running at that point are left out of the cached list.
 */
package de.daldazo.ecf.jobs.uds.did;

import de.daldazo.ecf.utils.Iterables;
import de.daldazo.ecf.utils.Lists;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.utils.IDuration;
import de.daldazo.framework.utils.Predicate;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IReadECUIdentificationUDS;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DataIdentifierServices {

	private static final Log log = LogFactory.getLog( DataIdentifierServices.class);
	/**
	 * Kept in the iteration order of the query set, and also used as the lock in results.
	 */
	private final List<DataIdentifierService> services;
	
	/**
	 * Filled once by results and returned unchanged afterwards.
	 */
	private Option<ServiceResults> results = Option.none();
	
	private DataIdentifierServices(List<DataIdentifierService> services) {
		super();
		this.services = Objects.requireNonNull(services);
	}
	
	/**
	 * Services that the constructor already finished, for lack of an MCD service, are still added
	 * so that their error results appear.
	 */
	public static final DataIdentifierServices start(
			@Nonnull Set<IReadECUIdentificationUDS.SupportedDID> query,
			@Nonnull IAbstractEcuComDiagLogicalLink    diagLogicalLink,
			@Nonnull EnumMap<IReadECUIdentificationUDS.SupportedDID, DataIdentifier> dataIdentifiers) {
		
		final List<DataIdentifierService> services = new ArrayList<DataIdentifierService>(query.size());
		
		for (final IReadECUIdentificationUDS.SupportedDID did : query) {
			log.info( "Bearbeite DID: " + did.toString());
			final DataIdentifierService service = DataIdentifierService.create(dataIdentifiers.get(did), diagLogicalLink);
			
			//
			// Jetzt müssen die Requests zusammengestellt und abgesendet werden
			//
			services.add( service);
			// Only services still in Created send a request; the others already hold their error
			// result.
			if( service.inCREATED()) {
				service.executeAsync();
			}
		}
		return new DataIdentifierServices( services);
	}
	
	/**
	 * Pause in milliseconds between polling rounds.
	 */
	private static final long EVALUATION_WARTEZEIT = 50;
	
	/**
	 * 
	 * @param maxExecTime maximale Laufzeit eines Services
	 * @return Anzahl der Services, die noch nicht beendet wurden (sollte 0 sein)
	 */
	public final int evalTerminated(final IDuration maxExecTime) {
		// Counts the services in Started before the first round; a count of zero skips polling
		// entirely.
		int servicesExecuting = Iterables.size( startedServices());
		boolean timeout = false;
		
		// One service over maxExecTime ends polling for all of them after the current round. With
		// 3 started services, where 2 answer in the first round and the third times out, the
		// method returns 1.
		while (servicesExecuting != 0 && !timeout) {
			servicesExecuting = 0; // Alle Services einzeln durchgehen und Zustand neu ermitteln
			
			for( final DataIdentifierService service : startedServices()) {
				// The cast holds because startedServices yields only services in Started.
				final DataIdentifierService.State.Started started = (DataIdentifierService.State.Started)service.state();
				// Wenn bereits eine Antwort vorliegt, diese auswerten. Ansonsten die Laufzeit prüfen
				final Option<IEcuComDiagResponse> mcdServiceResponse = service.getMcdResponse();
				if( mcdServiceResponse.isSet()) {
					// evalService moves the service to Finished, so it drops out of the next
					// round's startedServices.
					service.evalService( mcdServiceResponse.get());
				} else {
					final IDuration serviceRuntime = started.serviceRuntime();
					servicesExecuting++;
					if( serviceRuntime.compareTo( maxExecTime) > 0) {
						timeout = true;
					}
				}
			}
			// Solange noch Services laufen, kurz warten
			if (servicesExecuting != 0) {
				try {
					Thread.sleep(EVALUATION_WARTEZEIT);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops polling, returning the current count.
					Thread.currentThread().interrupt();
					log.error( "Job 'ReadECUIdentUDS' unterbrochen", e);
					break;
				}
			}
		}
		return servicesExecuting;
	}
	
	public final ServiceResults results() {
		synchronized (services) {
			if( results.isEmpty()) {
				// flatMap drops services that are not Finished, so services still running are
				// missing from the cached result.
				Iterable<DataIdentifierService.State.Finished> finishedServices = Iterables.flatMap(services, DataIdentifierService.finished);
				Iterable<ServiceResult> resultIterable = Iterables.map    (finishedServices, DataIdentifierService.State.Finished.result);
				List<ServiceResult> resultList         = Lists.toList     (resultIterable, services.size());
				this.results = Option.some( ServiceResults.of( resultList));
			}
			return results.get();
		}
	}
	
	public final Iterable<DataIdentifierService> startedServices() {
		// Called anew each polling round to select the services currently in Started.
		return Iterables.filter( services, new Predicate<DataIdentifierService>() {
			@Override
			public boolean test(DataIdentifierService t) { return t.inSTARTED(); }
		});
	}
}
