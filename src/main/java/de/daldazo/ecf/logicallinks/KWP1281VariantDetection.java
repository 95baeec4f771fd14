/*
 * Maps a KWP1281 logical link to a variant name string. Both protected entry points form an ECU
 * name from the link name and look it up with AbstractEcuComDiagLogicalLink.findEcuInformation.
 * They then build the variant from the first three characters of the ECU's group filename. The
 * CAN16 path appends "5281". The K-line path either appends "1281" or, when replacement applies,
 * picks a fixed per-ECU name or queries the ECU through a ReadIdentification2 service, with a
 * default variant if the query fails. Both entry points return null when the ECU cannot be
 * resolved.
 */
package de.daldazo.ecf.logicallinks;

import de.daldazo.ecf.services.kwp1281.ReadIdentification2;
import de.daldazo.ecf.utils.LogicalLinkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wandlung von ECU-Name auf Variantenname.
 */
public class KWP1281VariantDetection {
    private static final Log LOG = LogFactory.getLog(KWP1281VariantDetection.class);

    /**
     * ECU names as produced by LogicalLinkUtils.getEcuNameFromLogicalLink.
     * variantSelectionKWP1281KLINE compares against them with equals, so they must match exactly,
     * including case.
     */
    public static final String AIRBA = "Airba";
    public static final String AUXILPARKIHEATE = "AuxilParkiHeate";
    public static final String CENTRELECT = "CentrElect";
    public static final String DASHBOARD = "DashBoard";
    public static final String ENGINCONTRMODUL1 = "EnginContrModul1";
    public static final String ENGINCONTRMODUL1_SKODA = "EnginContrModul1Skoda";
    public static final String ENGINELECTGROUP = "EnginElectGroup";
    public static final String IMMOB = "Immob";
    public static final String TELEM = "Telem";
    public static final String TELEP = "Telep";
    public static final String TRANSCONTRMODUL = "TransContrModul";
    public static final String BRAKE1 = "Brake1";


    /**
     * Throwing here keeps the class static-only, because even a reflective call to this private
     * constructor fails.
     */
    private KWP1281VariantDetection() throws InstantiationException {
        throw new InstantiationException("Class cannot be instantiated.");
    }

    /**
     * Returns the first three characters of the group filename plus "5281", e.g. a group filename
     * "ABC_xyz" gives "ABC5281". The result is logged and null is returned in three cases: the
     * link name yields no ECU name, the ECU is not found, or its group filename is "?" or no
     * longer than three characters.
     */
    protected static String variantSelectionKWP1281CAN16(final EcuComDiagLogicalLinkKWP1281 pLl,
            final boolean initBaseVariant) {
        final String myLogicalLinkName = pLl.getLogicalLinkName();

        LOG.info("KWP1281CAN16-Variant-Handling durchfuehren fuer <" + myLogicalLinkName + ">");
        final String ecuName = LogicalLinkUtils.getEcuNameFromLogicalLink(myLogicalLinkName);
        if (ecuName != null) {
            final IEcuInformation ecuInformation = AbstractEcuComDiagLogicalLink.findEcuInformation(ecuName);

            // The length guard ensures subSequence(0, 3) below has enough characters.
            if ((ecuInformation != null) && !ecuInformation.getGroupFilename().equals("?") && (ecuInformation.getGroupFilename().length() > 3)) {
                // identified as standard ecu

                return ecuInformation.getGroupFilename().subSequence(0, 3) + "5281";
            }
            else {
                LOG.error("ECU <" + ecuName + "> nicht in Liste gefunden");
            }
        }
        else {
            LOG.error("ECU-Name konnte nicht gebildet werden");
        }

        return null;
    }

    /**
     * Chooses between two central-electrics variants by reading identification from the ECU in
     * MasterOnly mode. Only a software part number starting with "8E0907279" yields "EZE1A4AU". A
     * failed service, an empty result or an EcuComException all yield "EZE1281".
     */
    private static String variantSelectionKWP1281KLINECentrElect(final EcuComDiagLogicalLinkKWP1281 pLl) {
        try {
            final ReadIdentification2 ecuIdentification =
                    (ReadIdentification2) pLl.createEcuComService("ReadIdentification2");
            ecuIdentification.executeSync("MasterOnly");

            // Status code 0 with at least one result set is the precondition for reading result
            // set 0 below.
            if ((ecuIdentification.getServiceStatusCode() != 0) || (ecuIdentification.getResultSets() < 1)) {
                LOG.info("SWTeilenummer nicht bestimmbar");
                return "EZE1281";
            }
            else {
                final String softwarePartNumber = ecuIdentification.getPartNumberSW(0);
                LOG.info("SWTeilenummer = <" + softwarePartNumber + ">");
                if (!softwarePartNumber.startsWith("8E0907279")) {
                    return "EZE1281";
                }
                return "EZE1A4AU";
            }
        }
        catch (final EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            LOG.info("SWTeilenummer nicht bestimmbar");
            return "EZE1281";
        }
    }

