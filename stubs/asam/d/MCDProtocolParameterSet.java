// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The primitive that sets the communication parameters of a link.
 */
public interface MCDProtocolParameterSet extends MCDDiagComPrimitive {
	void fetchValueFromInterface(String name) throws MCDException;

	void fetchValuesFromInterface() throws MCDException;
}
