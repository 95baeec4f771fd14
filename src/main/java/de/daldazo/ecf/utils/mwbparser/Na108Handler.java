/*
 * Formats a 15-byte record starting at offset in valueBuffer as one space-separated string of
 * fields taken from fixed byte positions. A "-" replaces a field that hits its marker value. The
 * nw and noMw arguments are not read. A null or short buffer returns -1 and sets no result.
 */
package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na108Handler extends NaHandler implements INaHandler
{
	private static final Log LOG = LogFactory.getLog(Na108Handler.class);

	public Na108Handler()
	{
	}

	@Override
	public int execute(int na, int nw, int noMw, byte[] valueBuffer,
			int offset)
	{
		
		int    mw;
		int    ergLong;
		int    lValue;
		String buff;
		String ergString = ""; // Umweltbedingungen
		
		// Bytes offset through offset + 14 are read, hence the offset + 15 bound.
		if (valueBuffer != null && (offset + 15) <= valueBuffer.length)
		{	
        	mw = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 2));
			// Byte offset + 2 is written as eight binary digits, most significant first; for
			// example 0xA5 gives "10100101".
			for (lValue = 7; lValue >= 0; lValue--)
			{
				ergLong = (mw >> lValue) & 1;
				if(ergLong == 1)
    				ergString += "1";
				else
    				ergString +="0";
			}
			ergString += " ";
        	mw = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 3));
			// Byte offset + 3 prints "-" for values of 15 and above.
			if(mw >= 15)
			  	ergString += "-";    
				else
					ergString += mw;
				ergString += " ";
        	// Bytes offset + 4 and + 5 each print "-" when equal to 0xFF.
        	mw = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 4));
			if(mw == 0xFF)
				ergString += "-";
			else
				ergString += mw;
			ergString += " ";
			mw = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 5));
			if(mw == 0xFF)
				ergString += "-";
			else
				ergString += mw;
			ergString += " ";
			// Bytes offset + 6 to + 8 form a big-endian 24-bit number. From 0xFFFFF up it prints
			// "-"; otherwise it is zero-padded to seven digits, so 1234 gives "0001234".
			ergLong = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 6)) * 256 
				+ FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 7));
			ergLong = ergLong * 256 + FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 8));
			if(ergLong >= 0xFFFFF)
				ergString += "-";
			else
			{
				buff = "" + ergLong;
				for(lValue = 7 - buff.length(); lValue > 0; lValue--)
					ergString += "0";
				ergString += buff;
			}
			ergString += " ";
    		mw = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 9));
			ergString +=  mw + " ";
			// Byte offset + 9 is printed in full, then only its lowest bit is kept; that bit picks
			// between the two layouts of bytes + 10 to + 14 below.
			mw &= 0x01;
			
			// When byte + 10 is above 1 and bytes + 11 to + 14 all compare equal to -1, "-"
			// replaces the last field.
			if((FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 10)) > 1)
					&& (FrameworkUtils.getByteFromArray(valueBuffer, offset + 11) == -1)
					&& (FrameworkUtils.getByteFromArray(valueBuffer, offset + 12) == -1)
					&& (FrameworkUtils.getByteFromArray(valueBuffer, offset + 13) == -1)
					&& (FrameworkUtils.getByteFromArray(valueBuffer, offset + 14) == -1))
				ergString += "-";
			else
			{	
				if(mw > 0)
				{
					// With the bit set, bytes + 11 to + 14 form one big-endian 32-bit value. The
					// int can turn negative, so it is masked to a long and printed unsigned; four
					// 0xFF bytes give "4294967295".
					ergLong = ((FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 11)) *256
							+ FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 12))) * 256
							+ FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 13))) * 256
							+ FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 14));
					if (ergLong  == 0xFFFFFFFF)
						ergString += "4294967295";
					else
						ergString += (ergLong & 0xFFFFFFFFL);
				}
				else
				{
	        		// With the bit clear, six bit fields are joined as "a.b.c d:e:f", each padded
	        		// to two digits. They are bits 1-5 of + 12, 6-9 of + 11/+ 12, 2-8 of + 10/+
	        		// 11, 4-8 of + 12/+ 13, 6-11 of + 13/+ 14, and 0-5 of + 14. For example, byte
	        		// + 12 = 0x2A gives (42 >> 1) & 0x1f = 21.
	        		ergLong = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 12));
					ergLong = (ergLong >> 1) & 0x1f;
					if(ergLong < 10)
						ergString += "0";
					ergString += ergLong + ".";
					
	        		ergLong = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 11)) * 256
	        				+ FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 12));
					ergLong = (ergLong >> 6) & 0xf;
					if(ergLong < 10)
						ergString += "0";
					ergString += ergLong + ".";
					
	        		ergLong = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 10)) * 256
							+ FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 11));
					ergLong = ((ergLong >> 2) & 0x7f);
					if(ergLong < 10)
						ergString += "0";
					ergString += ergLong + " ";
					
	        		ergLong = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 12)) * 256
							+ FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 13));
					ergLong = (ergLong >> 4) & 0x1f;
					if(ergLong < 10)
						ergString += "0";
					ergString += ergLong + ":";
					
	        		ergLong = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 13)) * 256
							+  FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 14));
					ergLong = (ergLong >> 6) & 0x3f;
					if(ergLong < 10)
						ergString += "0";
					ergString += ergLong + ":";
					
	        		ergLong = FrameworkUtils.unsignedByteToInt(FrameworkUtils.getByteFromArray(valueBuffer, offset + 14));
					ergLong = ergLong & 0x3f;
					if(ergLong < 10)
						ergString += "0";
					ergString += ergLong;
				}
			}
            // The result type is string, with an empty unit.
            setResultString(ergString);
            setResultUnit("");
    		setResultType(RESULT_IS_STRING);
    		if(LOG.isInfoEnabled())
    		{
    			LOG.info("NA108-handler: " + getResultString());
    		}
		}
		else
        {
			LOG.error("NA 108-Handler: nicht genug Werte im Puffer fuer Umweltbedingungen");
			return -1;
        }
		return 0;
	}
}
