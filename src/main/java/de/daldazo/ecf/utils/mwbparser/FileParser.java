package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.ecf.kdrt.ecuinfo.KdrtUtils;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese Klasse liest die ini-Datei ein, die alle für die MWB-Extraktion
 * wichtigen Informationen enthält.
 */
public class FileParser
{

  /**
   * Dieser Error sagt daß kein Error aufgetreten ist.
   */
  public final static int NO_ERROR = 0;

  /**
   * Dieser Error sagt daß die Ini-Datei nicht gefunden wurde.
   */
  public final static int ERROR_INIFILE_NOT_FOUND = 1;

  /**
   * Dieser Error sagt daß beim einlesen der Ini-Datei ein IO-Fehler 
   * aufgetreten ist.
   */
  public final static int ERROR_INIFILE_IO_EXCEPTION = 2;

  /**
   * Dieser Error sagt es wurden nicht zuläßige Inihalte in der Ini-Datei
   * gefunden. 
   */
  public final static int ERROR_UNHANDLED_CONTENT = 3;

  /**
   * Dieser Error sagt daß ein nicht zulässige Sektion in der Ini-Datei
   * gefunden wurde.
   */
  public final static int ERROR_ILLEGAL_SECTION = 4;

  /**
   * Dieser Error sagt daß ein unbekantes Token in der Ini-Datei gefunden 
   * wurde.
   */
  public final static int ERROR_UNKNOWN_SECTION = 5;

  /**
   * Dieser Error sagt daß ein nicht zulässige Max-Eintrag in der Ini-Datei 
   * gefunden wurde.
   */
  public final static int ERROR_ILLEGAL_MAXENTRIES = 6;

  /**
   * Dieser Error sagt daß die Expr-Sektion doppelt auftritt.
   */
  public final static int ERROR_DUPLICATE_EXPR_SECTION = 7;

  /**
   * Dieser Error sagt daß die Unit- bzw. Format-Sektion doppelt auftritt.
   */
  public final static int ERROR_DUPLICATE_UNIT_SECTION = 8;

  /**
   * Dieser Error sagt daß in der Textabelle-Sektion doppeld auftritt.
   */
  public final static int ERROR_DUPLICATE_TXTTAB_SECTION = 9;

  /**
   * Dieser Error sagt daß ein nicht zulässige Ausdruck in der Ini-Datei 
   * gefunden wurde.
   */
  public final static int ERROR_ILLEGAL_EXPR_SYNTAX = 10;

  /**
   * Dieser Error sagt daß ein nicht zulässige Einheit in der Ini-Datei 
   * gefunden wurde.
   */
  public final static int ERROR_ILLEGAL_UNIT_SYNTAX = 11;

  /**
   * Dieser Error sagt daß ein nicht zulässige Intex zur Textabelle in der Ini-Datei 
   * gefunden wurde. .
   */
  public final static int ERROR_ILLEGAL_TXTTAB_SYNTAX = 12;

  /**
   * Index-Bereich überlaufen
   */
  public final static int ERROR_ILLEGAL_EXPR_RANGE = 13;

  /**
   * Index-Bereich überlaufen
   */
  public final static int ERROR_ILLEGAL_UNIT_RANGE = 14;

  /**
   * Index-Bereich überlaufen
   */
  public final static int ERROR_ILLEGAL_TXTTAB_RANGE = 15;

  /**
   * Dieser Error sagt daß ein nicht zulässige Default Eintrag für 
   * Textabellen in der Ini-Datei
   * gefunden wurde.
   */
  public final static int ERROR_ILLEGAL_DEFAULTENTRY = 16;

  private final static Log LOG = LogFactory.getLog(FileParser.class);  

  /**
   * Der Standardpfad der Ini-Datei wird definiert.
   */
  private final static String JAR_INIFILE_PATH = "/de/daldazo/ecf/kdrt/tables/vw_diag.ini";

  /**
   * Der Standardname der Ini-Datei wird definiert.
   */
  private final static String LOCAL_INIFILE_PATH = "vw_diag.ini";

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * EXPR
   *
   */
  private final static String SECTIONEXPR = "Expr";

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * UNIT
   *
   */
  private final static String SECTIONUNIT = "Unit";

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * TXTTAB
   *
   */
  private final static String SECTIONTXTTAB = "TxtTab";

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * FORMAT
   *
   */
  private final static String SECTIONFORMAT = "Format";

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * exprList
   *
   */
  private static String[] exprList;

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * counter für maximale Ausdruck
   *
   */
  private static int maxExprListSize;

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * unit
   *
   */
  private static String[] unitList;

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * format
   *
   */
  private static String[] formatList;

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * counter für maximale Einheit
   *
   */
  private static int maxUnitListSize;

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * counter für maximale Format
   *
   */
  private static int maxFormatListSize;

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * txtTab
   *
   */
  private static String[] txtTabList;

