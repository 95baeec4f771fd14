// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * How an ident is read from the ECU.
 */
public interface MCDDbIdentDescription {
	MCDDbDataPrimitive getDbDataPrimitive() throws MCDException;

	MCDDbResponseParameter getDbResponseParameter() throws MCDException;
}
