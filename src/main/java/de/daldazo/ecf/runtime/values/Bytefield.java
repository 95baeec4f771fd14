package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ByteArrayBased;

/**
 * Objekte dieser Klasse enthalten Byte-basierte Daten beliebiger Länge.
 *<p>
 * Zeichenketten-Repräsentationen setzen sich folgendermaßen zusammen:
 * <pre>
 * Ein Byte wird als Hexadezimalzahl mit zwei Hex-Stellen dargestellt (z.B. "FF").
 * Bytes können optional durch ein einzelnes Leerzeichen oder Komma voneinander getrennt werden.
 * Führende und abschließende Leerzeichen werden ignoriert:
 * "0000"      = { 0x00, 0x00 }
 * "01 02"     = { 0x01, 0x02 }
 * " 0A,FF  "  = { 0x0A, 0xFF }
 * "10,  "     = { 0x10 }
 * " "         = { }
 * "    "      = { }
 * ""          = { }
 * </pre>
 */
public class Bytefield extends ByteArrayBased<Bytefield> implements Comparable<Bytefield> {

    /** Instanz dieser Klasse, die keine Daten (leere Byte-Arrays) enthält. */
    private static final Bytefield EMPTY = new Bytefield(new byte[0], 0);


    private Bytefield(byte[] value, int size) {
        super(value, size);
    }


    private Bytefield(byte firstByte, byte[] moreBytes) {
        super(firstByte, moreBytes);
    }


    // Factories


    /**
     * Erzeugt eine neue Instanz dieser Klasse, die den komplette Inhalt (alle Bytes) des gelieferten
     * Parameters als Daten enthält.
     *
     * @param value zu enthaltende Daten
     *
     * @return neue Instanz dieser Klasse
     */
    public static Bytefield of(byte[] value) {
        // Null and zero-length arrays share the single EMPTY instance instead of allocating a new
        // object.
        if ((value == null) || (value.length == 0)) {
            return EMPTY;
        }
        return new Bytefield(value, value.length);
    }


    /**
     * Erzeugt eine neue Instanz dieser Klasse, die {@code size} Bytes aus {@code value} enthält.
     * <p>
     * Wenn {@code size} 0 ist, wird {@link Bytefield#EMPTY} zurückgegeben.
     *
     * @param value zu enthaltende Daten
     * @param size Anzahl der zu verwendenden Bytes. Muss kleiner oder gleich {@code value.length}
     *     und größer oder gleich 0 sein.
     *
     * @return neue Instanz dieser Klasse
     *
     * @shall throw {@link IllegalArgumentException}, wenn:
     * <ul>
     *   <li>size &gt; {@code value.length}
     *   <li>size &lt; 0
     *   <li>(size != 0) && (value == null)
     * </ul>
     */
    public static Bytefield of(byte[] value, int size) {
        // Size zero is checked first, so of(null, 0) returns EMPTY without further checks. A
        // negative size with a null array is reported as value==null, not as a negative length.
        if (size == 0) {
            return EMPTY;
        }
        if (value == null) {
            throw new IllegalArgumentException("Bytefield mit size==" + size +
                    " kann nicht ohne Daten erstellt werden: value==null");
        }
        if (size > value.length) {
            throw new IllegalArgumentException("Bytefield kann nicht größer sein als die zur " +
                    "Verfügung gestellten Daten: value.length==" + value.length + ", size==" + size);
        }
        if (size < 0) {
            throw new IllegalArgumentException("Bytefield kann nicht mit negativer Länge erstellt " +
                    "werden: size==" + size);
        }

        return new Bytefield(value, size);
    }


    /**
     * Erzeugt ein neues Bytefield, das die übergebenen Bytes enthält.
     *
     * @param firstByte das erste Byte
     * @param moreBytes die restlichen Bytes (kann leer sein)
     * @return neue {@link Bytefield}-Instanz mit den übergebenen Bytes
     */
    public static Bytefield of(byte firstByte, byte... moreBytes) {
        // Always creates a new instance and never returns EMPTY, even when moreBytes is empty.
        return new Bytefield(firstByte, moreBytes);
    }


