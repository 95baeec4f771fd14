/*
 * Shows mw as a percentage string: values 101 to 200 are reduced by 100, 255 becomes XXX, and any
 * other value is printed as it is.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na164Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na164Handler.class);

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {

        String tmpbuff = "";
        String ergString = "";
        int mmw = mw;

        if (mw > 100 && mw <= 200)
            mmw -= 100;

        // Example: 150 gives 50, while 100 and 201 stay unchanged because they fall outside the
        // range.
        tmpbuff = Integer.toString(mmw);

        if (mw == 255)
            tmpbuff = "XXX";

        ergString += tmpbuff;

        setResultString(ergString);
        setResultUnit("%");
        setResultType(RESULT_IS_STRING);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA164-handler: " + getResultString());
        }

        return 0;

    }

}
