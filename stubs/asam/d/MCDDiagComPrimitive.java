// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A diag com primitive at runtime.
 */
public interface MCDDiagComPrimitive {
	MCDResult executeSync() throws MCDException;

	MCDDbDiagComPrimitive getDbObject() throws MCDException;

	MCDErrors getErrors() throws MCDException;

	MCDRequest getRequest() throws MCDException;
}
