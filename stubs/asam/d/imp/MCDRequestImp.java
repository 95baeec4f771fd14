// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import asam.d.MCDDbRequest;
import asam.d.MCDException;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameters;
import asam.d.MCDValue;

/**
 * The request of a primitive: its PDU and its parameters.
 */
public class MCDRequestImp implements MCDRequest {

	private byte[] pdu;
	private final MCDRequestParameters parameters;

	MCDRequestImp(byte[] pdu) {
		this(pdu, new CollectionImp.RequestParameters());
	}

	MCDRequestImp(byte[] pdu, MCDRequestParameters parameters) {
		this.pdu = pdu;
		this.parameters = parameters;
	}

	@Override
	public MCDValue createValue() {
		return MCDValueImp.bytes(new byte[0]);
	}

	@Override
	public void enterPDU(MCDValue value) throws MCDException {
		pdu = value.getBytefield();
	}

	@Override
	public MCDValue getPDU() {
		return MCDValueImp.bytes(pdu);
	}

	@Override
	public MCDRequestParameters getRequestParameters() {
		return parameters;
	}

	@Override
	public MCDDbRequest getDbObject() throws MCDException {
		throw MCDExceptionImp.error("not available in this stand-in");
	}
}
