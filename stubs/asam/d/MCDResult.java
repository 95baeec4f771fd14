// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The result of an executed primitive.
 */
public interface MCDResult {
	MCDError getError();

	MCDResponses getResponses() throws MCDException;

	MCDResultState getResultState() throws MCDException;

	boolean hasError() throws MCDException;
}
