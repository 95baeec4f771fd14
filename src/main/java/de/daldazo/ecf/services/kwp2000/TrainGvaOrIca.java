package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service <copy>Trainieren des GVA oder ICA</copy>
 *
 */
public class TrainGvaOrIca extends EcuComServiceKWP2000 {

	private static final Log LOG = LogFactory.getLog(TrainGvaOrIca.class);

	/**
	 * Train_GVA or Train_ICA
	 *
	 */
	public static class TrainType {
		public static final int TRAIN_GVA = 1;
		public static final int TRAIN_ICA = 2;
	}

	/**
	 * default constructor
	 */
	protected TrainGvaOrIca(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Trainieren des GVA oder ICA</copy>
	 * 
	 * @param myGVAData data (34 bytes)
	 * @param trainType GVA or ICA
	 */
	// $JL-EXC$
	public void executeSync(byte[] myGVAData, int trainType) {
		// The data must be exactly 34 bytes. Anything else, including null, sets status 5 and
		// sends nothing.
		if ((myGVAData != null) && (myGVAData.length == 34)) {
			// create PDU
			byte[] myPdu = null;
						
			// The PDU is the service id, the train type byte, then the 34 data bytes, giving 36
			// bytes in total.
			myPdu = new byte[myGVAData.length + 2];

			// SId 0x3B
			myPdu[0] = (byte)0x3B;
			
			// Train Type
			if(trainType == TrainType.TRAIN_GVA) {
				myPdu[1] = (byte) 0xBD; // Train GVA
			} else if(trainType == TrainType.TRAIN_ICA){
				myPdu[1] = (byte) 0xBE; // Train ICA
			} else {
				LOG.info("Unknown TrainType.");
				// An unknown train type sets status 6, distinct from the length error 5, and
				// nothing is sent.
				setServiceStatusCode(6);
				return;
			}
			
			int i;
			for (i = 0; i < myGVAData.length; i++) {
				myPdu[i + 2] = myGVAData[i];
			}
				
			// send data to target system
			executeServiceSync(myPdu);
			// error or NAK? -> return
			if (getServiceStatusCode() != 0) {
				return;
			}

		} else {
			setServiceStatusCode(5);
		}
	}

}
