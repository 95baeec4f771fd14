/*
 * Presents MCD collections of interfaces, database logical links and vehicle informations as
 * read-only Java Collections. Each factory method wraps its source in a McdCollection subclass,
 * which reads the element count once at construction through sizeOf. Iteration runs through
 * IterNonnull, which pulls from the index-based Iter and skips null elements. Iter in turn calls
 * the subclass's get(index). An MCDException while counting or reading an element is rethrown as
 * an EcuCom exception with code 1030.
 */
package de.daldazo.ecf.mcd;

import asam.d.MCDCollection;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbLogicalLinks;
import asam.d.MCDDbProject;
import asam.d.MCDDbVehicleInformation;
import asam.d.MCDDbVehicleInformations;
import asam.d.MCDException;
import asam.d.MCDInterfaces;
import asam.d.MCDObject;
import asam.d.MCDSystem;
import asam.d.ext.volkswagen.MCDInterface_NSF;

import de.daldazo.ecf.utils.Precondition;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hilfsfunktionen, um {@code MCDCollection}s als unveränderliche Java-{@link Collection}s (z.B. in einer
 * {@code foreach}-Schleife) verwenden zu können.
 */
public final class McdCollections {

	private static final Log log = LogFactory.getLog(McdCollections.class);

	/**
	 * Throwing here blocks instantiation even through reflection, since the class only offers
	 * static helpers.
	 */
	private McdCollections() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Liefert die Anzahl der Elemente in diesem {@code MCDCollection}-Objekt.
	 * 
	 * @return vorzeichenlose Anzahl an Elementen
	 * @throws EcuComException
	 *             Größe nicht ermittelbar
	 */
	public static final int sizeOf(final MCDCollection mcdCollection) throws EcuComException {
		try {
			// The count is returned only after it passes the unsigned-int check; "getCount()" is
			// the label used in that check's message.
			return Precondition.Reference.isUnsignedInt(mcdCollection.getCount(), "getCount()");
		} catch (final MCDException e) {
			// The simple class name of the collection is included so the failing MCD collection
			// type can be identified in the error.
			throw new EcuComProgramViolationException("Größe der MCDCollection (" + mcdCollection.getClass().getSimpleName()
					+ ") nicht ermittelbar - " + CommonMcd.mkString(e), 1030);
		}
	}

