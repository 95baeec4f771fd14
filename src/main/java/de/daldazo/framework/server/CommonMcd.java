/*
 * Static helpers around an ASAM MCD project. They turn MCDValue contents into text, and turn MCD
 * exceptions, errors, versions, lock states and interface states into readable strings. They also
 * query the project database. Those queries go from the active or a named vehicle information to a
 * logical link and its location, then to that location's diagnostic services, request parameters
 * and text table elements. The conversion helpers log MCDException and return null or false, while
 * the database lookups declare it and pass it on. Two private static flags for logging ECU
 * requests and responses are held here and exposed through static accessors.
 */
package de.daldazo.framework.server;

import asam.d.MCDCommunicationException;
import asam.d.MCDDatabaseException;
import asam.d.MCDDbDiagService;
import asam.d.MCDDbDiagServices;
import asam.d.MCDDbLocation;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbProject;
import asam.d.MCDDbRequest;
import asam.d.MCDDbRequestParameter;
import asam.d.MCDDbRequestParameters;
import asam.d.MCDDbVehicleInformation;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDInterfaceStatus;
import asam.d.MCDLockState;
import asam.d.MCDParameterizationException;
import asam.d.MCDProgramViolationException;
import asam.d.MCDProject;
import asam.d.MCDShareException;
import asam.d.MCDSystemException;
import asam.d.MCDTextTableElement;
import asam.d.MCDTextTableElements;
import asam.d.MCDValue;
import asam.d.MCDVersion;

import de.daldazo.ecf.mcd.McdCollections;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common methods for MCD (Client)
 */
public final class CommonMcd {

// ------------------------------------------------------------------------
// Logging
// ------------------------------------------------------------------------

    /** Logger */
    @SuppressWarnings("FieldNameHidesFieldInSuperclass")
    private final static Log LOG = LogFactory.getLog(CommonMcd.class);


// ------------------------------------------------------------------------
// Private flags
// ----------------------------

    /** log ecu requests (only in loglevel DEBUG) yes ? */
    private static boolean logEcuRequests  = true;
    /** log ecu responses (only in loglevel DEBUG) yes ? */
    private static boolean logEcuResponses = true;

// ------------------------------------------------------------------------


// ------------------------------------------------------------------------
// Constants and Config for MCD
// ------------------------------------------------------------------------

    private static final String GATEWAY_UDS_LOGICAL_LINK_NAME = "LL_GatewUDS";

    /**
     * Name of the gateway write service whose request isUdsGatewayTransportModusServiceAvailable
     * inspects; this name and the ones below must match exactly in the database lookups.
     */
    private static final String WRITE_ADAPTION_SERIVICE_NAME = "DiagnServi_WriteDataByIdentCalibData";
    /**
     * Either of the two long names below is accepted as the transport mode entry in the
     * parameter's text table; the comparison is exact and case-sensitive.
     */
    private static final String WRITE_ADAPTION_SERVICE_ADAPTION_VALUE_NAME = "Transportmode";
    private static final String WRITE_ADAPTION_SERVICE_ADAPTION_VALUE_NAME_MQB = "Transport Modus";
    /**
     * Short name of the request parameter whose text table holds the transport mode entries.
     */
    private static final String WRITE_ADAPTION_SERVICE_TABKEY_PARAM_NAME = "Param_RecorDataIdent";



    /**
     * The flags are static, so a change made through the setters applies to every caller in the
     * JVM at once.
     */
    public static boolean isLogEcuRequests () {
        return logEcuRequests;
    }

    public static boolean isLogEcuResponses () {
        return logEcuResponses;
    }

    public static void setLogEcuRequests (boolean logEcuRequests) {
        CommonMcd.logEcuRequests = logEcuRequests;
        }

    public static void setLogEcuResponses (boolean logEcuResponses) {
        CommonMcd.logEcuResponses = logEcuResponses;
        }


