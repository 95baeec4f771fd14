/*
 * Argument checks throw through one shared path: each public overload wraps an optional error code
 * into an Option, calls a private checker with a count of its own stack frames, and any violation
 * goes through preconditionViolated. That method builds the exception via the subclass's
 * exception(), logs its top stack frame together with the message, and returns it so the caller
 * can throw it. Argument and Reference are the two shared instances; they differ only in the
 * exception type, the default error code and the word refType puts in messages.
 */
package de.daldazo.ecf.utils;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ermöglicht die Prüfung von Vorbedingungen für Argumente, Referenzen, der Ähnlichen.
 */
public abstract class Precondition<E extends EcuComException> {
    @Nonnull
    public final static Precondition<EcuComArgumentException> Argument  = new Argument();

    @Nonnull
    public final static Precondition<EcuComProgramViolationException> Reference   = new Reference();

    @Nonnull
    private final static Log log = LogFactory.getLog(Precondition.class);

    @Nonnull
    private final String refType;

    /**
     * Shared empty Option used by every overload without an error code; exception() then falls
     * back to the subclass's default code.
     */
    private static final Option<Integer> noErrorCode = Option.none();

    private Precondition(final @Nonnull String refType) {
        this.refType = refType;
    }

    /**
     * Builds, but does not throw, the exception; dropCount is passed on to
     * Utils.dropStackTraceFrames together with the new exception.
     */
    protected abstract @Nonnull
    E exception(final @Nonnull String str, final @Nonnull Option<Integer> errorCode, final int dropCount);

    /**
     * Returns the exception instead of throwing it, so callers write "throw
     * preconditionViolated(...)" and the compiler sees that the branch ends.
     */
    private final @Nonnull
    E preconditionViolated(final @Nonnull String message, final @Nonnull Option<Integer> errorCode, final int dropCount) {
        // 2 zusätzliche Ebenen für exception() und preconditionViolated() selbst
        final E violation = exception(message, errorCode, dropCount + 2);
        log.error(location(violation) + ": " + message);
        return violation;
    }

    /**
     * Formats the top stack frame as "Class.method (File: line)", or returns an empty string if
     * the trace is null or empty.
     */
    private final static <T extends Throwable> @Nonnull
    String location(final @Nonnull T t) {
        final StackTraceElement st[] = t.getStackTrace();
        if ((st == null) || (st.length == 0))
            return "";

        final StackTraceElement s = st[0];
        return String.format("%s.%s (%s: %d)", s.getClassName(), s.getMethodName(), s.getFileName(), s.getLineNumber());
    }

    public final int isUnsignedInt(final long value, final @Nonnull String refName) throws E {
        return isUnsignedInt(value, refName, noErrorCode);
    }

    public final int isUnsignedInt(final long value, final @Nonnull String refName, final int errorCode) throws E {
        return isUnsignedInt(value, refName, Option.some(errorCode));
    }

    /**
     * Narrows a long to int only if it lies in 0..Integer.MAX_VALUE: 42 returns 42, while -1 or
     * 3000000000 throw.
     */
    public final int isUnsignedInt(final long value, final @Nonnull String refName, Option<Integer> errorCode) throws E {
        if ((0 <= value) && (value <= Integer.MAX_VALUE))
            return (int) value;

        // The fixed dropCount of 3 counts this method's own frame plus those below it, as the
        // nonnull paths do with their starting 2.
        throw preconditionViolated(String.format("'%s'=%d ist kein unsigned int (0..%d)", refName, value, Integer.MAX_VALUE), errorCode, 3);
    }

    /*
     * Prüfungen von Referenzen. 
     */

    public final @Nonnull
    <T> T nonnull(final @Nullable T t, final @Nonnull String refName) throws E {
        // The 2 counts this public frame; each private helper adds one for its own frame before
        // calling preconditionViolated.
        return nonnull(t, refName, noErrorCode, 2);
    }

    public final @Nonnull
    <T> T nonnull(final @Nullable T t, final @Nonnull String refName, final int errorCode) throws E {
        return nonnull(t, refName, Option.some(errorCode), 2);
    }

    public final @Nonnull
    <S, T> T isOfClass(final @Nonnull Class<T> classOfT, final @Nullable S t, final @Nonnull String refName) throws E {
        return isOfClass(classOfT, t, refName, noErrorCode, 2);
    }

    public final @Nonnull
    <S, T> T isOfClass(final @Nonnull Class<T> classOfT, final @Nullable S t, final @Nonnull String refName, final int errorCode) throws E {
        return isOfClass(classOfT, t, refName, Option.some(errorCode), 2);
    }

    public final @Nonnull
    String nonempty(final @Nullable String s, final @Nonnull String refName) throws E {
        return nonempty(s, refName, noErrorCode, 2);
    }

    public final @Nonnull
    String nonempty(final @Nullable String s, final @Nonnull String refName, final int errorCode) throws E {
        return nonempty(s, refName, Option.some(errorCode), 2);
    }

    public final @Nonnull
    String nonemptyTrimmed(final @Nullable String s, final @Nonnull String refName) throws E {
        return nonemptyTrim(s, refName, noErrorCode, 2);
    }

    public final @Nonnull
    String nonemptyTrimmed(final @Nullable String s, final @Nonnull String refName, final int errorCode) throws E {
        return nonemptyTrim(s, refName, Option.some(errorCode), 2);
    }

    public final @Nonnull
    <T> T[] nonempty(final @Nullable T[] ts, final @Nonnull String refName) throws E {
        return nonempty(ts, refName, noErrorCode, 2);
    }

