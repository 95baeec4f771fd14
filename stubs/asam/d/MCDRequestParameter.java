// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A request parameter at runtime.
 */
public interface MCDRequestParameter extends MCDParameter {
	void addParameters(int count) throws MCDException;

	MCDValue createValue() throws MCDException;

	MCDValue getCodedValue() throws MCDException;

	MCDRequestParameters getParameters() throws MCDException;

	void setCodedValue(MCDValue value) throws MCDException;

	void setValue(MCDValue value) throws MCDException;
}
