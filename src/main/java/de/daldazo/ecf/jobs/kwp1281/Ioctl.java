/*
 * Runs one of two modes selected by index. Mode 1 accepts only a null object and stores a fixed
 * string. Mode 2 accepts an Integer and stores it incremented. getResult returns whatever was last
 * stored.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IIoctl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Ioctl extends EcuComJobKWP1281 implements IIoctl
{
	/**
	 * Not cleared at the start of executeSync, so after a rejected call getResult still returns
	 * the previous result, or null if there is none.
	 */
	private Object resultObject;
	
	private static final Log LOG = LogFactory
		.getLog(Ioctl.class);

	protected Ioctl(EcuComDiagLogicalLinkKWP1281 parentLogicalLink)
		throws EcuComException
	{
		super(parentLogicalLink);
	}
	
	public void executeSync(int index, Object obj)
	{
		if (JobLogger.isActive())
		{
			LOG.info("JOB: Ioctl");
			LOG.info("   Argument 'index' = " + index);
			LOG.info("   Argument 'obj' = " + obj);
		}
		// Starts as OKAY. A wrong object overwrites it with 6 and an unknown index with 5, and
		// neither case stores a result.
		setJobStatusCodeAndStatus(EcuComErrors.OKAY);
		
		switch (index)
		{
			
		case 1:	
							LOG.info("Ioctl: Hello-Mode");
							if (obj != null)
							{
								LOG.error("Ioctl: Illegal Object");
								setJobStatusCodeAndStatus(6);
							} else
							{
								String resultString = "Hello, world!";
								resultObject = resultString; 
							}
							
							break;
			
		case 2:	
							LOG.info("Ioctl: Integer-Increment-Mode");
							if (obj == null || !(obj instanceof Integer))
							{
								LOG.error("Ioctl: Illegal Object");
								setJobStatusCodeAndStatus(6);
							} else
							{
								// Example: 41 gives 42, and Integer.MAX_VALUE wraps to
								// Integer.MIN_VALUE.
								Integer myInteger = (Integer)obj;
								myInteger = myInteger.intValue() + 1;
								resultObject = myInteger; 
							}
							break;
		default:	
			LOG.error("Ioctl: Unknown Mode");
			setJobStatusCodeAndStatus(5);
		}
		
	}
	
	
	public Object getResult()
	{
		return resultObject;
	}
}