    public final @Nonnull
    <T> T[] nonempty(final @Nullable T[] ts, final @Nonnull String refName, final int errorCode) throws E {
        return nonempty(ts, refName, Option.some(errorCode), 2);
    }

    public final @Nonnull
    <T, C extends Collection<T>> C nonempty(final @Nullable C ts, final @Nonnull String refName) throws E {
        return nonempty(ts, refName, noErrorCode, 2);
    }

    public final @Nonnull
    <T, C extends Collection<T>> C nonempty(final @Nullable C ts, final @Nonnull String refName, final int errorCode) throws E {
        return nonempty(ts, refName, Option.some(errorCode), 2);
    }

    private static class Reference extends Precondition<EcuComProgramViolationException> {
        private Reference() {
            super("Referenz");
        }

        @Override
        protected @Nonnull
        EcuComProgramViolationException exception(final @Nonnull String message, final @Nonnull Option<Integer> errorCode, final int dropCount) {
            // With no error code set, the exception gets this class's fixed default code.
            return errorCode.isSet() ? Utils.dropStackTraceFrames(dropCount, new EcuComProgramViolationException(message, errorCode.get()))
                    : Utils.dropStackTraceFrames(dropCount, new EcuComProgramViolationException(message, 1030));
        }
    }

    private static class Argument extends Precondition<EcuComArgumentException> {
        private Argument() {
            super("Argument");
        }

        @Override
        protected @Nonnull
        EcuComArgumentException exception(final @Nonnull String message, final @Nonnull Option<Integer> errorCode, final int dropCount) {
            return errorCode.isSet() ? Utils.dropStackTraceFrames(dropCount, new EcuComArgumentException(message, errorCode.get()))
                    : Utils.dropStackTraceFrames(dropCount, new EcuComArgumentException(message, 1001));
        }
    }

    @Nonnull
    private final <T> T nonnull(final @Nullable T t, final @Nonnull String refName, final @Nonnull Option<Integer> optErrorCode, final int dropCount) {
        // refType puts "Referenz" or "Argument" at the start of the message, so the same check
        // reads differently for each instance.
        if (t == null)
            throw preconditionViolated(String.format("%s '%s' darf nicht <null> sein", refType, refName), optErrorCode, dropCount + 1);

        return t;
    }

    /**
     * Runs nonnull first, so a null value fails with the null message rather than the class
     * message.
     */
    @Nonnull
    private final <S, T> T isOfClass(final @Nonnull Class<T> classOfT,
                                     final @Nullable S t,
                                     final @Nonnull String refName,
                                     final @Nonnull Option<Integer> optErrorCode, final int dropCount) throws E {
        final S tt = nonnull(t, refName, optErrorCode, dropCount + 1);
        // Requires the exact runtime class: with classOfT = Number.class, an Integer fails because
        // equals does not accept subclasses.
        if (classOfT.equals(tt.getClass())) {
            @SuppressWarnings("unchecked")
            final T checked = (T) tt;
            return checked;
        } else
            throw preconditionViolated(String.format("%s '%s' muss die Klasse '%s' haben (hat aber '%s')", refType, refName, classOfT.getName(), t.getClass().getName()), optErrorCode,
                    dropCount + 1);
    }

    @Nonnull
    private final String nonempty(final @Nullable String s, final @Nonnull String refName, final @Nonnull Option<Integer> optErrorCode, final int dropCount) throws E {
        // A null string fails in nonnull with its own message; only a non-null "" reaches the
        // empty check.
        final String str = nonnull(s, refName, optErrorCode, dropCount + 1);
        if (str.isEmpty())
            throw preconditionViolated(String.format("%s '%s' darf nicht der Leerstring sein", refType, refName), optErrorCode, dropCount + 1);

        return str;
    }

    /**
     * Returns the trimmed string, not the input: "  ab " gives "ab", while "   " trims to "" and
     * fails.
     */
    @Nonnull
    private final String nonemptyTrim(final @Nullable String s, final @Nonnull String refName, final @Nonnull Option<Integer> optErrorCode, final int dropCount) throws E {
        final String str = nonnull(s, refName, optErrorCode, dropCount + 1).trim();
        if (str.isEmpty())
            throw preconditionViolated(String.format("%s '%s' darf nicht der Leerstring sein", refType, refName), optErrorCode, dropCount + 1);

        return str;
    }

    /**
     * Checks for null first, then rejects a zero-length array; an array holding only null elements
     * still passes.
     */
    @Nonnull
    private final <T> T[] nonempty(final @Nullable T[] ts, final @Nonnull String refName, final @Nonnull Option<Integer> optErrorCode, final int dropCount) throws E {
        final T[] notNull = nonnull(ts, refName, optErrorCode, dropCount + 1);
        if (notNull.length == 0)
            throw preconditionViolated(String.format("%s '%s' darf nicht leer sein", refType, refName), optErrorCode, dropCount + 1);

        return ts;
    }

    /**
     * Uses Collection.isEmpty, so a collection holding only null elements still passes; the
     * collection is returned with its exact type C.
     */
    @Nonnull
    private final <T, C extends Collection<T>> C nonempty(final @Nullable C ts, final @Nonnull String refName, final @Nonnull Option<Integer> optErrorCode, final int dropCount) throws E {
        final C notNull = nonnull(ts, refName, optErrorCode, dropCount + 1);
        if (notNull.isEmpty())
            throw preconditionViolated(String.format("%s '%s' darf nicht leer sein", refType, refName), optErrorCode, dropCount + 1);

        return ts;
    }
}
