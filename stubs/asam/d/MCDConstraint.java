// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The internal constraint of a database parameter.
 */
public interface MCDConstraint {
	MCDScaleConstraints getScaleConstraints() throws MCDException;
}
