/*
 * Checks the rules of the MWB parser on four levels: whole evaluations through MwbParser and
 * MeasurementValues, text formulas through TextLookUp with and without a loaded FileParser table,
 * and the NA handlers, each called directly with NA, nw, mw and a byte buffer. A handler's result
 * is read back through its getters after execute, so each assertion belongs to the call just
 * before it. The helper evaluate joins value and unit into one string, so one assertion covers
 * both.
 */
package de.daldazo.ecf.utils.mwbparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.utils.measurementvalue.MeasurementValue;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules of the MWB parser that the measurement-value jobs rest on: the fallbacks of the
 * parser, the protocol rules of the display numbers, the text look-ups and the NA handlers.
 */
class MwbParserRulesTest
{
    /**
     * Three zero bytes for handlers that read only na, nw and mw; the array is shared by every
     * test, so none may write into it.
     */
    private static final byte[] NO_BUFFER = new byte[3];

    private static String evaluate(int na, int nw, int mw, byte[] buffer)
    {
        MeasurementValue value = new MeasurementValue();
        new MwbParser().calculatePhysicalValue(value, na, nw, mw, buffer, 0);
        // A null unit prints as "null" in this string, which the text index case below expects.
        return value.getEvaluatedMeasurementValue().getStringValue() + "|" + value.getUnit();
    }

    @Test
    void unknownDisplayNumbersAndFailingHandlersShowTheRawValues()
    {
        // beyond the table, and a display number without a formula; the NA is the unit here too
        assertEquals("020 010|200", evaluate(200, 10, 20, NO_BUFFER));
        // The raw text puts mw before nw, each as three decimal digits, and the NA in the unit is
        // padded the same way, so NA 3 gives 003.
        assertEquals("020 010|003", evaluate(3, 10, 20, NO_BUFFER));
        // NA 111 needs four bytes; its handler fails and the default handler gives the NA as unit
        assertEquals("001 000|111", evaluate(111, 0, 1, new byte[] { 0x6F, 0x00, 0x01 }));
    }

    @Test
    void displayNumbers63And95OnlyCountForTheirProtocols()
    {
        MeasurementValues values = new MeasurementValues();
        byte[] ascii = { 0x3F, 0x41, 0x42 };
        // 0x3F is display number 63; in protocol 1 the bytes 0x41 and 0x42 come out as the text
        // AB.
        assertEquals("AB", values.computeMeasurementValues(1, 1, ascii).get(0).getEvaluatedMeasurementValue().getStringValue());
        // in KWP2000 the block is not text: display number 0 shows the value byte in hex
        IMeasurementValue kwp2000 = values.computeMeasurementValues(3, 1, ascii).get(0);
        // The display number byte still reads 63 here, while the value is 0x42 written in hex.
        assertEquals("63:42", kwp2000.getDisplayNumberByte() + ":" + kwp2000.getEvaluatedMeasurementValue().getStringValue());
        // 0x5F is display number 95.
        List<IMeasurementValue> kwp1281 = values.computeMeasurementValues(1, 1, new byte[] { 0x5F, 0x02, 0x43, 0x44 });
        // The expected 43 is 0x43 in hex, not the letter C, so 95 does not make this block text in
        // protocol 1.
        assertEquals("43", kwp1281.get(0).getEvaluatedMeasurementValue().getStringValue());
    }

    @Test
    void textLookUpJoinsCharactersAndRejectsBadSyntax()
    {
        TextLookUp lookUp = new TextLookUp();
        FileParser noTable = new FileParser();
        // @2 and @3 take the second and third arguments, 0x41 and 0x05, so the two Char terms give
        // A and a blank.
        assertEquals(0, lookUp.lookUpText(noTable, "T Char(@2)Char(@3)", 0x41, 0x05));
        // a control character becomes a blank
        assertEquals("A ", lookUp.getResultString());
        // The expected codes are -2 for Char without parentheses, -4 for the index @22, -5 for the
        // index @4 and -7 for a formula with no term.
        assertEquals(-2, lookUp.lookUpText(noTable, "T Char@2", 0x41, 0x42));
        assertEquals(-4, lookUp.lookUpText(noTable, "T Char(@22)", 0x41, 0x42));
        assertEquals(-5, lookUp.lookUpText(noTable, "T Char(@4)", 0x41, 0x42));
        assertEquals(-7, lookUp.lookUpText(noTable, "T", 0x41, 0x42));
        // a text index without an entry adds nothing
        assertEquals("|null", evaluate(16, 0, 3, NO_BUFFER));
    }

    @Test
    void textLookUpKeepsTheTableTextBeforeACharacter()
    {
        FileParser table = new FileParser();
        // Loads the text table that the TabL term reads; noTable above skips this step.
        table.readIniFile();
        TextLookUp lookUp = new TextLookUp();
        // TabL(@2,@3) with 0 and 2 gives "ein", then Char(@3) turns 2, a control character, into
        // the trailing blank.
        assertEquals(0, lookUp.lookUpText(table, "T TabL(@2,@3)Char(@3)", 0, 2));
        assertEquals("ein ", lookUp.getResultString());
    }

    @Test
    void na108ShowsTheCounterUnsigned()
    {
        Na108Handler na108 = new Na108Handler();
        // The first byte, 0x6C, is the NA 108 itself, as in the other buffers; the status byte
        // 0x80 prints as 10000000.
        na108.execute(108, 0, 0, new byte[] { 0x6C, 0, (byte) 0x80, 0x0F, (byte) 0xFF, 0, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, 1, 0, (byte) 0x80, 0, 0, 0 }, 0);
        // The byte 1 after the mileage selects the counter: the last four bytes 80 00 00 00 make
        // 0x80000000, which a signed int would show as -2147483648.
        assertEquals("10000000 - - 0 - 1 2147483648", na108.getResultString());
    }

