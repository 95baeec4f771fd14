package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

/**
 * Die Berechnungsklasse soll mit diversen Terme und Ausdrücke fertig werden.
 *         Mögliche Konstukte wären z.B. (Addition)+,-(Subtraktion),*(Multiplikation),/(Division).
 *         (Potenzierung) ^, Zeichenvergleich (@) und auch Hexadezimalzahlen (0x)
 */

public class Calculator
{
   /**
    * Standardkonstruktor im package Geltungsbereich.
    *
    */
   Calculator()
   {
      delstack = new int[32];
      opstack = new double[32];
   }

   /**
    * Liest das nächste Token der momentanen Zeichenkette ein.
    *
    * @return int  -    Zahldarstellung des entsprechenden Tokens.
    */
   private int fcalcGetToken()
   {
      int id = -1;
      // ignore spaces
      while ((FrameworkUtils.isEmptyString(ausdruck) == false) && (ausdruck.charAt(0) == ' '))
      {
         ausdruck = ausdruck.substring(1);
      }

      if (FrameworkUtils.isEmptyString(ausdruck))
      {
         id = -1;
      }
      else
      {
         tok = "";

         /*
          * -1: Ende des Ausdrucks   0: Dezimalzahl   1: Hexadezimalzahl (0x)
          * 2: Zeichenzugriff (@, #)  sonst: Zeichencode des Operators
          */
         if (vorzeichen != 0)
         {
             // vorzeichen is set at the start and after every operator except ')'. A + or - in
             // that position becomes part of the number token, e.g. "2*-3" reads "-3" as one
             // operand.
             if (((ausdruck.equals("") == false) && ((ausdruck.charAt(0) == '+')
                  || (ausdruck.charAt(0) == '-'))))
            {
               tok += ausdruck.substring(0, 1);
               ausdruck = ausdruck.substring(1);
               vorzeichen = 0;
               /* ignore spaces */
               while ((ausdruck.charAt(0) != 0) && (ausdruck.charAt(0) == ' '))
               {
                  ausdruck = ausdruck.substring(1);
               }
            }
         }

         if (Character.isDigit(ausdruck.charAt(0)) || (ausdruck.charAt(0) == '@')
               || (ausdruck.charAt(0) == '#'))
         {
            // Only uppercase A-F are accepted in a hex number; a lowercase letter ends the token.
            while ((FrameworkUtils.isEmptyString(ausdruck) == false)
            && ("0123456789ABCDEFx.@#".indexOf(ausdruck.charAt(0)) != -1))
            {
               tok += ausdruck.substring(0, 1);
               ausdruck = ausdruck.substring(1);
            }
            vorzeichen = 0;
            if ((tok.charAt(0) == '#') || (tok.charAt(0) == '@'))
            {
               id = 2;
            }
            else if (tok.startsWith("0x"))
            {
               id = 1;
            }
            else
            {
               id = 0;
            }
         }
         else
         {
            // Any other character leaves id at -1, so the rest of the string is treated as end of
            // input.
            if ((FrameworkUtils.isEmptyString(ausdruck) == false)
                  && ("+-*/^()".indexOf(ausdruck.charAt(0)) != -1))
            {
               // id is the operator character itself, e.g. '*' gives 42. All these codes are at
               // least 40, so they never collide with -1..2.
               id = ausdruck.charAt(0);
               if (ausdruck.charAt(0) != ')')
               {
                  vorzeichen = 1;
               }
               ausdruck = ausdruck.substring(1);
            }
         }
      }

      return id;
   }

   /**
    * Liefert den Index eines Buchstabens in einem String.
    *
    * @param text - Startstring
    * @param ch - Zeichen, nachdem gesucht wird.
    * @return int  - Position des Zeichens ch im String text.
    */
   private int fcalcIndex(String text, int ch)
   {
      // Characters not in the operator table map to its length, 9, the last matrix column. This
      // covers both the end marker -1 and the bottom marker 0 held in delstack[1].
      int i = -1;
      i = text.indexOf(ch);
      if (i == -1)
      {
         i = text.length();
      }
      return i;
   }

