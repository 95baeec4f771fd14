// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The ECU variants of a base variant.
 */
public interface MCDDbEcuVariants extends MCDCollection {
	String[] getNames() throws MCDException;
}
