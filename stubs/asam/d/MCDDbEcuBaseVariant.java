// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * An ECU base variant of the database.
 */
public interface MCDDbEcuBaseVariant {
	MCDDbEcuVariants getDbEcuVariants() throws MCDException;
}