   /**
    * Ermittelt über die Transitionsmatrix die nächste Stackaktion
    * anhand der Priorität der beiden Operatoren.
    *
    * @param k - Operator oben auf dem Operatorstack
    * @param id - aktueller Operator
    * @return int  - STACK_POP, STACK_PUSH, STACK_GEN oder STACK_ERR
    */
   private int fcalcTransMat(int k, int id)
   {
      // VMAT row 0 gives the priority of the operator on top of delstack, row 1 that of the
      // incoming one. Lower stack priority means push (2), equal means pop a matching pair (1),
      // higher means generate (3). '+' on the stack (4) against an incoming '+' (3) generates
      // first, so + and - are left-associative. '^' on the stack (7) against an incoming '^' (8)
      // pushes, so powers are right-associative. '(' on the stack (1) meeting ')' (1) pops.
      int rtn = STACK_ERR;
      int l = fcalcIndex("=+-*/^() ", k);
      int r = fcalcIndex("=+-*/^() ", id);
      if ((VMAT[0][l] == -1) || (VMAT[1][r] == -1))
      {
         rtn = STACK_ERR;
      }
      else
      {
         if (VMAT[0][l] < VMAT[1][r])
         {
            rtn = STACK_PUSH;
         }
         else if (VMAT[0][l] == VMAT[1][r])
         {
            rtn = STACK_POP;
         }
         else if (VMAT[0][l] > VMAT[1][r])
         {
            rtn = STACK_GEN;
         }
      }
      return rtn;
   }

   /**
    * Generiert eine Zwischenergebnis für die Berechnung des Ausdruckes.
    *
    * @param pp - Position in delstack[]
    * @param qq - Position in opstack[]
    * @return int  - 0 oder DIV0_ERR bei Division durch 0
    */
   private int fcalcGenerate(int pp, int qq)
   {
      // Combines opstack[qq-1] and opstack[qq] with the operator at delstack[pp] and leaves the
      // result in opstack[qq-1]. The caller then drops one entry from each stack.
      int err = 0;
      switch (delstack[pp])
      {
         case '+':
            opstack[qq - 1] += opstack[qq];
            break;
         case '-':
            opstack[qq - 1] -= opstack[qq];
            break;
         case '/':
            // Division by zero yields 0 and DIV0_ERR, which ends fcalcTerm with status -2.
            if (opstack[qq] == 0)
            {
               opstack[qq - 1] = 0.0;
               err = DIV0_ERR;
            }
            else
            {
               opstack[qq - 1] /= opstack[qq];
            }
            break;
         case '*':
            opstack[qq - 1] *= opstack[qq];
            break;
         case '^':
            opstack[qq - 1] = Math.pow(opstack[qq - 1], opstack[qq]);
            // Infinite or undefined powers, e.g. 0^-1 or (-8)^0.5, become 0 without an error code.
            if ((opstack[qq - 1] == Double.POSITIVE_INFINITY)
                  || (opstack[qq - 1] == Double.NEGATIVE_INFINITY)
                  || (Double.isNaN(opstack[qq - 1])))
            {
               opstack[qq - 1] = 0.0;
            }
            break;
         case 0:
            opstack[qq - 1] = opstack[qq];
            break;
         default:
            break;
      }
      result = opstack[qq - 1];
      return err;
   }

   /**
    * Liest den Wert des übergebenen Tokens von der übergebenen Stelle aus dem
    * String ein.
    *
    * @param token - Ausdruck
    * @param buffer - String in dem sich der Wert von na[i] befindet
    * @param buflen - Länge von buffer
    * @return double  - Wert des Tokens
    */
   private double fcalcGetValue(String token, String buffer, int buflen)
   {
      double val = 0;
      String scratch = token.substring(1);
      int ind = Integer.parseInt(scratch);
      // The position after @ or # is 1-based. 0 or a position past the end of buffer gives 0.
      if ((ind > 0) && (ind <= buflen))
      {
         if (token.startsWith("@"))
         {
            int scr = (buffer.charAt(ind - 1));
            val = scr;
         }
         else if (token.startsWith("#"))
         {
            int scr = (buffer.charAt(ind - 1));
            // '#' reads the character as a signed byte, e.g. code 200 gives -56.
            if (scr > 127)
            {
               scr = scr - 256;
            }
            val = scr;
         }
      }
      return val;
   }

