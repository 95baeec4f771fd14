/*
 * Parses a string of the form key='value' key2='value2' into an unmodifiable map that keeps
 * first-appearance order, and offers lookups on it. The static factory rejects null and hands the
 * string to the nested parser. The parser walks the string once with a shared cursor, reading a
 * key, an equals sign and a single-quoted value in turn and skipping whitespace after each part.
 * At the first malformed entry it logs and stops, keeping the entries read before it, so bad input
 * yields a partial or empty result rather than an exception. Lookups only read the finished map,
 * and toString writes it back in the same format.
 */
package de.daldazo.ecf.interfaces;

import de.daldazo.ecf.utils.Option;
import de.daldazo.ecf.utils.Pair;
import de.daldazo.ecf.utils.Precondition;
import de.daldazo.ecf.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eigenschaften aus dem LongName einer VCI
 *
 */
public class VciLongNameProperties
{
    /**
     * Used only by the int lookup, to report values that are not a number; the parser logs through
     * its own logger.
     */
    private static final Log log = LogFactory.getLog( VciLongNameProperties.class );

    /**
     * Unmodifiable map built by the parser; iteration follows the order in which each key first
     * appeared in the string.
     */
    @Nonnull private final Map<String, String> properties;

    private VciLongNameProperties( @Nonnull final String longName )
    {
        // Parsing happens once here, so every later lookup is a plain map read and no syntax error
        // can surface after construction.
        properties = LongNameParser.parse( longName );
    }

    // ===============================================================================================================

    /**
     * Liefert die Eigenschaften zum LongName
     * 
     * @param longName
     *            LongName-String von der BI abgefragt,
     *            im Format "key1='value1' key2='value2'"
     */
    @Nonnull
    public static final VciLongNameProperties of( @Nonnull final String longName )
    {
        // Only null is rejected here; an empty or whitespace-only string passes and yields an
        // object with no properties.
        Precondition.Argument.nonnull( longName, "longName" );
        return new VciLongNameProperties( longName );
    }

    // ===============================================================================================================

    /**
     * Liefert true wenn Keine Properties vorhanden sind
     * 
     */
    public final boolean isEmpty()
    {
        // True both for empty input and for input whose first entry is malformed, because parsing
        // stops there with nothing collected.
        return properties.isEmpty();
    }

    /**
     * Liefert einen Eigenschaft-Wert
     * 
     * @param key
     *            Eigenschaft-Key
     * @return wenn der Eigenschaft-Key vorhanden ist, dann der Eigenschaft-Wert, ansonsten leere {@link Option}
     */
    @Nonnull
    public final Option<String> get( @Nonnull final String key )
    {
        // The parser never stores a null value, so a miss here means the key was absent; a key
        // written as k='' is present with an empty value.
        return Option.option( properties.get( key ) );
    }

    /**
     * Liefert einen Eigenschaft-Wert oder <i>defaultValue</i>
     * 
     * @param key
     *            Eigenschaft-Key
     * @param defaultValue
     *            Default-Wert
     * @return wenn der Eigenschaft-Key nicht vorhanden ist, dann <i>defaultValue</i>, ansonsten der Eigenschaft-Wert
     */
    @Nonnull
    public final String get( @Nonnull final String key, @Nonnull final String defaultValue )
    {
        // Only a missing key falls back; a key present with an empty value returns that empty
        // string, not the default.
        final String value = properties.get( key );
        if ( value != null ) {
            return value;
        } else {
            return defaultValue;
        }
    }