  /**
   * 
   * Variablen für die einzelnen Sektionen in der Ini-Datei:
   * counter für maximale Textabellen
   *
   */
  private static int maxTxtTabListSize;

  /**
   * defaults for txtTab
   */
  private static String defaultTxtTableText;

  /**
   * wird gesetzt, wenn neue Ini-Datei ausgewählt wird
   *
   */
  private static boolean dirty = true;

  /**
   * Reader der Ini-Datei
   */
  private BufferedReader in = null;

  /**
   * aktuelle Zeile in dr Ini-Datei
   */
  
  private int line = 0;

  /**
   * Die Funktion gibt exprList Variablen zurück.
   *
   * @return String  - EXPR Liste
   */
  public String[] getExprList()
  {
    // These getters return the static arrays themselves, shared by all instances.
    return exprList;
  }

  /**
   * Die Funktion gibt unitList Variablen zurück.
   *
   * @return String  - UNIT Liste
   */
  public String[] getUnitList()
  {
    return unitList;
  }

  /**
   * Die Funktion gibt formatList Variablen zurück.
   *
   * @return String  - FORMAT Liste
   */
  public String[] getFormatList()
  {
    return formatList;
  }

  /**
   * Die Funktion gibt maxFormatListSize Variablen zurück.
   *
   * @return int  - FORMAT max size
   */
  public int getMaxFormatListSize()
  {
    return maxFormatListSize;
  }

  public String getDefaultTxtTableText()
  {
    return defaultTxtTableText;
  }

  /**
   * Die Funktion gibt  dirty Variablen zurück.
   *
   * @return boolean  - MWB-Tabelle verändert, wenn true.
   */
  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * Lese Funktion für maximale Ausdruck.
   *
   * @return int  - max
   */
  public int getMaxExprListSize()
  {
    return maxExprListSize;
  }

  /**
   * Lese Funktion für maximale Unit.
   *
   * @return int  - max
   */
  public int getMaxUnitListSize()
  {
    return maxUnitListSize;
  }

  /**
   * Die Funktion geht die Liste der Textabellen zurück.
   *
   * @return String  - Textabellen
   */
  public String[] getTxtTabList()
  {
    return txtTabList;
  }

  /**
   * Die Funktion geht den Inhalt der Liste an der Indexposition
   * der Textabellen zurück.
   *
   * @return String  - Textabellen
   */
  public String getTxtTabList(int i)
  {
    // Indices outside 0..max give the Default= text. An index in range with no TxtTab line gives
    // null.
    if ((i < 0) || (i > maxTxtTabListSize))
      return defaultTxtTableText;
    else
      return txtTabList[i];
  }

  /**
   * Lese Funktion für maximale Textabellen.
   *
   * @return int  - max
   */
  public int getMaxTxtTabListSize()
  {
    return maxTxtTabListSize;
  }

  /**
   * Die Funktion geht die aktuelle Zeile
   * der Ini-Datei zurück.
   *
   * @return String  - Ini-Datei's nächste Zeile
   */
  private String getLineOfFile() throws IOException
  {
    // line is incremented before reading, so it holds the 1-based number of the line just read, as
    // used in log messages.
    line++;
    String s = in.readLine(); // may return null if EOF occurs
    return s;
  }

