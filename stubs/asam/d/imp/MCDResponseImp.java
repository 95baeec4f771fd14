// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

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
 * (a PDU 7F SID NRC; on a KWP1281 link a NAK block, title 0A).
 */
public class MCDResponseImp extends NamedImp implements MCDResponse {

	private final byte[] pdu;
	private final MCDAccessKey accessKeyOfLocation;
	private final List<VehicleFile.Param> parameters;
	private final boolean kwp1281;

	/** A response whose parameters are decoded from its PDU as the vehicle file declares them. */
	MCDResponseImp(byte[] pdu, MCDAccessKey accessKeyOfLocation, List<VehicleFile.Param> parameters, boolean kwp1281) {
		super("Response", "Response", "Response");
		this.pdu = pdu;
		this.accessKeyOfLocation = accessKeyOfLocation;
		this.parameters = parameters;
		this.kwp1281 = kwp1281;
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
		final boolean negative = kwp1281 ? pdu.length > 0 && pdu[0] == 0x0A : pdu.length >= 3 && pdu[0] == 0x7F;
		return negative ? 26626 : 26625;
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
