/*
 * Loads the communication parameters of a logical link from the active vehicle information of an
 * MCD diagnostic database and caches them by link name. getMCDDbProtocolParameterSet is the single
 * entry to the database: every lookup, availability, type and default-value query goes through it
 * and fills comParamsMap on its first complete read. checkComParamType and checkComParam test a
 * value against the parameter's type code and parse it as that type. generateStringFromValue turns
 * a read-only diagnostic value into text according to the value's own type code. resetComParamsMap
 * empties the cache so the next query reads the database again.
 */
package de.daldazo.ecf;

import asam.d.MCDDbDiagComPrimitives;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbLogicalLinks;
import asam.d.MCDDbParameter;
import asam.d.MCDDbParameters;
import asam.d.MCDDbRequestParameter;
import asam.d.MCDDbRequestParameters;
import asam.d.MCDException;
import asam.d.MCDValue;

import de.daldazo.ecf.runtime.odx.EcuComDiagValueReadOnly;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComParamsDefault {

    private static final Log LOG = LogFactory.getLog(ComParamsDefault.class);
    /**
     * Cache: the outer key is the logical link name, the inner map holds that link's parameters
     * keyed by short name. Only getMCDDbProtocolParameterSet adds to it, and resetComParamsMap
     * clears it.
     */
    protected Map<String, Map<String, MCDDbParameter>> comParamsMap = new HashMap<String, Map<String, MCDDbParameter>>();

    public ComParamsDefault(IEcuComMcdServer mcdServer) {
        super();
        // Each instance starts with an empty cache, so the first query for every link reads the
        // database.
        this.comParamsMap = new HashMap<String, Map<String, MCDDbParameter>>();
        this.mcdServer = mcdServer;
    }


    /**
     * Returns the parameter map for a link by finding the primitive whose name contains
     * "ProtocolParameterSet" and collecting its request parameters. It returns null for a null or
     * empty name and an empty map when the link or primitive is missing. It throws a wrapped
     * exception when a database call fails.
     */
    protected Map<String, MCDDbParameter> getMCDDbProtocolParameterSet(String logicalLinkName) throws MCDException {

        if (logicalLinkName == null || logicalLinkName.length() == 0) {
            LOG.info("Kein sinnvoller Parameter logicalLinkName übergeben ");
            return null;
        }

        // Used only for the duration logged after a successful read.
        long startTime = System.currentTimeMillis();

        Map<String, MCDDbParameter> parameterSet = this.comParamsMap.get(logicalLinkName);
        if (parameterSet != null)
        {
            // The cached map itself is returned, not a copy, so a caller that changes it also
            // changes what later calls for this link see.
            return parameterSet;
        } else {
            parameterSet = new HashMap<String, MCDDbParameter>();
        }

        try {
            MCDDbLogicalLinks mcdDbLogicalLinks = this.mcdServer.getMcdProject().getActiveDbVehicleInformation().getDbLogicalLinks();
            MCDDbLogicalLink mcdDbLogicalLink = mcdDbLogicalLinks.getItemByName(logicalLinkName);
            if (mcdDbLogicalLink == null) {
                LOG.error("Kein MCDDbLogicalLink fuer den logicalLinkNamen: " + logicalLinkName + " gefunden.");
                // This empty map is not cached, so the next call for the same name queries the
                // database again.
                return parameterSet;
            }
            // The access key is only logged, but reaching it makes database calls, and an
            // MCDException there also ends in the catch below.
            LOG.info("DB-Location = " + mcdDbLogicalLink.getDbLocation().getAccessKey().getString());

            MCDDbDiagComPrimitives mcdDbDiagComPrimitives = mcdDbLogicalLink.getDbLocation().getDbDiagComPrimitives();

            // The returned name depends on how the server names its primitives; see
            // serverDependentNameOfComPrimitive.
            String nameOfComPrimitiveParameterSet = ComParamsDefault.serverDependentNameOfComPrimitive(mcdDbDiagComPrimitives);
            if (nameOfComPrimitiveParameterSet == null || nameOfComPrimitiveParameterSet.isEmpty()) {
                LOG.error("Name des Parameterset konnte  fuer den logicalLinkNamen: " + logicalLinkName + " nicht ermittelt werden.");
                // As with an unknown link, nothing is cached and the database is asked again next
                // time.
                return parameterSet;
            }
            MCDDbRequestParameters mcdDbRequestParameters = mcdDbDiagComPrimitives.getItemByName(nameOfComPrimitiveParameterSet).getDbRequest()
                .getDbRequestParameters();
            LOG.debug(logicalLinkName + " MCDDbRequestParameter für " + mcdDbDiagComPrimitives.getItemByName(nameOfComPrimitiveParameterSet).getShortName());
            // getCount returns a long, so the int index is compared against a long bound.
            long count = mcdDbRequestParameters.getCount();
            for (int jj = 0; jj < count; jj++) {
                MCDDbRequestParameter mcdDbRequestParameter = mcdDbRequestParameters.getItemByIndex(jj);
                LOG.debug(jj + ". " + mcdDbRequestParameter.getShortName() + "\t" + mcdDbRequestParameter.getParameterType());
                // The response id table is flattened: its entries' parameters are stored directly in the set
                if ("CP_UniqueRespIdTable".equals(mcdDbRequestParameter.getShortName())) {
                    MCDDbParameters tableParams = mcdDbRequestParameter.getDbParameters();
                    for (int ii = 0; ii < tableParams.getCount(); ii++) {
                        // Only table children whose short name has this prefix are entered. Their
                        // parameters go into the same flat map, so if two entries each hold a
                        // parameter named X, the map keeps one key X holding the parameter from
                        // the entry with the higher index.
                        if (tableParams.getItemByIndex(ii).getShortName().startsWith("#RtGen_CP_UniqueRespIdTable_")) {
                            MCDDbParameters subtableParams = tableParams.getItemByIndex(ii).getDbParameters();
                            for (int tt = 0; tt < subtableParams.getCount(); tt++) {
                                MCDDbParameter item = subtableParams.getItemByIndex(tt);
                                LOG.debug(jj + ". " + tt + ". " + item.getShortName() + "\t" + item.getParameterType());
                                parameterSet.put(item.getShortName(), item);
                            }
                        }
                    }
                } else {
                    // Keys are short names, so a repeated name keeps only the last parameter read.
                    parameterSet.put(mcdDbRequestParameter.getShortName(), mcdDbRequestParameter);
                }
            }

            LOG.info("ProtocolParameterSet aus DB ermitteln: " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (MCDException ex) {
            LOG.error("Fehler bei Abfrage der Parameter: " + CommonMcd.mkString(ex));
            // The read is abandoned with error code 3047 and the cache stays untouched, so a later
            // call retries the database.
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3047);
        }
        // Reached only after a full read, so only complete sets (possibly empty if the primitive
        // has no request parameters) are cached.
        this.comParamsMap.put(logicalLinkName, parameterSet);

        return parameterSet;
    }

    /**
     * Scans the primitives in index order and returns the short name of the first one whose name
     * contains "ProtocolParameterSet". It returns an empty string when none matches. If the scan
     * throws an MCDException, the error is logged and the name found so far is returned, which
     * callers treat as "not found" when it is empty.
     */
    protected static String serverDependentNameOfComPrimitive(MCDDbDiagComPrimitives mcdDbDiagComPrimitives) {

        String shortNameOfComPrimitive = "";
        try {
            for (int ss = 0; ss < mcdDbDiagComPrimitives.getCount(); ss++) {
                if (mcdDbDiagComPrimitives.getItemByIndex(ss).getShortName().contains("ProtocolParameterSet")) {
                    shortNameOfComPrimitive = mcdDbDiagComPrimitives.getItemByIndex(ss).getShortName();
                    break;
                }
            }
        } catch (MCDException e) {
            LOG.error("Fehler bei der Bestimmung des Namen des ComPrimitives: " + shortNameOfComPrimitive);
        }
        LOG.debug(" Name des ComPrimitives: " + shortNameOfComPrimitive);
        return shortNameOfComPrimitive;
    }


    /**
     * After this, every link is read again from the database on its next query.
     */
    public void resetComParamsMap() {
        this.comParamsMap.clear();
        LOG.info("Verwerfen der comParamsMap");
    }

    /**
     * Returns the default value of one parameter wrapped as a read-only value. It returns null
     * when either name is null or empty, when the parameter is not in the link's set, or when an
     * MCDException is caught.
     */
    public IEcuComDiagValueReadOnly getComParamValueDefault(String logicalLinkName, String comParamName) {

        IEcuComDiagValueReadOnly ecuComDiagValueReadOnly = null;

        if (logicalLinkName == null || logicalLinkName.length() == 0) {
            LOG.info("Kein sinnvoller Parameter logicalLinkName übergeben.");
            return ecuComDiagValueReadOnly;
        }
        if (comParamName == null || comParamName.length() == 0) {
            LOG.info("Kein sinnvoller Parameter comParamName übergeben.");
            return ecuComDiagValueReadOnly;
        }

        MCDDbParameter item = null;
        try {
            long startTime = System.currentTimeMillis();

            // The link name has already been checked as non-empty, so this never yields null here;
            // an unknown link gives an empty map and item stays null.
            Map<String, MCDDbParameter> protocolParameterSet = getMCDDbProtocolParameterSet(logicalLinkName);
            item = protocolParameterSet.get(comParamName);
            if (item != null) {
                MCDValue value = item.getDefaultValue();
                LOG.info("Hole Parameter für (" + comParamName + "): " + (System.currentTimeMillis() - startTime) + " ms");
                ecuComDiagValueReadOnly = new EcuComDiagValueReadOnly(value);
            }
        } catch (MCDException ex) {
            LOG.error("getComParamValue " + comParamName + " failed: " + ex.getMessage());
        }
        return ecuComDiagValueReadOnly;
    }

    /**
     * Hands out the live cache, not a copy; changes made through it affect all later lookups.
     */
    public Map<String, Map<String, MCDDbParameter>> getComParamsMap() {
        return comParamsMap;
    }

    /**
     * Builds a map from each parameter short name of the link to its wrapped default value. It
     * returns null only for a null or empty link name. Otherwise it returns a map, which is empty
     * for an unknown link.
     */
    public Map<String, IEcuComDiagValueReadOnly> getComParamValuesDefault(String logicalLinkName) {

        Map<String, IEcuComDiagValueReadOnly> comParams = null;

        if (logicalLinkName == null || logicalLinkName.length() == 0) {
            LOG.info("Kein sinnvoller Parameter logicalLinkName übergeben.");
            return comParams;
        }

        comParams = new HashMap<String, IEcuComDiagValueReadOnly>();

        MCDDbParameter item = null;
        try {
            long startTime = System.currentTimeMillis();

            Map<String, MCDDbParameter> protocolParameterSet = getMCDDbProtocolParameterSet(logicalLinkName);
            // If reading a default value throws partway through, the catch returns the entries
            // gathered up to that point.
            for (String key : protocolParameterSet.keySet()) {
                LOG.info("Hole Parameter " + key + " für (" + logicalLinkName + "): ");
                item = protocolParameterSet.get(key);
                // A null value is logged and left out instead of being wrapped.
                if (item != null) {
                    MCDValue value = item.getDefaultValue();
                    IEcuComDiagValueReadOnly ecuComDiagValueReadOnly = new EcuComDiagValueReadOnly(value);
                    comParams.put(key, ecuComDiagValueReadOnly);
                } else {
                    LOG.error(logicalLinkName + " comParamName: " + key + " nicht im Parameterset gefunden.");
                }
            }
            LOG.info("Hole Parameter für (" + logicalLinkName + "): " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (MCDException ex) {
            LOG.error("getComParamValues für " + logicalLinkName + " failed: " + ex.getMessage());
        }
        return comParams;
    }

    /**
     * False for a null or empty link name (the set is null), for an unknown link (the set is
     * empty), for an unknown parameter, or when an MCDException is caught.
     */
    public boolean isComParamAvailable(String logicalLinkName, String comParamName) {

        boolean ret = false;
        try {
            Map<String, MCDDbParameter> map = this.getMCDDbProtocolParameterSet(logicalLinkName);
            ret = map != null && map.containsKey(comParamName);

        } catch (MCDException e) {
            LOG.error("getMCDProtocolParameterSet ist fehl geschlagen");
        }
        return ret;
    }

    /**
     * Returns the parameter's type code, or 0 when the link or parameter is unknown or the lookup
     * fails. Code 0 has no case in checkComParamType, so it reaches the default branch there and
     * throws IllegalArgumentException.
     */
    public int getComParamDataType(String logicalLinkName, String comParamName) {

        int typ = 0;

        try {
            Map<String, MCDDbParameter> map = this.getMCDDbProtocolParameterSet(logicalLinkName);
            MCDDbParameter param = map != null ? map.get(comParamName) : null;
            if (param != null) {
                typ = param.getParameterType();
            }
        } catch (MCDException e) {
            LOG.error("getMCDProtocolParameterSet ist fehl geschlagen");
        }
        return typ;
    }

    // Numeric values are only parsed to validate them; a NumberFormatException signals an invalid value
    protected boolean checkComParamType(String logicalLinkName, String comParamName, Object comParamValue)
        throws IllegalArgumentException, NumberFormatException {

        boolean validValue = false;

        int comParamType = this.getComParamDataType(logicalLinkName, comParamName);
        LOG.info("logicalLinkName: " + logicalLinkName + " comParamName: " + comParamName + " comParamType: " + comParamType);

        // The case numbers are the codes returned by getParameterType, and the log line in each
        // case names the type. Codes 15 to 17 and every code above 19 fall to default.
        switch (comParamType) {
            case 1:
                LOG.info("Comparam .eA_ASCIISTRING: " + comParamName);
                if (comParamValue instanceof String) {
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;
            case 2:
                LOG.info("Comparam eA_BITFIELD: " + comParamName);
                if (comParamValue instanceof byte[]) {
                    validValue = true;
                }
                else if (comParamValue instanceof String) {
                    ((String) comParamValue).getBytes();
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;

            case 3:
                LOG.info("Comparam eA_BYTEFIELD: " + comParamName);
                if (comParamValue instanceof byte[]) {
                    validValue = true;
                }
                else if (comParamValue instanceof String) {
                    String s = (String) comParamValue;
                    // The converted result is discarded, so only an exception thrown by ascii2hex
                    // rejects the string.
                    FrameworkUtils.ascii2hex(s);
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;

            case 4:
                LOG.info("Comparam eA_FLOAT32: " + comParamName);
                if (comParamValue instanceof String) {
                    String value = (String) comParamValue;
                    new Float(value).floatValue();
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;
            case 5:
                LOG.info("Comparam eA_FLOAT64: " + comParamName);
                if (comParamValue instanceof String) {
                    String value = (String) comParamValue;
                    new Double(value).doubleValue();
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;
            case 6:
                LOG.info("Comparam eA_INT16: " + comParamName);
                if (comParamValue instanceof String) {
                    String value = (String) comParamValue;
                    // Parsing enforces the signed 16-bit range, so "40000" throws
                    // NumberFormatException while "-32768" passes.
                    new Short(value).shortValue();
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;
            case 7:
                LOG.info("Comparam eA_INT32: " + comParamName);
                if (comParamValue instanceof String) {
                    String value = (String) comParamValue;
                    new Integer(value).intValue();
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;
            case 8:
                LOG.info("Comparam eA_INT64: " + comParamName);
                if (comParamValue instanceof Long) {
                    ((Long) comParamValue).longValue();
                    validValue = true;
                }
                else if (comParamValue instanceof String) {
                    String value = (String) comParamValue;
                    new Long(value).longValue();
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;
            case 9:
                LOG.info("Comparam eA_INT8: " + comParamName);
                if (comParamValue instanceof String) {
                    String value = (String) comParamValue;
                    new Byte(value).byteValue();
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;

            case 10:
                LOG.info("Comparam eA_UINT16: " + comParamName);
                if (comParamValue instanceof String) {
                    String value = (String) comParamValue;
                    // The text is parsed as an int and then bounded to 0..0xFFFF. For example,
                    // "70000" parses to 70000, which is above 65535, and "-1" is below 0; both
                    // throw NumberFormatException.
                    int uint16Value = new Integer(value).intValue();
                    if (uint16Value < 0 || uint16Value > 0xFFFF) {
                        throw new NumberFormatException("Wert ausserhalb des Bereichs: " + value);
                    }
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;
            case 11:
                LOG.info("Comparam eA_UINT32: " + comParamName);
                // The value is parsed as a long so that numbers above Integer.MAX_VALUE fit. It is
                // then bounded to 0..0xFFFFFFFF: "4294967295" passes, and "4294967296" throws.
                long uint32Value = new Long((String) comParamValue).longValue();
                if (uint32Value < 0 || uint32Value > 0xFFFFFFFFL) {
                    throw new NumberFormatException("Wert ausserhalb des Bereichs: " + comParamValue);
                }
                validValue = true;
                break;
            case 12:
                // Unlike the other cases, a value that is not a String does not throw here;
                // validValue stays false and the method returns false.
                if (comParamValue instanceof String) {
                    String value = (String) comParamValue;
                    new BigInteger(value);
                    validValue = true;
                }
                break;

            // Type 13 is always rejected, whatever the value.
            case 13:
                LOG.error("Parameter vom Typ: " + comParamType + " wird nicht unterstützt!");
                throw new IllegalArgumentException();
            case 14:
                LOG.info("Comparam eA_UNICODE2STRING: " + comParamName);
                if (comParamValue instanceof String) {
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;
            case 18:
                LOG.info("Comparam eTEXTTABLE: " + comParamName);
                if (comParamValue instanceof String) {
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;

            case 19:
                LOG.info("Comparam eA_BOOLEAN: " + comParamName);
                if (comParamValue instanceof String) {
                    validValue = true;
                }
                else {
                    throw new IllegalArgumentException();
                }
                break;
            default:
                LOG.warn("Parameter vom Typ: " + comParamType + " wird nicht unterstuetzt!");
                throw new IllegalArgumentException();
        }

        return validValue;
    }

    /**
     * Returns false for a null or empty parameter name, a parameter absent from the link, or text
     * that fails to parse as its type. IllegalArgumentException from a type mismatch or an
     * unsupported type is not caught and reaches the caller. Because the value is a String, the
     * byte[] branches in checkComParamType are never taken from here, and a null value fails every
     * instanceof test.
     */
    public boolean checkComParam(String logicalLinkName, String comParamName, String comParamValue) throws IllegalArgumentException {

        boolean retVal = true;

        if (comParamName == null || comParamName.length() == 0) {
            LOG.error(" Kein sinnvoller Wert fuer comParamName. ");
            return false;
        }

        if (!isComParamAvailable(logicalLinkName, comParamName)) {
            return false;
        }
        try {
            retVal = this.checkComParamType(logicalLinkName, comParamName, comParamValue);
        } catch (NumberFormatException nex) {
            LOG.error("setComParam " + comParamName + " = <" + comParamValue + "> kann nicht in den Typ ueberfuehrt werden. " + nex.getLocalizedMessage());
            return false;
        }

        return retVal;
    }

    /**
     * Converts a value to text according to getValueType, whose numbering is separate from the
     * parameter type codes used in checkComParamType. Several value types share one getter, as the
     * log lines show. For example, code 8 covers INT32 and UINT16 through getInteger. Bitfields,
     * bytefields, strings, text tables and unknown codes all use getValueAsString.
     */
    protected static String generateStringFromValue(IEcuComDiagValueReadOnly value) throws IllegalArgumentException, NumberFormatException {

        String retVal = null;
        LOG.info("value: " + value.getValueAsString());

        switch (value.getValueType()) {
            case 1:
                LOG.info("Comparam eA_UINT64: ");
                retVal = value.getBigInteger().toString();
                break;
            case 2:
                LOG.info("Comparam eA_BITFIELD: ");
                retVal = value.getValueAsString();
                break;
            case 3:
                LOG.info("Comparam eA_BOOLEAN: ");
                retVal = value.getBoolean().toString();
                break;

            case 4:
                LOG.info("Comparam eA_INT8: ");
                retVal = value.getByte().toString();
                break;

            case 5:
                LOG.info("Comparam eA_BYTEFIELD: ");
                retVal = value.getValueAsString();
                break;
            case 6:
                LOG.info("Comparam eA_FLOAT64: ");
                retVal = value.getDouble().toString();
                break;
            case 7:
                LOG.info("Comparam eA_FLOAT32: ");
                retVal = value.getFloat().toString();
                break;
            case 8:
                LOG.info("Comparam eA_INT32, eA_UINT16: ");
                retVal = value.getInteger().toString();
                break;
            case 9:
                LOG.info("Comparam eA_INT64, eA_UINT32: ");
                retVal = value.getLong().toString();
                break;
            case 10:
                LOG.info("Comparam eA_INT16, eA_UINT8: ");
                retVal = value.getShort().toString();
                break;
            case 11:
                LOG.info("Comparam .eA_ASCIISTRING, eA_UNICODE2STRING: ");
                retVal = value.getValueAsString();
                break;
            case 12:
                LOG.info("Comparam eTEXTTABLE: ");
                retVal = value.getValueAsString();
                break;
            default:
                LOG.info("Comparam default?: ");
                retVal = value.getValueAsString();
                break;
        }
        return retVal;
    }

    /**
     * Set once in the constructor and used only to reach the project's active vehicle information
     * when a link's parameters are read.
     */
    private final IEcuComMcdServer mcdServer;

}
