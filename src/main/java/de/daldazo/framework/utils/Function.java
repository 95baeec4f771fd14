package de.daldazo.framework.utils;

import javax.annotation.Nullable;

/**
 * Represents a function that accepts one argument and produces a result.
 * 
 */
public interface Function<S, R> {

	/**
	 * Applies this function to the given argument
	 * 
	 */
	@Nullable
	R apply(@Nullable S element);

	/** Returns a function which returns its argument. */
	final static class Identity<T> implements Function<T, T> {

		/**
		 * One shared instance serves every type argument, since apply never inspects its argument.
		 */
		private final static Identity<?> ID = new Identity<Object>();

		private Identity() {
		}

		/** Returns a function which returns its argument unchanged. */
		@SuppressWarnings("unchecked")
		public final static <S> Identity<S> get() {
			// The unchecked cast holds because apply returns its argument unchanged. Every call
			// returns the same instance.
			return (Identity<S>) ID;
		}

		@Override
		public T apply(T t) {
			return t;
		}
	}

}
