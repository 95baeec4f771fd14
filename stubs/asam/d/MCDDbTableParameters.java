// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The rows of a database table.
 */
public interface MCDDbTableParameters {
	MCDDbTableParameter getItemByKey(MCDValue key) throws MCDException;
}
