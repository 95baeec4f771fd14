package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Class corresponding to service "ReadECUSystemSupplierECUHardwareNumber".<br>
 *
 */
public class ReadECUSystemSupplierECUHardwareNumber
        extends EcuComServiceKWP2000
{

    /**
     * Constructor
     *
     * @param parentLogicalLink
     * @throws EcuComException
     */
    protected ReadECUSystemSupplierECUHardwareNumber (final EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
            throws EcuComException {
        super (parentLogicalLink);
    } // E: constructor


    /**
     * Sends 0x1A with option 0x92. The status and response bytes stay in the base service for the
     * caller to read.
     */
    public void executeSync() {

           // PDU-Bytes, die verschickt werden
           final byte[] myPdu =
                  new byte[]
                  { (byte) 0x1A, (byte) 0x92 // 0x92 - Hardwarenummer des Systemlieferanten
                   };
           executeServiceSync (myPdu);
           if (this.getServiceStatusCode () != 0) {
              return;
           }
    }

}
