/*
 * Selects the mw-th text, counting from zero, from a table of character codes whose entries each
 * end with the value 3. It stores that text as the string result with an empty unit, and the
 * result stays empty when there are fewer terminators than that.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na141Handler extends NaHandler implements INaHandler {

    private static final Log LOG = LogFactory.getLog(Na141Handler.class);

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset, int[] lookUpTable) {

        String ergString = "";
        int stringStart = 0;
        int stringEnde = 0;
        String myString = "";
        int ergLong = 0;

        // Tabellenwerte in Zeichen umwandeln
        for (int itmp = 0; itmp < lookUpTable.length; itmp++) {

            // Every code is appended, terminators included, so positions in myString match table
            // indices and substring can cut a segment out directly. For example, codes A,B,3,C,D,3
            // with mw 1 give start 3, end 5 and CD.
            myString = myString.concat(Character.toString((char) lookUpTable[itmp]));
            // Auf 03 prüfen
            if (lookUpTable[itmp] == 3) {

                stringEnde = itmp;

                // gefunden String extrahieren
                if (ergLong == mw) {
                    ergString = myString.substring(stringStart, stringEnde);
                    break;
                }

                // vor neuen Fehler
                stringStart = stringEnde + 1;
                ergLong++;
            }

        }

        setResultString(ergString);
        setResultUnit("");
        setResultType(RESULT_IS_STRING);

        if (LOG.isInfoEnabled()) {
            LOG.info("NA141-handler: " + getResultString());
        }

        return 0;
    }

}
