/*
 * Reads bytes offset + 1 to + 3 of valueBuffer as a big-endian 24-bit unsigned number and returns
 * it as a decimal string with unit "km"; nw and mw are not used.
 */
package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na111Handler extends NaHandler implements INaHandler
{
	private static final Log LOG = LogFactory.getLog(Na111Handler.class);

	public Na111Handler()
	{
	}

	@Override
	public int execute(int na, int nw, int mw, byte[] valueBuffer,
			int offset)
	{
		int      ergLong;
    	String   ergString;
    	
       	// Fewer than four bytes from offset returns -1 and sets no result.
       	if (offset + 4 <= valueBuffer.length)
        {
        	// Example: 01 00 00 gives 65536; the largest possible value is 16777215.
        	ergLong = (FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 1)) << 16) 
			+ (FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 2)) << 8 )
			+  FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 3));
        	ergString = "" + ergLong;
            setResultString(ergString);
            setResultUnit("km");
       		// The numeric text is typed as a string, so MwbParser passes it on with
       		// setUnitValueString.
       		setResultType(RESULT_IS_STRING);
       		
       		if(LOG.isInfoEnabled())
       		{
       			LOG.info("NA111-handler: " + getResultString());
       		}
        }
        else
        {
            LOG.error("NA 111-Handler: nicht genug Werte im Puffer fuer Kilometerstand");
        	return -1;
        }
		return 0;
	}

}