    /**
     * Chooses the engine variant and, for many part numbers, also sets the link's extended variant
     * as a side effect. A part number starting with "047" returns "MOT1SKO" at once without
     * touching the extended variant. Otherwise the space-padded part number is matched against
     * fixed lists. MOT1SKO matches are then re-checked against pairs of part number and software
     * number. A service failure or an EcuComException yields "MOT1281".
     */
    private static String variantSelectionKWP1281KLINEEnginContrModul1(final EcuComDiagLogicalLinkKWP1281 pLl) {
        try {
            final ReadIdentification2 ecuIdentification =
                    (ReadIdentification2) pLl.createEcuComService("ReadIdentification2");
            ecuIdentification.executeSync("MasterOnly");

            if ((ecuIdentification.getServiceStatusCode() != 0) || (ecuIdentification.getResultSets() < 1)) {
                LOG.info("SWTeilenummer nicht bestimmbar");
                return "MOT1281";
            }
            else {
                String softwarePartNumber = ecuIdentification.getPartNumberSW(0);
                LOG.info("SWTeilenummer = <" + softwarePartNumber + ">");
                // This check runs before the truncation below, so a "047..." part number never
                // reaches the lists.
                if (softwarePartNumber.startsWith("047")) {
                    // SKODA ECU
                    LOG.info("SKODA erkannt");
                    return "MOT1SKO";
                }
                // Part numbers are compared as 12-character, space-padded strings. For these two
                // families only the first nine characters count, and startsWith on a
                // nine-character prefix keeps substring(0, 9) in range. E.g. "06A906018AB "
                // becomes "06A906018   ", which matches the MOT1V02 branch below.
                if (softwarePartNumber.startsWith("06A906018") || softwarePartNumber.startsWith("037906018")) {
                    // rechten 3 Stellen sind unrelevant
                    softwarePartNumber = softwarePartNumber.substring(0, 9) + "   ";
                }

                // Each list branch pairs a base variant with the extended variant written to the
                // link. The MOT1V02 and default branches leave the extended variant as it was.
                String variant = null;
                if ("021906018A  ".equals(softwarePartNumber) || "021906018B  ".equals(softwarePartNumber)
                        || "021906018R  ".equals(softwarePartNumber) || "021906018S  ".equals(softwarePartNumber)
                        || "021906018AA ".equals(softwarePartNumber) || "021906018T  ".equals(softwarePartNumber)
                        || "06A906032A  ".equals(softwarePartNumber) || "06A906032B  ".equals(softwarePartNumber)
                        || "06A906032C  ".equals(softwarePartNumber) || "06A906032E  ".equals(softwarePartNumber)
                        || "8D0907551J  ".equals(softwarePartNumber) || "8D0907551L  ".equals(softwarePartNumber)
                        || "4B0907551Q  ".equals(softwarePartNumber) || "4B0907551T  ".equals(softwarePartNumber)
                        || "4Z7907551A  ".equals(softwarePartNumber) || "4Z7907551K  ".equals(softwarePartNumber)
                        || "4Z7907551   ".equals(softwarePartNumber) || "030906032D  ".equals(softwarePartNumber)
                        || "030906032E  ".equals(softwarePartNumber) || "030906032H  ".equals(softwarePartNumber)
                        || "THIS-IS-THE-".equals(softwarePartNumber) || "022906032B  ".equals(softwarePartNumber)) {
                    variant = "MOT1SKO";
                    pLl.setExtendedVariant("MOT1SKO_MOT2SKO");
                }
                else if ("021906018K  ".equals(softwarePartNumber) || "021906018M  ".equals(softwarePartNumber)
                        || "021906018Q  ".equals(softwarePartNumber) || "8D0907551B  ".equals(softwarePartNumber)
                        || "4B0907551L  ".equals(softwarePartNumber) || "3B0907551G  ".equals(softwarePartNumber)
                        || "3B0907551BA ".equals(softwarePartNumber) || "3B0907551BR ".equals(softwarePartNumber)
                        || "3B0907551AN ".equals(softwarePartNumber) || "3B0907551AS ".equals(softwarePartNumber)
                        || "3B0907551AT ".equals(softwarePartNumber) || "030906032F  ".equals(softwarePartNumber)
                        || "030906032G  ".equals(softwarePartNumber) || "030906032J  ".equals(softwarePartNumber)
                        || "030906032K  ".equals(softwarePartNumber) || "030906032L  ".equals(softwarePartNumber)
                        || "030906032AC ".equals(softwarePartNumber) || "030906032AM ".equals(softwarePartNumber)
                        || "030906032AN ".equals(softwarePartNumber) || "030906032AP ".equals(softwarePartNumber)
                        || "030906032AQ ".equals(softwarePartNumber) || "030906032AR ".equals(softwarePartNumber)
                        || "030906032BC ".equals(softwarePartNumber) || "030906032BD ".equals(softwarePartNumber)
                        || "030906032BE ".equals(softwarePartNumber) || "030906032BF ".equals(softwarePartNumber)
                        || "030906032BH ".equals(softwarePartNumber) || "030906032BG ".equals(softwarePartNumber)
                        || "036906032   ".equals(softwarePartNumber) || "036906032D  ".equals(softwarePartNumber)
                        || "4B0906018P  ".equals(softwarePartNumber) || "4B0906018Q  ".equals(softwarePartNumber)
                        || "4B0906018BG ".equals(softwarePartNumber) || "4B0906018BH ".equals(softwarePartNumber)) {
                    variant = "MOT1SKO";
                    pLl.setExtendedVariant("MOT1SKO_MOT2V01");
                }
                else if ("038906019BH ".equals(softwarePartNumber) || "038906019KP ".equals(softwarePartNumber)
                        || "038906019KG ".equals(softwarePartNumber) || "038906019LB ".equals(softwarePartNumber)
                        || "038906019LH ".equals(softwarePartNumber) || "038906019MS ".equals(softwarePartNumber)
                        || "038906019ND ".equals(softwarePartNumber) || "038906019NE ".equals(softwarePartNumber)
                        || "038906019NF ".equals(softwarePartNumber) || "038906019NJ ".equals(softwarePartNumber)
                        || "038906019PA ".equals(softwarePartNumber) || "045906019BA ".equals(softwarePartNumber)
                        || "045906019BN ".equals(softwarePartNumber) || "045906019F  ".equals(softwarePartNumber)
                        || "074906018BK ".equals(softwarePartNumber)) {
                    variant = "MOT1V01";
                    pLl.setExtendedVariant("MOT1V01_MOT2V02");
                }
                else if ("06A906018   ".equals(softwarePartNumber) || "037906018   ".equals(softwarePartNumber)) {
                    variant = "MOT1V02";
                }
                else {
                    // Any part number found in none of the lists falls back to MOT1281.
                    variant = "MOT1281";
                }

                // Spezielle MOTSKO-Varianten
                if ("MOT1SKO".equals(variant)) {
                    // Uses the raw part number from the service and appends the software number
                    // directly. Each entry below is therefore the 12-character padded part number
                    // followed by the software number, e.g. "036906032D  " + "3398".
                    final String tmpString = ecuIdentification.getPartNumberSW(0) + ecuIdentification.getSoftwareNumber(0);

                    if ("036906032   3745".equals(tmpString) || "036906032D  3398".equals(tmpString)
                            || "036906032D  3444".equals(tmpString) || "030906032AM 3364".equals(tmpString)
                            || "030906032AM 3429".equals(tmpString) || "030906032AM 3451".equals(tmpString)
                            || "030906032AN 3443".equals(tmpString) || "030906032AP 3366".equals(tmpString)
                            || "030906032AP 3440".equals(tmpString) || "030906032AR 3441".equals(tmpString)
                            || "030906032AQ 3442".equals(tmpString) || "030906032BC 3436".equals(tmpString)
                            || "030906032BD 3437".equals(tmpString) || "030906032BE 3439".equals(tmpString)
                            || "030906032BF 3438".equals(tmpString)) {
                        // empty extended Variant, fall back to MOT1281
                        pLl.setExtendedVariant("");
                        // These pairs override both the MOT1SKO choice and the extended variant
                        // set above, which is cleared to an empty string.
                        variant = "MOT1281";
                    }
                }

                return variant;
            }
        }
        catch (final EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            LOG.info("SWTeilenummer nicht bestimmbar");
            return "MOT1281";
        }
    }

