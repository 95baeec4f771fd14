/*
 * Turns nnw and mmw into a signed whole-number value and stores its magnitude as a double, with
 * the sign carried by the unit text.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na131Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na131Handler.class);

    public int execute(int na, int nnw, int mmw, byte[] valueBuffer, int offset) {

        int ergLong;

        // Integer arithmetic takes half the product, truncated, and then subtracts 30: nnw 2 and
        // mmw 20 give 20 - 30 = -10, which is reported as 10 with unit °v.OT. A result of zero
        // gets °n.OT.
        ergLong = nnw * mmw * 5 / 10 - 30;

        if (ergLong < 0) {
            setResultUnit("°v.OT");
            setResultReal(-ergLong);
        } else {
            setResultUnit("°n.OT");
            setResultReal(ergLong);
        }
        setResultType(RESULT_IS_DOUBLE);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA131-handler: " + getResultReal() + " " + getResultUnit());
        }

        return 0;
    }

}