    /**
     * Liefert an einem von zwei Eigenschaft-Keys einen Eigenschaft-Wert oder <i>defaultValue</i>
     * 
     * @param key1
     *            Eigenschaft-Key 1
     * @param key2
     *            Eigenschaft-Key 2
     * @param defaultValue
     *            Default-Wert
     * @return wenn keiner der Eigenschaft-Key vorhanden ist, dann <i>defaultValue</i>, ansonsten der Eigenschaft-Wert von
     *         Eigenschaft-Key 1 (wenn vorhanden) bzw. von Eigenschaft-Key 2
     */
    @Nonnull
    public final String get( @Nonnull final String key1, @Nonnull final String key2, @Nonnull final String defaultValue )
    {
        // key1 wins whenever it is present, even if key2 is also set: with a='1' b='2', get(a, b,
        // d) gives 1 and get(x, b, d) gives 2.
        final String value1 = properties.get( key1 );
        if ( value1 != null ) {
            return value1;
        } else {
            final String value2 = properties.get( key2 );
            if ( value2 != null ) {
                return value2;
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Liefert einen Eigenschaft-Wert als int oder <i>defaultValue</i>
     * 
     * @param key
     *            Eigenschaft-Key
     * @param defaultValue
     *            Default-Wert
     * @return wenn der Eigenschaft-Key nicht vorhanden ist, dann <i>defaultValue</i>, ansonsten der in int geparste Eigenschaft-Wert
     */
    @Nonnull
    public final int get( @Nonnull final String key, final int defaultValue )
    {
        final String value = properties.get( key );
        if ( value != null ) {
            try {
                // The stored text is parsed as it is, without trimming: a='42' gives 42, but a='
                // 42' or a='4.2' throws, is logged and falls back to the default.
                return Integer.parseInt( value );
            } catch ( final NumberFormatException ex ) {
                log.error( "get(" + key + ") = '" + value + "' kann nicht als int geparst werden" );
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /** Liefert alle existierenden Eigenschaft-Keys */
    @Nonnull
    public final Set<String> keySet()
    {
        // Key view of an unmodifiable map, so it cannot be used to remove properties; it iterates
        // in first-appearance order.
        return properties.keySet();
    }

    // === String-Methoden ===

    @Override
    public final String toString()
    {
        // Keys never hold whitespace, '=' or quotes and values never hold a single quote, so this
        // output parses back to the same map; a='x y' b='' prints exactly so.
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for ( final Map.Entry<String,String> entry : properties.entrySet() ) {
            // The flag keeps the separator off the front, so one entry prints with no leading
            // space and an empty map prints as an empty string.
            if ( first ) {
                first = false;
            } else {
                sb.append( ' ' );
            }
            sb.append( entry.getKey() )
                .append( "='" )
                .append( entry.getValue() )
                .append( '\'' );
        }
        return sb.toString();
    }

    // ===============================================================================================================

    /**
     * Parst den LongName von der BI im Format<br>
     * "key1='value1' key2='value2'".<br>
     * Daraus wird eine <i>keySet()</i> {"key1","key2"} mit <i>get()</i>-Werten "value1" und
     * "value2" erzeugt.
     */
    private static class LongNameParser
    {
        private static final Log log = LogFactory.getLog( LongNameParser.class );

        private final String longName;

        /**
         * Cursor shared by all instance parse steps; each step starts at it and leaves it on the
         * first non-whitespace character after what it consumed.
         */
        private int index = 0;

        private LongNameParser( @Nonnull final String longName )
        {
            this.longName = longName;

            // Skipping leading whitespace here lets the loop in parse() treat an all-whitespace
            // string as already finished, returning no entries.
            skipWhitespace();
        }

        /**
         * Parst den LongName
         * 
         * @param longName
         *            LongName-String von der BI abgefragt,
         *            im Format "key1='value1' key2='value2'"
         */
        public static final Map<String, String> parse( @Nonnull final String longName )
        {
            // A fresh parser per call, since the cursor is mutable state.
            final LongNameParser parser = new LongNameParser( longName );

            // parsen
            final List<Pair<String, String>> entries = parser.parse();

            // Properties-Map erzeugen
            final Map<String, String> props = new LinkedHashMap<String, String>( entries.size() );
            // With a duplicate key, put replaces the value but keeps the key's first position:
            // a='1' b='2' a='3' gives a=3, b=2.
            for ( final Pair<String, String> entry : entries ) {
                props.put( entry._1(), entry._2() );
            }
            return Collections.unmodifiableMap( props );
        }
        
        private final List<Pair<String, String>> parse() 
        {
            final List<Pair<String, String>> entries = new ArrayList<Pair<String, String>>();
            // Trailing whitespace never starts an extra step, because every successful step ends
            // by skipping whitespace.
            while ( indexInBounds() ) {
                final String key = parseKey();
                // The equals sign is checked only after a key was read, so a missing key logs one
                // error, not two.
                if ( key != null && parseEqChar() ) {
                    final String value = parseValue();
                    if ( value != null ) {
                        entries.add( Pair.of( key, value ) );
                    } else {
                        break; // parseValue() hat Fehlerausgabe losgetreten
                    }
                } else {
                    // Entries read before the error are kept: for a='1' b 'x' only a is returned,
                    // since the '=' check fails at the quote after b.
                    break; // parseKey() bzw. parseEqChar() hat Fehlerausgabe losgetreten
                }
            }
            
            return entries;
        }

        // ===============================================================================================================

        private final boolean indexInBounds()
        {
            return indexInBounds( index, longName );
        }

        /* "key='value'" ==> parseKey() ==> "key" */
        @CheckForNull
        private final String parseKey()
        {
            // Example: for ab = 'x' at index 0, findKeyEnd stops at the space (index 2), the key
            // is ab, and the cursor moves on to the '='.
            final int begin = index;
            final int end = findKeyEnd( index, longName );
            // begin equal to end means the current character cannot start a key, such as '=' or a
            // quote; the cursor stays put for the error message.
            if ( begin != end ) {
                index = end;
                skipWhitespace();
                return longName.substring( begin, end );
            } else {
                log.error( "Property-Key erwartet an Position '" + index + "' in " + Utils.quotedString( longName ) );
                return null;
            }
        }

        /* "key='value'" ==> parseEqChar() ==> indexInBounds(),"=" einlesen */
        private final boolean parseEqChar()
        {
            // The bounds check guards charAt, so a string ending right after a key logs a missing
            // '=' instead of throwing.
            if ( indexInBounds() && longName.charAt( index ) == '=' ) {
                index += 1;
                skipWhitespace();
                return true;
            } else {
                log.error( "\"=\" erwartet an Position '" + index + "' in " + Utils.quotedString( longName ) );
                return false;
            }
        }

        /* "key='value'" ==> parseValue() ==> "value" */
        @CheckForNull
        private final String parseValue()
        {
            // A missing opening quote is logged by checkQuotChar and then again by the general
            // message below.
            if ( checkQuotChar( index, longName ) ) {

                final int begin = index + 1;
                // The value runs to the next single quote with no escaping, so it may hold spaces,
                // '=' or double quotes; for k='' begin equals end and the value is empty.
                final int end = findValueEnd( begin, longName );

                // Without a closing quote end equals the string length, so this check fails and
                // the entry is rejected.
                if ( checkQuotChar( end, longName ) ) {
                    // Stepping past the closing quote before skipping whitespace leaves the cursor
                    // on the next key.
                    index = end + 1;
                    skipWhitespace();
                    return longName.substring( begin, end );
                }
            }
            log.error( "Property-Wert erwartet an Position '" + index + "' in " + Utils.quotedString( longName ) );
            return null;
        }

        private final void skipWhitespace()
        {
            index = skipWhitespace( index, longName );
        }

        // ===============================================================================================================

        private static int findKeyEnd( final int begin, @Nonnull final String longName )
        {
            int index = begin;
            while ( indexInBounds( index, longName ) && isKeyChar( longName.charAt( index ) ) ) {
                index += 1;
            }
            return index;
        }

        private static boolean isKeyChar( final char ch )
        {
            // Keys end at whitespace, '=', a single quote or a double quote; any other character,
            // digits and punctuation included, may appear in a key.
            return !Character.isWhitespace( ch ) && ch != '=' && ch != '\'' && ch != '\"';
        }

        private static int findValueEnd( final int begin, final String longName )
        {
            int index = begin;
            while ( indexInBounds( index, longName ) && longName.charAt( index ) != '\'' ) {
                index += 1;
            }
            return index;
        }

        private static boolean checkQuotChar( final int index, final String longName )
        {
            // Bounds are tested before charAt, so an index at the end of the string is logged and
            // reported as false rather than throwing.
            if ( indexInBounds( index, longName ) && longName.charAt( index ) == '\'' ) {
                return true;
            } else {
                log.error( "\"'\" erwartet an Position '" + index + "' in " + Utils.quotedString( longName ) );
                return false;
            }
        }

        private static int skipWhitespace( final int begin, final String longName )
        {
            int index = begin;
            // Character.isWhitespace also matches tabs and line breaks, so these separate entries
            // just like spaces.
            while ( indexInBounds( index, longName ) && Character.isWhitespace( longName.charAt( index ) ) ) {
                index += 1;
            }
            return index;
        }

        private static boolean indexInBounds( final int index, final String longName )
        {
            // Only the upper bound is tested; every cursor here starts at zero or above and only
            // grows.
            return index < longName.length();
        }

    } // class LongNameParser

} // class VciLongNameProperties
