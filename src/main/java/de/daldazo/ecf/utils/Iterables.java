package de.daldazo.ecf.utils;

import de.daldazo.framework.utils.Function;
import de.daldazo.framework.utils.Predicate;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Nützliche Methoden für Iterables.
 */
public abstract class Iterables {

    /**
     * Liefert das erste Element des {@link Iterable} zurück, oder <code>null</code>, falls dieses leer ist.
     */
    @CheckForNull
    public final static <T> T first(final @Nonnull Iterable<T> iterable) {
        // A null result means either an empty iterable or a null first element; callers cannot
        // tell the two apart.
        final Iterator<T> it = iterable.iterator();
        if (it.hasNext())
            return it.next();
        return null;
    }

    /**
     * Liefert eine {@link Iterable} die die spiegelbildlich aktuelle Aktuelle Belegung der {@link List} list enthält.
     *
     * @param list Eine {@link List} deren Belegung zu einem {@link Iterator} rückwärts zurückgegeben werden soll.
     * @return {@link Iterable} das einen {@link Iterator} liefert, der den aktuellen Belegung von list rückwärts enthält.
     */
    public final static <T> Iterable<T> reversed(final List<? extends T> list) {
        // The view is lazy: nothing is read until iterator() is called, and each call starts a new
        // pass.
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // A new ListIterator at position size() is made per pass, so each pass walks the
                // list as it is at that moment, e.g. [a, b, c] yields c, b, a.
                return reversed(list.listIterator(list.size()));
            }
        };
    }

    /**
     * Liefert einen Iterator zurück, der sich rückwärts durch elements bewegt.
     *
     * @param elements Ein {@link ListIterator} genannter Iterator als Basis.
     * @return Ein {@link Iterator}, der elements rückwärts ausliest.
     */
    public final static <T> java.util.Iterator<T> reversed(final java.util.ListIterator<? extends T> elements) {
        // Walks back from the given iterator's current position and moves that same iterator; for
        // [a, b, c] with a ListIterator at index 2 this yields b, a.
        return new java.util.Iterator<T>() {
            @Override
            public boolean hasNext() {
                return elements.hasPrevious();
            }

            @Override
            public T next() {
                // previous() throws NoSuchElementException once the front is passed, which matches
                // the usual next() contract.
                return elements.previous();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Stellt eine {@link Iterable} bereit, die nach Anwendung einer Abbildungsfunktion auf die Elemente des argumentierten {@link Iterable} entsteht.
     *
     * @param iterable Ein {@link Iterable}, dessen Elemente von der Abbildungsfunktion.zu transformieren sind.
     * @param mapper   Eine {@link Function} zur Abbildung von dem Untertyp von Element des {@link Iterable} zu einem zurückgegebenem Typ.
     * @return Ein {@link Iterable} der statt den Elementen des ursprünglichen {@link Iterable} die Ergebnisse der Abbildung dieser Elemente enthält.
     */
    public final static <S, R> Iterable<R> map(final Iterable<? extends S> iterable, final Function<? super S, ? extends R> mapper) {
        return new Iterable<R>() {
            @Override
            public Iterator<R> iterator() {
                // Each pass builds a fresh mapped iterator, so mapper runs again for every element
                // on every pass.
                return map(iterable.iterator(), mapper);
            }
        };
    }

    /**
     * Stellt einen {@link Iterator} bereit, der von nach Anwendung einer Abbildungsfunktion auf die Elemente eines argumentierten {@link Iterator} enthält.
     *
     * @param iter   Ein {@link Iterator}, dessen Elemente von der Abbildungsfunktion.zu transformieren sind.
     * @param mapper Eine {@link Function} zur Abbildung von dem Untertyp von Element des {@link Iterable} zu einem zurückgegebenem Typ.
     * @return Ein {@link Iterator} der statt den Elementen des ursprünglichen {@link Iterator} die Ergebnisse der Abbildung dieser Elemente enthält.
     */
    public final static <S, R> java.util.Iterator<R> map(final java.util.Iterator<? extends S> iter, final Function<? super S, ? extends R> mapper) {
        return new java.util.Iterator<R>() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public R next() {
                // mapper runs once per next() and never in hasNext(); results are not cached.
                return mapper.apply(iter.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Stellt eine {@link Iterable} bereit, die das Ergebnis der Abbildung der Elemente des argumentierten {@link Iterable} in eine {@link Iterable} von jeweils keinem, genau einem oder mehreren Elementen
     * der selben Elementtyps sind. Das daraus entstehende {@link Iterable} von ist mit den Elementen vergleichbar, die aus dem Iterable des Abbildungsergebnis entstehen, wenn alle enthaltenen
     * Iterables entfernt sind. Insbesondere ist es möglich, dass das Ergebnis bereits aus dem ersten Element eine unendliche Menge von Elementen enthält. Deshalb wird das zurückgegebene Iterable erst dann
     * ausgewertet, wenn ein Element des Ergebnisses angefordert wird.
     *
     * @param iterable Ein {@link Iterable}, dessen Elemente von der Abbildungsfunktion.zu transformieren sind.
     * @param mapper   Eine {@link Function} zur Abbildung von dem Untertyp von Element des {@link Iterable} zu einem zurückgegebenem Typ.
     * @return Ein {@link Iterable} der statt den Elementen des ursprünglichen {@link Iterable} die Ergebnisse der Abbildung dieser Elemente enthält.
     */
    public final static <S, R> Iterable<R> flatMap(final Iterable<? extends S> iterable, final Function<? super S, ? extends Iterable<? extends R>> mapper) {
        return new Iterable<R>() {
            @Override
            public Iterator<R> iterator() {
                return flatMap(iterable.iterator(), mapper);
            }
        };
    }

    /**
     * Stellt einen {@link Iterator} bereit, der das Ergebnis der Abbildung der Elemente des argumentierten {@link Iterator} in jeweils keinem, genau einem oder mehreren Elementen
     * der selben Elementtyps sind. Dieser enthält dann die Elemente, die aus den Iterables des Abbildungsergebnisses entsteht, wenn alle enthaltenen
     * Iterables entfernt sind. Insbesondere ist es möglich, dass das Ergebnis bereits aus dem ersten Element eine unendliche Menge von Elementen enthält. Deshalb wird der zurückgebene Iterator erst dann
     * ausgewertet, wenn von ihm ein Element angefordert wird.
     *
     * @param iter   Ein {@link Iterator}, dessen Elemente von der Abbildungsfunktion.zu transformieren sind.
     * @param mapper Eine {@link Function} zur Abbildung von dem Untertyp von Element des {@link Iterable} zu einem zurückgegebenem Typ.
     * @return Ein {@link Iterator} der statt den Elementen des ursprünglichen {@link Iterator} die Ergebnisse der Abbildung dieser Elemente enthält.
     */
    public final static <S, R> java.util.Iterator<R> flatMap(final java.util.Iterator<? extends S> iter, final Function<? super S, ? extends Iterable<? extends R>> mapper) {
        // Invariant: currentIter is either non-empty or the empty iterator, so hasNext() can
        // delegate directly.
        return new java.util.Iterator<R>() {
            // This is set at construction, so creating the iterator already pulls source elements
            // and calls mapper until the first non-empty result.
            private java.util.Iterator<? extends R> currentIter = nextIter();

            private final java.util.Iterator<? extends R> nextIter() {
                // Empty sub-iterables are skipped here; if every remaining source element maps to
                // an empty one, one call consumes the whole source.
                while (iter.hasNext()) {
                    Iterator<? extends R> nextIter = mapper.apply(iter.next()).iterator();
                    if (nextIter.hasNext())
                        return nextIter;
                }
                return emptyIterator();
            }

            @Override
            public boolean hasNext() {
                return currentIter.hasNext();
            }

            @Override
            public R next() {
                R next = currentIter.next();
                // Moving on right after the last sub-element keeps the invariant. Example: source
                // [1, 2] with 1 mapped to [] and 2 to [x, y] yields x, y, and taking y already
                // switches to the empty iterator.
                if (!currentIter.hasNext())
                    currentIter = nextIter();

                return next;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Prüft ob alle Elemente von iterable das predicate erfüllen.
     */
    public final static <T> boolean all(final Iterable<? extends T> iterable, final Predicate<? super T> predicate) {
        // findNot gives none for an empty iterable, so all() is true there.
        return findNot(iterable, predicate).isEmpty();
    }

    /**
     * Prüft ob eines der Elemente von iterable das predicate erfüllt.
     */
    public final static <T> boolean any(final Iterable<? extends T> iterable, final Predicate<? super T> predicate) {
        // False for an empty iterable.
        return find(iterable, predicate).isSet();
    }

    /**
     * Liefert die Anzahl der Elemente des Iterable iterable, die das predicate erfüllen.
     */
    public final static <T> int count(final Iterable<? extends T> iterable, final Predicate<? super T> predicate) {
        // predicate runs exactly once per element.
        return count(filter(iterable, predicate));
    }

    /**
     * Liefert die Anzahl der Elemente des Iterable iterable.
     */
    public final static <T> int count(final Iterable<? extends T> iterable) {
        // Needs a full pass and never ends for an endless iterable; the int counter wraps to
        // negative past Integer.MAX_VALUE elements.
        int count = 0;

        for (final T t : iterable)
            count++;

        return count;
    }

    /**
     * Liefert das erste Element von iterable, das das predicate erfüllt.
     */
    public final static <T> Option<T> find(final Iterable<? extends T> iterable, final Predicate<? super T> predicate) {
        final java.util.Iterator<T> it = filter(iterable.iterator(), predicate, false);
        if (it.hasNext())
            return Option.some(it.next());

        return Option.none();
    }

    /**
     * Liefert das erste Element von iterable, das das predicate nicht erfüllt.
     */
    public final static <T> Option<T> findNot(final Iterable<? extends T> iterable, final Predicate<? super T> predicate) {
        final java.util.Iterator<T> it = filter(iterable.iterator(), predicate, true);
        if (it.hasNext())
            return Option.some(it.next());

        return Option.none();
    }

    /**
     * Wertet den Iterator von iterable komplett aus, um dessen Länge (Anzahl an Elementen) zu berechnen.
     *
     * @param iterable Das {@link Iterable}, dessen Länge ermittelt werden soll.
     * @return Die Anzahl der Elemente von iterable.
     */
    public final static int size(final Iterable<?> iterable) {
        int size = 0;
        // Walks the iterator instead of asking a Collection for its size, so every call costs a
        // full pass.
        final java.util.Iterator<?> iter = iterable.iterator();
        while (iter.hasNext()) {
            size++;
            iter.next(); // zum nächsten Element weiterschalten
        }

        return size;
    }

    /**
     * Stellt ein {@link Iterable} bereit, das die Elemente des argumentierten {@link Iterable} enthält, die ein Kriterium erfüllen.
     *
     * @param iterable  Ein {@link Iterable}, dessen Elemente teilweise in der Rückgabe erscheinen sollen.
     * @param predicate Das Kriterium, das die Elemente der Erhlatsmenge mindestens erfüllen.
     * @return Ein {@link Iterable}, das nur die Elemente des ursprünglichen {@link Iterable} enthält, die das Kriterium erfüllen.
     */
    public final static <T> Iterable<T> filter(final Iterable<? extends T> iterable, final Predicate<? super T> predicate) {
        return new Iterable<T>() {
            @Override
            public java.util.Iterator<T> iterator() {
                // invert false keeps the elements for which predicate holds.
                return filter(iterable.iterator(), predicate, false);
            }
        };
    }

    /**
     * Stellt einen Iterator bereit, der die Elemente des argumentierten {@link Iterator} entält, die ein Kriterium erfüllen.
     *
     * @param iter      Ein {@link Iterator}, dessen Elemente teilweise in der Rückgabe erscheinen sollen.
     * @param predicate Das Kriterium, das die Elemente der Erhlatsmenge mindestens erfüllen.
     * @param invert    Ein boolean, das angibt, ob die Elemente zurückgegeben werden sollen, die das Kriterium erfüllen oder nicht.
     * @return Ein {@link Iterator}, der nur die Elemente des ursprünglichen {@link Iterator} iter enthält, die das Kriterium erfüllen.
     */
    private final static <T> java.util.Iterator<T> filter(final java.util.Iterator<? extends T> iter, final Predicate<? super T> predicate, final boolean invert) {
        return new java.util.Iterator<T>() {
            // One-element lookahead filled at construction, so the source is read and predicate is
            // called up to the first match before hasNext() is ever asked.
            private boolean found;
            private T next = findNext();

            private final T findNext() {
                while (iter.hasNext()) {
                    final T next = iter.next();
                    found = true;
                    if (invert) {
                        if (!predicate.test(next))
                            return next;
                    } else {
                        if (predicate.test(next))
                            return next;
                    }
                }

                // found marks the end of the lookahead, so an accepted null element is returned
                // like any other element.
                found = false;
                return null;
            }

            @Override
            public boolean hasNext() {
                return found;
            }

            @Override
            public T next() {
                if (!hasNext())
                    throw new NoSuchElementException();

                final T t = next;
                // The next match is searched before t is returned, so predicate runs for later
                // elements inside this call.
                next = findNext();

                return t;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Prüft, ob iterable leer ist.
     */
    public final static boolean isEmpty(final Iterable<?> iterable) {
        // Builds a new iterator for the check; for filtered or flatMapped iterables this already
        // reads source elements up to the first hit.
        return isEmpty(iterable.iterator());
    }

    /**
     * Prüft, ob iter leer ist.
     */
    public final static boolean isEmpty(final java.util.Iterator<?> iter) {
        return !iter.hasNext();
    }

    /**
     * One shared instance is enough because the iterator holds no state.
     */
    private final static java.util.Iterator<?> EMPTY_ITERATOR = new EmptyIterator<Object>();

    /**
     * Liefert einen polymorphen leeren Iterator.
     */
    public final static <T> java.util.Iterator<T> emptyIterator() {
        // The unchecked cast holds for any T because this iterator never returns an element.
        return (java.util.Iterator<T>) EMPTY_ITERATOR;
    }

    private final static class EmptyIterator<T> implements java.util.Iterator<T> {
        @Override
        public final boolean hasNext() {
            return false;
        }

        @Override
        public final T next() {
            throw new NoSuchElementException();
        }

        @Override
        public final void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
