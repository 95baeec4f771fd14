/*
 * Splits bytes offset + 1 to + 6 of valueBuffer, 48 bits read big-endian, into three decimal
 * numbers separated by spaces; nw and mw are not used. Fewer than seven bytes from offset returns
 * -1 and sets no result.
 */
package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na110Handler extends NaHandler implements INaHandler
{
	private static final Log LOG = LogFactory.getLog(Na110Handler.class);

	public Na110Handler()
	{
	}

	@Override
	public int execute(int na, int nw, int mw, byte[] valueBuffer,
			int offset)
	{
		int      ergLong;
		String   ergString = "";
		
		if(offset + 7 <= valueBuffer.length)
        {
			// First field: bytes + 1 to + 3 as a 24-bit value shifted right by 3, which keeps its
			// top 21 bits; for example 00 00 08 gives 1.
			ergLong = (FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 1)) << 16) 
			+ (FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 2)) << 8 )
			+  FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 3));

			ergLong >>=3;
			ergString = ergLong + " ";

			//die niederen 11 Bit der Konzessionsgruppe
        	ergLong = (((FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 3))&0x07) << 8 )
        			+   FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 4))) >> 1;
			// The shift right by 1 drops bit 0 of byte + 4, leaving 10 bits here; that dropped bit
			// starts the third field instead.
			ergString += ergLong + " ";

			// Third field: bit 0 of byte + 4 followed by bytes + 5 and + 6, a 17-bit value from 0
			// to 131071.
			ergLong = ((FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 4))&0x01) << 16) 
			+ (FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 5)) << 8 )
			+  FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 6));
			ergString += ergLong;
    		
            setResultString(ergString);
            setResultUnit("");
    		setResultType(RESULT_IS_STRING);
    		if(LOG.isInfoEnabled())
    		{
    			LOG.info("NA110-handler: " + getResultString());
    		}
		}
		else
        {
			LOG.error("NA 110-Handler: nicht genug Werte im Puffer fuer Werkstattidentifikation");
			return -1;
        }
		return 0;
	}

}
