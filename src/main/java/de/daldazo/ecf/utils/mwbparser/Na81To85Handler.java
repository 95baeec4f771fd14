/*
 * Converts a 15-bit magnitude, built from the low seven bits of nw and all of mw, with bit 7 of nw
 * as the sign, into a double. It multiplies by a factor chosen by na, which also sets the unit.
 * Other na values, 0x54 among them, log an error and return -1, leaving the unit as it was.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na81To85Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na81To85Handler.class);

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {

        int ergLong;
        double drue = 0.0;
        int maske = 0x7fff;

        switch (na) {
        case 0x51:
            drue = 0.04375;
            setResultUnit("°");
            break;

        case 0x52:
            drue = 0.00981;
            setResultUnit("m/s2");
            break;

        case 0x53:
            drue = 0.01;
            setResultUnit("bar");
            break;

        case 0x55:
            drue = 0.002865;
            setResultUnit("°/s");
            break;

        case 0x9D:
            drue = 1.0;
            setResultUnit("cm");
            break;

        default:
            LOG.error("NA81To85-Handler, ungueltige Normanzeigenummer: " + na);
            return -1;
        }

        ergLong = ((nw & 0x7f) << 8) | (mw & 0xff);

        if ((nw & 0x80) != 0) {
            // Example: nw 0xFF and mw 0xFE give 0x7FFE, whose complement within maske is 1, plus 1
            // gives 2, so na 0x53 yields -0.02.
            ergLong = (~ergLong & maske) + 1;
            ergLong *= -1;
        }

        setResultReal(ergLong * drue);
        setResultType(RESULT_IS_DOUBLE);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA81_85-handler: " + getResultReal());
        }

        return 0;

    }

}
