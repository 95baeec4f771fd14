/*
 * Loads the 5-Baud tables from XML once and keeps a shared EcuInformations built from them. The
 * static initializer runs on class load and merges the tables of two files into one Table. Each
 * file is parsed twice: first with description rules to log its version text, then with Digester
 * rules that map structureTable, row, cell and history elements onto Table, Row, Cell, History and
 * HistoryInfo objects. getEcuInformations builds the shared instance lazily, resetEcuInformations
 * rebuilds it from the table, and overruleEcuInformations replaces it with a given list. All three
 * write the same static field, so the last call decides what later getters return.
 */
package de.daldazo.ecf.kdrt.ecuinfo;

import de.daldazo.ecf.kdrt.ecuinfo.table5baud.Cell;
import de.daldazo.ecf.kdrt.ecuinfo.table5baud.Description;
import de.daldazo.ecf.kdrt.ecuinfo.table5baud.History;
import de.daldazo.ecf.kdrt.ecuinfo.table5baud.HistoryInfo;
import de.daldazo.ecf.kdrt.ecuinfo.table5baud.Row;
import de.daldazo.ecf.kdrt.ecuinfo.table5baud.Table;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class KDRT {
    private static final Log LOG = LogFactory.getLog(KDRT.class);
    /**
     * Classpath folder of the table files. When a file is missing there, KdrtUtils.getStream falls
     * back to the bare file name in the working directory.
     */
    public static final String TABLE_PATH = "/de/daldazo/ecf/kdrt/tables/";
    private static Table table5Baud = null;
    private static EcuInformations ecuInformations = null;

    static {
        if (table5Baud == null) {
            table5Baud = new Table();
            // The files are merged in this order. A file that cannot be opened or parsed yields
            // null, which is still passed to addTable.
            String[] fileNames = {
                    "System_5Baud_LL_table_S.xml",
                    "System_5Baud_LL_table_S_Crafter.xml"};
            Table t;
            for (int i = 0; i < fileNames.length; i++) {
                t = load5BaudTable(fileNames[i]);
                table5Baud.addTable(t);
            }
        }
    }

    /** Hidden Konstruktor */
    private KDRT() {
    }

    /**
     * Each rule fires on the element path: a Cell is created and its name and content attributes
     * are copied. At the element's end the Cell is passed to addCell of the object below it on the
     * stack, the enclosing Row.
     */
    private static void addCellRules(Digester digester, String basePath) {
        digester.addObjectCreate(basePath,
            Cell.class);
        digester.addSetProperties(basePath,
            "name",
            "name");
        digester.addSetProperties(basePath,
            "content",
            "content");
        digester.addSetNext(basePath,
            "addCell");
    }

    /**
     * Each History is attached to the table via addHistory. Each historyInfo element gets date,
     * author and version from its attributes, and the body text of its description child via the
     * bean setter.
     */
    private static void addHistoryRules(Digester digester, String basePath) {
        digester.addObjectCreate(basePath,
            History.class);
        digester.addSetNext(basePath,
            "addHistory");
        String path = basePath + "/historyInfo";
        digester.addObjectCreate(path,
            HistoryInfo.class);
        digester.addSetProperties(path,
            "date",
            "date");
        digester.addSetProperties(path,
            "author",
            "author");
        digester.addSetProperties(path,
            "version",
            "version");
        digester.addSetNext(path,
            "addHistoryInfo");
        digester.addBeanPropertySetter(path + "/description",
            "description");
    }

    /**
     * Rows are added to the enclosing Table via addRow, and their cell elements are handled by
     * addCellRules.
     */
    private static void addRowRules(Digester digester, String basePath) {
        digester.addObjectCreate(basePath,
            Row.class);
        digester.addSetNext(basePath,
            "addRow");
        String path = basePath + "/cell";
        addCellRules(digester, path);
    }

    /**
     * The Table for structureTable is the first object created, so digester.parse returns it as
     * the root.
     */
    private static void addTableRules(Digester digester) {
        String basePath = "structureTables/structureTable";
        digester.addObjectCreate(basePath,
            Table.class);
        addRowRules(digester, basePath + "/row");
        addHistoryRules(digester, basePath + "/history");
    }

    /**
     * Only the description element creates an object, so parse returns that Description with its
     * body text set.
     */
    private static void addDescriptionRules(Digester digester) {
        String basePath = "structureTables";
        digester.addObjectCreate(basePath + "/description",
            Description.class);
        digester.addBeanPropertySetter(basePath + "/description",
            "description");
    }

    /**
     * Opens its own reader, so the reader in load5BaudTable stays at the start of the file.
     * Failures are logged at info level and give false.
     */
    private static boolean show5BaudTableVersionInfo(String fileName) {
        BufferedReader in = KdrtUtils.getStream(TABLE_PATH + fileName, fileName);
        if (in == null) {
            return false;
        }
        try {
            Digester digester = new Digester();
            digester.setValidating(false);
            addDescriptionRules(digester);
            Description desc = (Description)digester.parse(in);
            if (desc != null) {
                LOG.info("Versionsinformation: <" + desc.getDescription() + ">");
            }
            return true;
        } catch (Exception e) {
            LOG.info("Fehler beim Auslesen der Versionsinformation: " + e.getMessage());
            // keine Versionsinformation verfuegbar
            return false;
        } finally {
            closeReader(in);
        }
    }

    /**
     * Returns the root Table of the file, or null when it cannot be opened or parsed. The reader
     * is closed on every path after it was opened.
     */
    private static Table load5BaudTable(String fileName) {
        BufferedReader in = KdrtUtils.getStream(TABLE_PATH + fileName, fileName);
        if (in == null) {
            LOG.error(fileName + " kann nicht geöffnet werden!");
            return null;
        }
        try {
            show5BaudTableVersionInfo(fileName);
            Digester digester = new Digester();
            digester.setValidating(false);
            addTableRules(digester);
            return (Table)digester.parse(in);
        } catch (Exception e) {
            // Any parse failure is logged and gives null.
            LOG.error(fileName + " kann nicht gelesen werden: " + e.getMessage(), e);
            return null;
        } finally {
            closeReader(in);
        }
    }

    /**
     * Close errors are only logged at debug level, so they never replace the caller's result or
     * exception.
     */
    private static void closeReader(BufferedReader in) {
        try {
            in.close();
        } catch (IOException e) {
            LOG.debug("Fehler beim Schliessen: " + e.getMessage());
        }
    }

    /** Gibt eine Instanz der EcuInformations zurueck.<br>
      * Existiert noch keine Instanz, so wird diese erzeugt.<br>
      * Existiert eine (noch gueltige) Instanz, so wird diese zurueckgegeben.
     */
    public static EcuInformations getEcuInformations() {
        // Built on first use from the table filled by the static initializer. Later calls return
        // the same object until reset or overrule replace it.
        if (ecuInformations != null) {
            return ecuInformations;
        } else {
            ecuInformations = new EcuInformations(table5Baud);
            return ecuInformations;
        }
    }

    /** Gibt eine neue EcuInformation Instanz zurueck
    */
    public static EcuInformations resetEcuInformations() {
        // Always discards the current instance, including one set by overruleEcuInformations, and
        // rebuilds it from the 5-Baud table.
        ecuInformations = new EcuInformations(table5Baud);
        return ecuInformations;
    }

    /** Gibt eine Referenz auf TABELLE zurueck aus der alle ECU-Informationen
        geholt werden.
        @return Table-Objekt
    */
    public static Table getTable5Baud() {
        return table5Baud;
    }

    /**
     * Überschreibt die interne ECU-Informations Instanz
     * mit Informationen aus der übergebenen Liste.
     *
     * @param ecuInformationList List von IEcuInformation Objekten
     * @return new object or null if an error occured
     */
    public static EcuInformations overruleEcuInformations(List<IEcuInformation> ecuInformationList) {
        // Null or empty input leaves the current instance unchanged and returns null.
        if (ecuInformationList == null) {
            LOG.error("Argument is null");
            return null;
        }
        if (ecuInformationList.size() == 0) {
            LOG.error("Argument is empty list");
            return null;
        }
        ecuInformations = new EcuInformations(ecuInformationList);
        return ecuInformations;
    }
}
