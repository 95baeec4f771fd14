/*
 * Joins nw and mw into two colon-separated fields, padding each with a leading zero when it is
 * below ten, and stores the text with unit " Uhr". For example, nw 9 and mw 5 give 09:05.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na163Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na163Handler.class);

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {

        String ergString;

        if (nw < 0x0a)
            ergString = "0";
        else
            ergString = "";

        // Values of 100 or more are printed in full, not cut to two digits.
        ergString += nw;

        if (mw < 0x0a)
            ergString += ":0";
        else
            ergString += ":";

        ergString += mw;

        setResultString(ergString);
        setResultUnit(" Uhr");
        setResultType(RESULT_IS_STRING);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA163-handler: " + getResultString());
        }

        return 0;

    }

}
