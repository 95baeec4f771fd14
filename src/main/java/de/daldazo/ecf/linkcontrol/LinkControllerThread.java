/*
 * Runs as a background thread that wakes every 3 seconds and, while holding Common.sync, closes
 * and removes logical links that stay idle through repeated 100 ms checks. close() only sets a
 * flag, and the loop sees it at its next pass. The thread then closes all remaining links and sets
 * finished, which callers can poll with hasFinished.
 */
package de.daldazo.ecf.linkcontrol;

import de.daldazo.ecf.Common;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinkControllerThread extends Thread {
 
    private static final Log LOG = LogFactory.getLog(LinkControllerThread.class);
    private final IEcuComLLHandler llHandler;
    /**
     * Both flags are volatile because another thread writes close and reads finished.
     */
    volatile boolean close, finished;
    
    /**
     * Closes and removes LogicalLinks that are not communicating over several checks,
     * except for links with protocol 7 or 9.
     */
    public void cleanupDeadLogicalLinks() {
        synchronized (Common.sync) {
            for (IManagedLogicalLink ll: Common.getLLs()) {
                // Links that are new, communicating, reopening or opening/closing are never
                // candidates for removal.
                if (ll == null || ll.isNewLink() || ll.isCommunicating() || ll.isReOpening() || ll.isOpenClose()) {
                	continue;
                }
                final int max_retries = 3;
                boolean reallyNotCommunicating = true;
                int retry = 0;
                // Each pass checks the link and then waits up to 100 ms. Trace: check at retry 0,
                // wait; check at 1, wait; check at 2, wait; retry reaches 3, so the link is
                // removed only if three checks all found it idle.
                while (retry < max_retries) {
                	if (ll == null || ll.isCommunicating() || ll.isOpenClose()) {
                		LOG.info("(" + retry + ")" + ll.getLogicalLinkName() + " is dead or communicating");
                		reallyNotCommunicating = false;
                		break;
                	}
                	// wait 100 ms
                	LOG.info("(" + retry + ")" + ll.getLogicalLinkName() + " is not communicating");
                    try {
						// wait needs the monitor held by the enclosing synchronized block, and it
						// releases that monitor while waiting, so other threads can change the
						// link's state in the meantime.
						Common.sync.wait(100);
						retry++;
						continue;
					} catch (InterruptedException e) {
						// on interruption the link is left untouched
						reallyNotCommunicating = false;
	            	}
            		break;
                }
                if (reallyNotCommunicating) {
                	LOG.info("Link " + ll.getLogicalLinkName() + " ist nicht mehr Communicating...");
                	int prot = ll.getLogicalLinkProtocol();
                	// Links with protocol 7 or 9 are never closed here; they are only logged at
                	// fatal level.
                	if (prot != 0x7 && prot != 0x9) {
	                    try {
	                        // The steps run in this order: unlock, close, then deregister. An
	                        // EcuComException at any step skips the rest, and the link stays
	                        // registered with the handler.
	                        ll.setLock(false);
	                        ll.close();
	                        llHandler.removeLogicalLink(ll);
	                    } catch (EcuComException ex) {
	    					LOG.error("Could not cleanup LogicalLink " + ll.getLogicalLinkName() + "[" + ex.getEcfErrorCode() + ": " + ex.getEcfErrorCodeDescription() + "]");
	                    }
                	} else {
                		LOG.fatal("//////////////////// Fehlerhafte PROTOCOL-OFFLINE-Erkennung = " + prot);
                	}
                }
            }
        }
    }
    
    public LinkControllerThread(final IEcuComLLHandler llHandler) {
        // The prefix keeps the default thread name, for example "LinkControl-Thread-3".
        this.setName("LinkControl-" + this.getName());
        this.llHandler = llHandler;
    }

	@Override
    public void run() {
        // The flag is read only once per cycle, so shutdown can take up to 3 seconds plus one
        // cleanup pass.
        while (!close) {
            FrameworkUtils.sleep(3000);
            cleanupDeadLogicalLinks();
        }
        LOG.info("LinkControllerThread soll sich beenden...");
                
        LOG.info("Close all remaining LogicalLinks...");
        int result = Common.closeAndRemoveAllLLs();
        if (result != 0)
        	LOG.error("Not all LogicalLinks could be closed!");
        
        // finished is set only after all remaining links were closed and removed, so a true
        // hasFinished means shutdown cleanup is done.
        finished = true;
        
        LOG.info("LinkControllerThread hat sich beendet...");
    }

    public boolean hasFinished() {
        return finished;
    }

    public void close() {
        close = true;
    }
}
