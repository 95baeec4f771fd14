/*
 * Checks whether the ECU answers the identification read by running a ReadECUIdentification
 * service and recording the outcome in the link's shared S22 state. The service22x114 flag there
 * steers later calls: 1 skips the check entirely, 0 marks a successful read, and -1 marks a
 * failure recorded after an earlier success. The identification service created by the last run
 * stays reachable through getReadECUIdentification.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckService22Availability extends EcuComServiceKWP2000 {
	
	private static final Log LOG = LogFactory.getLog(CheckService22Availability.class);
	
	/**
	 * Null until executeSync creates the service; every run that passes the flag check replaces
	 * it.
	 */
	private ReadECUIdentification ecuIdentificaton = null;

	protected CheckService22Availability(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync() {
		executeSync(false);
	}
	
	public ReadECUIdentification getReadECUIdentification() {
		return this.ecuIdentificaton;
	}

	/**
	 * The flag only matters after a negative reply, where together with the link's own setting it
	 * lets codes 0x11 or 0x90 count as success.
	 */
	public void executeSync(boolean ergebnisAusSupportedFunction) {

		byte[] respMsgBytes = null;
		
		if(getLogicalLinkKWP2000().getS22().getService22x114() != 1) {
			// -------------------------------------------------------
			// Steuergeraet per Service 22 114 (ReadECUIdentification) abfragen
			// Create the ReadECUIdentification Object and execute service
			// ReadECUIdentification
			try {
				ecuIdentificaton = (ReadECUIdentification) getLogicalLinkKWP2000().createEcuComService("ReadECUIdentification");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				// Status 0x03 marks that the identification service could not be created, so no
				// request is sent.
				setServiceStatusCode(0x03);
				return;
			}

			ecuIdentificaton.executeSync();
			respMsgBytes = ecuIdentificaton.getCollectedResponseMessageBytes();

			if(ecuIdentificaton.getServiceStatusCode() == 0) {
				getLogicalLinkKWP2000().getS22().setService22x114(0);
				setServiceStatusCode(0);
			}else {
				setServiceStatusCode(ecuIdentificaton.getServiceStatusCode());
				if((respMsgBytes != null) && (respMsgBytes.length > 0)){
					if(respMsgBytes[0] == 0x7f){
						// A reply starting with 0x7F carries its code in byte 2.
						int respCode = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
						// Taken unless the flag is already -1 or both caller and link ask for the
						// supported-function result; a flag of 0 drops to -1 while the failure
						// status stays.
						if((getLogicalLinkKWP2000().getS22().getService22x114() != -1) && 
								(!ergebnisAusSupportedFunction
								|| !getLogicalLinkKWP2000().getS22().isService22x114ErgebnisAusSupportedFunction())) {
							if(getLogicalLinkKWP2000().getS22().getService22x114() == 0) {
								// Servicestatus wird nicht zurueckgesetzt.
								getLogicalLinkKWP2000().getS22().setService22x114(-1);
							}
						}else if((respCode == 0x11) || (respCode == 0x90)){
							// Servicestatus auf Erfolgreich gelesen setzen, damit die ReadECUIdentification bei
							// erneutem Prozessdurchlauf nicht erneut ausgefuehrt wird.
							getLogicalLinkKWP2000().getS22().setService22x114(1);
							setServiceStatusCode(0);
						}
					}
				}
			}
		}
	}
}
