// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A parameter at runtime.
 */
public interface MCDParameter extends MCDNamedObject {
	MCDDbParameter getDbObject() throws MCDException;

	int getType() throws MCDException;

	String getUnitTextID_NSF() throws MCDException;

	MCDValue getValue() throws MCDException;

	int getValueRangeInfo() throws MCDException;
}
