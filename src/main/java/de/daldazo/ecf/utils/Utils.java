/*
 * Static helpers for log output: identity-based object tags, stack-trace trimming and null-aware
 * quoting.
 */
package de.daldazo.ecf.utils;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class Utils {
	
	private Utils() {
		throw new UnsupportedOperationException(
			Utils.class.getName() + " kann nicht instanziiert werden"
		);
	}

	
	public static final int getObjectIdentValue(final Object obj) {
		return System.identityHashCode(obj);
	}
	
	/**
	 * Gives the identity hash as eight uppercase hex digits, so 255 becomes 000000FF.
	 */
	public static final String getObjectIdentString(final Object obj) {
		return obj != null
			? String.format("%08X", getObjectIdentValue(obj))
			: "<null>";
	}
	
	
	@Nonnull
	public static final <T extends Throwable> T dropStackTraceFrames(
		final int dropCount,
		@Nonnull final T t
	) {
		final StackTraceElement[] st = t.getStackTrace();
		// A trace shorter than dropCount stays untouched, and one exactly dropCount long becomes
		// empty.
		if ( st.length >= dropCount )
			t.setStackTrace(Arrays.copyOfRange(st, dropCount, st.length));
		
		return t;
	}

	@Nonnull
	public static final String quotedString(@Nullable final Object o) {
		// Null is returned unquoted, so it differs from the string "null", which comes back
		// quoted.
		if ( o == null )
			return "<null>";
		
		return "\"" + o.toString() + "\"";
	}
}
