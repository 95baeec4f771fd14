// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The diag com primitives of a location.
 */
public interface MCDDbDiagComPrimitives extends MCDCollection {
	MCDDbDiagComPrimitive getItemByIndex(long index) throws MCDException;

	MCDDbDiagComPrimitive getItemByName(String name) throws MCDException;
}