	@Nonnull
	public static Collection<MCDInterface_NSF> currentInterfaces(final @Nonnull MCDSystem mcdSystem)
			throws EcuComMcdException {
		try {
			// An MCDException from getCurrentInterfaces is logged, then converted through the
			// factory instead of being thrown as is.
			return new McdInterfaces(mcdSystem.getCurrentInterfaces());
		} catch (final MCDException e) {
			log.error("Liste der CurrentInterfaces nicht ermittelbar " + CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
		}
	}

	@Nonnull
	public static Collection<MCDInterface_NSF> connectedInterfaces(final @Nonnull MCDSystem mcdSystem) {
		// Declares no checked exception, yet sizeOf in the wrapper's constructor can still throw
		// if the count cannot be read.
		return new McdInterfaces(mcdSystem.getConnectedInterfaces());
	}

	@Nonnull
	private static Collection<MCDDbLogicalLink> mcdDbLogicalLinks(final @Nonnull MCDDbLogicalLinks source) {
		return new McdDbLogicalLinks(source);
	}

	@Nonnull
	public static final Collection<MCDDbLogicalLink> mcdDbLogicalLinks(final @Nonnull MCDDbVehicleInformation dbVehicleInformation)
			throws MCDException {
		// Unlike currentInterfaces, an MCDException from getDbLogicalLinks reaches the caller
		// unchanged.
		final MCDDbLogicalLinks dbLogicalLinks = dbVehicleInformation.getDbLogicalLinks();
		return new McdDbLogicalLinks(dbLogicalLinks);
	}

	@Nonnull
	public static final Collection<MCDDbVehicleInformation> mcdDbVehicleInformations(final @Nonnull MCDDbProject dbProject)
			throws MCDException {
		final MCDDbVehicleInformations dbVehicleInformations = dbProject.getDbVehicleInformations();
		return new McdDbVehicleInformations(dbVehicleInformations);
	}

	/**
	 * Wrapper-Class zum Iterieren über <code>{@link MCDInterfaces}</code>.
	 * <p>
	 * Die Elemente werden als <code>{@link MCDInterface_NSF}</code> geliefert.
	 */
	@Nonnull
	private static final class McdInterfaces extends McdCollection<MCDInterfaces, MCDInterface_NSF> {

		private McdInterfaces(final @Nonnull MCDInterfaces source) {
			super(source);
		}

		@Override
		@Nonnull
		protected final MCDInterface_NSF get(final int index) throws MCDException {
			// The cast assumes every interface item is an MCDInterface_NSF; any other type fails
			// with ClassCastException during iteration.
			return (MCDInterface_NSF) source.getItemByIndex(index);
		}
	}

	/**
	 * Wrapper-Class zum Iterieren über <code>{@link MCDDbLogicalLinks}</code>.
	 */
	@Nonnull
	private static final class McdDbLogicalLinks extends McdCollection<MCDDbLogicalLinks, MCDDbLogicalLink> {

		private McdDbLogicalLinks(final @Nonnull MCDDbLogicalLinks source) {
			super(source);
		}

		@Override
		@Nonnull
		protected final MCDDbLogicalLink get(final int index) throws MCDException {
			return source.getItemByIndex(index);
		}
	}

	/**
	 * Wrapper-Class zum Iterieren über <code>{@link MCDDbVehicleInformations}</code>.
	 */
	private static final class McdDbVehicleInformations extends McdCollection<MCDDbVehicleInformations, MCDDbVehicleInformation> {

		private McdDbVehicleInformations(final @Nonnull MCDDbVehicleInformations source) {
			super(source);
		}

		@Override
		@Nonnull
		protected final MCDDbVehicleInformation get(final int index) throws MCDException {
			return source.getItemByIndex(index);
		}
	}

	/**
	 * Wrapper-Basisklasse für Iteration über MCDCollections.
	 * 
	 * <ul>
	 * <li>Null-Elemente werden beim Iterieren übersprungen und im Log gemeldet.</li>
	 *
	 * <li>Ergibt {@code get(i)} eine <code>{@link MCDException}</code>,
	 * wird mit einer <code>{@link EcuComException}</code> unterbrochen.</li>
	 * </ul>
	 */
	abstract static class McdCollection<T extends MCDCollection, E extends MCDObject>
			extends AbstractCollection<E> {

		/**
		 * Fixed at construction, so later changes in the source's count are not seen by size() or
		 * by Iter's end check.
		 */
		private final int size;

		/**
		 * Zugrundeliegende MCDCollection.
		 */
		@Nonnull
		protected final T source;

		protected abstract E get(final int index) throws MCDException;

		protected McdCollection(final @Nonnull T source) {
			// Counting happens before source is stored, so a count failure aborts construction and
			// no wrapper is created.
			size = sizeOf(source);
			this.source = source;
		}

		@Override
		public Iterator<E> iterator() {
			return new IterNonnull();
		}

		@Override
		public int size() {
			return size;
		}

		/**
		 * Iterator, der nur die Nicht-Null-Elemente aus der MCDCollection liefert.
		 */
		private final class IterNonnull implements Iterator<E> {

			private final Iter iter = new Iter();
			/**
			 * One-element lookahead; null means nothing is buffered, either because it is not
			 * fetched yet or because the source is exhausted.
			 */
			private E next = null;

			@Override
			public final boolean hasNext() {
				// Only fetches when the buffer is empty, so repeated hasNext calls do not skip
				// elements of the underlying Iter.
				if (next == null) {
					next = findNext();
				}
				return next != null;
			}

			@CheckForNull
			private final E findNext() {
				// For a source of size 3 holding A, null, B, the first call returns A, and the
				// next call logs the null and returns B.
				while (iter.hasNext()) {
					final E next = iter.next();
					if (next != null) {
						return next;
					} else {
						log.fatal("???? Iiiiiiih! " + source.getClass().getName() + " enthält <null> Element ????");
					}
				}
				return null;
			}

			@Override
			@Nonnull
			public final E next() {
				if (hasNext()) {
					final E current = next;
					// Clearing the buffer makes the following hasNext fetch a fresh element
					// instead of returning this one again.
					next = null;
					return current;
				}
				throw new NoSuchElementException("hasNext() == false");
			}

			@Override
			public final void remove() {
				// Delegates to Iter.remove, which always throws, so the wrapper stays
				// unmodifiable.
				iter.remove();
			}
		}

		/**
		 * Index-basierter Iterator über <code>{@link MCDCollection}</code>s.
		 * 
		 * <ul>
		 * <li>Ergibt {@code get(index)} eine <code>{@link MCDException}</code>, wird mit einer
		 * <code>{@link EcuComException}</code> unterbrochen.</li>
		 *
		 * <li>Elemente können <code>null</code> sein.</li>
		 * </ul>
		 */
		private final class Iter implements Iterator<E> {

			private int index = 0;

			@Override
			public final boolean hasNext() {
				// The index only grows one step per successful next, from 0 up to size, so
				// comparing with != ends iteration exactly at size.
				return index != size;
			}

			@Override
			@Nullable
			public final E next() {
				if (hasNext()) {
					final E element;
					try {
						// The index is advanced only after get succeeds, so the exception message
						// names the index that failed.
						element = get(index);
					} catch (final MCDException e) {
						throw new EcuComException("Fehler bei Abfrage von index '" + index + "' aus '" + source.toString() + "'", 1030);
					}
					++index;
					return element;
				}
				throw new NoSuchElementException("hasNext() == false");
			}

			@Override
			public final void remove() {
				// Every wrapper is read-only, and the message names the concrete subclass.
				throw new UnsupportedOperationException("Unveränderliche Collection '" + McdCollection.this.getClass().getName() + "'");
			}
		}
	}
}
