/*
 * Returns "warm" when mw is at least nw and "kalt" otherwise, as a string result with an empty
 * unit; the buffer is not read.
 */
package de.daldazo.ecf.utils.mwbparser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Na10Handler extends NaHandler implements INaHandler
{
	private static final Log LOG = LogFactory.getLog(Na10Handler.class);

	public Na10Handler()
	{
	}

	@Override
	public int execute(int na, int nw, int mw, byte[] valueBuffer,
			int offset)
	{
		// Example: nw 50 with mw 50 gives "warm", while mw 49 gives "kalt".
		String ergString = ((mw >= nw) ?	"warm" : "kalt");
		setResultString(ergString);
       	setResultUnit("");
   		setResultType(RESULT_IS_STRING);
   		if(LOG.isInfoEnabled())
   		{
   			LOG.info("NA10-handler: " + getResultString());
   		}
       	return 0;
	}

}
