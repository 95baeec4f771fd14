// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A scale constraint.
 */
public interface MCDScaleConstraint {
	MCDInterval getInterval() throws MCDException;

	int getRangeInfo() throws MCDException;
}
