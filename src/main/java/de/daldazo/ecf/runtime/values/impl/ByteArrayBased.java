package de.daldazo.ecf.runtime.values.impl;

import java.util.Arrays;

/**
 * Basisklasse für Datentypen wie {@link Bitfield} und {@link Bytefield}, 
 * die auf einem byte-Array basieren
 * <p>
 *
 */
public abstract class ByteArrayBased<T extends ByteArrayBased<T>> implements Comparable<T> {

    /**
     * The byte value of this instance.
     * <p>
     * As this field is final, the value must not change after creation.
     */
    protected final byte[] value;

    /**
     * Create an instance of {@code ByteArrayBased}.
     * <p>
     * Throws an AssertionError if {@code value.length < size}
     * @param value  the byte value
     * @param size  used bytes of value
     */
    protected ByteArrayBased(final byte[] value, final int size) {
        // Assertions run only with -ea; without them a size larger than value.length makes
        // arraycopy throw IndexOutOfBoundsException, and a negative size fails at the allocation.
        assert (value.length >= size);
        final int len = size;
        // Copies into a private array so later changes to the caller's array cannot reach this
        // instance. Bytes past size are dropped: a 4-byte array with size 2 keeps bytes 0 and 1.
        this.value = new byte[len];
        System.arraycopy(value, 0, this.value, 0, len);
    }

    /**
     * Create an instance of {@code ByteArrayBased}.
     * @param firstByte first byte of this value
     * @param moreBytes more bytes
     */
    protected ByteArrayBased(final byte firstByte, final byte[] moreBytes) {
        // The result always holds at least one byte, so an empty moreBytes gives a one-byte value.
        this.value = new byte[1 + moreBytes.length];
        this.value[0] = firstByte;
        if (moreBytes.length != 0) {
            System.arraycopy(moreBytes, 0, this.value, 1, moreBytes.length);
        }
    }

    /**
     * Returns the value of the specified byte.
     * @param  index {@code index >= 0 && index < size()}
     * @return the value of the byte at {@code index}
     * @throws IndexOutOfBoundsException  {@code (index < 0) || (index >= size())}
     */
    protected final byte getByte(final int index) {
        if (index < 0 || index >= this.value.length) {
            throw new IndexOutOfBoundsException("Ungltiger Index " + index + ". G\u00fcltig: 0.." + (size() - 1));
        }
        return this.value[index];
    }

    /**
     * Tests if this instance is an empty array of bytes.
     * @return true if this instance is an empty array of bytes, otherwise false
     */
    public final boolean isEmpty() {
        return this.value.length == 0;
    }

    /**
     * Returns the number of bytes in this instance.
     * @return the number of bytes in this instance
     */
    public int size() {
        return this.value.length;
    }

    /**
     * Returns a copy of the byte array of this instance.
     * @return a copy of the byte array of this instance
     */
    public final byte[] toArray() {
        // Returns a fresh copy because the final field does not stop writes into the array itself.
        final byte[] result = new byte[this.value.length];
        System.arraycopy(this.value, 0, result, 0, this.value.length);
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the byte contents, matching the Arrays.equals test in equals.
        result = prime * result + Arrays.hashCode(this.value);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so two different subclasses holding the same bytes are
        // never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ByteArrayBased<?> other = (ByteArrayBased<?>) obj;
        if (!Arrays.equals(this.value, other.value)) {
            return false;
        }
        return true;
    }
}
