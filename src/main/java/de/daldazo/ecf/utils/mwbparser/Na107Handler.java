/*
 * Combines nnw and mmw into one 16-bit value with nnw as the high byte, and returns it as a
 * lowercase, "0x"-prefixed, four-digit hex string with an empty unit; na and the buffer are
 * ignored.
 */
package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na107Handler extends NaHandler implements INaHandler
{
	private static final Log LOG = LogFactory.getLog(Na107Handler.class);

	public Na107Handler()
	{
	}

	
	@Override
	public int execute(int na, int nnw, int mmw, byte[] valueBuffer,
			int offset)
	{
		// Example: nnw 0x12 and mmw 0xAB give 0x12AB, which becomes "0x12ab"; the 0xFFFF mask
		// drops anything above 16 bits.
		int      ergLong   = nnw*256 + mmw;
		String   ergString = "0x" + FrameworkUtils.getHexString(ergLong & 0x0FFFF, 4);
		ergString = ergString.toLowerCase();
		setResultString(ergString);
       	setResultUnit("");
   		setResultType(RESULT_IS_STRING);
   		if(LOG.isInfoEnabled())
   		{
   			LOG.info("NA107-handler: " + getResultString());
   		}
		return 0;
	}


}
