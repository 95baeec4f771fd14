package de.daldazo.ecf.utils;

import de.daldazo.framework.utils.Function;
import de.daldazo.framework.utils.Predicate;
import de.daldazo.framework.utils.Provider;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ein Platzhalter für den Fall, dass die Referenz auf ein Objekt tatsächlich null sein kann. Sie ist als {@link Iterable} mit keinem oder genau einem Element
 * durchlaufbar, ohne veränderbar zu sein. Das leere Option-Objekt kann für null verwendet werden und ein Option-Objekt, das eine Referenz ungleich null enthält, wird für den Wert verwendet.
 * <p>
 * Aus den Anwendungen einer hier deklarierten Funktion auf eine Option entsteht die Umwandlung des Wertes oder leer, wenn die Option leer war.
 */
public abstract class Option<T> implements Iterable<T> {
    /**
     * This is the only None instance, and None.equals compares by identity, so every empty Option
     * must be this object.
     */
    private final static None<?> NONE = new None<Object>();

    /**
     * Ergezugt ein Option Objekt, das keinen Wert enthält.
     */
    public final static @Nonnull
    <T> Option<T> none() {
        // The same object serves every T; the unchecked cast works because None holds no value.
        return NONE.cast();
    }

    /**
     * Ergezugt ein Option Objekt, das den übergebenen Wert t enthält.
     *
     * @param t Der Wert der in der Option enthalten sein soll.
     * @return Eine Option, die den Wert t hat.
     */
    public final static @Nonnull
    <T> Option<T> some(final @Nonnull T t) {
        // Objects.requireNonNull throws a NullPointerException with this message for null; use
        // option() for values that may be null.
        return new Some<T>(Objects.requireNonNull(t, "some(<null>) nicht erlaubt"));
    }

    /**
     * Ergezugt eine Option aus dem Wert t. Wenn dieser 'null' ist, wird eine 'leere' Option geliefert.
     *
     * @param t Der Wert der in der Option enthalten sein soll.
     * @return Eine Option, die den übergebenen Wert t hat, bzw. eine leere
     */
    public static final @Nonnull
    <T> Option<T> option(final @CheckForNull T t) {
        // Maps null to the shared empty Option instead of rejecting it.
        return (t != null) ? new Some<T>(t) : Option.<T>none();
    }

    /**
     * Every Option is therefore a None or a Some, and orElse and equals below rely on that.
     */
    private Option() {}; // verhindert die Ableitung außerhalb dieser Klasse.

    /**
     * Prüft, ob dies {@link Option} leer ist.
     *
     * @return <code>true</code>, falls dies {@link Option} keinen Wert enthält.
     */
    public abstract boolean isEmpty();

    /**
     * Ein {@link Predicate}, das wahr ist, wenn die Option leer ist.
     */
    public final static Predicate<Option<?>> isEmpty = new Predicate<Option<?>>() {
        // This predicate field has the same name as the method isEmpty(); Java keeps them apart,
        // so Option.isEmpty without parentheses refers to the field.
        public boolean test(final Option<?> opt) {
            return opt.isEmpty();
        }
    };

    /**
     * Ein {@link Predicate}, das wahr ist, wenn die Option nicht leer ist, sondern einen Wert enthält.
     */
    public final static Predicate<Option<?>> isSet = new Predicate<Option<?>>() {
        public boolean test(final Option<?> opt) {
            return !opt.isEmpty();
        }
    };

    /**
     * Liefert nur dann wahr, wenn die Option einen Wert enthält.
     * <p>
     * NB: Ist sie hingrgen leer, so wird <code>false</code> zurückgeliefert.
     *
     * @return <code>true</code>, gdw. die Option ein einen Wert enthält.
     */
    public final boolean isSet() {
        return !isEmpty();
    }

