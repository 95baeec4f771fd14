package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Builds a 0x31 request that carries the six ftc bytes. Both outputs are read from byte 2 of a
 * positive response.
 */
public class EraseFlash extends EcuComServiceKWP2000
{

	/**
	 * Constructor
	 * @param parentLogicalLink logical link
	 * @throws EcuComException Possible exception
	 */
	protected EraseFlash(
			EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
					throws EcuComException
	{
		super(parentLogicalLink);
	}


	///////////////////////////////////////////////////////////////////////////
	// delivered (public) class specific methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Execute EraseFlash service 
	 * @param startAddress start address (lower 3 Byte are sent)
	 * @param endAddress end address (lower 3 Byte are sent)
	 * @param ftc flash trigger control (6 Byte)
	 */
	public void executeSync(int startAddress, int endAddress, byte[] ftc)
	{
		// reset service specific output parameters
		fRoutine = 0;
		// Reset first, so a negative or too-short response reports 0 rather than a previous call's
		// values.
		tRoutine = 0;

		// take input values to build the service telegram
		
		byte[] myPdu = new byte[14];

		// Layout is 0x31, 0xC4, three start bytes, three end bytes, then ftc[0..5].
		myPdu[0] = (byte)0x31;
		myPdu[1] = (byte)0xC4;


		// Big-endian, and bits 24..31 are dropped: 0x01123456 sends 12 34 56, the same as
		// 0x00123456.
		myPdu[2] = (byte)(startAddress>>>16);
		myPdu[3] = (byte)(startAddress>>> 8);
		myPdu[4] = (byte)startAddress;

		myPdu[5] = (byte)(endAddress>>>16);
		myPdu[6] = (byte)(endAddress>>> 8);
		myPdu[7] = (byte)endAddress;

		// ftc must hold at least six bytes and any extra bytes are ignored. A null or shorter
		// array throws here, before anything is sent.
		myPdu[8]  = ftc[0];
		myPdu[9]  = ftc[1];
		myPdu[10] = ftc[2];
		myPdu[11] = ftc[3];
		myPdu[12] = ftc[4];
		myPdu[13] = ftc[5];

		// The fingerprint is logged before sending, so it is logged even when the ECU rejects the
		// request.
		Fingerprint fingerprint = new Fingerprint(ftc);
		fingerprint.logFingerprint();
		
		executeServiceSync(myPdu);

		// check for negative response
		if (getServiceStatusCode() != 0) return;

		// positive response, extract values out of the response message

		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		
		if(respMsgBytes.length>2)
		{
			fRoutine = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
			// Byte 2 is read unsigned, so 0..255. For example, 3 gives 30000 ms, and the maximum
			// of 2550000 fits in an int.
			tRoutine = fRoutine * 10000;
		}
	}


	/**
	 * Get output parameter
	 * @return fRoutine, taken from byte 2 of the response message
	 */
	public int getFRoutine()
	{
		return fRoutine;
	}

	/**
	 * Get timeout of the routine
	 * @return fRoutine * 10000 (ms)
	 */
	public int getTRoutine()
	{
		return tRoutine;
	}


	///////////////////////////////////////////////////////////////////////////
	// private class specific attributes
	///////////////////////////////////////////////////////////////////////////

	private int fRoutine = 0;
	private int tRoutine = 0;

}
