// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A response parameter at runtime.
 */
public interface MCDResponseParameter extends MCDParameter {
	MCDError getError();

	MCDResponseParameters getParameters() throws MCDException;

	MCDTextTableElement getTextTableElement() throws MCDException;

	boolean hasError() throws MCDException;
}
