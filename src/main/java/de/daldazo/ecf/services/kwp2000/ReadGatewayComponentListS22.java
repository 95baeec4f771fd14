/*
 * Reads the gateway component list with request 22 04 A1. ReadGatewayComponentList uses this as
 * its fallback, and it fills the inherited result state through the protected setters. Each 4-byte
 * record after a 3-byte header becomes one DataGatewayComponentList entry. The nominal-component
 * bits of the records are packed into codingValues, eight to a byte, and codingTable stays false.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataGatewayComponentList;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.Vector;

public class ReadGatewayComponentListS22 extends ReadGatewayComponentList {

    protected ReadGatewayComponentListS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync() {
        byte[] myPduS22;

        setCodingTable(false);
        setTableNumber(0);
        // Unlike the 1A path, codingValues becomes an empty array here, so it is never null after
        // this method returns.
        setCodingValues(new byte[0]);
        clearDataGatewayComponentList();

        myPduS22 = new byte[3];

        myPduS22[0] = (byte) 0x22;
        myPduS22[1] = (byte) 0x04;
        myPduS22[2] = (byte) 0xA1;

        executeServiceSync(myPduS22);
        // On failure the state stays as just reset.
        if (getServiceStatusCode() != 0) {
            return;
        }

        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        int length = 0;
        // A null response gives length 0, so there are no entries and codingValues stays empty.
        if (respMsgBytes != null) {
            length = respMsgBytes.length;
        }

        int startPos = 3;
        int currEcuNumber = 0;
        Vector<Byte> codedField = new Vector<Byte>();
        byte codedByte = 0;
        byte mask = 1;

        // Only whole records are read; trailing bytes are ignored. Example: length 13 gives
        // records at 3-6 and 7-10, and bytes 11-12 are skipped.
        while (startPos + 4 <= length) {
            DataGatewayComponentList dataSet = new DataGatewayComponentList();

            byte[] tmpbuff = FrameworkUtils.datacopy(respMsgBytes, startPos, 4);
            dataSet.setKl5BaudAddress(FrameworkUtils.unsignedByteToInt(tmpbuff[0]));
            dataSet.setTpDestinAddress(FrameworkUtils.unsignedByteToInt(tmpbuff[1]));

            // one bit per nominal component, eight components per coding byte
            dataSet.setNominalComponents(tmpbuff[2] & 0x01);
            if (dataSet.getNominalComponents() > 0) {
                // The bit position is the record index modulo 8, lowest bit first. Example: ten
                // records with nominal flags on records 0 and 9 give codingValues {0x01, 0x02}.
                codedByte = (byte) (codedByte | mask);
            }
            mask = (byte) (mask << 1);

            int extraComponents = tmpbuff[2] & 0x02;
            extraComponents = extraComponents >> 1;
            dataSet.setExtraComponents(extraComponents);
            int statusInfoValue = (tmpbuff[2] & 0x1E) >> 1;
            dataSet.setStatusInfoValue(statusInfoValue);
            dataSet.setStatusInfoIndex(getStatusInfoIndexFromValue(statusInfoValue));
            // In this layout byte 3 holds the bus system in its low nibble and the protocol in
            // bits 4-6.
            dataSet.setBusSystem(tmpbuff[3] & 0x0F);
            dataSet.setCommProtocol((tmpbuff[3] >> 4) & 0x07);

            startPos += 4;

            currEcuNumber++;
            // After the eighth record the byte is stored and the mask and byte start over.
            if (currEcuNumber > 7) {
                codedField.add(new Byte(codedByte));
                currEcuNumber = 0;
                mask = 0x01;
                codedByte = 0;
            }

            addGatewayComponent(dataSet);
        }

        // Stores a partly filled last byte, so n records give ceil(n/8) coding bytes.
        if (currEcuNumber > 0) {
            codedField.add(new Byte(codedByte));
        }

        // The Vector<Byte> is unboxed into a plain byte[] for setCodingValues.
        Byte codedFieldBytes[] = new Byte[codedField.size()];
        codedFieldBytes = codedField.toArray(codedFieldBytes);

        byte codingValues[] = new byte[codedField.size()];

        for (int i = 0; i < codedFieldBytes.length; i++) {
            codingValues[i] = codedFieldBytes[i];
        }
        setCodingValues(codingValues);
    }
}
