package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataReadErrorPaths;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
*
* Class Error Paths
*<br><br>
* Die Klasse enthält den Set von Informationen zum Fehlerstatus.
*/
public class ReadErrorPaths
extends EcuComServiceKWP2000
{

    // Logging
    private static final Log LOG = LogFactory.getLog (ReadErrorPaths.class);

    // Ergebnisträger
    private final List<DataReadErrorPaths> dataReadErrorPaths = new ArrayList<DataReadErrorPaths> ();


    /**
     * Constructor Error-Paths
     * 
     * @param parentLogicalLink
     * @throws EcuComException
     */
    protected ReadErrorPaths (final EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
            throws EcuComException {
        super (parentLogicalLink);
    }

    /**
     * 
     * @param statusID
     */
    public void executeSync (final int statusID) {

    	// statusID is cast to a byte, so only its low 8 bits are sent. Records from up to five
    	// requests are collected into one list.
    	int numReq = 0;
    	int actError = 0;
    	int bufferPos = 2;

        // Clearing here keeps one call from mixing in records left over from a previous call.
        this.dataReadErrorPaths.clear ();

        // PDU-Bytes, die verschickt werden
        final byte[] myPdu =
               new byte[]
               { (byte) 0x18, // 0x18 - ReadDiagnosticTroubleCodesByStatus
                 (byte) statusID,
                 (byte) 0xFF,
                 (byte) 0x00
                };

        // 0xFF in Byte 1 der Antwort: Request wird wiederholt, maximal 5 Requests
        int moreErrors;
        do {
            // A failed request returns at once, keeping the records already parsed during this
            // call.
            executeServiceSync (myPdu);
            if (this.getServiceStatusCode () != 0) {
                return;
            }
            final byte[] respMsgBytes = this.getCollectedResponseMessageBytes ();
	        actError = 0;
	        bufferPos = 2;
            // Byte 1 is the reported count. A value of 255 sends the same request again, up to 5
            // requests in all. The response must have at least two bytes.
            moreErrors = FrameworkUtils.unsignedByteToInt (respMsgBytes[1]);
            // je Fehler 3 Bytes: Fehlernummer (2 Bytes) und Status
            final int errors = (respMsgBytes.length - 2) / 3;
			while (actError < errors) {
	        	if (respMsgBytes.length >= (bufferPos + 3)) {
	        		final DataReadErrorPaths dataSet = new DataReadErrorPaths ();
	        		// In the status byte, bit 7 is MIL, bits 5–6 the memory state, bit 4 test
	        		// finished and bits 0–3 the symptom. E.g. 0xA3 gives MIL on, memory state 1,
	        		// test not finished and symptom 3.
	        		dataSet.setFnrValue (FrameworkUtils.unsignedByteToInt (respMsgBytes [bufferPos]) * 0x100 + FrameworkUtils.unsignedByteToInt (respMsgBytes[bufferPos + 1]));
	        		dataSet.setTotalStatus (FrameworkUtils.unsignedByteToInt (respMsgBytes [bufferPos + 2]));
	           		dataSet.setMilActive ((respMsgBytes [bufferPos + 2] & 0x80) >> 7 != 0);
	        		dataSet.setMemoryState ((respMsgBytes [bufferPos + 2] & 0x60) >> 5);
	        		dataSet.setTestFinished ((respMsgBytes [bufferPos + 2] & 0x10) >> 4 != 0);
	        		dataSet.setErrorSymptom (respMsgBytes [bufferPos + 2] & 0x0F);
	           		bufferPos++;bufferPos++;bufferPos++;
	        		this.dataReadErrorPaths.add (dataSet);
	        		actError++;
	        	}
	        	else {
	        		LOG.error ("Missing data: expected " + (2 + 3 * errors) +
	        				" but found " + respMsgBytes.length + " bytes");
                }
	        }//E: while Loop
            numReq++;
        }
        while (moreErrors == 255 && numReq < 5);
	}// E: Methode

    /**
	 * (overwrite)
	 * 
	 * @return the number of result tables
	 */
    public int getResultSets () {
        // This counts the records from all requests of the last call.
        return this.dataReadErrorPaths.size ();
    }

    /**
	 * Rückgabe der Symptomatik des Fehlers
	 * 
     * @param index
     * @return ErrorSymptom
     */
    public int getErrorSymptom (final int index) {
        // index must be below getResultSets(), or List.get throws.
        return this.dataReadErrorPaths.get (index).getErrorSymptom ();
    }

    /**
	 * Rückgabe der Fehlernummer
	 * 
     * @param index
     * @return FnrValue
     */
    public int getFnrValue (final int index) {
        return this.dataReadErrorPaths.get (index).getFnrValue ();
    }

    /**
	 * Rückgabe des Speicherzustands
	 * 
     * @param index
     * @return MemoryState
     */
    public int getMemoryState (final int index) {
        return this.dataReadErrorPaths.get (index).getMemoryState ();
    }

    /**
	 * Rückgabe der Bit-Statusinformationen über den aktuellen Fehlerpfad
	 * 
     * @param index
     * @return milActive
     */
    public boolean isMilActive (final int index) {
        return this.dataReadErrorPaths.get (index).isMilActive ();
    }

    /**
	 * Die Rückgabe der Bit-Statusinformationen über den aktuellen Fehlerpfad
	 * 
     * @param index
     * @return testFinished
     */
    public boolean isTestFinished (final int index) {
        return this.dataReadErrorPaths.get (index).isTestFinished ();
    }

    /**
	 * Die Rückgabe der Bit-Statusinformationen über den aktuellen Fehlerpfad
	 * 
     * @param index
     * @return TotalStatus
     */
    public int getTotalStatus (final int index) {
        return this.dataReadErrorPaths.get (index).getTotalStatus ();
    }
}
