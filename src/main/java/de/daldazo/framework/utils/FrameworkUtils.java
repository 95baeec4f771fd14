/*
 * Static helpers, with no instances, that turn collections, arrays and bytes into text, and that
 * reshape byte arrays: copy, cut, insert, concatenate and decode numbers. They also normalise
 * strings and create or clear folders. The class keeps no mutable state; its only shared fields
 * are a logger and a read-only table of hex digits, so any method can be called on its own and in
 * any order. Many byte formatters share the same steps: unsignedByteToInt or a 0xFF mask turns a
 * signed byte into 0..255, and getHexString or the hexChar table renders it. Most byte-array
 * methods return a fresh array and leave their input unchanged.
 */
package de.daldazo.framework.utils;

import de.daldazo.ecf.utils.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class FrameworkUtils
{

    @Nonnull
    private static final Log LOG = LogFactory.getLog(FrameworkUtils.class);

    //Array for HexDump of Bytes
    @Nonnull
    private static final char[] hexChar = { '0', '1', '2', '3', '4', '5','6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private FrameworkUtils()
    {
    }

    @Nonnull
    public static <T> String mkString(Iterable<T> elements)
    {
        // Same as the four-argument form with no brackets, so a list of 1, 2 and 3 gives "1, 2,
        // 3".
        return mkString(elements, ", ");
    }

    @Nonnull
    public static <T> String mkString(Iterable<T> elements, @Nonnull String separator)
    {
        return mkString(elements, "", separator, "");
    }

    @Nonnull
    public static <T> String mkString(Iterable<T> elements, @Nonnull String open, @Nonnull String separator, @Nonnull String close)
    {
        // A null iterable gives the marker text instead of an exception, and an empty one gives
        // just open followed by close.
        if (elements == null)
        {
            return "<null>";
        }
        StringBuilder sb = new StringBuilder(open);
        // The flag puts the separator between elements but not before the first one, so open "[",
        // separator ";" and close "]" turn 1, 2, 3 into "[1;2;3]".
        boolean first = true;
        for (T element : elements)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(separator);
            }
            // StringBuilder.append(Object) writes a null element as "null" rather than failing.
            sb.append(element);
        }
        sb.append(close);
        return sb.toString();
    }

    @Nonnull
    public static <K, V> String mkString(Map<K, V> elements)
    {
        return mkString(elements, ", ");
    }

    @Nonnull
    public static <K, V> String mkString(Map<K, V> elements, @Nonnull String separator)
    {
        return mkString(elements, "", separator, "");
    }

    @Nonnull
    public static <K, V> String mkString(Map<K, V> elements, @Nonnull String open, @Nonnull String separator, @Nonnull String close)
    {
        if (elements == null)
        {
            return "<null>";
        }
        StringBuilder sb = new StringBuilder(open);
        boolean first = true;
        // Entries appear in the iteration order of the given map, so a HashMap gives no fixed
        // order; each entry is rendered as "key -> value".
        for (Map.Entry<K, V> element : elements.entrySet())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(separator);
            }
            sb.append(element.getKey()).append(" -> ").append(element.getValue());
        }
        sb.append(close);
        return sb.toString();
    }

    @Nonnull
    public static <T> String mkString(T[] elements)
    {
        return mkString(elements, ", ");
    }

    @Nonnull
    public static <T> String mkString(T[] elements, @Nonnull String separator)
    {
        return mkString(elements, "", separator, "");
    }

    @Nonnull
    public static <T> String mkString(T[] elements, @Nonnull String open, @Nonnull String separator, @Nonnull String close)
    {
        // Same layout as the Iterable form, applied to an object array; a null array gives
        // "<null>".
        if (elements == null)
        {
            return "<null>";
        }
        StringBuilder sb = new StringBuilder().append(open);
        boolean first = true;
        for (T element : elements)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(separator);
            }
            sb.append(element);
        }
        sb.append(close);
        return sb.toString();
    }

    @SafeVarargs
    @Nonnull
    public static final <T> List<T> nonEmptyList(@Nonnull T... elements)
    {
        // Any zero-argument call throws IllegalArgumentException, because requireNonEmpty rejects
        // the empty list that list() returns.
        return requireNonEmpty(list(elements), "Keine Elemente übergeben");
    }

    @SafeVarargs
    @Nonnull
    public static final <T> List<T> list(@Nonnull T... elements)
    {
        // The varargs array is copied first, so later writes to the caller's array do not show in
        // the result; the list is read-only and may hold null elements, but a null array throws
        // NullPointerException.
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOf(elements, elements.length)));
    }

    ////////////////////////////////////////////////////////
    //
    // convenience methods handling arrays, strings, ...
    //
    ////////////////////////////////////////////////////////

    @Nonnull
    public static final byte[] bytes(int size, byte value)
    {
        // A negative size throws NegativeArraySizeException, and zero gives an empty array.
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, value);
        return bytes;
    }

    @Nonnull
    public static final char[] chars(int size, char value)
    {
        char[] chars = new char[size];
        Arrays.fill(chars, value);
        return chars;
    }

    @Nonnull
    public static final String tabString(int size)
    {
        // Builds size blanks, so tabString(3) gives "   ".
        char[] cs = FrameworkUtils.chars(size, ' ');
        return String.valueOf(cs);
    }

    @Nonnull
    public static final String string(int size, char c)
    {
        final char[] cs = FrameworkUtils.chars(size, c);
        return String.valueOf(cs);
    }

    @Nonnull
    public static final <T> List<T> requireNonEmpty(@Nonnull List<T> list, String errorMessage)
    {
        // A null list fails here with NullPointerException, and an empty one fails below with
        // IllegalArgumentException; both carry the same message, and the list is returned
        // unchanged so calls can be chained.
        Objects.requireNonNull(list, errorMessage);
        if (list.isEmpty())
        {
            throw new IllegalArgumentException(errorMessage);
        }
        return list;
    }

    @Nonnull
    public static final <T> List<T> requireNonEmpty(@Nonnull List<T> list)
    {
        return requireNonEmpty(list, "Liste darf nicht leer sein");
    }

    public static String messageWithLocation(Exception e)
    {
        // Combines the exception's toString with its top stack frame, or with a fixed note when
        // the trace is empty, so a log line shows where the exception was thrown.
        if (e == null)
        {
            return "Throwable: <null>";
        }
        String location = "kein StackTrace";
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace != null && stackTrace.length != 0)
        {
            location = stackTrace[0].toString();
        }
        return e + " - " + location;
    }


    public static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Thread.sleep clears the interrupt status when it throws; the status is set again and
            // the exception is not rethrown, so callers see a normal, possibly shorter, return.
            LOG.error("sleep() interrupted");
            Thread.currentThread().interrupt();
        }
    }

    // parse byte array
    public static byte getByteFromArray(@Nonnull byte[] byteArray, int pos)
    {
        // A position at or past the end reads as 0, not as an error; a negative position still
        // throws ArrayIndexOutOfBoundsException.
        if (byteArray.length > pos)
        {
            return byteArray[pos];
        }
        else
        {
            return 0;
        }
    }

    @Nonnull
    public static byte[] datacopy(byte[] dataBuffer, int start, int len)
    {
        byte[] result;
        int length = len;
        // A null buffer, a negative length or a start past the end gives an empty array, never
        // null.
        if (dataBuffer == null || length < 0 || start >= dataBuffer.length)
        {
            return new byte[0];
        }
        // The length is clamped to the bytes left after start; with 10 bytes, start 7 and len 5
        // this gives 3, covering indexes 7, 8 and 9.
        length = Math.min((dataBuffer.length - start), length);
        result = new byte[length];
        int s = 0;

        int t = start;
        // Post-decrement runs the loop exactly length times, moving s through the result and t
        // through the source.
        while (length-- > 0)
        {
            if (t < dataBuffer.length)
            {
                result[s] = dataBuffer[t];
            }
            else
            {
                result[s] = 0;
            }
            t++;
            s++;
        }
        return result;
    }

    /**
     * count bytes starting at pos will be deleted from dataBuffer.
     * Example:
     * Input Array,  pos = 7     0 1 2 3 4 5 6 7 8 9 10 11 12
     * Output Array, count = 5   0 1 2 3 4 5 6 12
     *
     * @param dataBuffer bytes
     * @param pos        start position
     * @param count      count
     * @return new array
     */
    @CheckForNull
    public static byte[] dataerase(byte[] dataBuffer, int pos, int count)
    {
        // In each no-op case the same array instance is returned, not a copy, and a null input
        // returns null.
        if (dataBuffer == null || pos >= dataBuffer.length || count <= 0)
        {
            return dataBuffer;
        }
        int length = dataBuffer.length;
        int killedBytes = count;
        // The erased range is clamped to the array end; with 10 bytes, pos 8 and count 5 only 2
        // bytes are removed and the result holds 8.
        if (pos + count > length)
        {
            killedBytes = length - pos;
        }
        byte[] result = new byte[dataBuffer.length - killedBytes];
        int posInResult = 0;
        // One pass keeps every byte outside the range [pos, pos + killedBytes) in its original
        // order.
        for (int i = 0; i < dataBuffer.length; i++)
        {
            if (i < pos || i >= pos + killedBytes)
            {
                result[posInResult++] = dataBuffer[i];
            }
        }
        return result;
    }

    @Nonnull
    public static byte[] getdate()
    {
        // Layout of the 5 bytes: day of month, month from 1 to 12, two-digit year, week of year,
        // and weekday from Monday = 1 to Sunday = 7.
        byte[] myDate = new byte[5];

        /* get TimeStamp */
        GregorianCalendar gCal = new GregorianCalendar();

        myDate[0] = (byte) gCal.get(Calendar.DAY_OF_MONTH);
        myDate[1] = (byte) (gCal.get(Calendar.MONTH) + 1);
        int tmpYear = gCal.get(Calendar.YEAR);
        LOG.info("TMPYEAR     :" + tmpYear);
        // Only the last two digits are kept, so 2024 is stored as 24.
        tmpYear = tmpYear % 100;
        myDate[2] = (byte) tmpYear;
        myDate[3] = (byte) gCal.get(Calendar.WEEK_OF_YEAR);
        myDate[4] = (byte) (gCal.get(Calendar.DAY_OF_WEEK) - 1); // weil java am Sonntag ( 1 ) anfaengt, man moechte das eine Woche am Montag anfaengt

        // Calendar gives Sunday as 1, so the subtraction yields 0 for Sunday, which is mapped to
        // 7; Monday (2) becomes 1.
        if (myDate[4] <= 0)
        {
            myDate[4] = 7;
        }
        LOG.info("DAY_OF_MONTH:" + myDate[0]);
        LOG.info("MONTH       :" + myDate[1]);
        LOG.info("YEAR        :" + myDate[2]);
        LOG.info("WEEK_OF_YEAR:" + myDate[3]);
        LOG.info("DAY_OF_WEEK :" + myDate[4]);
        return myDate;
    }

    public static long getTimeInMS()
    {
        return System.currentTimeMillis();
    }

    @Nonnull
    public static String roundDoubleToString(double myDouble, int numberOfFractionalDigits)
    {
        // Casting to DecimalFormat relies on the UK instance being one; the UK locale makes the
        // decimal separator '.', whatever the default locale is.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.UK);
        // Each pattern fixes the exact number of fraction digits, padding with zeros, and "0"
        // before the point keeps at least one integer digit without grouping; any count above 7 or
        // below 0 falls to the 8-digit default.
        switch (numberOfFractionalDigits)
        {
            case 0:
                df.applyPattern("0");
                break;
            case 1:
                df.applyPattern("0.0");
                break;
            case 2:
                df.applyPattern("0.00");
                break;
            case 3:
                df.applyPattern("0.000");
                break;
            case 4:
                df.applyPattern("0.0000");
                break;
            case 5:
                df.applyPattern("0.00000");
                break;
            case 6:
                df.applyPattern("0.000000");
                break;
            case 7:
                df.applyPattern("0.0000000");
                break;
            default:
                df.applyPattern("0.00000000");
        }
        // DecimalFormat rounds HALF_EVEN by default, so 0.125 with 2 digits gives "0.12", and 1.5
        // with 0 digits gives "2".
        return (df.format(myDouble));
    }

    public static int unsignedByteToInt(byte b)
    {
        // Masking removes sign extension: (byte) 0xF0 is -16 but yields 240.
        return b & 0xFF;
    }

    public static long uBytesToLong(byte a, byte b, byte c, byte d, boolean swapBytes)
    {
        // With swapBytes set, a is the least significant byte (little-endian); without it, a is
        // the most significant (big-endian); the 0xFFL masks keep each byte in 0..255 before
        // shifting.
        if (swapBytes)
        {
            // Example: a = 0x01, b = 0x02, c = d = 0 gives 0x0201 = 513 here, but 0x01020000 in
            // the other branch.
            return (a & 0xFFL) + ((b & 0xFFL) << 8) + ((c & 0xFFL) << 16) + ((d & 0xFFL) << 24);
        }
        else
        {
            return ((a & 0xFFL) << 24) + ((b & 0xFFL) << 16) + ((c & 0xFFL) << 8) + (d & 0xFFL);
        }
    }

    public static long uBytesToLong(byte[] bytes)
    {
        long result = 0;

        // A null array decodes as 0, and so does an empty one.
        if (bytes == null)
        {
            return result;
        }
        for (int i = 0; i < bytes.length; i++)
        {
            // Big-endian: each byte shifts the total left by 8, so {0x01, 0xFF} gives 0x01FF =
            // 511; with more than 8 bytes the earliest ones shift out of the long.
            result = (result << 8) | (0xFF & bytes[i]);
        }
        return result;
    }

    public static int hexStringToInt(@Nonnull String hexString)
    {
        String myString = hexString;
        // The prefix is checked before trimming, so it must be the very first characters; "0x1F"
        // gives 31.
        if (myString.startsWith("0x") || myString.startsWith("0X"))
        {
            myString = myString.substring(2);
        }
        // parseInt with radix 16 accepts an optional sign and values up to 7FFFFFFF; "FFFFFFFF" or
        // any non-hex character throws NumberFormatException.
        return Integer.parseInt(myString.trim(), 16);
    }

    public static long hexStringToLong(@Nonnull String hexString)
    {
        String myString = hexString;
        if (myString.startsWith("0x") || myString.startsWith("0X"))
        {
            myString = myString.substring(2);
        }
        // Same rules as hexStringToInt, with a 64-bit range, so values up to 7FFFFFFFFFFFFFFF are
        // accepted.
        return Long.parseLong(myString.trim(), 16);
    }

    @Nonnull
    public static String getBytesAsHexdump(byte[] bytes)
    {
        if (bytes == null)
        {
            return "";
        }
        // The whole array is dumped; a null array gives "" here, while the three-argument form
        // gives "??".
        return getBytesAsHexdump("", bytes, bytes.length);
    }

    @Nonnull
    public static String getBytesAsHexdump(@Nonnull String praefix, byte[] bytes)
    {
        if (bytes == null)
        {
            return "";
        }
        return getBytesAsHexdump(praefix, bytes, bytes.length);
    }

    @Nonnull
    public static String getBytesAsHexdumpWithPraefix(@Nonnull String praefix, byte[] bytes)
    {
        if (bytes == null)
        {
            return "";
        }
        // Same result as getBytesAsHexdump(praefix, bytes).
        return getBytesAsHexdump(praefix, bytes, bytes.length);
    }

    public static String getBytesAsHexString(byte[] bytes)
    {
        StringBuffer  buffer = new StringBuffer();
        if (bytes == null)
        {
            return "";
        }
        // Each byte becomes two upper-case digits plus a space, including after the last one, so
        // {0x0A, 0xFF} gives "0A FF ".
        for (int i = 0; i < bytes.length; i++)
        {
            buffer.append(getHexString(bytes[i] & 0xFF, 2));
            buffer.append(" ");
        }
        return buffer.toString();
    }


    public static String getBytesAsHexdump(byte[] bytes, int length)
    {
        // The length must not exceed bytes.length, or the dump throws
        // ArrayIndexOutOfBoundsException.
        return getBytesAsHexdump("", bytes, length);
    }

    @Nonnull
    public static String getBytesAsHexdump(@Nonnull String praefix, byte[] bytes, int length)
    {
        if (bytes == null)
        {
            return "??";
        }
        StringBuffer    buffer = new StringBuffer();
        // Each line shows a 4-digit hex offset, up to 16 hex bytes, four spaces, then the same
        // bytes as text; a length of 20 gives one full line and one line with 4 bytes.
        int maxValuesPerLine = 16;
        int ptr = 0, index = 0;
        int numOfFullLines = length / maxValuesPerLine;
        int numOfSingleChars = length % maxValuesPerLine;
        while (numOfFullLines-- > 0)
        {
            buffer.append(praefix);
            buffer.append(getHexString(index, 4));
            buffer.append(": ");
            // The two inner loops start from the same ptr, so the hex part and the text part of a
            // line describe the same 16 bytes.
            for (int lptr = ptr, count = maxValuesPerLine; count-- != 0; lptr++)
            {
                buffer.append(getHexString(bytes[lptr] & 0xFF, 2));
                buffer.append(" ");
            }
            buffer.append("    ");
            for (int lptr = ptr, count = maxValuesPerLine; count-- != 0; lptr++)
            {
                int code = bytes[lptr] & 0xFF;
                // Only the printable ASCII range from space to '~' is shown as itself; any other
                // byte, including those above 127, appears as '.'.
                if (code >= ' ' && code <= '~')
                {
                    buffer.append((char) code);
                }
                else
                {
                    buffer.append(".");
                }
            }
            // A newline follows a full line only when more output comes after it, so the dump
            // never ends with a line break.
            if (numOfFullLines > 0 || numOfSingleChars > 0)
            {
                buffer.append("\n");
            }
            ptr += maxValuesPerLine;
            index += maxValuesPerLine;

        }

        if (numOfSingleChars != 0)
        {
            buffer.append(praefix);
            buffer.append(getHexString(index, 4));
            buffer.append(": ");

            for (int lptr = ptr, count = numOfSingleChars; count-- != 0; lptr++)
            {
                buffer.append(getHexString(bytes[lptr] & 0xFF, 2));
                buffer.append(" ");
            }
            // Each missing byte is padded with three blanks, the width of "XX ", so the text part
            // lines up with full lines; 4 bytes get 12 x 3 = 36 blanks.
            for (int count = maxValuesPerLine - numOfSingleChars; count-- != 0; )
            {
                buffer.append("   ");
            }
            buffer.append("    ");
            for (int lptr = ptr, count = numOfSingleChars; count-- != 0; lptr++)
            {
                int code = bytes[lptr] & 0xFF;
                if (code >= ' ' && code <= '~')
                {
                    buffer.append((char) code);
                }
                else
                {
                    buffer.append(".");
                }
            }
            if (numOfFullLines > 0)
            {
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }

    /**
     * getHexString( value, length );
     * value = value to convert
     * length = minimum number of chars to show (padded with leading zeros)
     */
    @Nonnull
    public static String getHexString(int value, int length)
    {
        StringBuffer buffer = new StringBuffer();

        // Integer.toHexString writes a negative value in two's complement, so -1 gives "FFFFFFFF";
        // the length only adds leading zeros and never cuts, so (0x1F, 4) gives "001F" and
        // (0x12345, 2) gives "12345".
        String valueString = Integer.toHexString(value).toUpperCase();
        for (int i = valueString.length(); i < length; i++)
        {
            buffer.append("0");
        }
        buffer.append(valueString);
        return buffer.toString();
    }

    /**
     * Replaces any non printable characters within the buffer by <code>charToInsert</code>.
     * German umlauts (ISO-8859-1) are kept.
     * @param buffer input
     * @param charToInsert character to insert
     * @param startPosition startPosition
     * @param length length
     * @return modified buffer
     */
    @Nonnull
    public static byte[] replaceNonAsciiChars(@Nonnull byte[] buffer, int charToInsert, int startPosition, int length)
    {
        // The whole buffer is scanned and a new array of the same length is returned, so the input
        // is not modified.
        int counter = 0;
        byte[] returnBuffer = new byte[buffer.length];

        for (counter = 0; counter < buffer.length; counter++)
        {
            int byteAsInt = FrameworkUtils.unsignedByteToInt(buffer[counter]);
            // Printable ASCII from 32 to 126 is kept; tab, LF and other control bytes fall through
            // to the replacement.
            if ((byteAsInt >= 32) && (byteAsInt < 127))
            {
                returnBuffer[counter] = buffer[counter];
            }
            else if ((byteAsInt == 196) ||  /*'Ä'*/
                     (byteAsInt == 214) ||  /*'Ö'*/
                     (byteAsInt == 220) ||  /*'Ü'*/
                     (byteAsInt == 228) ||  /*'ä'*/
                     (byteAsInt == 246) ||  /*'ö'*/
                     (byteAsInt == 252))    /*'ü'*/
            {
                returnBuffer[counter] = buffer[counter];
            }
            else
            {
                // The replacement is cast to byte, so only its low 8 bits are stored.
                returnBuffer[counter] = (byte) charToInsert;
            }
        }
        return returnBuffer;
    }

    /** Replaces all non printable characters within the buffer by <code>charToInsert</code> except \n (LF)
     * @param buffer input
     * @param charToInsert character to insert
     * @param startPosition startPosition
     * @param length length
     * @return modified buffer
     */
    @Nonnull
    public static byte[] replaceNonAsciiCharsExceptLF(@Nonnull byte[] buffer, int charToInsert, int startPosition, int length)
    {
        int counter = 0;
        byte[] returnBuffer = new byte[buffer.length];

        for (counter = 0; counter < buffer.length; counter++)
        {
            // Bytes are signed here, so values 128 to 255 are negative and get replaced; unlike
            // replaceNonAsciiChars this keeps LF (10) but not the umlaut codes.
            if (((buffer[counter] == 10) || (buffer[counter] >= 32)) && (buffer[counter] < 127))
            {
                returnBuffer[counter] = buffer[counter];
            }
            else
            {
                returnBuffer[counter] = (byte) charToInsert;
            }
        }
        return returnBuffer;
    }


    public static boolean isPrintable(char ch)
    {
        // A whitelist: ASCII letters, digits and the listed punctuation pass; space, letters
        // outside ASCII and every other symbol return false.
        if (ch >= 'a' && ch <= 'z') return true;
        if (ch >= 'A' && ch <= 'Z') return true;
        if (ch >= '0' && ch <= '9') return true;
        switch (ch)
        {
        case '<':
        case '>':
        case '/':
        case '(':
        case ')':
        case '[':
        case ']':
        case '\'':
        case ',':
        case '-':
        case '_':
        case '.':
        case ':':
        case '$':
        case '%':
             return true;
        default:
             return false;
        }
    }

    public static boolean isPrintable( @Nullable String s)
    {
        // A null or empty string counts as not printable, so a true result means at least one
        // character and all of them on the whitelist.
        if (s == null || s.length() <= 0) return false;
        for (int i=0; i<s.length(); i++)
        {
            if(!isPrintable(s.charAt(i))) return false;
        }
        return true;
    }

    public static boolean isEmptyString(@Nullable String s)
    {
        // True only for a non-null string of length 0; null gives false, unlike isNullOrEmpty.
        return s != null && s.isEmpty();
    }

    public static boolean isPrintable(byte[] b)
    {
        if (b == null || b.length <= 0) return false;
        for (int i = 0; i < b.length; i++)
        {
            // Each byte is read as 0..255 before the check, so bytes above 127 map to characters
            // outside the whitelist and return false.
            char c = (char) unsignedByteToInt(b[i]);
            if (!isPrintable(c))
                return false;
        }
        return true;
    }

    @Nonnull
    public static String replaceNonAsciiChars(@Nonnull String string, int charToInsert)
    {
        // getBytes() and new String() use the platform default charset; under UTF-8 an 'ä' becomes
        // two bytes outside the kept set, and both are replaced.
        byte[] buffer = string.getBytes();
        byte[] answer = replaceNonAsciiChars(buffer, charToInsert, 0, buffer.length);

        return new String(answer);
    }

    @Nonnull
    public static String bcd2ascii(@Nullable byte[] source, int index, int count)
    {
        // A start past the end or a range running past the end gives the marker text; a count of 0
        // with a valid index gives "".
        if (source == null || index >= source.length || index + count > source.length)
        {
            return "[null-array]";
        }
        StringBuffer sb = new StringBuffer(count * 2);

       for (int i = 0; i < count; i++)
        {
            // Each byte yields two characters, high nibble first; nibbles 0 to 9 print as digits
            // and A to F become '*', so 0x1A gives "1*".
            char c = hexChar[(source[index + i] & 0xf0) >>> 4];
            if(Character.isLetter( c)) c = '*';
            sb.append(c);

            c = hexChar[source[index + i] & 0x0f];
            if(Character.isLetter( c)) c = '*';
            sb.append(c);
        }
        return sb.toString();
    }

    @Nonnull
    public static byte[] strinsert(@Nonnull byte[] destin, @Nonnull byte[] source, int pos)
    {
        byte[] returnBuffer = new byte[destin.length + source.length];

        // Example: destin {1, 2, 3}, source {9} and pos 1 give {1, 9, 2, 3}; counter1 writes into
        // the result while counter3 reads from destin.
        if(pos < destin.length)
        {
            int counter1 = 0;
            int counter3 = 0;
            while (counter1 < pos)
            {
                returnBuffer[counter1] = destin[counter1];
                counter1++;
                counter3++;
            }

            for (int counter2 = 0; counter2 < source.length; counter2++)
            {
                returnBuffer[counter1] = source[counter2];
                counter1++;
            }

            while (counter3 < destin.length)
            {
                returnBuffer[counter1] = destin[counter3];
                counter3++;
                counter1++;
            }
        }
        else
        {
            // A position at or past the end appends source after destin.
            returnBuffer = strcat(destin, source);
        }

        return returnBuffer;
    }

    @Nonnull
    public static byte[] strcat(@Nonnull byte[] buffer1, @Nonnull byte[] buffer2)
    {
        int counter1;

        // The result is always a new array, so both inputs stay unchanged even when one is empty.
        byte[] returnBuffer = new byte[buffer1.length + buffer2.length];

        for (counter1 = 0; counter1 < buffer1.length; counter1++)
        {
            returnBuffer[counter1] = buffer1[counter1];
        }

        for (int counter2 = 0; counter2 < buffer2.length; counter2++)
        {
            returnBuffer[counter1] = buffer2[counter2];
            counter1++;
        }
        return returnBuffer;
    }

    @Nonnull
    public static byte[] strcpy(@Nonnull byte[] source)
    {
        byte[] returnBuffer = new byte[source.length];

        for (int counter1 = 0; counter1 < source.length; counter1++)
        {
            returnBuffer[counter1] = source[counter1];
        }
        return returnBuffer;
    }

    @Nonnull
    public static byte[] stroverwrite(@Nonnull byte[] destin, @Nonnull byte[] source, int pos)
    {
        int retLength = 0;
        // The result length is the larger of destin.length and the source bytes from pos on; pos
        // is an offset into source, not into destin.
        if((source.length - pos) > destin.length)
        {
            retLength = (source.length - pos);
        }
        else
        {
            retLength = destin.length;
        }

        byte[] returnBuffer = new byte[retLength];

        for (int dstCnt = 0; dstCnt < destin.length; dstCnt++)
        {
            returnBuffer[dstCnt] = destin[dstCnt];
        }

        // The source bytes from pos on overwrite the result from index 0; destin {1, 2, 3}, source
        // {7, 8, 9, 10} and pos 1 give {8, 9, 10}.
        for (int srcCnt = pos; srcCnt < source.length; srcCnt++)
        {
            returnBuffer[srcCnt - pos] = source[srcCnt];
        }

        return returnBuffer;
    }

    @Nonnull
    public static byte[] itoad(long valueToConvert)
    {
        // The decimal text is stored one ASCII byte per character, so -42 gives the bytes for '-',
        // '4' and '2'.
        String tmpString = "" + valueToConvert;

        byte[] returnBuffer = new byte[tmpString.length()];

        for (int counter = 0; counter < tmpString.length(); counter++)
        {
            returnBuffer[counter] = (byte) tmpString.charAt(counter);
        }
        return returnBuffer;
    }

    public static void printBuffer(@Nonnull byte[] buffer)
    {
        LOG.info("Ausdrucken des Pufferinhalts: ");

        // Each byte is logged as a separate INFO entry, printed signed from -128 to 127, with the
        // ", " separators as entries of their own.
        for (int i = 0; i < buffer.length; i++)
        {
            LOG.info(buffer[i]);
            LOG.info(", ");
        }
        LOG.info("");
    }

    public static byte hex2int(char myHexChar)
    {
        if (myHexChar >= '0' && myHexChar <= '9')
        {
            return ((byte) (myHexChar - '0'));
        }
        else if (myHexChar >= 'A' && myHexChar <= 'F')
        {
            return ((byte) (myHexChar - 'A' + 10));
        }
        else if (myHexChar >= 'a' && myHexChar <= 'f')
        {
            return ((byte) (myHexChar - 'a' + 10));
        }
        else
        {
            // Any character outside 0-9, A-F and a-f returns -1.
            return (-1);
        }
    }

    /**
     * @param stringToConvert 'ASCII' String (1-characters which belongs to [0123456789ABCDEFabcdef])
     * @return Binary field with one byte for each pair of hex characters,
     *         or <code>null</code> if the length of stringToConvert is not even
     */
    @CheckForNull
    public static byte[] ascii2hex(@Nonnull String stringToConvert)
    {
        int strLen = stringToConvert.length();
        // An odd length is rejected with null rather than an exception.
        if ((strLen & 0x01) != 0)
        {
            return null;
        }
        byte[] returnBuffer = new byte[strLen / 2];
        for (int t = 0; t < strLen; t += 2)
        {
            // Two characters form one byte, high nibble first: "1F" gives (1 << 4) | 15 = 0x1F.
            returnBuffer[t / 2] = (byte) (FrameworkUtils.hex2int(stringToConvert.charAt(t)) << 4 | FrameworkUtils.hex2int(stringToConvert.charAt(t + 1)));
        }
        return returnBuffer;
    }

    /**
     * Convert bytes into a HexString
     * @param buffer bytes to convert
     * @param pos position from which the conversion takes place
     * @param count number of byte which should be converted
     * @return hex String with two characters per byte
     */
    @Nonnull
    public static String hex2ascii(@Nonnull byte[] buffer, int pos, int count)
    {
        StringBuilder hexString = new StringBuilder();
        // There is no bounds check: pos + count past the array end throws
        // ArrayIndexOutOfBoundsException; {0x0A, 0xFF} with pos 0 and count 2 gives "0AFF".
        for (int t=pos; t<pos+count; t++)
        {
            hexString.append(FrameworkUtils.getHexString(buffer[t] & 0xff, 2));
        }

        return hexString.toString();
    }

    @CheckForNull
    public static byte[] stringToByteArray(@Nullable String s)
    {
        // A null or empty string gives null, not an empty array.
        if(s==null || s.length()<=0) return null;
        byte[] dataBytes = new byte[s.length()];
        for (int i=0; i<s.length(); i++)
        {
            // Only the low 8 bits of each char are kept, so characters above U+00FF lose their
            // high bits.
            dataBytes[i] = (byte)s.charAt(i);
        }
        return dataBytes;
    }

    /**
     * Converts a byte array into a String of hexadecimal characters.<br>
     * Format of returns string is 'FF 00 BB F9 ...'. It represents the elements
     * of given DataValue field.
     */
    @Nonnull
    public static String byteArrayToHexStringWithSpaces(@Nullable byte [] b)
    {
        if (b == null)
        {
            return "[null-array]";
        }
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++)
        {
            sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
            sb.append(hexChar[b[i] & 0x0f]);
            // Spaces go only between pairs, so {0xFF, 0x00} gives "FF 00" with no trailing space,
            // unlike getBytesAsHexString.
            if (i != b.length - 1)
            {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Converts a string into a String of hexadecimal characters.<br>
     * Format of returns string is 'FF 00 BB F9 ...'. It represents the elements
     * of given char String.
     * @param b String
     * @return hex String
     */
    @Nonnull
    public static String stringToHexStringWithSpaces(@Nullable String b)
    {
        if (b == null)
        {
            return "[null-string]";
        }

        StringBuffer sb = new StringBuffer(b.length() * 2);
        for (int i = 0; i < b.length(); i++)
        {
            // Only the low 8 bits of each char are shown, so characters above U+00FF print the
            // same as their low byte.
            sb.append(hexChar[(b.charAt(i) & 0xf0) >>> 4]);
            sb.append(hexChar[b.charAt(i) & 0x0f]);
            if (i != b.length() - 1)
            {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
    
    /**
     Converts a byte array into a String of hexadecimal characters.<br>
     Format of returned string is 'FF00BBF9...'. It represents the elements
     of given DataValue field.
    
     @param b Byte array
     @return
     String with hexadecimal characters each represented by 2 digits.
     The length is equal to <code>b</code> field length * 2.
    */
    @Nonnull
    public static String byteArrayToHexString (@Nullable byte[] b)
    {
        if(b==null)
        {
            return "[null-array]";
        }

        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++)
        {
            // No separators: {0xFF, 0x00} gives "FF00", twice the array length.
            sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
            sb.append(hexChar[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     Converts a byte into a String of hexadecimal characters.<br>
     Format of returned string is '00', 'FF', 'D6', ...'.

     @param b Byte value
     @return
     String with hexadecimal characters each represented by 2 digits.
    */
    @Nonnull
    public static String byteToHexString(byte b)
    {
        StringBuffer sb = new StringBuffer(2);
        // 0xD6 gives "D6"; the masks give correct nibbles for negative bytes too.
        sb.append(hexChar[(b & 0xf0) >>> 4]);
        sb.append(hexChar[b & 0x0f]);
        return sb.toString();
    }

    @CheckForNull
    public static byte[] concatByteArray(@Nullable byte[] a, @Nullable byte[] b)
    {
        // Either input being null or empty gives null, so a non-null result always holds both
        // arrays.
        if (a == null || a.length <= 0)
        {
            return null;
        }

        if (b == null || b.length <= 0)
        {
            return null;
        }

        byte[] ab = new byte[a.length + b.length];
        int i;
        for (i = 0; i < a.length; i++)
        {
            ab[i] = a[i];
        }

        for (i = 0; i < b.length; i++)
        {
            ab[i + a.length] = b[i];
        }

        return ab;
    }

    // concatenate array b to array a and return result
    // if b is null, the result is a clone of a
    // if a is null, the result is a clone of b
    // if both are null, the result is an empty array
    @Nonnull
    public static byte[] appendByteArray(@Nullable byte[] a, @Nullable byte[] b)
    {
        // Null counts as empty here, so the result is always a new array: {1} with null gives {1},
        // and null with null gives an empty array.
        int aLen = a != null ? a.length : 0;
        int bLen = b != null ? b.length : 0;

        byte[] ab = new byte[aLen + bLen];
        int i;

        if (aLen > 0)
        {
            for (i = 0; i < aLen; i++)
            {
                ab[i] = a[i];
            }
        }

        if (bLen > 0)
        {
            for (i = 0; i < b.length; i++)
            {
                ab[i + aLen] = b[i];
            }
        }

        return ab;
    }

    @Nonnull
    public static String searchReplace(@Nonnull String search, @Nonnull String replace, @Nonnull String inStr)
    {
        String str = inStr;
        int startIndex;
        startIndex = str.indexOf(search);
        // The search resumes after the inserted text, so a replacement that contains the search
        // text is not matched again; "a" to "aa" in "aXa" gives "aaXaa".
        while (startIndex != -1)
        {
            str = str.substring(0, startIndex) + replace + str.substring(startIndex + search.length(), str.length());
            startIndex = str.indexOf(search, startIndex + replace.length());
        }
        return str;
    }


    @Nonnull
    public static String translateWeirdChars(@Nonnull String str)
    {
        String temp = str;
        // indexOf(int) looks for the character with code 0, so a string is cut at its first NUL
        // character.
        int index = temp.indexOf(0);
        if (index != -1)
        {
            temp = temp.substring(0, index);                            // cut off everything after a 0-byte
        }
        // Eight characters are mapped one by one to German umlauts or 'ß'; the mapping is fixed
        // and applies to every occurrence.
        temp = temp.replace('{', 'ä');
        temp = temp.replace('|', 'ö');
        temp = temp.replace('}', 'ü');
        temp = temp.replace('~', 'ß');

        temp = temp.replace('á', 'ä');
        temp = temp.replace('â', 'ß');
        temp = temp.replace('ï', 'ö');
        temp = temp.replace('õ', 'ü');

        return temp;
    }

    @CheckForNull
    public static String nullString(@Nullable String str)
    {
        // Null and "" both give null, but a blank string such as " " is returned as it is.
        if (isNullOrEmpty(str))
        {
            return null;
        }
        return str;
    }

    public static final boolean isNullOrEmpty(@Nullable String str)
    {
        return str == null || str.isEmpty();
    }

    public static final boolean isNonnempty(@Nullable String str)
    {
        return str != null && !str.isEmpty();
    }

    @Nonnull
    public static String normalizeEmpty(@Nullable String str)
    {
        // Null, "" or blank input gives "", and any other string is returned unchanged.
        return replaceEmpty(str, "");
    }

    @Nonnull
    public static String normalizeNonempty(@Nullable String str, @Nonnull String name)
    {
        return replaceNonempty(str, "", name);
    }

    @Nonnull
    public static String replaceEmpty(@Nullable String str, @Nonnull String replacement)
    {
        if (str == null)
        {
            return replacement;
        }
        // The trim is used only for the test; a non-blank string comes back untrimmed, so " a "
        // stays " a ".
        String trimmed = str.trim();
        if (trimmed.isEmpty())
        {
            return replacement;
        }
        return str;
    }

    @Nonnull
    public static String replaceNonempty(@Nullable String str, @Nonnull String replacement, @Nonnull String name)
    {
        if (str == null)
        {
            // Same result as replaceEmpty, but each fallback is logged as an error that names the
            // value through the name argument.
            LOG.error("FEHLER: '" + name + "' ist <null>");
            return replacement;
        }
        String trimmed = str.trim();
        if (trimmed.isEmpty())
        {
            LOG.error("FEHLER: '" + name + "' ist leer");
            return replacement;
        }
        return str;
    }


    /**************************************************************************
     * It creates recursive a path of folders for the filename.
     *   @param  filename  full path of file
     **************************************************************************
     */
    public static void createFolderForFile(@Nonnull String filename)
    {
        // Only '/' is taken as a separator; a name without one creates nothing, and "a/b/c.txt"
        // creates "a/b" and any missing parents.
        int index = filename.lastIndexOf('/');
        if (index != -1)
        {
            String folderName = filename.substring(0, index);
            File tempFolder = new File(folderName);
            if (!tempFolder.exists())
            {
                try
                {
                    tempFolder.mkdirs();
                }
                catch (SecurityException e)
                {
                    // A SecurityException is logged with the absolute path and then rethrown to
                    // the caller.
                    LOG.error("Verzeichnis " + Utils.quotedString(tempFolder.getAbsolutePath()) + " kann nicht angelegt werden: " + e);
                    throw e;
                }
            }
        }
    }

    /**************************************************************************
     * Deletes all files in given folder (recursive) and the folder itself.
     *   @param  baseDir folder to clear
     **************************************************************************
     */
    public static void clearFolder(@Nonnull String baseDir)
    {
        File folderInfo = new File(baseDir);
        // A missing path or a plain file is left alone with no error.
        if (folderInfo.exists() && folderInfo.isDirectory())
        {
            File list[] = folderInfo.listFiles();
            if (list != null)
            {
                // Depth first: files are deleted and subfolders are cleared by recursion before
                // the folder itself is deleted, since a folder must be empty to be removed.
                for (File fileInfo : list)
                {
                    if (fileInfo.isFile())
                    {
                        File file = new File(fileInfo.getAbsolutePath());
                        try
                        {
                            file.delete();
                        }
                        catch (SecurityException e)
                        {
                            // As in createFolderForFile, a SecurityException is logged and
                            // rethrown, which stops the rest of the clearing.
                            LOG.error("Datei " + Utils.quotedString(file.getAbsolutePath()) + " kann nicht gelöscht werden: " + e);
                            throw e;
                        }
                    }
                    else if (fileInfo.isDirectory() && !".".equals(fileInfo.getName()) && !"..".equals(fileInfo.getName()))
                    {
                        clearFolder(fileInfo.getAbsolutePath());
                    }
                }
            }
            try
            {
                // The folder itself is deleted last, once its contents have been removed.
                folderInfo.delete();
            }
            catch (SecurityException e)
            {
                LOG.error("Verzeichnis " + Utils.quotedString(folderInfo.getAbsolutePath()) + " kann nicht gelöscht werden: " + e);
                throw e;
            }
        }
    }

    /**************************************************************************
     * It generates a string from the bytes of byte array
     * @param bytes byte array bytes
     * @return String
     **************************************************************************
     */
    @Nonnull
    public static String byteArrayToString(@Nullable byte[] bytes)
    {
        StringBuffer buffer = new StringBuffer();
        if (bytes == null || bytes.length <= 0)
        {
            return "";
        }
        
        // Each byte becomes the char with the same value from 0 to 255, the ISO-8859-1 mapping,
        // with no dependence on the default charset.
        for (int i = 0; i < bytes.length; i++)
        {
            char c = (char) unsignedByteToInt(bytes[i]);
            buffer.append(c);
        }
        
        return buffer.toString();
    }
    
    /**************************************************************************
     * Copies a String array into a new array
     *   @param  array provided string array
     *   @return new string array
     **************************************************************************
     */
    @CheckForNull
    public static String[] copyArray(@Nullable String[] array)
    {
        String[] resultArray = null;
        if (array == null)
        {
            return null;
        }
        resultArray = new String[array.length];
        // A shallow copy: the new array holds the same String references, which is enough because
        // strings are immutable.
        for (int i = 0; i < resultArray.length; i++)
        {
            resultArray[i] = array[i];
        }
        return resultArray;
    }
    
    /**************************************************************************
     * Copies a byte array into a new array
     *   @param  array provided byte array
     *   @return new byte array
     **************************************************************************
     */
    @CheckForNull
    public static byte[] copyArray(@Nullable final byte[] array)
    {
        byte[] resultArray = null;
        if (array == null)
        {
            return null;
        }
        // A new array with the same bytes, so writes to either array do not affect the other; null
        // gives null.
        resultArray = new byte[array.length];
        for (int i = 0; i < resultArray.length; i++)
        {
            resultArray[i] = array[i];
        }
        return resultArray;
    }
}
