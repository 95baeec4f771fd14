// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A list of scale constraints.
 */
public interface MCDScaleConstraints extends MCDCollection {
	MCDScaleConstraint getItemByIndex(long index) throws MCDException;
}
