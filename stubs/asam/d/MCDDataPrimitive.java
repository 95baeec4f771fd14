// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A data primitive at runtime.
 */
public interface MCDDataPrimitive extends MCDDiagComPrimitive {
	void executeAsync() throws MCDException;

	MCDResults fetchResults(int count) throws MCDException;

	int getState() throws MCDException;
}
