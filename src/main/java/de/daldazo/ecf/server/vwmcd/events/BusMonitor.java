package de.daldazo.ecf.server.vwmcd.events;

import java.io.Writer;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BusMonitor  {
	private static final Log LOG = LogFactory.getLog(BusMonitor.class);
	
	private java.io.Writer writer = null;
	private long lastEventTimestamp = 0;
	private long baseTime = 0;
	private long offsetTime = 0;
	
	public BusMonitor(){}
	
	public final java.io.Writer getWriter() {
		return writer;
	}
	
	public final void setWriter(java.io.Writer value) {
		this.writer = value;
		// baseTime is in microseconds and includes the local zone and daylight offset. offsetTime
		// and lastEventTimestamp keep their values across calls.
		baseTime = System.currentTimeMillis() * 1000;
		Calendar cal = Calendar.getInstance();

		long offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) * 1000L;
		baseTime += offset;
		LOG.info("BASE-TIME = " + getTimeStamp(baseTime));
		
	}

	public final long getLastEventTimestamp(){
		return lastEventTimestamp;
	}
	
	public final void setLastEventTimestamp(long value){
		lastEventTimestamp = value;
	}
	  
	/**replaceFrameTimestamp - Ersetzt Timestamps im Monitoringframe durch eigene Timestamps
	 * 
	 * Der Timestamp am Anfang des Frames (die ersten 20 Zeichen) wird durch
	 * die Summe aus Timestamp, Überlauf-Offset und Basiszeit ersetzt.
	 * 
	 * ### WICHTIG: ### Überlaufbehandlung!
	 *                 Ist ein Timestamp kleiner als der vorherige, wird ein Überlauf
	 *                 angenommen und der Offset um 2^32 erhöht.
	 * 
	 * Im Fehlerfall wird der Eingabestring unverändert zurückgegeben.
	 * @param inputString
	 * @return modString - Ausgabestring mit modifiziertem Timestamp
	 */	
	public final String replaceFrameTimestamp(String inputString){
		String outputString = inputString; //Fehlerfall Ausgabe 1:1
		try{
			// Timestamp holen
			long newEventTimestamp = fetchTimestamp(inputString);
			// Timestamp ersetzen
			outputString = replaceTimestamp(inputString,newEventTimestamp);
		}catch(Exception e){
			// On any failure, including a short or malformed frame, the input is returned as is.
			LOG.error("Error reformatting timestamp");
		}
		return outputString;
	}

	private final String replaceTimestamp(String inputString, long newEventTimestamp){
		// Ersetzt bestehenden Timestamp im MonitoringPaket gegen eigenen Timestamp
		String outputString = inputString.substring(20);			
		// Zero-padding to 20 digits keeps the frame length unchanged. Character 20 and the
		// separator are kept from the input.
		String newTimeString = (String.format("%020d", newEventTimestamp + baseTime));
		return newTimeString + outputString;
	}
	
	private final long fetchTimestamp(String inputString) throws NumberFormatException{
		// Ermittelt den Timestamp inkl. Überlauf-Offset.
		// ##### wichtig ist hier Separator | -> Bei unbekannten Schnittstellen kann sowas evtl. anders Aussehen -> prüfung!
		int sep = inputString.indexOf('|');
		// The 20-character timestamp plus one more character must be followed by '|' at index 21.
		// Any other layout is rejected, and the frame is passed through unchanged.
		if(sep != 21){
			LOG.debug("Missing separator | after time!");
			LOG.debug(inputString);
            throw new NumberFormatException();
		}else{
			String timeString = inputString.substring(0,20).trim();
			try{
				long timestamp = Long.parseLong(timeString);
				// Only a strictly smaller timestamp counts as a wrap. An equal one does not.
				if(timestamp < getLastEventTimestamp()){
					LOG.info("Handle Timestamp OVERFLOW...");
					offsetTime += 4294967296L; //Maximum für UINT == 32Bit
				}
				setLastEventTimestamp(timestamp);
				return timestamp + offsetTime;
			}catch (NumberFormatException e) {
				LOG.debug("Time conversion failed!");
				LOG.error(timeString);
				throw new NumberFormatException();
			}
		}			
	}
	
	public static String getTimeStamp(long timestamp) {
		if (timestamp < 0){
			timestamp = 0;
		}
		
		long time = timestamp;
	     int hours;
	     int mins;
	     int secs;
	     int milliSecs;
	     int mikroSecs;
	     // The value is in microseconds. For 3723004005, this gives 01:02:03:004.005. Days are
	     // dropped by the modulo 24.
	     mikroSecs = (int) (time % 1000);
	     time = time / 1000;
	     milliSecs = (int) (time % 1000);
	     time = time / 1000;
	     secs = (int) (time % 60);
	     time = time / 60;
	     mins = (int) (time % 60);
	     time = time / 60;
	     hours = (int) (time % 24);
	     return String.format("%02d:%02d:%02d:%03d.%03d", hours, mins, secs, milliSecs, mikroSecs);
	} 
}
