// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import asam.d.MCDException;
import asam.d.MCDProtocolParameterSet;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResult;
import asam.d.MCDValue;

/**
 * The comparams of a logical link as request parameters: fetching copies the link's values into
 * them, executing writes them to the link.
 */
public class MCDProtocolParameterSetImp extends MCDDiagComPrimitiveImp implements MCDProtocolParameterSet {

	MCDProtocolParameterSetImp(MCDLogicalLinkImp link) {
		super(link, new MCDDbDiagComPrimitiveImp("ProtocolParameterSet"), new MCDRequestImp(new byte[0], parameters(link)));
	}

	private static MCDRequestParameters parameters(MCDLogicalLinkImp link) {
		final Map<String, MCDRequestParameter> items = new LinkedHashMap<>();
		for (Map.Entry<String, MCDValue> c : link.getComParams().entrySet()) {
			items.put(c.getKey(), new MCDRequestParameterImp(c.getKey(), c.getValue()));
		}
		return CollectionImp.of(new CollectionImp.RequestParameters(), items);
	}

	@Override
	public void fetchValueFromInterface(String name) throws MCDException {
		getRequest().getRequestParameters().getItemByName(name).setValue(link.getComParams().get(name));
	}

	@Override
	public void fetchValuesFromInterface() throws MCDException {
		for (String name : link.getComParams().keySet()) {
			fetchValueFromInterface(name);
		}
	}

	@Override
	public MCDResult executeSync() throws MCDException {
		final MCDRequestParameters parameters = getRequest().getRequestParameters();
		for (int i = 0; i < parameters.getCount(); i++) {
			link.getComParams().put(parameters.getItemByIndex(i).getShortName(), parameters.getItemByIndex(i).getValue());
		}
		return new MCDResultImp(new ArrayList<>(), null);
	}
}
