/*
 * Adapts thrown exceptions to the IEcuComDiagError reporting interface. The factories wrap a
 * Throwable, with an optional message, in a private implementation that reports one fixed error
 * code and a vendor description built from the message and the cause. noError() returns a shared
 * sentinel whose code is 0 and whose cause is null.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;

import java.util.Objects;

public abstract class ValueError implements IEcuComDiagError {
    public static ValueError of(final Throwable caught) {
        try {
            // If caught is null, requireNonNull throws and the catch wraps that
            // NullPointerException instead, so the factory still returns an error object.
            return new ValueErrorImpl(Objects.requireNonNull(caught));
        } catch(final Throwable wtf) {
            return new ValueErrorImpl(wtf);
        }
    }

    public static ValueError of(final String message, final Throwable caught) {
        try {
            return new ValueErrorImpl(message, Objects.requireNonNull(caught));
        } catch(final Throwable wtf) {
            return new ValueErrorImpl(message, wtf);
        }
    }

    public static ValueError noError() {
        return NO_ERROR;
    }

    public abstract Throwable getCause();

    /**
     * Single shared success marker; both descriptions return its toString text NO_ERROR.
     */
    private static final ValueError NO_ERROR = new ValueError() {
        @Override
        public int getMcdErrorCode() {
            return 0;
        }
        @Override
        public String getMcdErrorCodeDescription() {
            return this.toString();
        }
        public int getMcdVendorErrorCode() {
            return getMcdErrorCode();
        }
        @Override
        public String getMcdVendorErrorCodeDescription() {
            return this.toString();
        }
        @Override
        public String toString() {
            return "NO_ERROR";
        }
        @Override
        public final Throwable getCause() {
            return null;
        }
    };

    private static final class ValueErrorImpl extends ValueError {
        private final String message;
        private final Throwable cause;

        private ValueErrorImpl(final String message, final Throwable throwable) {
            // A null message becomes empty and other messages are trimmed, so the description
            // below falls back to the cause alone.
            this.message = (message != null) ? message.trim() : "";
            this.cause = Objects.requireNonNull(throwable);
        }

        private ValueErrorImpl(final Throwable throwable) {
            this.message = "";
            this.cause = Objects.requireNonNull(throwable);
        }

        @Override
        public int getMcdErrorCode() {
            return 53395;
        }
        @Override
        public String getMcdErrorCodeDescription() {
            return "The value cannot be determined completely, e.g. because no value has been set.";
        }
        public int getMcdVendorErrorCode() {
            return -1;
        }
        @Override
        public String getMcdVendorErrorCodeDescription() {
            if(!this.message.isEmpty()) {
                // Example: message "read failed" with cause IllegalStateException("x") gives "read
                // failed - java.lang.IllegalStateException: x".
                return this.message + " - " + cause.toString();
            } else {
                return cause.toString();
            }
        }
        @Override
        public String toString() {
            return getMcdVendorErrorCodeDescription();
        }
        @Override
        public final Throwable getCause() {
            return cause;
        }
    }
}
