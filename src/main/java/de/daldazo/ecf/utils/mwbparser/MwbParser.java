/*
 * Turns a raw measurement, given as na plus the value bytes nw and mw, into a value, unit and
 * display string, and hands them to the MeasurementValue passed in. For each na the FileParser
 * supplies a term, a unit and a format. Placeholders are rewritten, a leading '{' sends the text
 * through ExtractSubExpression, and the format sets the data type and fraction count. The first
 * character of the term then picks the path: 'F' formula via Calculator, 'T' text table, 'S'
 * literal string, 'P' handler class loaded by name, 'E' relation. Results also stay in the fields
 * behind the getters until the next call overwrites them.
 */
package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.ecf.utils.measurementvalue.MeasurementValue;
import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MwbParser
{
	private static final Log LOG = LogFactory.getLog(MwbParser.class);

    /**
     * Also serves as the fallback format, and parseFormatString maps a format that short to
     * dataType -1.
     */
    private static final String DEFAULT_UNIT = "";

    /**
     * Hold the results of the latest calculatePhysicalValue call; not every path writes every
     * field, for example 'S' leaves interpretedValue from an earlier call.
     */
    private String 			interpretedValue;
	private double          valueAsDouble;
	private int             valueAsInt;
	private String	   		theUnit = DEFAULT_UNIT;
	private String			theFormat = "";
	/**
	 * Start value only; parseFormatString resets it to 0 on every call before reading the format.
	 */
	private int				numberOfFractions = 2;
	private int				dataType = 0; 	// 0	int ;
	//              		//	1	float
	//              		//	2	string
	//              		//	-1	ungueltig
	
	private final Calculator     abakus 	= new Calculator();
    private final TextLookUp    txtTab 	= new TextLookUp();
    private final FileParser     iniParser 	= new FileParser();
    private final ExtractSubExpression xtractTerm = new ExtractSubExpression();
    
	public double getValueAsDouble()
    {
		return valueAsDouble;
	}
	public int getValueAsInt()
    {
		return valueAsInt;
	}
	public int getNumberOfFractions()
    {
		return numberOfFractions;
	}
	public String getInterpretedValue()
    {
		return interpretedValue;
	}
	public String getTheUnit()
    {
		return theUnit;
	}
	public int getDataType()
    {
		return dataType;
	}

	/**
	 * Re-reads the configuration and returns the reader's code; calculatePhysicalValue treats
	 * anything but 0 as failure.
	 */
	public int initialize()
    {
        int err = iniParser.readIniFile();
        LOG.info("ERROR-CODE = " + err);
        return err;
    }

	/**
	 * Returns a nonzero code only when a needed reload fails, and then returns before calling the
	 * caller. Evaluation errors are only logged and replaced by handleDefault output, and the
	 * method still returns 0.
	 */
	public int calculatePhysicalValue(
    		MeasurementValue	caller,
    		int 				na, 
    		int 				nw, 
    		int 				mw,
            byte[]              valueBuffer,
            int                 offset)
    {
		String theTerm = null;
        theUnit = DEFAULT_UNIT;   // Default Unit-String

		int rc = 0;
        LOG.info("na=" + na + "; nw=" + nw + "; mw=" + mw);
		// The configuration is reloaded lazily whenever the reader reports a change, before any
		// list is read.
		if (iniParser.isDirty())
		{
			rc = initialize();
			if (rc != 0)
			{
				return rc;
			}
		}
        // An na outside the list range gives an empty term, which ends in the default handling
        // below.
        if ((na >= 0) && (na <= iniParser.getMaxExprListSize()))
        {
            theTerm = iniParser.getExprList()[na];
        }
        else
        {
            theTerm = "";
		}
        
		// unit
        if ((na >= 0) && (na <= iniParser.getMaxUnitListSize()))
        {
            theUnit = iniParser.getUnitList()[na];
        	if ((theUnit == null) || (0 == theUnit.length()))
        	{
        		// ist i.O.
        		theUnit = DEFAULT_UNIT;
        	}
        	// "Sprungmarke" oder Formel extrahieren ?
        	if ((theUnit.length() > 0) && (theUnit.charAt(0) == '{'))
        	{
        		// A leading '{' marks a jump label or formula; placeholders are rewritten before
        		// the extraction, in the same order as for the term.
        		theUnit = substitute(theUnit);
        		theUnit =xtractTerm.execute(theUnit, na, nw, mw);
        	}
        }
        else
        {
            theUnit = DEFAULT_UNIT;
        }
     	// Sicherheit: tut, tut, wegen 'substitute' u.a. !!!
     	if (theUnit == null)
     	{
     		// Turns a null from substitution or extraction back into the default unit.
     		theUnit = DEFAULT_UNIT;
     	}

     	// formatString
        if ((na >= 0) && (na <= iniParser.getMaxFormatListSize()))
        {
        	
        	theFormat = iniParser.getFormatList()[na];
        	// A null format falls back to the default; unlike the unit, an empty format is kept as
        	// is.
        	if (theFormat == null)
        	{
        		// ist i.O.
        		theFormat = DEFAULT_UNIT;   // compatibility: Unit vorbesetzen
        	}
        	// "Sprungmarke" oder Formel extrahieren ?
        	if ((theFormat.length() > 0) && (theFormat.charAt(0) == '{'))
        	{
        		theFormat = substitute(theFormat);
        		theFormat = xtractTerm.execute(theFormat, na, nw, mw);
        	}
        }
        else
        {
            theFormat = DEFAULT_UNIT;   // compatibility: Unit vorbesetzen
        }
     	// Sicherheit: tut, tut, wegen 'substitute' u.a. !!!
     	if (theFormat == null)
     	{
     		theFormat = "";
     	}
        // anaylyse format String
        parseFormatString();
        // formula
        
        if ((theTerm == null) || (FrameworkUtils.isEmptyString(theTerm)))
        {
            // With no term, handleDefault fills theUnit and interpretedValue. An empty term is
            // logged as an error for every na except 0.
            if (na != 0)
            {
                LOG.error("Formel fuer NA " + na + "ist leer");
            }
            handleDefault(na,nw,mw);
            caller.setUnitValueString(caller, theUnit, interpretedValue);
            return 0;
        }

		// Formel bzw. Ausfuehrungs-Anweisung
		if (theTerm.charAt(0) != 'S')
		{
			// 'S' terms skip substitution, so literal text containing NA, NW, MW or their
			// lowercase forms reaches the caller unchanged.
			theTerm = substitute(theTerm);
		}
        // "Sprungmarke" oder Formel extrahieren ?
        if (theTerm.charAt(0) == '{')
        {
            theTerm = xtractTerm.execute(theTerm, na, nw, mw);
        }
        
		// A term is a one-letter marker, a blank and then the payload, which is why the branches
		// cut the first two characters.
		switch (theTerm.charAt(0))
        {
			case 'F':
			{
				// Packs na, nw and mw into a three-character string, one char each, as the
				// parameter input of fcalcTerm.
				String  param  = "" + (char) na + (char) nw + (char) mw;
				theTerm = theTerm.substring(2);   // skip marker and blank
				int calcRc = abakus.fcalcTerm(param, 2, theTerm);
				// A failed formula falls back to handleDefault and skips the typed result.
				if (calcRc != 0)
				{
					LOG.error("Fehler in Formel " + theTerm);
					handleDefault(na,nw,mw);
					caller.setUnitValueString(caller, theUnit, interpretedValue);
					break;
				}
				valueAsDouble = abakus.getResult();
                // dataType from the format picks the setter. 1 sends a real with
                // numberOfFractions. 0 truncates toward zero, so 12.7 gives 12 and -3.9 gives -3.
                // Any other type sends the double's text.
                if (1 == dataType)
                {
                	caller.setUnitValueReal(caller, theUnit,  valueAsDouble, numberOfFractions);
				}
				else if (0 == dataType)
				{
					valueAsInt = (int)valueAsDouble;
					caller.setUnitValueLong(caller, theUnit, valueAsInt);
				}
				else
				{
					interpretedValue = Double.toString(valueAsDouble);
                	caller.setUnitValueString(caller, theUnit, interpretedValue);
				    LOG.warn("Datentyp-Vorgabe fehlerhaft, Rückgabe als Zeichenkette");
				}
				break;
			}
			case 'T':
			{
                // A negative return from the lookup means no text was found, so "?????" is shown
                // instead.
                if(txtTab.lookUpText(iniParser, theTerm, nw, mw) < 0)
                {
                	interpretedValue = "?????";
                }
                else
                {
                	interpretedValue = txtTab.getResultString();
                }
                
                // Example: nw 0x01 and mw 0x02 give index 1*256+2 = 258, stored with an empty
                // unit.
                if ((na == 0x25) || (na == 0x7b))
                {
                	// 0x25 und 0x7b: Textindex als long statt Text
                	caller.setUnitValueLong(caller, "", nw*256 + mw);
                	LOG.info("TextIndex: " + caller.getEvaluatedMeasurementValue().getLongValue());
                	LOG.info("Text:      " + caller.getUnit());
                }
                else
                {
                	caller.setUnitValueString(caller, theUnit, interpretedValue);
                	LOG.info("TextString: " + txtTab.getResultString());
                }
				break;
			}
			// The payload must be longer than the two marker characters; "S" or "S " alone gives
			// "???".
			case 'S':
			{
				// Formel enthaelt Zeichenkette
                if (theTerm.length() > 2)
                {
                   theTerm = theTerm.substring(2);   // skip marker and blank
                   caller.setUnitValueString(caller, theUnit, theTerm);
                }
                else
                {
                	caller.setUnitValueString(caller, theUnit, "???");
                    LOG.error("Leere Zeichenketten-Formel fuer NA " + na);
                }
				break;
			}
			case 'P':
			{
				// The payload is a simple class name resolved inside this package. The class must
				// implement INaHandler and have an accessible no-arg constructor for newInstance.
				theTerm = theTerm.substring(2);   // skip marker and blank
				INaHandler naHandler ;
				try
                {
					Class<?> naType = getClass().getClassLoader().loadClass("de.daldazo.ecf.utils.mwbparser." 
                		+ theTerm);    
					naHandler = (INaHandler) naType.newInstance();
					int resType;
					int retcode=0;
					// The six-argument execute is used only when the caller has a measurement
					// parameter table.
					if (caller.isMeasurementParameterTableExist())
					{
						retcode = naHandler.execute(na, nw, mw, valueBuffer,
								offset, caller.getMeasurementParameterTable());
					}
					else
					{
						retcode = naHandler.execute(na, nw, mw, valueBuffer,
								offset);
					}
					
                    // The unit is taken even when execute failed; the fallback below then replaces
                    // it.
                    theUnit = naHandler.getResultUnit();
					// A nonzero return code forces RESULT_IS_CRAP, which lands in the default case
					// of the switch.
					if (retcode == 0)
					{
						resType = naHandler.getResultType();
					}
					else 
					{
						resType = INaHandler.RESULT_IS_CRAP;
					}
                    switch (resType)
                    {
                        case INaHandler.RESULT_IS_INT:
                        {
                            valueAsInt = naHandler.getResultInt();
                            caller.setUnitValueLong(caller, theUnit, valueAsInt);
                            break;
                        }
                        case INaHandler.RESULT_IS_DOUBLE:
                        {
                            valueAsDouble = naHandler.getResultReal();
                            caller.setUnitValueReal(caller, theUnit, valueAsDouble, numberOfFractions);
                            break;
                        }
                        case INaHandler.RESULT_IS_STRING:
                        {
                            interpretedValue = naHandler.getResultString();
                            caller.setUnitValueString(caller, theUnit, interpretedValue);
                            break;
                        }
                        default:
                        {
                        	LOG.error("Fehler  bei der Ausfuehrung von NA-Handler " + theTerm + "für NA " + na + ": " + resType);
                        	// Throwing here joins the catch below, so bad result types and class
                        	// loading or cast failures share one fallback.
                        	throw new Exception();
                        }
                    }
                }
                catch (Exception e) 
                {                        
                	LOG.error("Fehler NA-handler " + theTerm + "für NA " + na + " Exception: " + e.getMessage());
                	handleDefault(na,nw,mw);
                    caller.setUnitValueString(caller, theUnit, interpretedValue);
                }
                break;
			}
			case 'E':
			{
				theTerm = theTerm.substring(2);   // skip marker and blank
                // Example: a relationTrue result of 255 gives the long 255 with theUnit, then the
                // string "ff" with the default unit.
                valueAsInt = xtractTerm.relationTrue(theTerm, na, nw, mw);
                caller.setUnitValueLong(caller, theUnit, valueAsInt);
    		    interpretedValue = Integer.toHexString(valueAsInt); 
                caller.setUnitValueString(caller, DEFAULT_UNIT, interpretedValue);
                break;
			}
			default:
			{
			    // Unknown markers also go to handleDefault.
			    LOG.error("Falscher Formeltyp: "  + theTerm);
                handleDefault(na,nw,mw);
                caller.setUnitValueString(caller, theUnit, interpretedValue);
                break;
			}
		}
        return 0;
    }


	/**
	 * Evaluates a bare formula with x, y and z packed as on the 'F' path, but with no substitution
	 * or extraction. A fresh Calculator leaves abakus untouched, and NaN signals an error.
	 */
	public double calculateFormula(String formula, int x, int y, int z)
    {
		Calculator   calculator = new Calculator();
		
		String  param  = "" + (char) x + (char) y + (char) z;
		int rc = calculator.fcalcTerm(param, 2, formula);
		if (rc != 0)
		{
			LOG.error("Fehler in Formel " + formula);
			return Double.NaN;
		}
		return calculator.getResult();
    }

	
	/**
	 * Runs the base NaHandler on a three-byte buffer of 0x20 at offset 0 and takes its unit and
	 * string result. dataType changes only when that handler throws: it is then set to 2,
	 * alongside "???" placeholders.
	 */
	private void handleDefault(int na, int nw, int mw)
	{
		INaHandler defaultHandler=new NaHandler();
		byte[] dummy={0x20,0x20,0x20};
		
        try 
        {                     
    		defaultHandler.execute(na,nw,mw,dummy,0);
            theUnit = defaultHandler.getResultUnit();
            interpretedValue = defaultHandler.getResultString();
		}
        catch (Exception ee) {
        
            theUnit = "???";
            interpretedValue = "??? ???";
    		dataType = 2; 	
            LOG.error("Default-NA-Handler fehlgeschlagen: " + ee.getMessage());
        }
	}

	/**
	 * Called before the dispatch in calculatePhysicalValue, since 'F' reads dataType and 'F' and
	 * 'P' read numberOfFractions. The type comes from the last character and the fractions from
	 * the single digit after the first dot. Examples: "%6.2f" gives 1 and 2, "%d" gives 0, "%5s"
	 * gives 2, and a format shorter than two characters gives -1.
	 */
	private void parseFormatString()
    {
        // sollte so sein: 	%[dezimalzahl].[dezimalzahl] [datentyp],
		//					an letzter Stelle [datentyp]
        numberOfFractions = 0;
		if (theFormat.length() < 2)
		{
			dataType =-1;
			if (theFormat.length() > 0)
			{
				LOG.info("Formatangabe: " + theFormat);
			}
			return;
		}
		
		char  typeIndicator = theFormat.charAt(theFormat.length() - 1);
		switch (typeIndicator)
		{
			case 's':
			case 'c':
				dataType = 2;  // string
                numberOfFractions = 0;
                break;
			case 'd':
			case 'i':
				dataType = 0;  // int
                numberOfFractions = 0;
                break;
			case 'g':
			case 'e':
			case 'f':
			{
				dataType = 1;  //float
				int heresTheDot = theFormat.indexOf('.');
				// some consistency check...
				if ((heresTheDot >= 0) && (heresTheDot < (theFormat.length()-1)))
				{
                    // Only one digit is read, so "%.12f" gives 1; a non-digit after the dot gives
                    // -1 from Character.digit. A float format with no dot keeps 0.
                    numberOfFractions = Character.digit(theFormat.charAt(heresTheDot + 1), 10);
				}
                break;
			}
			default:
			{   // sofern ueberhaupt Formatangabe vorhanden
				dataType = -1;
				LOG.info("Formatangabe: " + theFormat);
                break;
			}
		}
	}

    private String substitute(String jnStr)
    {
        String inStr = jnStr;
        
        inStr = inStr.replaceAll("MW", "@3");
        inStr = inStr.replaceAll("NW", "@2");
        inStr = inStr.replaceAll("NA", "@1");

        inStr = inStr.replaceAll("na", "#1");
        inStr = inStr.replaceAll("nw", "#2");
        inStr = inStr.replaceAll("mw", "#3");
        
        return inStr;
    }
}
