// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The request of a database primitive.
 */
public interface MCDDbRequest extends MCDDbObject {
	MCDDbRequestParameters getDbRequestParameters() throws MCDException;
}
