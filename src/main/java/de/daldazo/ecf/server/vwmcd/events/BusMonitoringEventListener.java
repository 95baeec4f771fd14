/*
 * Handles monitoring-frame events by passing each non-null link to
 * LogicalLinkMonitor.fetchAndWriteMonitoringFrames, and turns MCD and I/O failures into
 * EcuComException with fixed codes. It also keeps CAN and K-Line link references that are set from
 * outside. Two static BusMonitor instances are shared with all callers through the static getters.
 */
package de.daldazo.ecf.server.vwmcd.events;

import asam.d.MCDException;
import asam.d.MCDMonitoringLink;

import de.daldazo.ecf.events.AbstractMcdEventHandler;
import de.daldazo.ecf.server.vwmcd.LogicalLinkMonitor;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Event-Handler für Monitoring Frames; hält die Bus-Monitore für CAN und K-Line.
 */
public class BusMonitoringEventListener extends AbstractMcdEventHandler
{

	/** Logger. */
	private static final Log LOG = LogFactory.getLog(BusMonitoringEventListener.class);
	
	private MCDMonitoringLink mcdMonitoringLinkCan;
	private MCDMonitoringLink mcdMonitoringLinkKline;
	
	/**
	 * Static, so every listener and every caller of the static getters sees the same monitors.
	 */
	private static BusMonitor busMonitorCAN = null;
	private static BusMonitor busMonitorKLINE = null;
	
	public BusMonitoringEventListener()
	{
		LOG.debug("START");
		
		// Each new listener replaces both shared monitors, so writers, last timestamps and
		// overflow offsets set on the previous ones are dropped.
		busMonitorCAN = new BusMonitor();
		busMonitorKLINE = new BusMonitor();
	}

	/**
	 * Schreibt die Monitoring Frames des Links in den Stream
	 * 
	 * @param monitoringLink
	 */
	@Override
    public void onMonitoringFramesReady(MCDMonitoringLink monitoringLink)
    {
		LOG.debug("onMonitoringFramesReady-Event: ");
		
		try {
			// A null link is ignored silently, with no frames written and no exception.
			if (monitoringLink != null){
				LogicalLinkMonitor.fetchAndWriteMonitoringFrames(monitoringLink);
			}
		} catch (MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
            // MCD failures are logged and rethrown unchecked with code 3046, so the caller of the
            // event sees the failure.
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3046);
        } catch (IOException eio) {
	    	  LOG.error("getLocalizedMessage: " + eio.getLocalizedMessage());  	  
	  		  // Write failures on the stream map to code 1029 and carry only the localized
	  		  // message.
	  		  throw new EcuComException(eio.getLocalizedMessage(), 1029);
		}
    }

	/**
	 * @return the mcdMonitoringLinkCan
	 */
	public MCDMonitoringLink getMcdMonitoringLinkCan() {		
		return mcdMonitoringLinkCan;
	}

	/**
	 * @param mcdMonitoringLinkCan the mcdMonitoringLinkCan to set
	 */
	public void setMcdMonitoringLinkCan(MCDMonitoringLink mcdMonitoringLinkCan) {
		this.mcdMonitoringLinkCan = mcdMonitoringLinkCan;
	}

	/**
	 * @return the mcdMonitoringLinkKline
	 */
	public MCDMonitoringLink getMcdMonitoringLinkKline() {
		return mcdMonitoringLinkKline;
	}

	/**
	 * @param mcdMonitoringLinkKline the mcdMonitoringLinkKline to set
	 */
	public void setMcdMonitoringLinkKline(MCDMonitoringLink mcdMonitoringLinkKline) {
		this.mcdMonitoringLinkKline = mcdMonitoringLinkKline;
	}

	public static BusMonitor getBusMonitorCAN(){
		return busMonitorCAN;
	}
	
	public static BusMonitor getBusMonitorKLINE(){
		return busMonitorKLINE;
	}
	
}
