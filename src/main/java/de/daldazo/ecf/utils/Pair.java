package de.daldazo.ecf.utils;

import javax.annotation.Nonnull;

/**
 * Ein unveränderliches Paar zweier Werte.
 *
 * @param <A> Typ des ersten Wertes
 * @param <B> Typ des zweiten Wertes
 */
public final class Pair<A, B> {

	/** Der erste Wert. */
	public final A _1;

	/** Der zweite Wert. */
	public final B _2;

	private Pair(final A first, final B second) {
		this._1 = first;
		this._2 = second;
	}

	/**
	 * Erzeugt ein Paar aus den beiden Werten.
	 */
	@Nonnull
	public static <A, B> Pair<A, B> of(final A first, final B second) {
		return new Pair<A, B>(first, second);
	}

	/**
	 * @return der erste Wert
	 */
	public A _1() {
		return _1;
	}

	/**
	 * @return der zweite Wert
	 */
	public B _2() {
		return _2;
	}
}
