/*
 * Sends the two-byte request 0x1A 0x9D through the generic KWP2000 base class, which keeps the
 * response and the status code; executeSync is the only method, and callers read its outcome from
 * the base class.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Class corresponding to service "ReadECUScalingTable".<br>
 *
 */
public class ReadECUScalingTable
        extends EcuComServiceKWP2000Generic<Integer>
{

    /**
     * Constructor
     *
     * @param parentLogicalLink
     * @throws EcuComException
     */
    protected ReadECUScalingTable (final EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
            throws EcuComException {
        super (parentLogicalLink);
    } // E: constructor


    /**
     * Builds a fresh request array on each call, so every call sends the same two bytes.
     */
    public void executeSync() {

           // PDU-Bytes, die verschickt werden
           final byte[] myPdu =
                  new byte[]
                  { (byte) 0x1A, (byte) 0x9D // 0x9D - Scaling-Tabelle
                   };
           executeServiceSync (myPdu);
           if (this.getServiceStatusCode () != 0) {
              return;
           }
    }

}