    /**
     * Liefert eine {@link Function}, die Referenzen auf ein Objekt einer Option auf das Objekt selbst abbildet.
     * <p>
     * NB: Wird diese auf eine leere Option angewandt, kommt es zu einer {@link NoSuchElementException}.
     *
     * @return Eine {@link Function}, die Referenzen auf ein Objekt einer Option auf das Objekt selbst abbildet (bzw. bei null eine {@link NoSuchElementException} erzeugt).
     */
    public final static @Nonnull
    <T> Function<Option<T>, T> getValue() {
        // A new Function is made on each call; applying it to an empty Option throws
        // NoSuchElementException from get().
        return new Function<Option<T>, T>() {
            public T apply(final Option<T> s) {
                return s.get();
            }
        };
    }

    /**
     * Liefert den Wert, den diese Option enhtält. In dem Fall, dass die Option leer ist, wird eine {@link NoSuchElementException} geworfen.
     *
     * @return Der Wert, den diese Option enthält. Ist diese leer, wird eine {@link NoSuchElementException} geworfen.
     */
    public abstract @Nullable
    T get();

    /**
     * Liefert die Option, wenn diese gesetzt ist. Falls diese leer ist, wird die Alternative other geliefert.
     *
     * @param other Eine Alternative für die Option, falls diese leer sein sollte.
     * @return Die Option, wenn sie gesetzt ist oder die eifefügte Alternative, falls selbst leer.
     */
    public abstract @Nonnull
    Option<T> orElse(@Nonnull Option<T> other);

    /**
     * Liefert den Wert der Option, wenn diese gesetzt ist. Falls diese leer ist, wird other geliefert.
     *
     * @param other Ein Wert, das als Ergebnis geliefert wird, wenn diese Option selbst leer ist.
     * @return Der Wert der Option, wenn diese gesetzt ist, sonst other.
     */
    public abstract @Nullable
    T getOrElse(@Nullable T other);

    /**
     * Liefert den Wert der Option, wenn diese gesetzt ist. Falls diese leer ist, wird der von dem {@link Provider} other erzeugte Wert geliefert.
     *
     * @param other Eine Liefervariable, um einen Wert zu erzeugen, falls diese Option leer ist.
     * @return Der Wert der Option, wenn diese gesetzt ist, sonst der von other erzeugte Wert.
     */
    public abstract @Nonnull
    T getOrElse(@Nonnull Provider<T> other);

    /**
     * Liefert dies Option, sofern es existiert und dieser das predikat erfüllt.
     *
     * @param predicate Ein weiteres Filterkriterium.
     * @return Diese Option, wenn sie gesetzt ist und ihr Wert predicate erfüllt, sonst die leere Option.
     */
    public abstract @Nonnull
    Option<T> filter(@Nonnull Predicate<? super T> predicate);

    /**
     * Bildet den Wert dieser Option mittels mapper ab. Ist diese leer, wird die leere Option zurückgegeben.
     *
     * @param mapper Eine {@link Function}, die diese Option, falls vorhanden, auf einen Wert abbilden soll.
     * @return Eine Option, abhängig von der Eingabe, die aus der {@link Function} entsteht.
     */
    public abstract @Nullable
    <V> Option<V> map(@Nonnull Function<? super T, V> mapper);

    /**
     * Bildet den Wert dieser Option mittels mapper in den Wert der Option ab, der entsteht, nach anwenden von mapper.
     *
     * @param mapper Eine {@link Function}, die ein inneres Objekt einer Option auf eine Option abbilden soll.
     * @return Eine Option, abhängig von der Eingabe (ist diese leer, entsteht wieder eine leere Option), aus der {@link Function} entsteht.
     */
    public abstract @Nonnull
    <V> Option<V> flatMap(@Nonnull Function<? super T, Option<V>> mapper);

    /**
     * Liefert den Hashcode zu dieser Option.
     * <p>
     * Die leere Option hat den Hashcode 31, bei einem gesetzten Wert wird der Hashcode aus dem Hashcode des Wertes berechnet.
     */
    @Override
    public abstract int hashCode();

    /**
     * Der Vergleich zweier Optionen. Eine leere Option ist nur zu sich selbst gleich; zwei gesetzte Optionen sind gleich, wenn ihre Werte gleich sind.
     *
     * @return <code>true</code>, sofern beide Optionen gleich sind.
     */
    @Override
    public abstract boolean equals(Object obj);

