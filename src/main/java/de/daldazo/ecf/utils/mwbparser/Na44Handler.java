/*
 * Joins nw and mw into two colon-separated fields, padding each with a leading zero below 10, and
 * stores the text with unit h. For example, nw 3 and mw 45 give 03:45, while values of 100 or more
 * print in full.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na44Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na44Handler.class);

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {

        String ergString;

        if (nw < 10)
            ergString = "0" + nw;
        else
            ergString = "" + nw;

        if (mw < 10)
            ergString += ":0" + mw;
        else
            ergString += ":" + mw;

        setResultString(ergString);
        setResultUnit("h");
        setResultType(RESULT_IS_STRING);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA44-handler: " + getResultString());
        }

        return 0;

    }

}
