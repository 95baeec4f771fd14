/*
 * Wraps an MCD monitoring link on one interface resource and manages a trace-file writer for it.
 * Each constructor gets the interface resource, by bus name or directly, and creates the
 * monitoring link in the server's active project. openTraceFileIntern works out the path and opens
 * the writer, and closeTraceFileIntern closes it. startTraceFileIntern starts the link.
 * stopTraceFileIntern waits, writes the buffered frames into the bus monitor that matches the
 * link's protocol, and then stops the link. The public PV trace methods only log.
 */
package de.daldazo.ecf.server.vwmcd;

import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDInterfaceResource;
import asam.d.MCDMonitoringLink;
import asam.d.MCDNamedObject;
import asam.d.MCDObject;
import asam.d.MCDSystem;

import de.daldazo.ecf.server.vwmcd.events.BusMonitor;
import de.daldazo.ecf.server.vwmcd.events.BusMonitoringEventListener;
import de.daldazo.framework.monitor.IEcuComLogicalLinkMonitorIntern;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.trace.BusName;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogicalLinkMonitor implements IEcuComLogicalLinkMonitorIntern {

	private static final Log LOG = LogFactory.getLog(LogicalLinkMonitor.class);

	public MCDMonitoringLink mcdMonitoringLink;
	/**
	 * Null while no trace file is open; prepareOpenTrace uses this to decide whether a new file
	 * may be opened.
	 */
	private Writer writer;
	@Deprecated
	private IEcuComMcdServer mcdServer;

	
	/**
	 * Finds the interface resource for the bus through the server's trace object. A missing
	 * resource and an MCD failure both raise error code 1024.
	 */
	public LogicalLinkMonitor(BusName busName, IEcuComMcdServer mcdServer) throws EcuComException {
		LOG.info("START LogicalLinkMonitor für '" + busName + "'");
		this.writer=null;
		this.mcdMonitoringLink=null;
		this.mcdServer = mcdServer;
		MCDSystem mcdSystem = this.mcdServer.getMcdSystem();
		MCDInterfaceResource mcdInterfaceResource = 
				this.mcdServer.getMcdTrace().findInterfaceResource(busName);
		if (mcdInterfaceResource==null) {
			LOG.error("Der LogicalLinkMonitor kann nicht erzeugt werden: Keine InterfaceResource gefunden.");
			throw new EcuComException("LogicalLinkMonitor", 1024);
		}
		try {
			this.mcdMonitoringLink = mcdSystem.getActiveProject().createMonitoringLink(mcdInterfaceResource);
		} catch (MCDException ex) {
			LOG.error("Der MCDMonitoringLink kann nicht erzeugt werden: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 1024);
		}
	}

	/**
	 * Reads the active project before the null check. A null resource raises an EcuComException
	 * without a code, because the catch below only handles MCDException, which is wrapped with
	 * code 1024.
	 */
	public LogicalLinkMonitor(MCDInterfaceResource  mcdInterfaceResource, IEcuComMcdServer mcdServer) throws EcuComException {
		try { 
			this.mcdServer = mcdServer;
			MCDSystem mcdSystem = this.mcdServer.getMcdSystem();
			LOG.info("Das aktive Projekt: " + mcdSystem.getActiveProject().getLongName());
			if (mcdInterfaceResource == null) {
				throw new EcuComException("No InterfaceResource"); //$NON-NLS-1$
			}
			LOG.info("Name der Resource: " + mcdInterfaceResource.getLongName());
			this.mcdMonitoringLink = mcdSystem.getActiveProject().createMonitoringLink(mcdInterfaceResource);			
			
		} catch (MCDException ex) {
			LOG.error("getEcfErrorCodeDescription " + ex.getLocalizedMessage());
			throw new EcuComException(ex, 1024);
		}
	}

	/**Prepares opening the tracefile (logical link).
	 * @param filename Tracefile name, used for the error message only.
	 * @param overwriteExistingFile Close an already opened tracefile before a new one is opened.
	 * @return True if no tracing is active (any more), false otherwise.
	 */
	private final boolean prepareOpenTrace( String filename, boolean overwriteExistingFile ) {
		// es existiert bereits ein Tracefile und overwriteExistingFile ist "true" -> altes Tracefile wird geschlossen
		if (overwriteExistingFile) {
			// With overwrite, an open writer is closed first, so the check below passes and a new
			// file can be opened.
			if (this.writer != null) {
				closeTraceFileIntern();
				this.writer = null;					
			}
		}
				
		// Without overwrite, an open writer blocks the new file: only an error is logged, and the
		// caller then opens nothing and throws nothing.
		if (this.writer != null) {
			// es existiert bereits ein Tracefile und overwriteExistingFile ist "false" -> Fehlermeldung Tracing bereits aktiv
			LOG.error("Tracing bereits aktiv - Tracedatei \"" + filename + "\" wird nicht geöffnet");
			return false;
		}
		return true;
	}
	
	
	@Override
	public final void openTraceFileIntern( String filename, boolean overwriteExistingFile ) throws EcuComException {
		LOG.info("Öffne LL-Tracefile <" + filename + "> Existing File überschreiben: " + overwriteExistingFile);  //$NON-NLS-1$ //$NON-NLS-2$

		// Example: "logs/a.trc" with project path /p/proj.x gives folder /p/traces/logs and file
		// /p/traces/logs/a.trc. An absolute parent folder is used unchanged.
		if (prepareOpenTrace( filename, overwriteExistingFile )) {
			Path traceFileInput  = Paths.get( filename );
			Path traceFolder = getTraceFolder( traceFileInput.getParent(), this.mcdServer);
			try {
				// Missing parent folders are created. A failure here, or when creating the writer,
				// becomes an EcuComProgramViolationException with code 1026.
				Files.createDirectories(traceFolder);
				File traceFile = traceFolder.resolve(traceFileInput.getFileName()).toFile();
				try {
				    LOG.debug("FileWriter für \"" + traceFile + "\" wird erzeugt" );
				    // FileWriter truncates an existing file of the same name.
				    this.writer = new FileWriter(traceFile);
				    } catch (IOException e) {
				    	LOG.error("Die Tracedatei \"" + traceFile + "\" kann nicht angelegt werden" );
				    	throw new EcuComProgramViolationException("Die Tracedatei \""+ traceFile.toString() +"\" kann nicht angelegt werden", 1026);
				    }
			} catch (IOException e) {
				LOG.error("Das Traceverzeichnis \"" + traceFolder + "\" kann nicht angelegt werden", e );
		    	throw new EcuComProgramViolationException("Das Traceverzeichnis \"" + traceFolder + "\" kann nicht angelegt werden", 1026);
			}
		}			
	}

	private final static Path getTraceFolder( Path path, IEcuComMcdServer server ) throws EcuComException {
		// A bare file name has no parent and counts as the current folder, so after normalizing
		// the file lands directly in the traces folder.
		Path p = (path != null) ? path : Paths.get( ".");
		
		LOG.info("Eingabe Tracepfad: \"" + p +"\"" );
		
		if( p.isAbsolute() )
			return p;
		
		try {
			// relative Pfade werden unter "traces" neben dem Projektpfad abgelegt
			Path traceFolder = getProjectPath( server ).getParent().resolve("traces").resolve( p ).normalize();
			LOG.info( "Traceverzeichnis: " + traceFolder );
			return traceFolder;
						
		} catch( NullPointerException e )  {
			// In case the project path has no parent
			throw new EcuComProgramViolationException( "Das Traceverzeichnis für \"" + p + "\" kann nicht ermittelt werden", 1026);
		}
	}
	

	private final static Path getProjectPath( IEcuComMcdServer server ) throws EcuComException {
		try {
	
			// Any EcuComException from the server is replaced by a new
			// EcuComProgramViolationException with code 1026.
			return Paths.get( server.getProjectPath() ).normalize();
			
		} catch( EcuComException e ) {
	    	throw new EcuComProgramViolationException("Der Projektpfad kann nicht ermittelt werden", 1026);
		}	
	}
	
	/**
	 * These four PV methods only log. Tracing itself is done by the methods ending in Intern.
	 */
	public void closeTraceFile() throws EcuComException {
		LOG.info("Close PV-TraceFile (not implemented for VWMCD)");
	}

	public void openTraceFile(String filename, boolean overwriteExistingFile) throws EcuComException {
		LOG.info("Open PV-TraceFile (not implemented for VWMCD)");
	}

	public void startTraceFile() throws EcuComException {
		LOG.info("Start PV-TraceFile (not implemented for VWMCD)");
	}
	
	public void stopTraceFile() throws EcuComException {
		LOG.info("Stop PV-TraceFile (not implemented for VWMCD)");
	}

	@Override
	public MCDMonitoringLink getMcdMonitoringLink() {
		return this.mcdMonitoringLink;
	}

	@Override
	public Writer getWriter() {
		return this.writer;
	}
	
	@Override
	public void closeTraceFileIntern() throws EcuComException {
		LOG.info("Schließe Tracefile"); //$NON-NLS-1$
		try {
			if(this.writer != null) {
				// The field is cleared after closing. An IOException on close is only printed, not
				// thrown.
				this.writer.close();
			}
		} catch (IOException e) {
				e.printStackTrace();
		}
		// Also runs when no writer was open, so a repeated call only logs.
		this.writer = null;

	}



	@Override
	public void startTraceFileIntern() throws EcuComException {
		LOG.info("getDescription: " + this.mcdMonitoringLink.getDescription());
		LOG.info("getLongName: " + this.mcdMonitoringLink.getLongName());
		try {
			// The debug values come from the static helpers, which return text instead of
			// throwing, so logging cannot stop the start.
			if(LOG.isDebugEnabled()) {
				LOG.debug("getObjectType:                      " + objectTypeOf(this.mcdMonitoringLink)); 
				LOG.debug("getShortName:                       " + shortNameOf(this.mcdMonitoringLink)); 
				LOG.debug("getLongName:                        " + this.mcdMonitoringLink.getLongName()); 
				LOG.debug("getDescription:                     " + this.mcdMonitoringLink.getDescription());
				LOG.debug("getInterfaceResource().getLongName: " + interfaceResourceLongNameOf(this.mcdMonitoringLink));
				LOG.debug("vor getInterfaceResource().isInUse(): " + interfaceResourceIsInUseOf(this.mcdMonitoringLink));
			}
			this.mcdMonitoringLink.start();
			if(LOG.isDebugEnabled()) {
				LOG.debug("nach getInterfaceResource().isInUse(): " + interfaceResourceIsInUseOf(this.mcdMonitoringLink));
			}
			// Runs only after start succeeded; if start throws, this call is skipped.
			this.mcdMonitoringLink.setNoOfSampleToFireEvent(2000);
			
		} catch (MCDException e) {
			handleMcdException(e, "start"); //$NON-NLS-1$
		}
	}
	
	/**
	 * The action word is put into log text, so "start" reads "started" and "starting". Any other
	 * error code is rethrown as an EcuComMcdException.
	 */
	protected void handleMcdException(@Nonnull MCDException e, @Nonnull String action) throws EcuComMcdException {
	    // error code 53333: the monitoring link is already in the requested state
	    if (CommonMcd.getErrorCode(e)==53333) {
	        LOG.info("Monitoring link has already been " + action + "ed.");
	    } else {
	        LOG.error("Error " + action + "ing MonitoringLink " + CommonMcd.mkString(e)); //$NON-NLS-1$
	        throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
	    }
	}

	
	@Override
	public void stopTraceFileIntern() throws EcuComException {
		try {
			LOG.info("getInterfaceResource().getLongName: " + interfaceResourceLongNameOf(this.mcdMonitoringLink));  
			if(LOG.isDebugEnabled()) {
				LOG.debug("vor getInterfaceResource().isInUse(): " + interfaceResourceIsInUseOf(this.mcdMonitoringLink));  
			}
			if (this.mcdMonitoringLink!=null) {
				try {
					// Waits 500 ms before draining the frames. The finally block stops the link
					// even if fetching or writing fails.
					FrameworkUtils.sleep(500);
					fetchAndWriteMonitoringFrames(this.mcdMonitoringLink);
				} finally {
				    this.mcdMonitoringLink.stop();
				}				    
			}
			if(LOG.isDebugEnabled()) {
				LOG.debug("nach getInterfaceResource().isInUse(): " + interfaceResourceIsInUseOf(this.mcdMonitoringLink));  
			}
		} catch (MCDException e) {
			// An MCD error from fetching or stopping goes through handleMcdException, so code
			// 53333 is only logged.
			handleMcdException(e, "stopp"); //$NON-NLS-1$
			
		} catch (IOException ioex) {
			// A write failure is logged and not rethrown.
			LOG.error("Stop Byte Trace mit IOException abgebrochen. " + ioex.getLocalizedMessage());
		}
		
	}

    /**
     * Each of these helpers returns "Unbekannt - " plus the vendor description instead of
     * throwing, which makes them usable inside log strings.
     */
    public static final String objectTypeOf( MCDObject mcdObject ) {
        try { return Integer.toString( mcdObject.getObjectType() );
        } catch( MCDException e ) { return "Unbekannt - " + vendorCodeDescriptionOf(e); }
    }

    public static final String shortNameOf( MCDNamedObject mcdNamedObject ) {
        try { return mcdNamedObject.getShortName();
        } catch( MCDException e ) { return "Unbekannt - " + vendorCodeDescriptionOf(e); }
    }
	
    public static final String interfaceResourceLongNameOf( MCDMonitoringLink monitorLink ) {
        try { return monitorLink.getInterfaceResource().getLongName();
        } catch( MCDException e ) { return "Unbekannt - " + vendorCodeDescriptionOf(e); }
    }
    
    public static final String interfaceResourceIsInUseOf( MCDMonitoringLink monitorLink ) {
        try { return Boolean.toString( monitorLink.getInterfaceResource().isInUse() );
        } catch( MCDException e ) { return "Unbekannt - " + vendorCodeDescriptionOf(e); }
    }
	
    /**
     * Returns an empty string when the exception carries no MCDError.
     */
    public static final String vendorCodeDescriptionOf( MCDException e ) {
        MCDError error = e.getError();
        if( error!=null) return error.getVendorCodeDescription();
        else return "";
    }

    
    /**
     * Returns without fetching when no bus monitor matches the protocol. Otherwise each fetched
     * frame is handled in order by index, from 0 up to count minus 1.
     */
    public static final void fetchAndWriteMonitoringFrames( MCDMonitoringLink mcdMonitoringLink ) throws MCDException, IOException {
        BusMonitor busMonitor = busMonitorForInterfaceResource( mcdMonitoringLink.getInterfaceResource() );
        if( busMonitor != null ) { 
            MCDDatatypeAsciiStrings asciiStrings = mcdMonitoringLink.fetchMonitoringFrames(0L);
            long cnt = asciiStrings.getCount();
            for( long ii=0; ii<cnt; ii++ ) {
            	String asciiString  = asciiStrings.getItemByIndex(ii);
            	String outputString = busMonitor.replaceFrameTimestamp(asciiString);
                // Each frame is rewritten by replaceFrameTimestamp and then written on its own line.
                busMonitor.getWriter().write( outputString + "\n" );                
            }
        }
    }

    /**
     * Maps the protocol type to the CAN or K-Line bus monitor. Any other protocol, or a null
     * resource, logs an error and gives null, which makes fetchAndWriteMonitoringFrames skip
     * fetching.
     */
    private static final BusMonitor busMonitorForInterfaceResource( MCDInterfaceResource mcdInterfaceResource ) {
        if (mcdInterfaceResource!= null) {
            String protocolType = mcdInterfaceResource.getProtocolType();
            if( protocolType.equals("ISO_11898_RAW") ) {
                return BusMonitoringEventListener.getBusMonitorCAN();
            }
        	if( protocolType.equals("ISO_14230_3_on_ISO_14230_2") ) {
        		return BusMonitoringEventListener.getBusMonitorKLINE();
        	} else {
        		LOG.error("+++ FileWriter konnte nicht zugeordnet werden! ProtocolType: \"" + protocolType +"\"");
        	}
        } else {
        	LOG.error("+++ FileWriter konnte nicht zugeordnet werden! MCDInterfaceResource == null");
        }
        return null;
    }
	
}