    private final static class None<T> extends Option<T> {
        private None() { }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public final T get() {
            throw new NoSuchElementException();
        }

        @Override
        public Option<T> orElse(final Option<T> o) {
            return o;
        }

        @Override
        public final T getOrElse(final T defaultValue) {
            return defaultValue;
        }

        @Override
        public final T getOrElse(final Provider<T> provider) {
            return provider.create();
        }

        @Override
        public final Option<T> filter(final Predicate<? super T> predicate) {
            return this;
        }

        @Override
        public final <V> Option<V> map(final Function<? super T, V> mapper) {
            return cast();
        }

        @Override
        public <V> Option<V> flatMap(final Function<? super T, Option<V>> mapper) {
            return cast();
        }

        private <V> Option<V> cast() {
            @SuppressWarnings("unchecked")
            final Option<V> noneV = (Option<V>) this;
            return noneV;
        }

        @Override
        public java.util.Iterator<T> iterator() {
            return Iterables.emptyIterator();
        }

        @Override
        public int hashCode() {
            // Fixed at 31; a Some holding null also hashes to 31, but equals still tells the two
            // apart.
            return 31;
        }

        @Override
        public boolean equals(final Object obj) {
            // Identity is enough because NONE is the only None ever created.
            return this == obj;
        }

        @Override
        public String toString() {
            return "None";
        }
    }

    private final static class Some<T> extends Option<T> {
        private final T t;

        private Some(final T t) {
            this.t = t;
        }

        @Override
        public final boolean isEmpty() {
            return false;
        }

        @Override
        public final T get() {
            return t;
        }

        @Override
        public Option<T> orElse(final Option<T> o) {
            // t can be null here: map() builds a Some directly, skipping the null check in some(),
            // when mapper returns null.
            if (t != null)
                return this;

            // Example: Some(null).orElse(none()) keeps this Some(null), while
            // Some(null).orElse(some(1)) returns some(1).
            if (o == NONE)
                return this;

            return o;
        }

        @Override
        public final T getOrElse(final T defaultValue) {
            return (t != null) ? t : defaultValue;
        }

        @Override
        public final T getOrElse(final Provider<T> provider) {
            // provider is called only for a held null, never for a non-null value.
            return (t != null) ? t : provider.create();
        }

        @Override
        public final Option<T> filter(final Predicate<? super T> predicate) {
            // predicate may receive null when this Some came from map().
            if (predicate.test(t))
                return this;

            return none();
        }

        @Override
        public final <V> Option<V> map(final Function<? super T, V> mapper) {
            // A mapper that returns null gives a set Option holding null, not the empty one.
            return new Some<V>(mapper.apply(t));
        }

        @Override
        public final <V> Option<V> flatMap(final Function<? super T, Option<V>> mapper) {
            // The mapper's Option is returned as it is.
            return mapper.apply(t);
        }

        @Override
        public java.util.Iterator<T> iterator() {
            // Each call returns a fresh one-shot iterator, so the Option can be iterated any
            // number of times; a held null is yielded as the single element.
            return new java.util.Iterator<T>() {
                boolean hasNext = true;

                @Override
                public boolean hasNext() {
                    return hasNext;
                }

                @Override
                public T next() {
                    if (!hasNext())
                        throw new NoSuchElementException();

                    hasNext = false;
                    return Some.this.t;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Example: a value with hashCode 5 gives 31 * 1 + 5 = 36; a held null gives 31, the
            // same as None.
            result = prime * result + ((t == null) ? 0 : t.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Because classes are compared, a Some never equals the None.
            if (getClass() != obj.getClass())
                return false;
            final Some<?> other = (Some<?>) obj;
            // Two Some objects that both hold null are equal.
            if (t == null)
                return (other.t == null);
            return t.equals(other.t);
        }

        @Override
        public String toString() {
            // A held null prints as "null", the same as a held string "null".
            return String.valueOf(t);
        }
    }
}
