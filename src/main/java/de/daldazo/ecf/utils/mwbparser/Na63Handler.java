/*
 * Reads a variable-length text that follows the byte at offset and stores it as the string result
 * with an empty unit.
 */
package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ASCII-Ausgabe (Variabler Text)
 */
public class Na63Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na63Handler.class);

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {

        String ergString = "";
        // The length comes from the buffer remaining after offset minus one, capped at 40.
        int chars2Display = valueBuffer.length - offset - 1;
        chars2Display = Math.min(40, chars2Display);

        // Copying starts at offset+1 and runs to the end of the buffer unless the 40 cap applies.
        // For example, length 10 and offset 2 copy bytes 3 to 9.
        byte[] resultStringBytes = FrameworkUtils.datacopy(valueBuffer, offset + 1, chars2Display);
        // new String(byte[]) decodes the bytes with the platform default charset.
        ergString = new String(resultStringBytes);
        setResultString(ergString);
        setResultUnit("");
        setResultType(RESULT_IS_STRING);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA63-handler: " + getResultString());
        }

        return 0;

    }

}
