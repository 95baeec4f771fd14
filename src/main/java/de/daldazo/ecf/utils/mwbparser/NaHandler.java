package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base handler holding the result. Types in use: 0 integer, 1 real, 2 string. Fields are never
 * reset, so values not set by a call persist.
 */
public class NaHandler implements INaHandler {
    private static final Log LOG = LogFactory.getLog(NaHandler.class);

    private double resultReal = 0.0;
    private int resultInt = 0;
    private String resultString = "";
    private String resultUnit = "";
    private int resultType = 0;

    /**
     * Drops the table and delegates, so handlers overriding only the five-argument form also serve
     * table-based calls.
     */
    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset, int[] lookUpTable) {
        return this.execute(na, nw, mw, valueBuffer, offset);
    }

    // default handling: shows the raw values as string
    // subclasses can populate the resultReal, resultInt, resultString
    public int execute(int na, int nw, int mw, byte[] valueBuffer, int offset) {
        String ergString;
        String ergUnit;

        int rc = checkInput(na, nw, mw, valueBuffer, offset);
        // Only out-of-range values (-3, -4) give "???". A null buffer or a bad offset still prints
        // raw values.
        if (rc < -2) {
            // message: strange measurement value
            LOG.warn("Merkwuerdiger Messwert: NA " + na + " NW " + nw + " MW " + mw);
            ergString = "??? ???";
            ergUnit = "???";
        } else {
            // mw comes before nw. Example: na=5, nw=12, mw=200 gives "200 012" with unit "005".
            ergString = String.format("%03d %03d", mw, nw); // numeric values not resulting any valid NA
            ergUnit = String.format("%03d", na);
        }
        resultString = ergString;
        resultUnit = ergUnit;
        resultType = RESULT_IS_STRING;

        if (LOG.isInfoEnabled()) {
            LOG.info("NA-Default-Handler: " + resultString);
        }

        return 0;
    }

    /**
     * Accessor methods
     */
    // units are always returned as string like: "Sek", "mA" etc.
    public String getResultUnit() {
        return resultUnit;
    }

    public double getResultReal() {
        return resultReal;
    }

    public int getResultInt() {
        return resultInt;
    }

    public String getResultString() {
        return resultString;
    }

    public int getResultType() {
        return this.resultType;
    }

    // methods which have to be available to subclasses
    protected void setResultReal(double resultReal) {
        this.resultReal = resultReal;
    }

    protected void setResultInt(int resultInt) {
        this.resultInt = resultInt;
    }

    protected void setResultString(String resultString) {
        this.resultString = resultString;
    }

    protected void setResultUnit(String resultUnit) {
        this.resultUnit = resultUnit;
    }

    protected void setResultType(int resultType) {
        this.resultType = resultType;
    }

    /**
     * checks input values
     * 
     * @param na
     *            value range from 0 to 255
     * @param nw
     *            value range from 0 to 255
     * @param mw
     *            value range from 0 to 255
     * @param valueBuffer
     *            cannot be null
     * @param offset
     *            has to point into valueBuffer
     * @return 0 ok -1 offset out of range -2 valueBuffer is null -3 negative input values -4 input values above 255
     */
    protected final int checkInput(int na, int nw, int mw, byte[] valueBuffer, int offset) {
        int rc = 0;
        if (na > 0xff || nw > 0xff || mw > 0xff) {
            rc = -4;
        }

        // Checked after the upper bound, so a negative value reports -3 even when another value
        // exceeds 255.
        if (na < 0 || nw < 0 || mw < 0) {
            rc = -3;
        }

        // Buffer problems take precedence over value range codes, and a null buffer is caught
        // before the offset check.
        if (valueBuffer == null) {
            return -2;
        } else if (offset > valueBuffer.length - 1) {
            return -1;
        } else {
            return rc;
        }
    }

}
