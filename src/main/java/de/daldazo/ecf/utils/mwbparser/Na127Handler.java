/*
 * Unpacks a date packed across nw and mw into a DD.MM.YYYY string result with an empty unit, and
 * always returns 0.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na127Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na127Handler.class);
    
    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {

        String ergString = "";

        int ergLong = (nw>>3) & 0x1f; // Tag

        ergString = String.format("%02d.", ergLong);

        // The month spans both bytes: the low three bits of nw give its upper bits and bit 7 of mw
        // gives its lowest bit. So nw ending in binary 001 with mw bit 7 set gives month 3.
        ergLong = ((nw*256 + (mw &0xff))>> 7) & 0xf; // Monat

        String tmp = String.format("%02d.", ergLong);

        ergString = ergString + tmp;

        ergLong = (mw & 0x7f) + 2000; // Jahr

        tmp = String.format("%04d", ergLong);

        ergString = ergString + tmp;

        setResultString(ergString);
        setResultUnit("");
        setResultType(RESULT_IS_STRING);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA127-handler: " + getResultString());
        }

        return 0;
    }
}
