/*
 * Sends caller-supplied bytes unchanged as one KWP1281 request and keeps the complete reply,
 * header byte included, for getData.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendRaw extends EcuComServiceKWP1281 {
    private static final Log LOG = LogFactory.getLog(SendRaw.class);
    private byte[] data;

    protected SendRaw(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(byte[] sendData) {
        setServiceStatusCode(0);
        // A null or empty request sets status 5 and sends nothing. data is not cleared, so after
        // this or after a failed send it may still hold an earlier reply.
        if (sendData == null || sendData.length == 0) {
            setServiceStatusCode(5);
        }

        if (getServiceStatusCode() == 0) {
            executeServiceSync(sendData);
            if (getServiceStatusCode() != 0) {
                return;
            }
            data = getCollectedResponseMessageBytes();
            LOG.info("SendRaw: " + FrameworkUtils.byteArrayToHexStringWithSpaces(data));
        }
    }

    public byte[] getData() {
        return this.data;
    }
}
