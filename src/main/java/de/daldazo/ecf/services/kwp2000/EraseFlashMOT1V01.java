package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service 0x31: StartRoutineByLocalIdentifier
 *
 * Service "EraseFlash" (MOT1)
 */
public class EraseFlashMOT1V01 extends EcuComServiceKWP2000
{

	/**
	 * Constructor
	 * @param parentLogicalLink logical link
	 * @throws EcuComException Possible exception
	 */
	protected EraseFlashMOT1V01(
			EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
					throws EcuComException
	{
		super(parentLogicalLink);
	}


	///////////////////////////////////////////////////////////////////////////
	// delivered (public) class specific methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Execute EraseFlashMOT1V01 service 
	 * @param startAddress start address (lower 3 Byte are sent)
	 * @param endAddress end address (lower 3 Byte are sent)
	 * @param ftc flash trigger control (6 Byte) - not used for MOT1
	 */
	public void executeSync(int startAddress, int endAddress, byte[] ftc)
	{
		// reset service specific output parameters
		fRoutine = 0;
		// Both stay 0 after a negative response or a response of two bytes or fewer.
		tRoutine = 0;
		
		// take input values to build the service telegram
		byte[] myPdu = new byte[8];

		// Request is 8 bytes: 0x31, routine byte 0x02, three start bytes, three end bytes. ftc is
		// never read, so it may be null.
		myPdu[0] = (byte)0x31;
		myPdu[1] = (byte)0x02;


		// Only bits 0..23 are sent, high byte first: 0x00123456 sends 12 34 56.
		myPdu[2] = (byte)(startAddress>>>16);
		myPdu[3] = (byte)(startAddress>>> 8);
		myPdu[4] = (byte)startAddress;

		myPdu[5] = (byte)(endAddress>>>16);
		myPdu[6] = (byte)(endAddress>>> 8);
		myPdu[7] = (byte)endAddress;
		
		executeServiceSync(myPdu);

		// check for negative response
		if (getServiceStatusCode() != 0) return;

		// positive response, extract values out of the response message

		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		
		if(respMsgBytes.length>2)
		{
			fRoutine = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
			// Unsigned byte 2 times 10000: for example, 3 gives 30000 ms, and 255 gives 2550000.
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
