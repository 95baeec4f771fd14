/*
 * Sends KWP2000 request 0x34 with a start address, a format byte and a size. From the response it
 * derives how many bytes a later transfer block may carry. executeSync must run first;
 * getBytesPerBlock and getBytesPerDataBlock then return the derived sizes, each kept at 1 or more.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestDownload extends EcuComServiceKWP2000
{

	private static final Log log = LogFactory.getLog( RequestDownload.class );

	private int bytesPerBlock;
	private int bytesPerDataBlock;


	/**
	 * <p/>
	 * KWP2000 Service 0x34.
	 *
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */
	protected RequestDownload( EcuComDiagLogicalLinkKWP2000 parentLogicalLink ) throws EcuComException
	{
		super( parentLogicalLink );
	}


	/**
	 * address and noOfCells are each sent as their low three bytes, most significant first; the
	 * byte casts drop any higher bits.
	 */
	public void executeSync( int address, int format, int noOfCells )
	{
		// Starts at 1 so that a failed call leaves getBytesPerBlock returning 1.
		bytesPerBlock = 1;

		// service 0x34 - RequestDownload
		byte[] myPdu = { (byte)0x34, (byte)(address>>> 16), (byte)(address >> 8), (byte)address,
		                 (byte)format, (byte)( noOfCells >>> 16 ), (byte)(noOfCells >> 8),
		                 (byte)noOfCells };

		executeServiceSync( myPdu );

		if( getServiceStatusCode() != 0 )
		{
			log.warn( "Servicecall failed! statusCode=" + getServiceStatusCode() );
			return;
		}

		// <bytes_per_block> = unsigned word

		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		if( respMsgBytes != null )
		{
			log.info("ResponseMessageBytes = "+ FrameworkUtils.byteArrayToHexString( respMsgBytes ) );

			bytesPerDataBlock = 1;
			// With three or more bytes, indexes 1 and 2 form a big-endian word, minus 1 for the
			// sequence number and capped at 254. The data block size is index 1 alone minus 1.
			// Example: 74 01 00 gives 256 - 1 = 255, cut to 254, and a data block size of 0 that
			// getBytesPerDataBlock raises to 1.
			if( respMsgBytes.length > 2 ) // 2 bytes is useful information
			{
				bytesPerDataBlock = bytesPerBlock = FrameworkUtils.unsignedByteToInt(respMsgBytes[1]);
				bytesPerDataBlock--; // 1 byte for address/modus
				bytesPerBlock = ((bytesPerBlock << 8 ) + FrameworkUtils.unsignedByteToInt(respMsgBytes[2]))-1; // 1 byte sequence nbr
				log.info("RequestDownload returns two Bytes.");
				if(bytesPerBlock > 254 )
				{
					log.info("Calculated BytesPerBlock "+bytesPerBlock+" will be reduced to 254.");
					bytesPerBlock = 254;
				}
			}
			else if( respMsgBytes.length > 1 ) // single byte parameter
			{
				// With exactly two bytes, both sizes come from index 1 minus 1.
				bytesPerDataBlock = bytesPerBlock = FrameworkUtils.unsignedByteToInt( respMsgBytes[1] )-1;// 1 byte sequence nbr
			}
			else
			{
				log.warn("Response without Parameter BytesPerBlock, will be set to 1.");
				bytesPerBlock = 1;
			}

			if( bytesPerBlock <= 0 )
			{
				log.info("Calculated BytesPerBlock 0 will be set to 1.");
				bytesPerBlock = 1;
			}
		}
		else
		{
			log.warn("Empty Response, BytesPerBlock will be set to 1.");
			bytesPerBlock = 1;
		}
	}


	/**
	 * @return number of bytes per block
	 */
	public int getBytesPerBlock()
	{
		return bytesPerBlock;
	}


	public int getBytesPerDataBlock()
	{
		// Raises a zero or negative size to 1 and stores it.
		if( bytesPerDataBlock <= 0 )
			bytesPerDataBlock = 1;

		return bytesPerDataBlock;
	}
}
