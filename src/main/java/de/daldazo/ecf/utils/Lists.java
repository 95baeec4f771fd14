package de.daldazo.ecf.utils;

import de.daldazo.framework.utils.Function;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Diese statische Klasse erweitert die Methoden der Collection um nützliche Methoden.
 *
 */
public abstract class Lists {
    /**
     * Throwing here also stops instances made through reflection, which the abstract modifier
     * alone does not.
     */
    private Lists() {
        throw new UnsupportedOperationException("Nicht instanziierbar");
    }

    /**
     * Liefert eine unveränderliche {@link List} zurück, die nach Anwendung von mapper auf die Elemente von list enthält.
     *
     * @param list   Ein {@link List} deren Elemente in einem Typ S durch eine {@link Function} auf einen Typ R abzubilden ist.
     * @param mapper Eine {@link Function} die jedes Element von list auf eine Element in der Rückgabe abbildet.
     * @return Eine {@link List}, die dem umgewandelten Element List entspricht.
     */
    public final static <S, R> List<R> map(final List<? extends S> list, final Function<? super S, ? extends R> mapper) {
        // This is a live view: mapper runs on every get() with no caching, size and contents
        // follow later changes to list, and the AbstractList defaults reject set, add and remove.
        return new AbstractList<R>() {
            @Override
            public final R get(final int i) {
                return mapper.apply(list.get(i));
            }

            @Override
            public final int size() {
                return list.size();
            }
        };
    }

    /**
     * A snapshot: later changes to list are not seen, and the result rejects changes.
     */
    public final static <T> List<T> copy(final List<T> list) {
        return Collections.unmodifiableList(new ArrayList<T>(list));
    }

    /**
     * Wandelt einen {@link Iterable} in einen {@link List} um.
     *
     * @param elements Ein {@link Iterable}, das in eine {@link List} umgewandelt werden soll.
     * @param sizeHint Hinweis zur Größe des {@link Iterable}, als anfängliche Kapazität der erzeugten {@link List}.
     * @return Eine unveränderliche {@link List}, die die Elemente von elements in deren Reihenfolge enthält.
     */
    public final static <T> List<T> toList(final Iterable<T> elements, final int sizeHint) {
        // sizeHint only sets the starting capacity; a negative value makes ArrayList throw
        // IllegalArgumentException.
        final ArrayList<T> list = new ArrayList<T>(sizeHint);
        for (final T e : elements)
            list.add(e);

        // Drops spare capacity when sizeHint was too large.
        list.trimToSize();
        return Collections.unmodifiableList(list);
    }
}
