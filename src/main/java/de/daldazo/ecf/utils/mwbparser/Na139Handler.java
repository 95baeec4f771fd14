/*
 * Maps mw through a support table by linear interpolation between entries that sit 16 apart, then
 * applies constants chosen by na. For 139 the table value is scaled by nw/10 and multiplied by 10.
 * For 140 and every other na it is rounded and nw is subtracted. The outcome is stored as an int
 * result, and a table of fewer than 17 entries makes the method return -1 without setting a
 * result.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stützwertuafelwerte
 */
public class Na139Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na139Handler.class);

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset, int[] lookUpTable) {

        int ergLong;
        int drue1, drue2, drue3, drue4, drue5;
        int x1, y1, x2, y2;

        
        // Stützwerttabelle wurde nicht geladen
        if (17 > lookUpTable.length) {
            LOG.error("NA " + na + ": Stuetztabelle zu kurz");
            return -1;

        } else {

            switch (na) {
            case 139:
                drue1 = 1;
                drue2 = 0;
                drue3 = 10;
                drue4 = nw;
                drue5 = 0;
                setResultUnit("1/min");
                break;
            case 140:
                drue1 = 10;
                drue2 = 5;
                drue3 = 1;
                drue4 = 1;
                drue5 = nw;
                setResultUnit("°C");
                break;
            default:
                drue1 = 10;
                drue2 = 5;
                drue3 = 1;
                drue4 = 1;
                drue5 = nw;
                setResultUnit("%");
                break;
            }

            // For mw in 0..255 the segment index runs from 0 to 15 and its upper neighbour up to
            // 16, which is why the table needs at least 17 entries.
            int ix1 = mw >> 4;
            y1 = lookUpTable[ix1];

            x1 = ix1 << 4;
            x2 = (ix1 + 1) << 4;

            LOG.info("mw " + mw + "  x1 " + x1 + "  y1 " + y1 + "  x2 " + x2);

            // Messwert liegt exakt auf Stützstelle
            if (x1 == mw) {
                // On an exact support point no interpolation or rounding is needed, so only the
                // 139 case applies its nw/10 scaling here.
                ergLong = (na == 139) ? y1 * nw / 10 : y1;

            } else {

                y2 = lookUpTable[ix1 + 1];

                LOG.info("y2 " + y2);

                // Example for na 140 with mw 40, table[2] 50, table[3] 66 and nw 40: x1 is 32 and
                // x2 is 48. (50*16 + 8*16)*10 is 9280, divided by 16 plus 5 gives 585, divided by
                // 10 gives 58, and minus nw gives 18.
                ergLong = (y1 * (x2 - x1) + (mw - x1) * (y2 - y1)) * drue1 * drue4;

                LOG.info("e1 " + ergLong);

                ergLong = (ergLong / (x2 - x1) + drue2);

                LOG.info("e2 " + ergLong + "  nw " + nw);

                ergLong = ergLong / 10;

                LOG.info("e3 " + ergLong);
            }

            ergLong = ergLong - drue5;

            LOG.info("e4 " + ergLong);

            ergLong = ergLong * drue3;
            LOG.info("e5 " + ergLong);

            setResultInt(ergLong);
            setResultType(RESULT_IS_INT);

            if (LOG.isInfoEnabled()) {
                LOG.info("NA139-handler: " + getResultInt());
            }

        }

        return 0;

    }

}
