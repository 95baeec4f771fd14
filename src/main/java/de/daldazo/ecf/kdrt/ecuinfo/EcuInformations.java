/*
 * Builds and searches an in-memory list of IEcuInformation records. One constructor derives the
 * records from the rows of a parsed 5-Baud table, reading cells by name and skipping rows that
 * lack required cells. The other constructor adopts a ready list. The lookups scan that list
 * linearly: by short name, text id, logical-link name or base-variant name they return the first
 * match or null, while the five-baud lookup collects every match. The LL and BV lookups strip a
 * prefix and a protocol suffix and then delegate to the short-name lookup, reversing the string
 * that EcuInformation.getLLName builds.
 */
package de.daldazo.ecf.kdrt.ecuinfo;

import de.daldazo.ecf.kdrt.ecuinfo.table5baud.Cell;
import de.daldazo.ecf.kdrt.ecuinfo.table5baud.Row;
import de.daldazo.ecf.kdrt.ecuinfo.table5baud.Table;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformations;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.ecuinfo.ProtocolExtensions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Referenz auf die Informationen aller EcuNames, die in der aktuellen
* Instanz zur Verfuegung stehen.
*/
public class EcuInformations implements IEcuInformations {
    private static final Log LOG = LogFactory.getLog(EcuInformations.class);
    /**
     * Filled only by the constructors and handed out as is by getEcuList, so a caller that changes
     * the returned list changes what every lookup sees.
     */
    private final List<IEcuInformation> ecuList;

    /** Erzeugt ein Objekt aus der gegebenen 5-Baud-Tabelle */
    public EcuInformations(Table table5Baud) {
        LOG.info("Interne EcuInformationList einh\u00e4ngen");
        // Ecu Tabelle aufbauen
        ecuList = new ArrayList<IEcuInformation>();
        int rowcnt = table5Baud.getRowList().size();
        for (int r = 0; r < rowcnt; r++) {
            Row row = table5Baud.getRowList().get(r);

            // Was für ein Cell-Inhalt ist das?
            int type = row.getCellList().get(1).getContent().length();
            // The length of the second cell's content selects the row kind. Only lengths 2 to 5
            // become records, and kind 2 also requires the Symbol, KWP_available and
            // KWP_no_variants cells below. Every row needs at least two cells, since index 1 is
            // read without a size check.
            if ((type >= 2) && (type <= 5)) {
                Cell cell = getCellByName(row.getCellList(), "5-Baud");
                if (cell == null) {
                    LOG.error("'5-Baud' not found");
                    continue;
                }
                String content = cell.getContent();

                // Parses the cell as hex. An unparsable value is logged by getAddr and becomes 0,
                // and such a row is still kept.
                int fiveBaudAddress = getAddr(content);

                // Evtl. Dummy-Bits ausblenden
                if (content.length() == 5) {
                    // With five hex digits only the low twelve bits remain, e.g. "10013" = 0x10013
                    // becomes 0x013 = 19.
                    fiveBaudAddress = fiveBaudAddress & 0xfff;
                } else if ((content.length() == 4)
                        && (content.startsWith("FF")
                            || content.startsWith("FE"))) {
                    // With four digits starting with FF or FE only the low byte remains, e.g.
                    // "FF13" becomes 0x13 = 19; other four-digit values keep all bits.
                    fiveBaudAddress = fiveBaudAddress & 0xff;
                }

                // Adresse 51 wird ignoriert
                if (fiveBaudAddress == 51) {
                    // The check runs on the masked value, so "FF33" (masked to 0x33 = 51) is
                    // dropped as well.
                    continue;
                }

                // textid, Shortname and Longname are mandatory for every row kind; a missing one
                // logs an error and skips the whole row.
                cell = getCellByName(row.getCellList(), "textid");
                if (cell == null) {
                    LOG.error("'textid' not found");
                    continue;
                }
                String textid = cell.getContent();
                cell = getCellByName(row.getCellList(), "Shortname");
                if (cell == null) {
                    LOG.error("'Shortname' not found");
                    continue;
                }
                String shortName = cell.getContent();
                cell = getCellByName(row.getCellList(), "Longname");
                if (cell == null) {
                    LOG.error("'Longname' not found");
                    continue;
                }
                String longName = cell.getContent();
                // The defaults here and below apply only to kinds 3 to 5. For kind 2 a missing
                // Symbol skips the row without a log entry, unlike the two KWP cells.
                String symbol = "?";
                cell = getCellByName(row.getCellList(), "Symbol");
                if (cell == null) {
                    if (type == 2) {
                        continue;
                    }
                } else {
                    symbol = cell.getContent();
                }
                String kwp_available = "false";
                cell = getCellByName(row.getCellList(), "KWP_available");
                if (cell == null) {
                    if (type == 2) {
                        LOG.error("'KWP_available' not found");
                        continue;
                    }
                } else {
                    kwp_available = cell.getContent();
                }
                // Boolean.parseBoolean yields true only for "true" in any letter case, so any
                // other cell text means false.
                boolean useSgbdParams = Boolean.parseBoolean(kwp_available);
                String kwp_no_variants = "true";
                cell = getCellByName(row.getCellList(), "KWP_no_variants");
                if (cell == null) {
                    if (type == 2) {
                        LOG.error("'KWP_no_variants' not found");
                        continue;
                    }
                } else {
                    kwp_no_variants = cell.getContent();
                }

                // The default "true" is used only when the cell is absent; an empty or other text
                // still parses to false.
                boolean useBaseVariant = Boolean.parseBoolean(kwp_no_variants);

                // The Symbol text is stored as the group filename, the second constructor
                // argument.
                ecuList.add(new EcuInformation(
                    fiveBaudAddress,
                    symbol,
                    textid,
                    shortName,
                    longName,
                    useSgbdParams,
                    useBaseVariant));
            }
        }
    }

