// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import asam.d.MCDDbParameter;
import asam.d.MCDException;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDValue;

/**
 * A request parameter with its value; getValue gives a copy, setValue takes one.
 */
public class MCDRequestParameterImp extends NamedImp implements MCDRequestParameter {

	private MCDValue value;

	MCDRequestParameterImp(String shortName, MCDValue value) {
		super(shortName, shortName, shortName);
		this.value = value;
	}

	private static MCDValue copy(MCDValue value) throws MCDException {
		final MCDValueImp copy = new MCDValueImp(value.getDataType(), null);
		copy.setValueAsString(value.getValueAsString());
		return copy;
	}

	@Override
	public MCDValue getValue() throws MCDException {
		return copy(value);
	}

	@Override
	public void setValue(MCDValue value) throws MCDException {
		this.value = copy(value);
	}

	@Override
	public MCDValue createValue() throws MCDException {
		return new MCDValueImp(value.getDataType(), null);
	}

	private static MCDException notAvailable() {
		return MCDExceptionImp.error("not available in this stand-in");
	}

	@Override public void addParameters(int count) throws MCDException { throw notAvailable(); }
	@Override public MCDValue getCodedValue() throws MCDException { throw notAvailable(); }
	@Override public MCDRequestParameters getParameters() throws MCDException { throw notAvailable(); }
	@Override public void setCodedValue(MCDValue value) throws MCDException { throw notAvailable(); }
	@Override public MCDDbParameter getDbObject() throws MCDException { throw notAvailable(); }
	@Override public int getType() throws MCDException { throw notAvailable(); }
	@Override public String getUnitTextID_NSF() throws MCDException { throw notAvailable(); }
	@Override public int getValueRangeInfo() throws MCDException { throw notAvailable(); }
}