    /**
     * Erzeugt ein neues Bytefield aus der übergebenen Zeichenkette.
     * <p>
     * Wenn falsches Format vorliegt, wird eine {@link IllegalArgumentException} geworfen.
     *
     * @param valueString Zeichenkette im in der Klassenbeschreibung dokumentierten Format
     * @return neue {@link Bytefield}-Instanz mit den Bytes aus der Zeichenkette
     */
    public static Bytefield valueOf(String valueString) {
        // A null string yields EMPTY rather than an exception. Trimming here means parse never
        // sees leading or trailing blanks.
        if (valueString == null) {
            return EMPTY;
        }
        return parse(valueString.trim());
    }


    private static Bytefield parse(String value) {
        if (value.isEmpty()) {
            return EMPTY;
        }

        final int valueLength = value.length();
        // Every byte takes at least two characters and separators are optional, so n bytes need at
        // least 2n characters and length/2 slots always suffice. Example: "01 02" has length 5,
        // which gives 2 slots.
        byte[] buffer = new byte[valueLength / 2];

        int size = 0;
        int index = 0;

        // parseByte guarantees index+2 <= length, and skipSeparator advances at most one existing
        // character, so index reaches valueLength exactly and never passes it.
        while (index != valueLength) {
            // The right-hand side is evaluated before the array store. An odd trailing character,
            // as in "012", therefore fails in parseByte as too short and never as an index error.
            buffer[size] = parseByte(index, value);
            size++;
            // Ein Byte besteht aus zwei Zeichen, also erhöhen wir um 2 ..
            // .. dann überspringen wir ein folgendes Leerzeichen oder Komma
            index = skipSeparator(index + 2, value);
        }

        // With separators only part of the buffer is filled, and size limits the result to the
        // written slots.
        return Bytefield.of(buffer, size);
    }


    private static byte parseByte(int index, String value) {
        if (value.length() < (index + 2)) {
            throw new IllegalArgumentException( "String \"" + value + "\" kann nicht als 'Bytefield' gelesen werden - Fehler bei Index " + index + ": Eingabe zu kurz");
        }
        int high = Character.digit(value.charAt(index), 16);
        if (high == -1) {
            throw new IllegalArgumentException("String \"" + value + "\" kann nicht als 'Bytefield' gelesen werden - Fehler bei Index " + index + " (\'" + value.charAt(index) + "\'): \"" + value.subSequence(index, index+2) + "\" ist kein gültiges Byte");
        }
        int low = Character.digit(value.charAt(index + 1), 16);
        if (low ==  -1) {
            throw new IllegalArgumentException("String \"" + value + "\" kann nicht als 'Bytefield' gelesen werden - Fehler bei Index " + (index + 1) + " (\'" + value.charAt(index + 1) + "\'): \"" + value.subSequence(index, index + 2) + "\" ist kein gültiges Byte");
        }

        // Example: "A5" gives high 10 and low 5, and (10 << 4) + 5 = 165, which the cast stores as
        // the signed byte -91.
        return (byte)((high << 4) + low);
    }


    /**
     * @param index Index der Cursorposition
     * @param value zu durchlaufender String
     * @return angepasster Index, so dass die Cursorposition auf dem nächsten Hex-Zeichen liegt
     */
    private static int skipSeparator(int index, String value) {
        // Only one space or comma is consumed, so in "01  02" the second space reaches parseByte
        // and is rejected. A trailing comma, as in "10,", moves index to the length and ends the
        // loop.
        if (index < value.length()) {
            switch (value.charAt(index)) {
                case ' ' : case ',' :
                    return index + 1;
                default :
                    return index;
            }
        }

        return index;
    }


    /**
     * Liefert das Byte an der Position {@code index}.
     */
    public final byte get(int index) {
        return super.getByte(index);
    }


    // Conversions

