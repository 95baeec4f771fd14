/*
 * Reads mw as an 8-bit signed value, multiplies it by 0.0973 and sets unit m/s2. For example, mw
 * 0xFE becomes -2, giving -0.1946.
 */
package de.daldazo.ecf.utils.mwbparser;

public class Na84Handler extends NaHandler implements INaHandler {

    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {

        int ergLong = mw & 0x7f;

        if ((mw & 0x80) != 0) {
            ergLong = (~ergLong & 0x7f) + 1;
            ergLong *= -1;
        }

        double ergReal = ergLong * 0.0973;

        setResultReal(ergReal);
        setResultType(RESULT_IS_DOUBLE);
        setResultUnit("m/s2");

        return 0;

    }

}