  private int parseUnit() throws IOException
  {
    // Any value other than -1 means this section already appeared in the file.
    if (maxUnitListSize != -1)
    {
      LOG.fatal( "Duplicate Unit-Section in line " + line);
      return ERROR_DUPLICATE_UNIT_SECTION;
    }
    // next line in input must be 'max=<number>'
    String maxString = getLineOfFile();
    // The max= line must directly follow the section header.
    if ((maxString == null) || !maxString.startsWith("max="))
    {
      LOG.fatal( "Illegal max-Syntax '" + maxString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    // substring(4) skips "max="; surrounding blanks are trimmed.
    String numberString = maxString.substring(4).trim();
    int number = -1;
    try
    {
      number = Integer.parseInt(numberString);
    }
    catch (NumberFormatException nfe)
    {
      LOG.fatal("Illegal max-Expression '" + numberString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    // max is the highest allowed index, so the array gets max+1 slots, e.g. max=3 allows
    // na[0]..na[3].
    if (number < 0)
    {
      LOG.fatal("Illegal max-Expression '" + numberString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    maxUnitListSize = number;
    // create array of Strings for units with index 0..maxUnitListSize
    unitList = new String[maxUnitListSize + 1];
    String inputLine;
    // read all entries in a loop
    while ((inputLine = getLineOfFile()) != null)
    {
      // empty lines end section
      if ((inputLine.trim().length() == 0))
      {
        // A blank line closes the section and hands control back to readIniFile, which then
        // expects a header. End of file also ends the section without error.
        return NO_ERROR;
      }
      // line must be 'na[<index>]=<unit>'
      int backetIndex = inputLine.indexOf("]=");
      if ((!inputLine.startsWith("na[")) || (backetIndex == -1))
      {
        LOG.fatal("Illegal Unit-Syntax in line " + line);
        return ERROR_ILLEGAL_UNIT_SYNTAX;
      }
      // look for an integer between na[ and ]=
      String indexString = inputLine.substring(3, backetIndex).trim();
      // The text between "na[" and "]=" is trimmed, so "na[ 5 ]=x" is index 5.
      int index = -1;
      try
      {
        index = Integer.parseInt(indexString);
      }
      catch (NumberFormatException nfe)
      {
        LOG.fatal( "Illegal Unit-Index-Expression in line " + line);
        return ERROR_ILLEGAL_UNIT_SYNTAX;
      }
      if ((index < 0) || (index > maxUnitListSize))
      {
        LOG.fatal( "Unit-Index out of range in line " + line);
        return ERROR_ILLEGAL_UNIT_RANGE;
      }
      // The value after "]=" is kept verbatim, spaces included. A repeated index overwrites the
      // earlier entry, and indices without a line stay null.
      String unitString = inputLine.substring(backetIndex + 2);

      unitList[index] = unitString;
    }
    return NO_ERROR;
  }

  private int parseFormat() throws IOException
  {
    // Format shares the Unit error codes for duplicates, syntax and range.
    if (maxFormatListSize != -1)
    {
      LOG.fatal( "Duplicate Format-Section in line " + line);
      return ERROR_DUPLICATE_UNIT_SECTION;
    }
    // next line in input must be 'max=<number>'
    String maxString = getLineOfFile();
    if ((maxString == null) || !maxString.startsWith("max="))
    {
      LOG.fatal( "Illegal max-Syntax '" + maxString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    String numberString = maxString.substring(4).trim();
    int number = -1;
    try
    {
      number = Integer.parseInt(numberString);
    }
    catch (NumberFormatException nfe)
    {
      LOG.fatal("Illegal max-Expression '" + numberString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    if (number < 0)
    {
      LOG.fatal("Illegal max-Expression '" + numberString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    maxFormatListSize = number;
    // create array of Strings for formats with index 0..maxFormatListSize
    formatList = new String[maxFormatListSize + 1];
    String inputLine;
    // read all entries in a loop
    while ((inputLine = getLineOfFile()) != null)
    {
      // empty lines end section
      if ((inputLine.trim().length() == 0))
      {
        return NO_ERROR;
      }
      // line must be 'na[<index>]=<format>'
      int backetIndex = inputLine.indexOf("]=");
      if ((!inputLine.startsWith("na[")) || (backetIndex == -1))
      {
        LOG.fatal("Illegal Format-Syntax in line " + line);
        return ERROR_ILLEGAL_UNIT_SYNTAX;
      }
      // look for an integer between na[ and ]=
      String indexString = inputLine.substring(3, backetIndex).trim();
      int index = -1;
      try
      {
        index = Integer.parseInt(indexString);
      }
      catch (NumberFormatException nfe)
      {
        LOG.fatal( "Illegal Format-Index-Expression in line " + line);
        return ERROR_ILLEGAL_UNIT_SYNTAX;
      }
      if ((index < 0) || (index > maxFormatListSize))
      {
        LOG.fatal( "Format-Index out of range in line " + line);
        return ERROR_ILLEGAL_UNIT_RANGE;
      }
      String formatString = inputLine.substring(backetIndex + 2);

      formatList[index] = formatString;
    }
    return NO_ERROR;
  }

  private int parseExpr() throws IOException
  {
    // Same layout as the Unit and Format sections: header, max= line, then na[i]= entries up to
    // the first blank line.
    if (maxExprListSize != -1)
    {
      LOG.fatal("Duplicate Expr-Section in line " + line);
      return ERROR_DUPLICATE_EXPR_SECTION;
    }
    // next line in input must be 'max=<number>'
    String maxString = getLineOfFile();
    if ((maxString == null) || !maxString.startsWith("max="))
    {
      LOG.fatal( "Illegal max-Syntax '" + maxString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    String numberString = maxString.substring(4).trim();
    int number = -1;
    try
    {
      number = Integer.parseInt(numberString);
    }
    catch (NumberFormatException nfe)
    {
      LOG.fatal("Illegal max-Expression '" + numberString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    if (number < 0)
    {
      LOG.fatal("Illegal max-Expression '" + numberString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    maxExprListSize = number;
    // create array of Strings for expressions with index 0..maxExprListSize
    exprList = new String[maxExprListSize + 1];
    String inputLine;
    // read all expressions in a loop
    while ((inputLine = getLineOfFile()) != null)
    {
      // empty lines end section
      if ((inputLine.trim().length() == 0))
      {
        return NO_ERROR;
      }
      // line must be 'na[<index>]=<expressionString>'
      int backetIndex = inputLine.indexOf("]=");
      if ((!inputLine.startsWith("na[")) || (backetIndex == -1))
      {
        LOG.fatal( "Illegal Expr-Syntax in line " + line);
        return ERROR_ILLEGAL_EXPR_SYNTAX;
      }
      // look for an integer between na[ and ]=
      String indexString = inputLine.substring(3, backetIndex).trim();
      int index = -1;
      try
      {
        index = Integer.parseInt(indexString);
      }
      catch (NumberFormatException nfe)
      {
        LOG.fatal("Illegal Expr-Index-Expression in line " + line);
        return ERROR_ILLEGAL_EXPR_SYNTAX;
      }
      if ((index < 0) || (index > maxExprListSize))
      {
        LOG.fatal("Expr-Index out of range in line " + line);
        return ERROR_ILLEGAL_EXPR_RANGE;
      }
      String exprString = inputLine.substring(backetIndex + 2);

      exprList[index] = exprString;
    }
    return NO_ERROR;
  }

  /**
   * Initialisiert TexttabListe.
   *  
   * @throws IOException - I/O problem
   * @return int         - Fehler, wenn Inhalt nicht verfügbar.
   */
  private int parseTxtTab() throws IOException
  {
    // Unlike the other sections, a Default= line must follow max=, and entries start with
    // "TxtTab[".
    if (maxTxtTabListSize != -1)
    {
      LOG.fatal(
        "Duplicate TxtTab-Section in line " + line);
      return ERROR_DUPLICATE_TXTTAB_SECTION;
    }
    // next line in input must be 'max=<number>'
    String maxString = getLineOfFile();
    if ((maxString == null) || !maxString.startsWith("max="))
    {
      LOG.fatal( "Illegal max-Syntax '" + maxString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    String numberString = maxString.substring(4).trim();
    int number = -1;
    try
    {
      number = Integer.parseInt(numberString);
    }
    catch (NumberFormatException nfe)
    {
      LOG.fatal("Illegal max-Expression '" + numberString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    if (number < 0)
    {
      LOG.fatal("Illegal max-Expression '" + numberString + "' in line " + line);
      return ERROR_ILLEGAL_MAXENTRIES;
    }
    maxTxtTabListSize = number;
    // create array of Strings for text tables with index 0..maxTxtTabListSize
    txtTabList = new String[maxTxtTabListSize + 1];
    String defaultString = getLineOfFile();
    if ((defaultString == null) || !defaultString.startsWith("Default="))
    {
      LOG.fatal( "Illegal default-Syntax '" + defaultString + "' in line " + line);
      return ERROR_ILLEGAL_DEFAULTENTRY;
    }
    // substring(8) skips "Default="; the untrimmed rest is what getTxtTabList returns for
    // out-of-range indices.
    defaultTxtTableText = defaultString.substring(8);
    String inputLine;
    // read all entries in a loop
    while ((inputLine = getLineOfFile()) != null)
    {
      // empty lines end section
      if ((inputLine.trim().length() == 0))
      {
        return NO_ERROR;
      }
      // line must be 'TxtTab[<index>]=<expressionString>'
      int backetIndex = inputLine.indexOf("]=");
      if ((!inputLine.startsWith("TxtTab[")) || (backetIndex == -1))
      {
        LOG.fatal("Illegal TxtTab-Syntax in line " +line);
        return ERROR_ILLEGAL_TXTTAB_SYNTAX;
      }
      // look for an integer between TxtTab[ and ]=
      String indexString = inputLine.substring(7, backetIndex).trim();
      // The index text starts at 7, the length of "TxtTab[".
      int index = -1;
      try
      {
        index = Integer.parseInt(indexString);
      }
      catch (NumberFormatException nfe)
      {
        LOG.fatal( "Illegal TxtTab-Index-Expression in line " + line);
        return ERROR_ILLEGAL_TXTTAB_SYNTAX;
      }
      if ((index < 0) || (index > maxTxtTabListSize))
      {
        LOG.fatal( "TxtTab-Index [" + index + "] out of range in line " + line);
        return ERROR_ILLEGAL_TXTTAB_RANGE;
      }
      String txtTabString = inputLine.substring(backetIndex + 2);

      txtTabList[index] = txtTabString;
    }
    return NO_ERROR;
  }

  /**
   * Inhalt der Ini-Datei wird nach der Sektion,Expression sowie Units untersucht. 
   * und in Matrixen übernohmen   
  
   * @return Fehlercode als int 
   */
  public int readIniFile()
  {
    // All tables are static. Once any instance has read the file successfully, every FileParser
    // skips reading until dirty is true again.
    if (dirty == false)
    {
      LOG.info( "Konfiguration ist bereits gelesen");
      return NO_ERROR;
    }
    // -1 marks a section as not yet seen; each parse method uses it to detect a repeated header.
    maxExprListSize = -1;
    maxUnitListSize = -1;
    maxTxtTabListSize = -1;
    maxFormatListSize = -1;
    exprList = null;
    unitList = null;
    txtTabList = null;
    in = null;
    // dirty stays true on every error return, so the next call reads the file again.
    dirty = true;

    in = KdrtUtils.getStream(FileParser.JAR_INIFILE_PATH, FileParser.LOCAL_INIFILE_PATH);
    if (in == null)
    {
      LOG.fatal( "'File Not Found'-Error while openening file <" + FileParser.LOCAL_INIFILE_PATH + ">");
      return ERROR_INIFILE_NOT_FOUND;
    } // if

    // here input is open
    try
    {
      // Line numbers restart at 1 on each read.
      line = 0;
      String s;
      while ((s = getLineOfFile()) != null)
      {
        // Outside a section only blank lines and "[...]" headers are allowed.
        if (!s.startsWith("["))
        {
          if (s.trim().length() != 0)
          {
            // non-empty line does not start with '['
            LOG.fatal( "Unhandled content in line " + line);
            return ERROR_UNHANDLED_CONTENT;
          }
          // empty line is allowed outside section
          continue;
        }
        // line starts with '['
        int closedBracketIndex = s.indexOf(']');
        if (closedBracketIndex == -1)
        {
          LOG.fatal("Illegal section in line " + line);
          return ERROR_ILLEGAL_SECTION;
        }
        // The section name is the text between '[' and the first ']', compared case-sensitively.
        // Anything after ']' is ignored.
        String sectionType = s.substring(1, closedBracketIndex);
        int err;
        // Each parse method consumes lines up to the blank line ending its section, so this loop
        // resumes after it.
        if (SECTIONEXPR.equals(sectionType))
        {
          err = parseExpr();
          if (err != NO_ERROR)
            return err;
        }
        else if (SECTIONUNIT.equals(sectionType))
        {
          err = parseUnit();
          if (err != NO_ERROR)
            return err;
        }
        // Textabellen:
        else if (SECTIONTXTTAB.equals(sectionType))
        {
          err = parseTxtTab();
          if (err != NO_ERROR)
            return err;
        }
        else if (SECTIONFORMAT.equals(sectionType))
        {
          err = parseFormat();
          if (err != NO_ERROR)
            return err;
        }
        else
        {
          LOG.fatal("Unknown section '" + sectionType + "' in line " + line);
          return ERROR_UNKNOWN_SECTION;
        }
      }
    }
    catch (IOException ioe)
    {
      LOG.fatal( "'Input/Output'-Error while parsing file <" + FileParser.LOCAL_INIFILE_PATH + ">");
      return ERROR_INIFILE_IO_EXCEPTION;
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException ioe2)
      {
        LOG.fatal("'Input/Output'-Error while closing file <" + FileParser.LOCAL_INIFILE_PATH + ">" );
      }
    }
    // Only reached after the whole file is parsed and the stream closed.
    dirty = false;
    LOG.info("MW-Translation gelesen");
    return NO_ERROR;
  }
}