    @Test
    void signedHandlersReadTheTwosComplement()
    {
        Na67To69Handler na67 = new Na67To69Handler();
        // NA 0x43 is 67, inside this handler's range.
        na67.execute(0x43, 0x83, 0xFF, NO_BUFFER, 0);
        assertEquals(-2.5, na67.getResultReal(), 1e-9);
        // NA 0x47, that is 71, lies outside 67 to 69, and the handler returns -1.
        assertEquals(-1, na67.execute(0x47, 0, 0, NO_BUFFER, 0));
        Na81To85Handler na81 = new Na81To85Handler();
        // The word 0xFFFE, read as a 16-bit two's complement, is -2.
        na81.execute(0x53, 0xFF, 0xFE, NO_BUFFER, 0);
        assertEquals(-0.02, na81.getResultReal(), 1e-9);
        na81.execute(0x51, 0x01, 0x00, NO_BUFFER, 0);
        assertEquals(11.2, na81.getResultReal(), 1e-9);
        Na84Handler na84 = new Na84Handler();
        na84.execute(84, 0, 0x80, NO_BUFFER, 0);
        // 0x80 read as a signed byte is -128, and the expected value is that byte times 0.0973.
        assertEquals(-128 * 0.0973, na84.getResultReal(), 1e-9);
    }

    @Test
    void bitFieldHandlersSplitTheirBytes()
    {
        Na108Handler na108 = new Na108Handler();
        // status, priority 15 and frequency FF unknown, mileage FFFFFF unknown, then date and time
        na108.execute(108, 0, 0, new byte[] { 0x6C, 0, (byte) 0x80, 0x0F, (byte) 0xFF, 0, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, 0, 0x00, 0x61, (byte) 0xC2, (byte) 0x91, 0x5E }, 0);
        // With 0 where the counter test has 1, the last bytes give a date and time instead of a
        // counter.
        assertEquals("10000000 - - 0 - 0 01.07.24 09:05:30", na108.getResultString());
        Na110Handler na110 = new Na110Handler();
        na110.execute(110, 0, 0, new byte[] { 0x6E, 0x01, (byte) 0x81, (byte) 0xC8, (byte) 0xF6, 0x12, 0x67 }, 0);
        // The last two bytes, 0x1267, are the 4711.
        assertEquals("12345 123 4711", na110.getResultString());
        Na127Handler na127 = new Na127Handler();
        na127.execute(127, 0x0B, 0x98, NO_BUFFER, 0);
        // 0x0B98 is 2968 = 1·2048 + 7·128 + 24, so the expected date fits five bits of day, four
        // of month and seven of year, counted from the top.
        assertEquals("01.07.2024", na127.getResultString());
        Na160Handler na160 = new Na160Handler();
        na160.execute(160, 2, 0, new byte[] { (byte) 0xA0, 2, 0x01, 0x2C, (byte) 0x92, 0x41 }, 0);
        assertEquals("-120.0 kV", na160.getResultReal() + " " + na160.getResultUnit());
        Na161Handler na161 = new Na161Handler();
        na161.execute(161, 0x05, 0x80, NO_BUFFER, 0);
        // NA 161 writes nw and mw each as eight binary digits.
        assertEquals("00000101 10000000", na161.getResultString());
        na161.execute(0xA2, 0x0F, 0x05, NO_BUFFER, 0);
        // NA 0xA2, that is 162, goes through the same handler; the result fits 0x0F as a mask of
        // the bits of 0x05 that show, with a blank for each hidden bit.
        assertEquals("    0101", na161.getResultString());
    }

    @Test
    void tableHandlersReadTheParameterTable()
    {
        int[] table = new int[17];
        for (int i = 0; i < table.length; i++)
        {
            // The support points are 10·i, and the cases below place entry i at mw 16·i, so the 17
            // entries reach 256.
            table[i] = 10 * i;
        }
        Na139Handler na139 = new Na139Handler();
        // between the support points 20 (at 32) and 30 (at 48), minus nw 5
        na139.execute(142, 5, 40, NO_BUFFER, 0, table);
        // 40 is halfway from 32 to 48, so the curve gives 25, and subtracting nw 5 gives 20.
        assertEquals("20 %", na139.getResultInt() + " " + na139.getResultUnit());
        na139.execute(142, 5, 48, NO_BUFFER, 0, table);
        // At 48 the support point 30 is hit exactly, and subtracting 5 gives 25.
        assertEquals(25, na139.getResultInt());
        // With NA 139 and a table of only 16 entries, execute returns -1.
        assertEquals(-1, na139.execute(139, 5, 48, NO_BUFFER, 0, new int[16]));
        Na141Handler na141 = new Na141Handler();
        int[] texts = { 'A', 'B', 3, 'C', 'D', 3 };
        // The value 3 ends each text, so mw 1 selects the second text, CD.
        na141.execute(141, 0, 1, NO_BUFFER, 0, texts);
        assertEquals("CD", na141.getResultString());
        na141.execute(141, 0, 2, NO_BUFFER, 0, texts);
        // mw 2 points past the last text and gives the empty string.
        assertEquals("", na141.getResultString());
    }
}
