/*
 * Chooses one sub-term from a chain of blocks written as {[condition]term}. execute walks the
 * blocks from the left, evaluates each bracketed condition with relationTrue using the three
 * passed values, skips blocks whose condition yields 0 and returns the text between ']' and '}' of
 * the first block with a nonzero result. relationTrue splits the condition at one operator, maps
 * the operands @1, @2 and @3 to na, nw and mw or parses them as integers, then compares or
 * bit-combines them. Syntax errors are logged and make execute return null.
 */
package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese Klasse dient zur Extraktion des passendsten Subterms aus
 * der 3. Zeile des WERT-Teils des MWB  
 */
public class ExtractSubExpression
{
    private static final Log LOG = LogFactory.getLog(ExtractSubExpression.class);

  /**
   * Methode bereitet die übergebene String-Operation auf und führt weiter.
   *
   * @param condition  - Operation
   * @param na         
   * @param nw
   * @param mw
   * @return 1, wenn die Bedingung erfüllt ist, 0 sonst, bei &amp; und | das
   *         bitweise Ergebnis, -1 bei Syntaxfehler
   */
  public int relationTrue(String condition, int na, int nw, int mw)
  {
    String[] operand = new String[2];
    int[] arg = new int[2];
    // Slots 0 to 3 hold the positions of the two-character operators and slots 4 to 8 those of the
    // one-character ones; -1 means not found.
    int[] operators = new int[9];
    int opstart = 0;
    int opend = 0;
    int result = 0;

// Gesucht wird aktueller 2-Zeichen-Operator
    operators[0] = condition.indexOf(">=");
    operators[1] = condition.indexOf("<=");
    operators[2] = condition.indexOf("==");
    operators[3] = condition.indexOf("!=");
// Falls keiner gefunden --> suche nach 1-Zeichen-Operator
    if ((operators[0] < 0) && (operators[1] < 0) &&
        (operators[2] < 0) && (operators[3] < 0))
    {
      operators[4] = condition.indexOf('>');
      operators[5] = condition.indexOf('<');
      operators[6] = condition.indexOf('=');
      operators[7] = condition.indexOf('&');
      operators[8] = condition.indexOf('|');
    }
// Suche ersten Operator
    int jj;
    // The first slot with a hit wins, not the leftmost operator in the text, so in "3|1>0" the '>'
    // is chosen. If no operator is found at all, opstart and opend stay 0, operand[0] becomes ""
    // and parsing it below returns -1.
    for (jj = 0; jj < 9; jj++)
    {
      if (operators[jj] >= 0)
      {
         opstart = operators[jj];
        // Slots 0 to 3 are the two-character operators, so the right operand starts two characters
        // later.
        if (jj < 4)
          opend = opstart + 2;
        else
          opend = opstart + 1;
        break;
      }
    }
    operand[0] = condition.substring(0, opstart);
    operand[1] = condition.substring(opend);
    String operator = condition.substring(opstart, opend);
//Index für Operanden initialisieren
    for (int i = 0; i < 2; i++)
    {
//ermittle Operanden für die Operation
      if (operand[i].equalsIgnoreCase("@3"))
      {
        arg[i] = mw;
        continue;
      }
      if (operand[i].equalsIgnoreCase("@2"))
      {
        arg[i] = nw;
        continue;
      }
      if (operand[i].equalsIgnoreCase("@1"))
      {
        arg[i] = na;
        continue;
      }
      try
      {
        arg[i] = Integer.parseInt(operand[i]);
      }
      catch (NumberFormatException nfe)
      {
        return -1;
      }
    }
    if (">".equals(operator))
    {
      if (arg[0] > arg[1])
        result = 1;
    }
    else
    {
      if ("<".equals(operator))
      {
        if (arg[0] < arg[1])
          result = 1;
      }
      else
      {
        if (">=".equals(operator))
        {
          if (arg[0] >= arg[1])
            result = 1;
        }
        else
        {
          if ("<=".equals(operator))
          {
            if (arg[0] <= arg[1])
              result = 1;
          }
          else
          {
            if ("=".equals(operator))
            {
              if (arg[0] == arg[1])
                result = 1;
            }
            else
            {
              if ("==".equals(operator))
              {
                if (arg[0] == arg[1])
                  result = 1;
              }
              else
              {
                if ("!=".equals(operator))
                {
                  if (arg[0] != arg[1])
                    result = 1;
                }
                else
                {
                  if ("&".equals(operator))
                  {
                    // Only the low 8 bits of the right operand are used: 0x1234 & 0x1FF gives
                    // 0x1234 & 0xFF = 0x34 = 52. Any nonzero result counts as true in execute.
                    result = (arg[0] & (arg[1] & 0xFF));
                  }
                  else
                  {
                    if ("|".equals(operator))
                    {
                      result = (arg[0] | (arg[1] & 0xFF));
                    }
                    else
                    {
                      result = -1;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return result;

  }


  /**
   * Ermittelt einen passenden Subterm eines Übergebenen Strings
   *
   * @param theTerm  - Term
   * @param na
   * @param nw
   * @param mw
   * @return Genaue Operation aus der Übergebene undefinierte Operation
   */
  public String execute(String theTerm, int na,int nw, int mw)
  {
    String newTerm = null;
    String tempTerm = theTerm;
    int conditionStart, conditionEnd, termEnd, relation;
    String condition;
    // A term that does not begin with '{' is never entered and null is returned; the same happens
    // when every condition yields 0 and nothing starting with '{' remains.
    while ((FrameworkUtils.isEmptyString(tempTerm) == false) && (tempTerm.charAt(0) == '{'))
    {
      // The brackets and the closing brace are searched from the start of the remaining text, so
      // each block must contain exactly its own '[', ']' and '}' before any following block.
      conditionStart = tempTerm.indexOf('[');
      if (conditionStart < 0)
      {
        LOG.fatal(
          "Condition in " + theTerm + " fehlerhaft, [ fehlt");
        return null;
      }
      conditionEnd = tempTerm.indexOf(']');
      if (conditionEnd < 0)
      {
        LOG.fatal("Condition in " + theTerm + " fehlerhaft, ] fehlt");
        return null;
      }
      condition = tempTerm.substring(conditionStart + 1, conditionEnd);
      if (FrameworkUtils.isEmptyString(condition))
      {
        LOG.fatal(
          "Condition in " + theTerm + " fehlerhaft, Bedingung fehlt");
        return null;
      }

      termEnd = tempTerm.indexOf('}');
      relation = relationTrue(condition, na, nw, mw);
      if (relation < 0)
      {
        LOG.error(
          "Bedingung "
              + condition
              + " ist syntaktisch falsch");
              
        return null;
      }
      else
      {
        if (relation == 0)
        {
          if (termEnd < 0)
          {
            LOG.fatal(
              "Anweisung in "
                  + theTerm
                  + " fehlerhaft, } fehlt");
            return null;
          }
          // Drops the false block; the next block must follow directly with '{', otherwise the
          // loop ends and null is returned.
          tempTerm = tempTerm.substring(termEnd + 1);
        }
        else
        {
          if (termEnd < 0)
          {
            LOG.fatal(
              "Anweisung in "
                  + theTerm
                  + " fehlerhaft, } fehlt");
            return null;
          }
          else
          {
            // For "{[@1>5]a*2}{[@1<=5]a}" with na=7 the first condition gives 1 and "a*2" is
            // returned; with na=3 the first block is skipped and "a" is returned.
            newTerm = tempTerm.substring(conditionEnd + 1, termEnd);
            LOG.info("passender Subterm fuer " + condition + " : " + newTerm);
            break;
          }
        }
      }
    }
    return newTerm;
  }


}
