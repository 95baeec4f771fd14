// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The state of a result.
 */
public interface MCDResultState {
	int getExecutionState() throws MCDException;
}
