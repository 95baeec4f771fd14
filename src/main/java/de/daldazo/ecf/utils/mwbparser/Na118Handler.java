/*
 * Converts part of valueBuffer with FrameworkUtils.hex2ascii and returns the text with an empty
 * unit. The part starts two bytes past offset, nw is passed as its length, and mw is ignored.
 */
package de.daldazo.ecf.utils.mwbparser;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na118Handler extends NaHandler implements INaHandler
{
	private static final Log LOG = LogFactory.getLog(Na118Handler.class);

	public Na118Handler()
	{
	}

	@Override
	public int execute(int na, int nw, int mw, byte[] valueBuffer,
			int offset)
	{
		String   ergString = "";
		byte[]	 myValueBuffer = FrameworkUtils.datacopy(valueBuffer, offset+2, nw); 
		ergString = FrameworkUtils.hex2ascii(myValueBuffer, 0, myValueBuffer.length);
  		setResultString(ergString);
       	setResultUnit("");
   		setResultType(RESULT_IS_STRING);
   		if(LOG.isInfoEnabled())
   		{
   			LOG.info("NA118-handler: " + getResultString());
   		}
		// Returns 0 whenever the copy and conversion return normally.
		return 0;
	}

}
