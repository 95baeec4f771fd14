/*
 * Decodes a scaled measurement from the four bytes at offset+2 to offset+5 of valueBuffer into a
 * double result with a composed unit. Bytes 2 and 3 give a 16-bit magnitude, which is multiplied
 * by nNw and by a factor nibble from byte 4. The top bit of byte 4 negates the value, and its bits
 * 4 to 6 count the decimal shifts. Byte 5 holds a unit prefix in its top two bits and a unit code
 * in its low six bits. The method always returns 0.
 */
package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na160Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na160Handler.class);

    public int execute(int na, int nNw, int mw, byte[] valueBuffer, int offset) {

        int lValue;
        int nw;

        nw = nNw;
        // Byte offset+2 is the high byte and offset+3 the low byte, so 0x01 and 0x2C give 300.
        lValue = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 2)) * 256
                + FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 3));

        lValue *= nw;

        // From here on nw holds byte offset+4 and later byte offset+5, so the nNw factor has to be
        // applied before this line.
        nw = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 4));

        // A low nibble of zero makes the whole value zero.
        lValue *= nw & 0xF;

        // The sign is applied to lValue itself because the 0x23 unit case later reads that sign.
        if ((nw & 0x80) != 0) {
            lValue *= -1;
        }

        // Bits 4 to 6 give 0 to 7 decimal shifts. For example, lValue 300 with byte 4 equal to
        // 0x21 has factor 1 and two shifts, giving about 3.0.
        nw = (byte) ((nw & 0x70) >> 4);

        double ergReal = lValue;

        for (; nw > 0; nw--) {
            ergReal *= 0.1;
        }

        int ergLong;
        String ergString;

        nw = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 5));
        // The top two bits select k, m or µ for 1, 2 or 3, and 0 means no prefix. So byte 0x43
        // gives k followed by unit 3, which is A, making kA.
        ergLong = nw >> 6;
        switch (ergLong) {
            case 0x01:
                ergString = "k";
                break;

            case 0x02:
                ergString = "m";
                break;

            case 0x03:
                ergString = "µ";
                break;

            default:
                ergString = "";
                break;
        }

        ergLong = nw & 0x3f;
        // Unit codes outside 0x01 to 0x2a add nothing, so the unit may be only the prefix or
        // empty.
        switch (ergLong) {

            case 0x01:
                ergString += "V";
                break;

            case 0x02:
                ergString += "Vss";
                break;

            case 0x03:
                ergString += "A";
                break;

            case 0x04:
                ergString += "Ah";
                break;

            case 0x05:
                ergString += "Ohm";
                break;

            case 0x06:
                ergString += "W";
                break;

            case 0x07:
                ergString += "W/m2";
                break;

            case 0x08:
                ergString += "W/cm2";
                break;

            case 0x09:
                ergString += "Wh";
                break;

            case 0x0a:
                ergString += "Ws";
                break;

            case 0x0b:
                ergString += "m";
                break;

            case 0x0c:
                ergString += "m/s";
                break;

            case 0x0d:
                ergString += "m/s2";
                break;

            case 0x0e:
                ergString += "cm";
                break;

            case 0x0f:
                ergString += "km/h";
                break;

            case 0x10:
                ergString += "l";
                break;

            case 0x11:
                ergString += "l/100";
                break;

            case 0x12:
                ergString += "l/mm";
                break;

            case 0x13:
                ergString += "l/h";
                break;

            case 0x14:
                ergString += "l/km";
                break;

            case 0x15:
                ergString += "s";
                break;

            case 0x16:
                ergString += "h";
                break;

            case 0x17:
                ergString += "Mon";
                break;

            case 0x18:
                ergString += "g";
                break;

            case 0x19:
                ergString += "g/s";
                break;

            case 0x1a:
                ergString += "mg/h";
                break;

            case 0x1b:
                ergString += "Nm";
                break;

            case 0x1c:
                ergString += "N";
                break;

            case 0x1d:
                ergString += "bar";
                break;

            case 0x1e:
                ergString += "°";
                break;

            case 0x1f:
                ergString += "<°";
                break;

            case 0x20:
                ergString += "°C";
                break;

            case 0x21:
                ergString += "°F";
                break;

            case 0x22:
                ergString += "°/s";
                break;

            case 0x23:
                // The direction text follows the sign of lValue, including the sign bit from byte
                // 4, and zero gets the n. OT text.
                if (lValue < 0) {
                    ergString += "° v. OT";
                } else {
                    ergString += "° n. OT";
                }
                break;

            case 0x24:
                ergString += "U/min";
                break;

            case 0x25:
                ergString += "%";
                break;

            case 0x26:
                // Codes 0x26 and 0x27 both produce KW.
                ergString += "KW";
                break;

            case 0x27:
                ergString += "KW";
                break;

            case 0x28:
                ergString += "1/s";
                break;

            case 0x29:
                ergString += "Imp";
                break;

            case 0x2a:
                ergString += "dB";
                break;

            default:
                ergString += "";
                break;
        }

        // The prefix and unit go into the unit field and the number into resultReal, and the
        // result is marked as a double.
        setResultUnit(ergString);
        setResultType(RESULT_IS_DOUBLE);
        setResultReal(ergReal);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA160-handler: " + getResultString());
        }

        return 0;

    }
}
