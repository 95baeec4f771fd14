/*
 * Writes one byte to an ECU address over a KWP1281 link. executeSync checks that the address fits
 * in 24 bits and builds a request with a 2- or 3-byte big-endian address followed by the value. It
 * sends the request through the inherited executeServiceSync and maps the first reply byte to a
 * service status code. For a reply starting with 0xF9, the echoed address and value are stored for
 * the getters and compared with the requested address.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * ECU Byte Tupel schreiben
 **/
public class WriteEEPROMSerial extends EcuComServiceKWP1281 {

    /**
     * Set only by an 0xF9 reply and never cleared, so after any other outcome it still holds the
     * value from an earlier call.
     */
    private int newAddress;
    private byte newValue;

    protected WriteEEPROMSerial(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(int startAddress, byte value) {
        // Reset first so that the later getServiceStatusCode checks reflect only this call.
        setServiceStatusCode(0);
        int addrLength = 0;

        // Rejects any bit above bit 23, and then nothing is sent. For example, 0x01000000 gives
        // status 6, 0x012345 takes the 3-byte form, and 0x1234 or 0 take the 2-byte form.
        if ((startAddress & ~0xffffff) != 0) {
            setServiceStatusCode(6); // bits 31..24 of parameter are not 0
        } else if ((startAddress & 0xff0000) != 0) {
            addrLength = 3; // 24-bit addressing
        } else {
            addrLength = 2; // 16-bit addressing
        }

        // The request is built and sent only if the address check above left the status at 0.
        if (getServiceStatusCode() == 0) {
            // build service execute message bytes
            byte[] myPdu = null;
            if (addrLength == 2) {
                myPdu = new byte[5];
                myPdu[0] = 0x1A;
                myPdu[1] = 0x01;
                // High byte first, and the cast keeps only the low 8 bits, so 0x1234 is sent as 12
                // 34.
                myPdu[2] = (byte) (startAddress >> 8);
                myPdu[3] = (byte) startAddress;
                myPdu[4] = value;
            } else {
                myPdu = new byte[6];
                myPdu[0] = 0x1A;
                myPdu[1] = 0x01;
                // Same big-endian order over three bytes: 0x012345 is sent as 01 23 45.
                myPdu[2] = (byte) (startAddress >> 16);
                myPdu[3] = (byte) (startAddress >> 8);
                myPdu[4] = (byte) startAddress;
                myPdu[5] = value;
            }

            // execute service
            executeServiceSync(myPdu);
            if (getServiceStatusCode() != 0) {
                return; // error is already set
            }

            // process service response message
            byte[] respMsgBytes = getCollectedResponseMessageBytes();
            // Returns with the status code still 0 from the successful execute, and
            // newAddress/newValue untouched.
            if (respMsgBytes == null || respMsgBytes.length < 2) {
                return; // message length too short
            }
            // Only the first byte chooses the outcome; no branch reads byte 1.
            switch (FrameworkUtils.unsignedByteToInt(respMsgBytes[0])) {
                case 0x09:
                        setServiceStatusCode(0);
                    break;
                case 0x0A:
                    // A reply starting with 0x0A maps to status 0x2001.
                    setServiceStatusCode(0x2001);
                    break;
                case 0xF9:
                    // get address
                    if (respMsgBytes.length == 5) {
                        // A five-byte reply carries a 16-bit address, and six or more bytes are read
                        // as 24-bit. For example, F9 xx 12 34 56 gives newAddress 0x1234 and
                        // newValue 0x56.
                        newAddress = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 8) | FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
                        newValue = respMsgBytes[4];
                    } else if (respMsgBytes.length >= 6) {
                        // Six or more bytes: bytes 2-4 form the address and byte 5 the value, and
                        // any later bytes are ignored.
                        newAddress = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 16) | (FrameworkUtils.unsignedByteToInt(respMsgBytes[3]) << 8) | FrameworkUtils.unsignedByteToInt(respMsgBytes[4]);
                        newValue = respMsgBytes[5];
                    } else {
                        // A 0xF9 reply of only 2 to 4 bytes carries no usable echo, so newAddress
                        // and newValue keep their old values.
                        setServiceStatusCode(0x2014); // ECU specific status code
                        break;
                    }
                
                    // newAddress and newValue are already overwritten even when this check fails.
                    // A 16-bit echo never matches a 24-bit request: 0x012345 against an echoed
                    // 0x1234 gives 0x2014.
                    if(startAddress != newAddress) {
                        setServiceStatusCode(0x2014); // ECU specific status code
                        break;
                    }
                    setServiceStatusCode(0);
                    break;
                default:
                    // Any other first byte gives status 2.
                    setServiceStatusCode(2);
            }
        }
    }

    public int getNewAddress() {
        return newAddress;
    }

    public byte getNewValue() {
        return newValue;
    }

}
