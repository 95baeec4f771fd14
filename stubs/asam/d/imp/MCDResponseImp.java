// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.Collections;
import java.util.List;

import asam.d.MCDAccessKey;
import asam.d.MCDDbObject;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameters;
import asam.d.MCDValue;

/**
 * A response PDU of an ECU and the location it came from. State 26625 positive, 26626 negative
 * (a PDU 7F SID NRC).
 */
public class MCDResponseImp extends NamedImp implements MCDResponse {

	private final byte[] pdu;
	private final MCDAccessKey accessKeyOfLocation;
	private final List<VehicleFile.Param> parameters;

	MCDResponseImp(byte[] pdu, MCDAccessKey accessKeyOfLocation) {
		this(pdu, accessKeyOfLocation, Collections.emptyList());
	}

	/** A response whose parameters are decoded from its PDU as the vehicle file declares them. */
	MCDResponseImp(byte[] pdu, MCDAccessKey accessKeyOfLocation, List<VehicleFile.Param> parameters) {
		super("Response", "Response", "Response");
		this.pdu = pdu;
		this.accessKeyOfLocation = accessKeyOfLocation;
		this.parameters = parameters;
	}

	@Override
	public MCDValue getResponseMessage() {
		return MCDValueImp.bytes(pdu);
	}

	@Override
	public MCDAccessKey getAccessKeyOfLocation() {
		return accessKeyOfLocation;
	}

	@Override
	public int getState() {
		return pdu.length >= 3 && pdu[0] == 0x7F ? 26626 : 26625;
	}

	@Override
	public boolean hasError() {
		return false;
	}

	@Override
	public MCDError getError() {
		return null;
	}

	@Override
	public MCDResponseParameters getResponseParameters() {
		final CollectionImp.ResponseParameters result = new CollectionImp.ResponseParameters();
		for (MCDResponseParameterImp p : MCDResponseParameterImp.decode(parameters, pdu, 0, pdu.length)) {
			result.add(p.getShortName(), p);
		}
		return result;
	}

	@Override
	public MCDDbObject getDbObject() throws MCDException {
		throw MCDExceptionImp.error("not available in this stand-in");
	}
}
