/*
 * Converts a 10-bit magnitude, built from the low two bits of nw and all of mw, with bit 7 of nw
 * as the sign, into a double. It multiplies by a factor chosen by na, which also sets the unit.
 * Any other na logs an error, clears the unit and returns -1.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na67To69Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na67To69Handler.class);

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {

        int ergLong;
        double drue = 0.0;

        switch (na) {
        case 0x43:
            drue = 2.5;
            setResultUnit("°");
            break;

        case 0x44:
            drue = 0.1358;
            setResultUnit("°/s");
            break;

        case 0x45:
            drue = 0.3255;
            setResultUnit("bar");
            break;

        case 0x46:
            drue = 0.192;
            setResultUnit("m/s2");
            break;

        case 0xA6:
            drue = 2.5;
            setResultUnit("°/s");
            break;

        default:
            LOG.error("NA67To69-Handler, ungueltige Normanzeigenummer: " + na);
            setResultUnit("");
            return -1;
        }

        ergLong = ((nw & 0x3) << 8) | (mw & 0xff);

        if ((nw & 0x80) != 0) {
            // A negative value takes the 10-bit two's complement: nw 0x83 and mw 0xFF give 0x3FF,
            // which becomes 1 and then -1, so na 0x43 yields -2.5.
            ergLong = (~ergLong & 0x3ff) + 1;
            ergLong *= -1;
        }

        setResultReal(ergLong * drue);
        setResultType(RESULT_IS_DOUBLE);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA67To69-handler: " + getResultReal());
        }

        return 0;

    }

}
