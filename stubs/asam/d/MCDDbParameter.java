// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A parameter of the database.
 */
public interface MCDDbParameter extends MCDDbObject {
	MCDDbParameters getDbParameters() throws MCDException;

	MCDDbTable getDbTable() throws MCDException;

	MCDDbParameter getDbTableKeyParam() throws MCDException;

	MCDValue getDefaultValue() throws MCDException;

	MCDConstraint getInternalConstraint() throws MCDException;

	int getMinLength() throws MCDException;

	int getParameterType() throws MCDException;

	String getSemantic() throws MCDException;

	boolean isConstant() throws MCDException;
}