    /**
     * Liefert die Daten dieses Bytefields als Zeichenkette in Hex-Darstellung.
     * Die Bytes werden ohne Trennzeichen direkt hintereinander ausgegeben.
     * <p>
     * Für eine ausführliche Darstellung siehe {@link #toReadableString()}.
     *
     * @return {@link String} in Hex-Darstellung (ohne Trennzeichen)
     * @shall jedes Byte wird als Hexadezimalzahl dargestellt (z.B. "FF")
     * @shall  valueOf(toString()) erzeugt wieder dieses Bytefield.
     *
     * @see #toReadableString()
     * @see #valueOf(String)
     */
    @Override
    public final String toString() {
        // Es sind keine Trennzeichen nötig, wir setzen daher alles direkt aneinander.
        return this.toString("", "", "");
    }


    /**
     * Liefert die Daten dieses Bytefields als Zeichenkette in Hex-Darstellung.
     * Die Bytes werden durch ein Leerzeichen getrennt.
     *
     * Mit {@link #toString(String, String, String)} kann man extra Zeichen vor/nach der Repräsentation
     * hinzufügen oder das Trennzeichen zwischen den Bytes ändern.
     *
     * @see #toString(String, String, String)
     * @return {@link String} in Hex-Darstellung (mit Leerzeichen zwischen den Bytes)
     */
    public final String toReadableString() {
        // Die Bytes werden nun durch ein Whitespace getrennt
        return this.toString("", " ", "");
    }

    /**
     * Liefert alle Bytes des Bytefields in folgendem Format:
     * {@code start<data>end}, wobei die Bytes in {@code <data>} durch {@code byteSeparator} getrennt sind.
     *
     * @param start Zeichenkette am Anfang des Ergebnisses
     * @param byteSeparator Welcher String soll zwischen die Bytes gesetzt werden
     * @param end Ans Ende des Strings gesetzte Zeichenkette
     * @return Alle Bytes in der Form {@code start<data>end}
     */
    public final String toString(String start, String byteSeparator, String end){
        // Kapazität vorab berechnen: zwei Zeichen je Byte plus Marker und Trennzeichen
        StringBuilder sb = new StringBuilder( (value.length * 2)
                + start.length()
                + end.length()
                + Math.max(value.length - 1, 0) * byteSeparator.length());

        // The capacity above is exact. For three bytes with separator ", " and markers "[" and "]"
        // it is 6 + 1 + 1 + 2*2 = 12. Math.max keeps the separator term at 0 for an empty field.
        sb.append(start);

        // Danach schreiben wir alle Bytes des Bytefields hintereinander und getrennt durch byteSeparator
        boolean first=true;

        for(byte b : value){

            if(first){
                first=false;
            } else {
                sb.append(byteSeparator);
            }
            // %02X prints a negative byte as its unsigned value, so (byte)-1 becomes "FF". Every
            // byte is two upper-case digits, which valueOf reads back.
            sb.append(String.format("%02X", b));
        }

        sb.append(end);
        return sb.toString();
    }



    /**
     * Diese Methode implementiert {@link Comparable#compareTo(Object)}.
     * Dabei werden zunächst die Längen der Byte-Arrays verglichen und, wenn diese gleich sind, die
     * Werte, mit der üblichen lexikalischen Ordnung.
     */
    @Override
    public int compareTo(Bytefield other) {
        final byte[] thisBF = this.value;
        final byte[] otherBF = other.value;

        // Length decides first, so a shorter field always sorts before a longer one regardless of
        // content, e.g. {FF} before {00 00}. A null other throws NullPointerException when its
        // array is read.
        if (thisBF.length < otherBF.length) {
            return -1;
        }

        if (thisBF.length > otherBF.length) {
            return 1;
        }

        return compareTo(thisBF, otherBF);
    }

    /**
     * Both arrays must have the same length, because otherBF is indexed with the bounds of thisBF.
     */
    private static int compareTo(byte[] thisBF, byte[] otherBF) {
        // Wir können durch thisBF.length iterieren, da length laut Vorbedingung gleich ist.
        for (int idx = 0; idx != thisBF.length; idx++) {
            // Bytes werden vorzeichenlos verglichen (Maskierung mit 0xFF)
            final int cmp = Integer.compare((int)thisBF[idx] & 0xFF, (int)otherBF[idx] & 0xFF);

            // Because of the masking, 0x80 (128) sorts above 0x7F (127). A signed compare would
            // treat it as -128.
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }
}