    /**
     * Returns "WEG1SCH" only when the identification succeeds, the part number equals "Bitte
     * Adress" and the system identification starts with "e 17 eingeben". Every other path,
     * including a failed service and an EcuComException, falls through to "WEG1281".
     */
    private static String variantSelectionKWP1281KLINEImmob(final EcuComDiagLogicalLinkKWP1281 pLl) {
        try {
            final ReadIdentification2 ecuIdentification =
                    (ReadIdentification2) pLl.createEcuComService("ReadIdentification2");
            ecuIdentification.executeSync("MasterOnly");

            if ((ecuIdentification.getServiceStatusCode() == 0) && (ecuIdentification.getResultSets() > 0)) {
                final String softwarePartNumber = ecuIdentification.getPartNumberSW(0);
                final String systemIdentification = ecuIdentification.getSystemIdentification(0);
                if ("Bitte Adress".equals(softwarePartNumber) && systemIdentification.startsWith("e 17 eingeben")) {
                    return "WEG1SCH";
                }
            }
            else {
                LOG.info("Identifikation nicht bestimmbar");
            }
        }
        catch (final EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            LOG.info("SWTeilenummer nicht bestimmbar");
        }

        return "WEG1281";
    }

    /**
     * The ECU must be found with a group filename longer than three characters; otherwise the
     * problem is logged and null is returned. When initBaseVariant is false and the ECU does not
     * ask for its base variant, the ECU name selects a fixed or queried variant. Otherwise the
     * result is the three-character prefix plus "1281", e.g. "ABC_xyz" gives "ABC1281".
     */
    protected static String variantSelectionKWP1281KLINE(final EcuComDiagLogicalLinkKWP1281 pLl,
            final boolean initBaseVariant) {
        final String myLogicalLinkName = pLl.getLogicalLinkName();

        LOG.info("KWP1281KLINE-Variant-Handling durchfuehren fuer <" + myLogicalLinkName + ">");
        final String ecuName = LogicalLinkUtils.getEcuNameFromLogicalLink(myLogicalLinkName);
        if (ecuName != null) {
            final IEcuInformation ecuInformation = AbstractEcuComDiagLogicalLink.findEcuInformation(ecuName);

            if ((ecuInformation != null) && (ecuInformation.getGroupFilename().length() > 3)) {
                // identified as standard ecu
                LOG.info("ECU <" + ecuInformation.getShortName() + "> identifiziert");

                // Replacement applies when neither the caller nor the ECU information asks for the
                // base variant, or when the group filename is "?".
                if ((!initBaseVariant && !ecuInformation.getUseBaseVariant()) || ecuInformation.getGroupFilename().equals("?")) {
                    // Standardverhalten mit Ersetzung
                    String variant = null;

                    if (ecuName.equals(AIRBA)) {
                        variant = "AIR1281";
                    }
                    else if (ecuName.equals(AUXILPARKIHEATE)) {
                        variant = "ZST1281";
                    }
                    else if (ecuName.equals(CENTRELECT)) {
                        // Queries the ECU over the link, so this branch can take the time of a
                        // diagnostic request.
                        variant = variantSelectionKWP1281KLINECentrElect(pLl);
                    }
                    else if (ecuName.equals(DASHBOARD)) {
                        variant = "SCH1281";
                    }
                    else if (ecuName.equals(ENGINCONTRMODUL1) || ecuName.equals(ENGINCONTRMODUL1_SKODA)) {
                        variant = variantSelectionKWP1281KLINEEnginContrModul1(pLl);
                    }
                    else if (ecuName.equals(ENGINELECTGROUP)) {
                        variant = "MOV1281";
                    }
                    else if (ecuName.equals(IMMOB)) {
                        variant = variantSelectionKWP1281KLINEImmob(pLl);
                    }
                    else if (ecuName.equals(TELEM)) {
                        variant = "NOT1281";
                    }
                    else if (ecuName.equals(TELEP)) {
                        variant = "TEL1281";
                    }
                    else if (ecuName.equals(TRANSCONTRMODUL)) {
                        variant = "GET1281";
                    }
                    else if (ecuName.equals(BRAKE1)) {
                        variant = "BRE1281";
                    }

                    // The helper methods called above never return null, so this fires only for
                    // ECU names that match none of the constants, giving e.g. "ABC????".
                    if (variant == null) {
                        variant = ecuInformation.getGroupFilename().subSequence(0, 3) + "????";
                    }
                    return variant;
                }
                else {
                    // Keine Ersetzungen, es wird die VagStandardvariante verwendet.
                    return ecuInformation.getGroupFilename().subSequence(0, 3) + "1281";
                }
            }
            else {
                LOG.error("ECU <" + ecuName + "> nicht in Liste gefunden");
            }
        }
        else {
            LOG.error("ECU-Name konnte nicht gebildet werden");
        }

        return null;
    }
}
