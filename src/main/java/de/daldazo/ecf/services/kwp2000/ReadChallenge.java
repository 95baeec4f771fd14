/*
 * Requests a four-byte challenge with the two-byte request 33, -68 and searches the response for
 * it. The response is read as a chain of length-prefixed entries starting at index 2, and an entry
 * whose first data byte is 8 supplies the four challenge bytes and is the only path to a success
 * status.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ReadChallenge extends EcuComServiceKWP2000 {

	protected ReadChallenge(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync() {
		// A failed call leaves -1 here instead of a challenge from an earlier call.
		this.challengeByte1 = -1;
		this.challengeByte2 = -1;
		this.challengeByte3 = -1;
		this.challengeByte4 = -1;
		byte[] myPdu = new byte[] { 33, -68 };

		executeServiceSync(myPdu);
		if (getServiceStatusCode() != 0) {
			return;
		}

		byte[] respMsgBytes = getCollectedResponseMessageBytes();

		int scalingPosition = 2;

		// stays an error unless a challenge entry is found below
		setServiceStatusCode(76);

		if ((respMsgBytes == null) || (respMsgBytes.length <= scalingPosition)) {
			return;
		}

		int scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);

		// walk the length-prefixed entries until the 255 end marker; type 8 holds the challenge
		while (scalingOffset != 255) {
			// A length below 2 leaves no type byte (and 0 would never advance), and one past the
			// end would overrun the buffer, so either ends the walk.
			if ((scalingOffset < 2) || ((scalingPosition + scalingOffset) > respMsgBytes.length)) {
				break;
			}
			// Example: at index 2 the bytes 6, 8, a, b, c, d form an entry covering indexes 2 to
			// 7, tmpbuff holds 8, a, b, c, d, and the walk moves on to index 8; if several type 8
			// entries occur, the last one wins.
			byte[] tmpbuff = FrameworkUtils.datacopy(respMsgBytes, scalingPosition + 1, (scalingOffset - 1));
			if ((tmpbuff[0] == 8) && (tmpbuff.length >= 5)) {
				this.challengeByte1 = FrameworkUtils.unsignedByteToInt(tmpbuff[1]);
				this.challengeByte2 = FrameworkUtils.unsignedByteToInt(tmpbuff[2]);
				this.challengeByte3 = FrameworkUtils.unsignedByteToInt(tmpbuff[3]);
				this.challengeByte4 = FrameworkUtils.unsignedByteToInt(tmpbuff[4]);
				setServiceStatusCode(0);
			}
			scalingPosition += scalingOffset;
			if (scalingPosition >= respMsgBytes.length) {
				break;
			}

			scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
		}
	}

	public int getChallengeByte1() {
		return this.challengeByte1;
	}

	public int getChallengeByte2() {
		return this.challengeByte2;
	}

	public int getChallengeByte3() {
		return this.challengeByte3;
	}

	public int getChallengeByte4() {
		return this.challengeByte4;
	}

	private int challengeByte1 = -1;
	private int challengeByte2 = -1;
	private int challengeByte3 = -1;
	private int challengeByte4 = -1;
}