    /**
     * Liefert den MCDValueWert von MCDValue als String
     * Derzeit werden nur String, Bitfield, Bytefield und numerische Typen unterstuetzt
     *
     * @param mcdValue Eingabewert
     * @return Wert als String; Sonderfall UNKNOWN wird zu null umgesetzt !!
     */
    @SuppressWarnings({"OverlyLongMethod", "ValueOfIncrementOrDecrementUsed"})
    @CheckForNull
    public static String getValueAsString (@Nonnull final MCDValue mcdValue) {
        // The try covers every getter, so an MCDException or NumberFormatException from any read
        // becomes a logged null instead of escaping.
        try {
            final int dataType = mcdValue.getDataType();
            // Each case reads the value through the getter of the matching type; unsigned types
            // come back in a wider Java type (Integer, Long, BigInteger, Short), so an 8-bit value
            // of 200 prints as "200", not as a negative number.
            switch (dataType) {
                case 1:
                    return String.valueOf(mcdValue.getValueAsString());
                case 2:
                    // Bitfield bytes print as signed decimals, each followed by a space, e.g. {1,
                    // -1} gives "1 -1 ".
                    final byte[] bitField = mcdValue.getBitfield();
                    final StringBuffer sb = new StringBuffer();
                    for ( int i = 0; i < bitField.length; i++ ) {
                        final String s = Byte.toString(bitField[i]);
                        sb.append(s);
                        sb.append(" ");
                        }
                    // A zero-length array yields an empty string rather than null.
                    if ( sb.length() == 0 ) {
                        return "";
                        }
                    return sb.toString();
                case 3:
                    final byte[] byteField = mcdValue.getBytefield();
                    final StringBuffer sb1 = new StringBuffer();
                    for ( int i = 0; i < byteField.length; i++ ) {
                        // Adding 0x100 forces three hex digits so that substring(1) keeps exactly
                        // two, with a leading zero: byte 0x0A gives 266, "10a", "0A"; byte -1
                        // masks to 255, then 511, "1ff", "FF". The array {0x0A, -1} thus yields
                        // "0A FF " with a trailing space.
                        final String s = Integer.toString((byteField[i] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
                        sb1.append(s);
                        sb1.append(" ");
                        }
                    if ( sb1.length() == 0 ) {
                        return "";
                        }
                    return sb1.toString();
                case 4:
                    // Float and double use Java's toString form, so large magnitudes appear in
                    // exponent notation such as "1.0E10".
                    final Float floatValue = new Float(mcdValue.getFloat32());
                    return floatValue.toString();
                case 5:
                    final Double doubleValue = new Double(mcdValue.getFloat64());
                    return doubleValue.toString();
                case 6:
                    final Short shortValue = mcdValue.getInt16();
                    return shortValue.toString();
                case 7:
                    final Integer intValue = mcdValue.getInt32();
                    return intValue.toString();
                case 8:
                    final Long longValue = mcdValue.getInt64();
                    return longValue.toString();
                case 9:
                    final Byte byteValue = mcdValue.getInt8();
                    return byteValue.toString();
                case 10:
                    final Integer intValue1 = mcdValue.getUint16();
                    return intValue1.toString();
                case 11:
                    final Long longValue1 = mcdValue.getUint32();
                    return longValue1.toString();
                case 12:
                    final BigInteger bigInteger = mcdValue.getUint64();
                    return bigInteger.toString();
                case 13:
                    final Short shortValue1 = mcdValue.getUint8();
                    return shortValue1.toString();
                case 14:
                    return String.valueOf(mcdValue.getUnicode2string());
                case 255:
                    // UNKNOWN
                    return null;
                // Type codes without a case land here; the error is logged without the code, and
                // control reaches the null return below.
                default:
                    CommonMcd.LOG.error("Konvertierung nicht moeglich");
                    break;
                }
            return null;
            }
        catch ( final MCDException ex ) {
            // The MCD error details go only into the log; the caller just sees null, as for the
            // UNKNOWN type.
            CommonMcd.LOG.error("Konvertierung nicht moeglich: " + mkString(ex));
            return null;
            }
        catch ( final NumberFormatException ex ) {
            // Only the fixed message is logged here, not the exception text.
            CommonMcd.LOG.error("Konvertierung nicht moeglich");
            return null;
            }
        }


    /**
     * Looks up the named logical link in the active vehicle information and returns the names of
     * all diagnostic services of that link's location, in the order getNames delivers them. The
     * result is unmodifiable, and a location without services gives an empty list. Lookup failures
     * propagate as MCDException.
     */
    @Nonnull
    public static List<String> getServiceNamesForLogicalLink (@Nonnull final String logicalLinkName,
                                                              final @Nonnull MCDProject mcdProject) throws MCDException {
        final List<String> list = new ArrayList<>();
        final MCDDbLogicalLink mcdDbLogicalLink = mcdProject.getActiveDbVehicleInformation().getDbLogicalLinks()
                .getItemByName(logicalLinkName);
        // The short name is read for this message at every log level, because the string is built
        // before debug() decides whether to write it.
        CommonMcd.LOG.debug("Der MCDDbLogicalLink für: " + logicalLinkName + " - " + mcdDbLogicalLink.getShortName());

        // This loop only writes each link's index and short name to the debug log; it runs at
        // every log level and does not feed the result.
        for ( int ii = 0; ii < mcdProject.getActiveDbVehicleInformation().getDbLogicalLinks().getCount(); ii++ ) {
            CommonMcd.LOG.debug(ii + ". " + mcdProject.getActiveDbVehicleInformation().getDbLogicalLinks().
                    getItemByIndex(ii).getShortName());
            }

        // The services are taken from the link's location, not from the link itself.
        final MCDDbLocation mcdDbLocation = mcdDbLogicalLink.getDbLocation();
        final MCDDbDiagServices mcdDbDiagServices = mcdDbLocation.getDbDiagServices();
        final String[] mcdDiagServiceNames = mcdDbDiagServices.getNames();

        for ( int i = 0; i < mcdDiagServiceNames.length; i++ ) {
            final String mcdDiagServiceName = mcdDiagServiceNames[i];
            list.add(mcdDiagServiceName);
            CommonMcd.LOG.debug(i + ". name: " + mcdDiagServiceName);
            }

        // The backing list is local, so the unmodifiable view is the only way callers can reach
        // it.
        return Collections.unmodifiableList(list);
        }


    /**
     * Ist der MCD-Service welches die Transportmodi Zustaende des MDG ( Gateway-Subnetze ) beeinflusst verfügbar
     *
     * @param mcdProject MCDProject Objekt
     * @return ist der MCD-Service welches die Transportmodi Zustaende des MDG verfügbar
     * @throws MCDException MCD Exception
     */
    public static boolean isUdsGatewayTransportModusServiceAvailable (@Nonnull final MCDProject mcdProject)
            throws MCDException {
        // Follows the gateway link to its location, diagnostic services, write service, request,
        // named parameter and text table, and reports whether any element's long name is one of
        // the two transport mode names. It stays false when the table is empty or nothing matches;
        // any lookup failure propagates as MCDException.
        boolean isUdsGatewayTransportModusService = false;

        // ---- den passenden Logical- Link zum Gateway heraus finden
        final MCDDbLogicalLink mcdDbLogicalLink = mcdProject.getActiveDbVehicleInformation().getDbLogicalLinks().
                getItemByName(GATEWAY_UDS_LOGICAL_LINK_NAME);
        CommonMcd.LOG.debug("Der MCDDbLogicalLink für: " + GATEWAY_UDS_LOGICAL_LINK_NAME + " - "
                + mcdDbLogicalLink.getShortName());

        // ---- den passenden MCD-Location zum Logical-Link heraus finden
        final MCDDbLocation mcdDbLocation = mcdDbLogicalLink.getDbLocation();
        // ---- alle MCD-Services des aktuellen TLO´s ermitteln
        final MCDDbDiagServices mcdDbDiagServices = mcdDbLocation.getDbDiagServices();

        // ---- Service zum Schreiben der Kalibrierdaten beim Gateway
        final MCDDbDiagService mcdDiagService = mcdDbDiagServices.getItemByName(WRITE_ADAPTION_SERIVICE_NAME);

        // ----- den Request zum Service ermitteln
        final MCDDbRequest mcddbDbRequest = mcdDiagService.getDbRequest();
        // ---- nun muss der Parameter mit den Additionswerten gefunden werden
        final MCDDbRequestParameters mcdDbRequestParameters = mcddbDbRequest.getDbRequestParameters();
        final long count = mcdDbRequestParameters.getCount();
        // The debug loop below walks this variable over every parameter, and the named lookup then
        // replaces it.
        @SuppressWarnings("UnusedAssignment") MCDDbRequestParameter mcdDbRequestParameter = null;

        // Listing every parameter costs one MCD call each, so the listing runs only when debug
        // logging is on.
        if ( CommonMcd.LOG.isDebugEnabled() ) {
            for ( int jj = 0; jj < count; jj++ ) {
                mcdDbRequestParameter = mcdDbRequestParameters.getItemByIndex(jj);
                CommonMcd.LOG.debug(jj + ". MCDDbRequestParameter: " + mcdDbRequestParameter.getShortName());
                }
            }

        // Named lookup of the parameter whose text table carries the transport mode entries.
        mcdDbRequestParameter = mcdDbRequestParameters.getItemByName(WRITE_ADAPTION_SERVICE_TABKEY_PARAM_NAME);
        CommonMcd.LOG.debug("MCDDbRequestParameter -" + WRITE_ADAPTION_SERVICE_TABKEY_PARAM_NAME + "-: "
                + mcdDbRequestParameter.getShortName());
        // The parameter type is only logged; the decision below depends on text table long names
        // alone.
        final int parameterType = mcdDbRequestParameter.getParameterType();
        CommonMcd.LOG.debug("MCDDbRequestParameter.getParameterType: " + parameterType);

        final MCDTextTableElements mcdTextTableElements = mcdDbRequestParameter.getTextTableElements();
        MCDTextTableElement mcdTextTableElement = null;

        if ( CommonMcd.LOG.isDebugEnabled() ) {
            for ( int ii = 0; ii < mcdTextTableElements.getCount(); ii++ ) {
                mcdTextTableElement = mcdTextTableElements.getItemByIndex(ii);
                CommonMcd.LOG.debug(ii + ". MCDTextTableElement.getLongName: " + mcdTextTableElement.getLongName());
                }
            }

        // ---- in den Elementen des TABs nach dem Transportmodus suchen
        for ( int ii = 0; ii < mcdTextTableElements.getCount(); ii++ ) {
            mcdTextTableElement = mcdTextTableElements.getItemByIndex(ii);
            // The second name is tried only if the first fails, so either spelling counts;
            // matching is exact, so "transportmode" in lower case would not match.
            isUdsGatewayTransportModusService = mcdTextTableElement.getLongName()
                    .equals(WRITE_ADAPTION_SERVICE_ADAPTION_VALUE_NAME);
            if ( !isUdsGatewayTransportModusService ) {
                isUdsGatewayTransportModusService = mcdTextTableElement.getLongName()
                        .equals(WRITE_ADAPTION_SERVICE_ADAPTION_VALUE_NAME_MQB);
                }

            // Leaving on the first match is required, because another pass would overwrite the
            // flag with the next element's result, which may be false.
            if ( isUdsGatewayTransportModusService ) {
                CommonMcd.LOG.debug("isUdsGatewayTransportModusService fuer MCDTextTableElement.getLongName: "
                        + mcdTextTableElement.getLongName());
                break;
                }
            }


        return isUdsGatewayTransportModusService;
        }


    /**
     * Typ des Logical-Link ermitteln (funktionell ja / nein).
     *
     * @param mcdDbLogicalLink reference to logical Link
     * @return True falls der übergebene LogicalLink funktionell
     * ist
     */
    public static boolean isFunctional (@Nullable final MCDDbLogicalLink mcdDbLogicalLink) {
        // A null link, a null location and any MCDException all give false, so this method never
        // throws MCDException to its callers.
        if ( mcdDbLogicalLink == null ) {
            return false;
            }

        try {
            final MCDDbLocation mcdDbLocation = mcdDbLogicalLink.getDbLocation();

            if ( mcdDbLocation == null ) {
                return false;
                }

            // 259: funktionelle Location
            return (mcdDbLocation.getType() == 259);
            }
        catch ( final MCDException e ) {
            // The error is logged with its exception type and MCD error details before false is
            // returned.
            CommonMcd.LOG.error(mkString(e));
            return false;
            }
        }


    /**
     * Typ des Logical-Link ermitteln (funktionell ja / nein).
     *
     * @param llname Name des Logical-Links
     * @param mcdProject  reference to initilized mcd project
     * @return True falls der übergebene LogicalLink funktionell
     * ist
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isLogicalLinkFunctional (@Nonnull final String llname, @Nonnull final MCDProject mcdProject)
            throws MCDException {
        // Uses the project's active vehicle information; the other overload picks one by name.
        final MCDDbVehicleInformation actDbVehicle = mcdProject.getActiveDbVehicleInformation();
        return isFunctional(getDbLogicalLink(llname, actDbVehicle));
        }


    /**
     * Typ des Logical-Link ermitteln (funktionell ja / nein).
     *
     * @param llname Name des Logical-Links
     * @param mcdProject  reference to initilized mcd project to use
     * @param vehicleInformationName Name der VehicleInformation, der der Logical Link entstammt
     * @return True falls der übergebene LogicalLink funktionell ist
     */
    public static boolean isLogicalLinkFunctional (@Nonnull final String llname, @Nonnull final MCDProject mcdProject,
                                                   @Nonnull final String vehicleInformationName)
            throws MCDException, EcuComException {
        // Throws EcuComArgumentException if no vehicle information has that short name, before any
        // link lookup happens.
        final MCDDbVehicleInformation dbVehicle = getDbVehicle(mcdProject, vehicleInformationName);
        return isFunctional(getDbLogicalLink(llname, dbVehicle));
        }


    /**
     * Looks the link up by short name in the given vehicle information; MCDException from the
     * lookup propagates.
     */
    @Nonnull
    private static MCDDbLogicalLink getDbLogicalLink (@Nonnull final String shortName,
                                                      @Nonnull final MCDDbVehicleInformation dbVehicle)
            throws MCDException {
        return dbVehicle.getDbLogicalLinks().getItemByName(shortName);
        }


    /**
     * Scans the database project's vehicle informations in iteration order and returns the first
     * whose short name equals the given name exactly. With no match, it logs and throws
     * EcuComArgumentException carrying code 3005, with the name in its message.
     */
    @Nonnull
    public static MCDDbVehicleInformation getDbVehicle (@Nonnull final MCDProject mcdProject,
                                                        @Nonnull final String vehicleInformationName)
            throws MCDException, EcuComArgumentException {
        final MCDDbProject dbPrj = mcdProject.getDbProject();
        for ( MCDDbVehicleInformation dbVehicle : McdCollections.mcdDbVehicleInformations(dbPrj) ) {
            if ( dbVehicle.getShortName().equals(vehicleInformationName) ) {
                return dbVehicle;
                }
            }
        final String err = "VehicleInformation \"" + vehicleInformationName + "\" nicht in aktivem Projekt gefunden";
        CommonMcd.LOG.error(err);
        throw new EcuComArgumentException(err, 3005);
        }


    /**
     * Joins major, minor and revision with dots, e.g. 2, 1, 0 gives "2.1.0"; a null version gives
     * an empty string.
     */
    @Nonnull
    public static final String getVersionString (@Nullable final MCDVersion mcdVersion) throws MCDException {
        if ( mcdVersion != null ) {
            return mcdVersion.getMajor() + "." + mcdVersion.getMinor() + "." + mcdVersion.getRevision();
            }
        return "";
        }


    /**
     * Returns -1 for a null exception, despite the annotation, and for an exception without an
     * MCDError; otherwise it returns the error's code.
     */
    public static int getErrorCode (@Nonnull final MCDException e) {
        if ( e == null ) {
            return -1;
            }
        final MCDError error = e.getError();
        if ( error != null ) {
            return error.getCode();
            }
        return -1;
        }


    /**
     * Erzeugt einen String für MCDException
     */
    @Nonnull
    public static String mkString (@Nonnull final MCDException e) {

        // A null exception gives "<null>" rather than failing.
        if ( e == null ) {
            return "<null>";
            }

        // The error text is built once and shared by all branches; mkString(MCDError) handles a
        // null error itself.
        final String err = " " + mkString(e.getError());

        // The instanceof chain names the first matching subclass and falls back to plain
        // MCDException, e.g. a communication exception gives "MCDCommunicationException ***
        // MCD-ERROR: ...".
        if ( e instanceof MCDProgramViolationException ) {
            return "MCDProgramViolationException" + err;
            }
        else if ( e instanceof MCDDatabaseException ) {
            return "MCDDatabaseException" + err;
            }
        else if ( e instanceof MCDParameterizationException ) {
            return "MCDParameterizationException" + err;
            }
        else if ( e instanceof MCDCommunicationException ) {
            return "MCDCommunicationException" + err;
            }
        else if ( e instanceof MCDSystemException ) {
            return "MCDSystemException" + err;
            }
        else if ( e instanceof MCDShareException ) {
            return "MCDShareException" + err;
            }
        else {
            return "MCDException" + err;
            }
        }


    /**
     * Erzeugt einen String für MCDError
     */
    @Nonnull
    public static String mkString (@Nonnull final MCDError mcdError) {

        // The format is the vendor code description, the vendor code in parentheses, then the code
        // and code description in brackets; a null error gives "*** MCD-ERROR: <null>".
        return "*** MCD-ERROR: "
                + (mcdError == null ? "<null>"
                : mcdError.getVendorCodeDescription() + " (" + mcdError.
                getVendorCode() + ") [" + mcdError.getCode() + ", " + mcdError.getCodeDescription() + "]");
        }


    /**
     * Liefert den Namen eines MCDLockState-Werts.
     *
     * @param pMcdLockState MCDLockState-Wert
     * @return Der String für mcdLockState
     */
    @Nonnull
    public static final String decodeMcdLockState (final int pMcdLockState) {
        // Unknown values print the class name and the value as hex padded to four digits, e.g. 516
        // gives "0x0204".
        switch ( pMcdLockState ) {
            case 513:
                return "UNLOCKED";
            case 514:
                return "LOCKED_BY_THIS_OBJECT";
            case 515:
                return "LOCKED_BY_ANOTHER_OBJECT";
            default:
                return String.format("*** UNKNOWN %s ***: 0x%04X", MCDLockState.class.getName(), pMcdLockState);
            }
        }


    /**
     * Liefert den Namen eines MCDInterfaceStatus-Werts.
     *
     * @param pMcdInterfaceState MCDInterfaceStatus-Wert
     * @return Der String für mcdInterfaceState
     */
    @Nonnull
    public static final String decodeMcdInterfaceState (final int pMcdInterfaceState) {
        // Maps the four consecutive values 29440 to 29443 to names; any other value falls to the
        // formatted default.
        switch ( pMcdInterfaceState ) {
            case 29440:
                return "READY";
            case 29441:
                return "NOT_READY";
            case 29442:
                return "AVAILABLE";
            case 29443:
                return "NOT_AVAILABLE";
            default:
                // The unknown-value format matches decodeMcdLockState, e.g. 29444 gives "0x7304".
                return String.format("*** UNKNOWN %s ***: 0x%04X", MCDInterfaceStatus.class.getName(), pMcdInterfaceState);
            }
        }
    }
