package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.HashMap;

/**
 * Service <copy> Start Diagnostic Session</copy>
 *
 */
public class StartDiagnosticSession extends EcuComServiceKWP2000 {

	private int fBoot;
	private int tBoot;

	/**
	 * default constructor
	 */
	protected StartDiagnosticSession(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
		this.fBoot = 0;
		this.tBoot = 0;
	}

	/**
	 * <copy>Description</copy>
	 */
	public void executeSync(short sessionType) {
		// Cleared on every call, so a rejected or failed request reports zero for both values.
		this.fBoot = 0;
		this.tBoot = 0;
		// check if sessionType is supported
		switch (sessionType) {
		// Only session types 131 to 134 and 137 (0x83 to 0x86, 0x89) are sent. Any other type sets
		// status 5.
		case 131:
		case 132:
		case 133:
		case 134:
		case 137:
			// supported -> continue
			break;
		default:
			// not supported -> return status code
			setServiceStatusCode(5);
			return;
		}
		// create PDU
		byte[] myPdu = new byte[] { (byte)0x10, (byte)sessionType };
		// request data from target system
		executeServiceSync(myPdu);
		// error or NAK? -> return
		if (getServiceStatusCode() != 0) {
			return;
		}
		// process response message bytes
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		// The link records the new session only after a positive response. fBoot is the third
		// response byte, read unsigned.
		if (respMsgBytes.length > 2) {
			this.fBoot = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
			// tBoot is fBoot times 100. For example, a byte of 0x05 gives 500.
			this.tBoot = this.fBoot * 100;
		}
		// process diagnostic session
		getLogicalLinkKWP2000().setDiagnosticSession((byte)sessionType);

	}
	
	/**
	 * <copy>Description: starts the diagnostic session and changes the baud rate</copy>
	 * @param sessionType 
	 * @param ecuBaudrateID 
	 * @param newBaudRate 
	 */
	public void executeSync(short sessionType,short ecuBaudrateID,int newBaudRate
	) {
		this.fBoot = 0;
		this.tBoot = 0;
		// check if sessionType is supported
		switch (sessionType) {
		// Same accepted session types as the single-argument variant. Only the low byte of
		// ecuBaudrateID is sent.
		case 131:
		case 132:
		case 133:
		case 134:
		case 137:
			// supported -> continue
			break;
		default:
			// not supported -> return status code
			setServiceStatusCode(5);
			return;
		}
		// create PDU
		byte[] myPdu = new byte[] { 
				(byte)0x10, 
				(byte)sessionType,
				(byte)ecuBaudrateID, // conversion casting short to byte
			};
		
		// change speed message
		byte[] changeSpeedMsgBytes = new byte[] { //
			(byte)0x50, //
			(byte)sessionType, //
			};

		// Map to set changeSpeedCtrl for  Komparameters Override
		HashMap<String, Object> comParams = new HashMap<String, Object>();
		// These com params are set before sending, so they are in force for this request. 0x50 is
		// the positive response id of service 0x10.
		comParams.put("CP_ChangeSpeedCtrl", "Enable Speed Change");
		comParams.put("CP_ChangeSpeedMessage", changeSpeedMsgBytes);
		
		// new baud rate
		comParams.put("CP_ChangeSpeedRate", (long)newBaudRate);
		getLogicalLinkKWP2000().getComParams().setComParams(comParams);
		
		// request data from target system
		executeServiceSync(myPdu);
		// error or NAK? -> return
		if (getServiceStatusCode() != 0) {
			getLogicalLinkKWP2000().getComParams().setStringComParamX("CP_ChangeSpeedCtrl", "No Speed Change");
			return;
		}  
		// process response message bytes
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		// On success the speed change control is reset to "No Speed Change" after this step.
		if (respMsgBytes.length > 2) {
			this.fBoot = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
			this.tBoot = this.fBoot * 100;
		}
		// wieder auf Standardspeed zurücksetzen
		getLogicalLinkKWP2000().getComParams().setStringComParamX("CP_ChangeSpeedCtrl", "No Speed Change");
		// process diagnostic session
		getLogicalLinkKWP2000().setDiagnosticSession((byte)sessionType);
	}

	/**
	 * @return fBoot
	 */
	public int getFBoot() {
		return this.fBoot;
	}

	/**
	 * @return tBoot (fBoot * 100)
	 */
	public int getTBoot() {
		return this.tBoot;
	}

}
