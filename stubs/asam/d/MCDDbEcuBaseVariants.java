// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The ECU base variants of a project.
 */
public interface MCDDbEcuBaseVariants extends MCDCollection {
	MCDDbEcuBaseVariant getItemByIndex(long index) throws MCDException;

	String[] getNames() throws MCDException;
}
