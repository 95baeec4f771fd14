// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.Collections;
import java.util.List;

import asam.d.MCDDbRequest;
import asam.d.MCDException;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameters;
import asam.d.MCDValue;

/**
 * The request of a primitive: its PDU and its parameters. The PDU the ECU sees is the given one
 * with the coded values of the declared parameters written into it.
 */
public class MCDRequestImp implements MCDRequest {

	private byte[] pdu;
	private final MCDRequestParameters parameters;
	private final String name;
	private final List<VehicleFile.Param> declarations;

	MCDRequestImp(byte[] pdu) {
		this(pdu, new CollectionImp.RequestParameters());
	}

	MCDRequestImp(byte[] pdu, MCDRequestParameters parameters) {
		this.pdu = pdu;
		this.parameters = parameters;
		this.name = "Request";
		this.declarations = Collections.emptyList();
	}

	/** A request with the parameters the vehicle file declares for the primitive of that name. */
	MCDRequestImp(byte[] pdu, String primitiveName, List<VehicleFile.Param> declarations) throws MCDException {
		this.pdu = pdu;
		this.name = primitiveName;
		this.declarations = declarations;
		final CollectionImp.RequestParameters params = new CollectionImp.RequestParameters();
		for (VehicleFile.Param p : declarations) {
			params.add(p.name, new MCDRequestParameterImp(p, this));
		}
		this.parameters = params;
	}

	List<VehicleFile.Param> getDeclarations() {
		return declarations;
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
	public MCDValue getPDU() throws MCDException {
		byte[] result = pdu.clone();
		for (int i = 0; i < parameters.getCount(); i++) {
			if (parameters.getItemByIndex(i) instanceof MCDRequestParameterImp) {
				result = ((MCDRequestParameterImp) parameters.getItemByIndex(i)).encode(result, 0);
			}
		}
		return MCDValueImp.bytes(result);
	}

	@Override
	public MCDRequestParameters getRequestParameters() {
		return parameters;
	}

	@Override
	public MCDDbRequest getDbObject() {
		return new MCDDbParameterImp.Request(name, declarations);
	}
}
