/*
 * Reads a text whose length is given by nw, capped at 40 bytes, starting two bytes after offset.
 * It stores the text as the string result with an empty unit.
 */
package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ASCII-Ausgabe (Variabler Text)
 *
 */
public class Na95Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na95Handler.class);

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {

        String ergString = "";
        int len = Math.min(40, nw);
        byte[] ergBytes = FrameworkUtils.datacopy(valueBuffer, offset + 2, len);
        // The bytes are decoded with the platform default charset. For example, nw 12 copies bytes
        // offset+2 to offset+13.
        ergString = new String(ergBytes);

        setResultString(ergString);
        setResultUnit("");
        setResultType(RESULT_IS_STRING);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA95-handler: " + getResultString());
        }

        return 0;

    }

}
