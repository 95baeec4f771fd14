/*
 * Renders bit patterns as strings of 0 and 1, most significant bit first. For na 161 it shows the
 * eight bits of nnw, a space, then the eight bits of mmw. For any other na it shows only the bits
 * of nnw AND mmw, and positions where nnw is clear become spaces, so nnw acts as a mask.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na161Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na161Handler.class);

    public int execute(int na, int nnw, int mmw, byte[] valueBuffer, int offset) {

        int ergLong;

        int nw = nnw;
        int mw = mmw;

        // Example for an na other than 161: nnw 0xF0 and mmw 0xA5 give mw 0xA0 and the string 1010
        // followed by four spaces.
        if (na != 161) {
            nw = -1;
            mw = nnw & mmw;
        }

        String tmpbuff = "";
        String ergString = "";

        if (nw >= 0) {

            for (int lValue = 7; lValue >= 0; lValue--) {

                ergLong = (nw >> lValue) & 0x01;

                if (ergLong == 1)
                    tmpbuff = "1";
                else
                    tmpbuff = "0";

                ergString += tmpbuff;

            }

            tmpbuff = " ";
            ergString += " ";
        }

        tmpbuff = "";
        for (int lValue = 7; lValue >= 0; lValue--) {

            ergLong = (mw >> lValue) & 0x01;

            if (ergLong == 1)
                tmpbuff = "1";
            else if ((((nnw >> lValue) & 0x01) == 0) && (nw < 0))
                tmpbuff = " ";
            else
                tmpbuff = "0";

            ergString += tmpbuff;

        }

        setResultString(ergString);
        setResultUnit("");
        setResultType(RESULT_IS_STRING);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA161-handler: " + getResultString());
        }

        return 0;

    }

}