    /**
     * Takes the caller's records without checking them. The list itself is new, so later changes
     * to the argument list do not affect this instance, but the record objects are shared.
     */
    public EcuInformations(List<IEcuInformation> ecuInformationList) {
        LOG.info("Neue EcuInformationList einhängen");
        ecuList = new ArrayList<IEcuInformation>();
        for (IEcuInformation ecuInfo : ecuInformationList) {
            LOG.info("5-Baud=" + ecuInfo.getFiveBaudAddress()
                    + "  Group=" + ecuInfo.getGroupFilename()
                    + "  TextID=" + ecuInfo.getTextid()
                    + "  SName=" + ecuInfo.getShortName()
                    + "  LName=" + ecuInfo.getLongName()
                    + "  UseSGBD=" + ecuInfo.getUseSgbdParams()
                    + "  UseBV=" + ecuInfo.getUseBaseVariant());
            ecuList.add(ecuInfo);
        }
    }

    /**
     * Returns the first cell whose name matches exactly and case-sensitively, or null; any later
     * cell with the same name is never seen.
     */
    private Cell getCellByName(List<Cell> cellList, String name) {
        int cnt = cellList.size();
        for (int t = 0; t < cnt; t++) {
            Cell cell = cellList.get(t);
            if (cell.getName().equals(name)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Parses base 16 without a prefix. A leading "0x", non-hex text or a value beyond the int
     * range makes parseInt fail, which is logged and gives 0.
     */
    private int getAddr(String strInput) {
        int retval = 0;
        try {
            retval = Integer.parseInt(strInput, 16);
        } catch (NumberFormatException ex) {
            LOG.error("Illegal Address '" + strInput + "'");
        }
        return retval;
    }

    @Override
    public List<IEcuInformation> getEcuList() {
        return ecuList;
    }

    /** Gibt ein Objekt zurueck, dessen ShortName mit dem gegebenen String
     *  übereinstimmt.
     *  @param ecuName den Shortname, z.B.: "BCM"
     */
    public IEcuInformation getEcuInformationByEcuName(String ecuName) {
        // List order decides which record wins when short names repeat; the result is null when
        // none matches.
        int cnt = ecuList.size();
        for (int t = 0; t < cnt; t++) {
            IEcuInformation ecuInformation = ecuList.get(t);
            if (ecuInformation.getShortName().equals(ecuName)) {
                return ecuInformation;
            }
        }
        return null;
    }

    /** Gibt ein Objekt zurueck, dessen TEXTID mit der gegebenen TEXTID
     *  übereinstimmt
     *  @param textid z.B.: "348613_01_F350"
     */
    public IEcuInformation getEcuInformationByTextId(String textid) {
        int cnt = ecuList.size();
        for (int t = 0; t < cnt; t++) {
            IEcuInformation ecuInformation = ecuList.get(t);
            if (ecuInformation.getTextid().equals(textid)) {
                return ecuInformation;
            }
        }
        return null;
    }

    /**
     * Unlike the other lookups this returns every match in list order, as a new list that is empty
     * when none matches.
     */
    public List<IEcuInformation> getEcuInformationsByFiveBaudAddress(int address) {
        List<IEcuInformation> ecuInfos = new ArrayList<IEcuInformation>();
        int cnt = ecuList.size();
        for (int t = 0; t < cnt; t++) {
            IEcuInformation ecuInformation = ecuList.get(t);
            if (ecuInformation.getFiveBaudAddress() == address) {
                ecuInfos.add(ecuInformation);
            }
        }
        return ecuInfos;
    }

    /** Gibt ein Objekt zurueck dessen 'LL_'-String mit dem gegebenen
     * String übereinstimmt.
     *
     * Es wird das erste Objekt mit passendem Shortname zurückgegeben.
     *
     * @param llName den Logical Link Namen, z.B.: "LL_BCM1_VW_SGBD_KW1281"
     */
    @Override
    public IEcuInformation getEcuInformationByLLName(String llName) {
        IEcuInformation retval = null;
        if (llName == null) {
            return retval;
        }
        // A name without the LL_ prefix, or without a known suffix, gives null.
        if (llName.startsWith("LL_")) {
            String ecuName = null;
            // The first extension in array order that ends the name is cut off, so if one
            // extension is a suffix of another, the earlier one wins.
            for (String ext : ProtocolExtensions.EXTENSIONS) {
                if (llName.endsWith(ext)) {
                    ecuName = llName.substring(3, llName.length() - ext.length());
                    break;
                }
            }
            // Checked after the loop, so this suffix overrides any extension match, e.g.
            // "LL_BCM1KWPCOMBIKLINE" (20 chars) yields substring(3, 7) = "BCM1".
            if (llName.endsWith("KWPCOMBIKLINE")) {
                ecuName = llName.substring(3, llName.length() - "KWPCOMBIKLINE".length());
            }

            if (ecuName != null) {
                retval = getEcuInformationByEcuName(ecuName);
            }
        }
        return retval;
    }

    /** Gibt ein Objekt zurueck dessen 'BV_'-String mit dem gegebenen
     * String übereinstimmt.
     *
     * Es wird das erste Objekt mit passendem Shortname zurückgegeben.
     *
     * @param bvName den Base Variant Namen, z.B.: "BV_BCM1_VW_SGBD_KW1281"
     */
    public IEcuInformation getEcuInformationByBVName(String bvName) {
        IEcuInformation retval = null;
        if (bvName == null) {
            return retval;
        }
        // Same decoding as getEcuInformationByLLName, with the BV_ prefix instead of LL_.
        if (bvName.startsWith("BV_")) {
            String ecuName = null;
            for (String ext : ProtocolExtensions.EXTENSIONS) {
                if (bvName.endsWith(ext)) {
                    ecuName = bvName.substring(3, bvName.length() - ext.length());
                    break;
                }
            }
            if (bvName.endsWith("KWPCOMBIKLINE")) {
                ecuName = bvName.substring(3, bvName.length() - "KWPCOMBIKLINE".length());
            }

            if (ecuName != null) {
                retval = getEcuInformationByEcuName(ecuName);
            }
        }
        return retval;
    }
}
