/*
 * Loads the German and English text tables once, when the class is initialized, from XML resources
 * parsed with Commons Digester. getTextForId then picks a table by language code and searches it
 * linearly for an id. A table whose resource is missing or fails to parse stays null, and every
 * lookup in that language returns null.
 */
package de.daldazo.ecf.kdrt.translations;

import de.daldazo.ecf.kdrt.ecuinfo.KdrtUtils;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class KDRTTranslations {

    final private static Log LOG = LogFactory.getLog(KDRTTranslations.class);

    private static TextTable textTableDe = null;
    private static TextTable textTableEn = null;

    static {
        if (textTableDe == null) {
            String filePathDe = "de/System_5Baud_LL_table_T.xml";
            textTableDe = loadTextTablesFile(filePathDe);
        }

        if (textTableEn == null) {
            String filePathEn = "en/System_5Baud_LL_table_T.xml";
            textTableEn = loadTextTablesFile(filePathEn);
        }
    }

    private KDRTTranslations() {
    }

    /**
     * For each matching element, the rules create a Text, copy its "id" attribute into the id
     * property and set line from the body of the child line element. When the element ends, the
     * Text is passed to addText on the object below it on the stack, the TextTable.
     */
    private static void addTextRules(Digester digester, String basePath) {
        String currentPattern = basePath;
        digester.addObjectCreate(currentPattern, Text.class);
        digester.addSetProperties(currentPattern, "id", "id");
        digester.addBeanPropertySetter(currentPattern + "/line", "line");
        digester.addSetNext(currentPattern, "addText");
    }

    /**
     * The rules expect the shape textTables/textTable/text; no object is created for the
     * textTables root, so parse returns the TextTable built for the textTable element.
     */
    private static void addTextTableRules(Digester digester) {
        String basePath = "textTables";
        String rootPattern = basePath + "/textTable";
        digester.addObjectCreate(rootPattern, TextTable.class);

        String currentPattern = rootPattern + "/text";
        addTextRules(digester, currentPattern);
    }

    private static TextTable loadTextTablesFile(final String filePath) {
        TextTable textTableTmp = null;

        // Paths resolve under the tables resource folder, e.g. "de/System_5Baud_LL_table_T.xml"
        // becomes "/de/daldazo/ecf/kdrt/tables/de/System_5Baud_LL_table_T.xml".
        BufferedReader in = KdrtUtils.getStream("/de/daldazo/ecf/kdrt/tables/" + filePath, filePath);
        // A resource that cannot be opened yields a null table instead of an exception.
        if (in == null) {
            return null;
        }

        try {
            Digester digester = new Digester();
            digester.setValidating(false);
            addTextTableRules(digester);
            LOG.info("Read File: " + filePath);

            textTableTmp = (TextTable)digester.parse(in);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("Failed to load " + filePath);
        } finally {
            // The reader is closed on both the success path and the failure path once it has been
            // opened.
            try {
                in.close();
            } catch (IOException e) {
                LOG.error("Failed to close " + filePath);
            }
        }

        return textTableTmp;
    }

    /**
     * Only the exact, case-sensitive codes "de" and "en" select a table; any other code returns
     * null. The first Text whose id equals the requested id wins, so later duplicates are never
     * found, and a null id matches nothing.
     */
    public static String getTextForId(final String language, final String id) {
        TextTable textTable;

        if ("de".equals(language)) {
            textTable = textTableDe;
        } else if ("en".equals(language)) {
            textTable = textTableEn;
        } else {
            return null;
        }

        if (textTable != null) {
            for (int t = 0; t < textTable.getTextList().size(); t++) {
                Text currentText = textTable.getTextList().get(t);
                if (currentText.getId().equals(id)) {
                    return currentText.getLine();
                }
            }
        }

        return null;
    }
}