   /**
    * Hauptfunktion in der, die einzelnen Tokens des Terms analysiert werden.
    *
    * @param msg - gesamter Message
    * @param msglen -gesamte Länge vom Message
    * @param term - String, der zu berechnen ist.
    * @return int  - 0 bei Erfolg, negativer Fehlercode (z.B. DIV0_ERR) sonst.
    */
   public final int fcalcTerm(String msg, int msglen, String term)
   {
      int id, status, err;
      err = 0;
      // Evaluation runs as "0 + term". delstack[1] holds the bottom marker 0, delstack[2] a '+',
      // and opstack[1] the zero, so the final value accumulates in opstack[1].
      ausdruck = term;
      vorzeichen = 1;
      p = 1;
      q = 0;
      delstack[p] = 0;
      opstack[1] = 0.;
      opstack[2] = 0.;
      opstack[++q] = 0.;
      delstack[++p] = '+';
      id = 0;
      status = 3;
      while (status > 0)
      {
         id = fcalcGetToken();
         switch (id)
         {
            case 0:
               q++;
               opstack[q] = (Double.parseDouble(tok));
               break;
            case 1:              /* for hexadecimal */
               q++;
               String scratch = tok.substring(2);
               // Example: "0x1F" gives 31.
               long x = Long.parseLong(scratch, 16);
               opstack[q] = x;
              	id = 0;
               break;
            case 2: /* for '#' or '@' */
               q++;        
               opstack[q] = fcalcGetValue(tok, msg, msg.length());
               id = 0;
               break;
            default:
               status = STACK_GEN;
               while (status == STACK_GEN)
               {
                  // Trace of "2*3": '*' is pushed over '+'. At end of input '*' generates 6, then
                  // '+' generates 0+6. The bottom marker then meets the end marker, p drops to 0
                  // and status becomes 0.
                  status = fcalcTransMat(delstack[p], id);
                  switch (status)
                  {
                     case STACK_GEN:
                        err = fcalcGenerate(p, q);
                        if (err != 0)
                        {
                           status = err;
                        }
                        p--;
                        q--;
                        break;
                     case STACK_PUSH:
                        p++;
                        delstack[p] = id;
                        break;
                     case STACK_POP:
                        p--;
                        // p only reaches 0 when the bottom marker is popped. A popped parenthesis
                        // pair leaves p above 0 and status 1, so reading continues.
                        if (p <= 0)
                        {
                           q--;
                           status = STACK_END;
                        }
                        break;
                     default:
                        status = STACK_ERR;
                        break;
                  }
               }
               break;
         }
      }
      // Any nonzero status leaves result NaN, which getResult then returns.
      if (status == 0)
      {
         result = opstack[1];
      }
      else
      {
         result = 0. / 0.;
      }
      return status;
   }

   /**
    * @return double
    */
   public final double getResult()
   {
      return result;
   }

   private String ausdruck;

   private int vorzeichen;

   final static int STACK_POP = 1;

   final static int STACK_PUSH = 2;

   final static int STACK_GEN = 3;

   final static int STACK_END = 0;

   final static int STACK_ERR = -1;

   final static int DIV0_ERR = -2;

   final static int REXP_ERR = -3;

   final static int EOF = -1;

   /**
    * delstack holds pending operators as character codes and opstack holds operands. p and q are
    * their top indices, starting at 1.
    */
   private final int delstack[];

   private final double opstack[];

   private int p, q;

   static final int[][] VMAT = { { 2, 4, 4, 6, 6, 7, 1, 1, -1, 1 },
         { 3, 3, 3, 5, 5, 8, 9, 1, -1, 1 } };

   private String tok = "";

   private double result = Double.NaN;

}
//class Calculator
