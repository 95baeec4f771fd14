// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A list of response parameters.
 */
public interface MCDResponseParameters extends MCDCollection {
	MCDResponseParameter getItemByIndex(long index) throws MCDException;

	MCDResponseParameter getItemByName(String name) throws MCDException;
}
