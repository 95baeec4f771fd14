// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * An interval with lower and upper limit.
 */
public interface MCDInterval {
	MCDValue getLowerLimit() throws MCDException;

	int getLowerLimitIntervalType() throws MCDException;

	MCDValue getUpperLimit() throws MCDException;

	int getUpperLimitIntervalType() throws MCDException;
}
