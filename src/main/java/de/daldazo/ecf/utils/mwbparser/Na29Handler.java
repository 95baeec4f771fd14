/*
 * Compares mw with nw and stores 272 as the int result when mw is at least nw, otherwise 271, with
 * an empty unit. For example, nw 10 and mw 10 give 272.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na29Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na29Handler.class);

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {

        int ergLong;
        String unit = "";

        if (mw >= nw)
            ergLong = 272;
        else
            ergLong = 271;

        setResultInt(ergLong);
        setResultUnit(unit);
        setResultType(RESULT_IS_INT);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA29-handler: " + getResultInt());
        }

        return 0;

    }

}
