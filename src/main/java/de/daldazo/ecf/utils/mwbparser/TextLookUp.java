package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese Klasse nimmt die Auswertung einer Texttafelformel vor. Dazu stehen in
 * der Klasse MwbParser die benötigten Daten zur Verfügung.
 *
 */
public class TextLookUp
{

    private static final Log LOG = LogFactory.getLog(TextLookUp.class);
    private String resultString;

    /**
     * Evaluiert die übergebene Textsyntax. Es ist zu beachten das diese mit der
     * 3ten Zeichenposition beginnt. Die ersten beiden vom Benutzer mitgegebenen
     * Werte nw (esit) und mw (odd) werden als zum parsen benötigte
     * Eingabeparameter verwendet.
     *
     * @param mwbParser Stellt die Daten zur Verfügung
     * @param theTerm das zu evaluierende MWB-Entry
     * @param nw das als esit-Variable zu verwendende Parameter
     * @param mw das als odd-Variable zu verwendende Parameter
     * @return - 0: alles in Ordnung - -2...-7: Siehe Quellcode
     */
    @SuppressWarnings("ConstantConditions")
    public int lookUpText(FileParser mwbParser, String theTerm, int nw, int mw)
    {
        // Reset on every call so a reused instance never carries text from an earlier term; after
        // the -7 return the result stays empty.
        resultString = "";
        char nnw;
        char mmw;

        // The first two characters are a prefix that is skipped, so a term needs at least three
        // characters to leave anything to evaluate.
        if (3 > theTerm.length())
        {
            LOG.error("Leere Text-Formel");
            return -7;
        }

        // Evaluation starts at the third character; e.g. "xyChar(a2)" leaves "Char(a2)".
        String token = theTerm.substring(2);

        int ic;
        try
        {
            while (!FrameworkUtils.isEmptyString(token))
            {
                //String - Char
                ic = token.indexOf("Char");
                if (0 <= ic && (0 > token.indexOf("TabL") || ic < token.indexOf("TabL")))
                {
                    // Drops everything up to and including "Char"; if nothing follows, charAt
                    // throws and the catch returns -6.
                    token = token.substring(ic + 4);

                    char linkChar = token.charAt(0);
                    if (linkChar != '(')
                    {
                        LOG.error("Keine Klammer auf hinter Char");
                        return -2;
                    }

                    int ice = token.indexOf(')');
                    if (-1 == ice)
                    {
                        LOG.error("Keine Klammer zu hinter Char");
                        return -3;
                    }

                    // The name between the parentheses must be exactly two characters, and only
                    // its second character chooses the value: '2' takes nw, '3' takes mw.
                    String varName = token.substring(1, ice);
                    if (2 != varName.length())
                    {
                        LOG.error("Falsche Variablensyntax bei Char");
                        return -4;
                    }
                    switch (varName.charAt(1))
                    {
                        case '2':
                            nnw = (char) nw;
                            // Values below 32 become a space, so control characters never reach
                            // the result text.
                            if (32 > nw)
                            {
                                nnw = 32; // Leerzeichen für Steuerzeichen
                            }
                            resultString = resultString.concat(Character.toString(nnw));
                            break;
                        case '3':
                            mmw = (char) mw;
                            if (32 > mw)
                            {
                                mmw = 32; // Leerzeichen für Steuerzeichen
                            }
                            resultString = resultString.concat(Character.toString(mmw));
                            break;
                        default:
                            LOG.error("Falsche Variablensyntax bei Char");
                            return -5;
                    }

                    token = token.substring((ice + 1));
                }
                /// Abarbeitung String - TabL
                else if (0 <= token.indexOf("TabL"))
                {
                    // Only the text up to the next ')' is consumed; the table entry is chosen by
                    // nw and mw, not by the argument.
                    int ice = token.indexOf(')');
                    if (-1 == ice)
                    {
                        LOG.error("Fehlende Klammer zu bei TabL");
                        return -3;
                    }
                    token = token.substring((ice + 1));
                    // nw is the high byte and mw the low byte, e.g. nw 1 and mw 2 give index 258.
                    // A missing entry adds nothing and is not an error.
                    int tableIndex = (nw << 8) + mw;
                    if (tableIndex < mwbParser.getMaxTxtTabListSize() && mwbParser.getTxtTabList(tableIndex) != null)
                    {

                        resultString = resultString.concat(mwbParser.getTxtTabList(tableIndex));
                    }

                } // !if (0 <= token.indexOf("TabL"))

                else
                {
                    // Remaining text with neither keyword ends evaluation successfully and is
                    // ignored.
                    return 0;
                }

            } // while (!FrameworkUtils.isEmptyString(token))
        } catch (Exception e)
        {
            // Any runtime failure maps to -6; text collected so far stays in resultString.
            return -6;
        }
        return 0;
    }

    public String getResultString()
    {
        return resultString;
    }

}
