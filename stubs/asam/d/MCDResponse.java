// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A response of an ECU.
 */
public interface MCDResponse extends MCDNamedObject {
	MCDAccessKey getAccessKeyOfLocation() throws MCDException;

	MCDDbObject getDbObject() throws MCDException;

	MCDError getError();

	MCDValue getResponseMessage() throws MCDException;

	MCDResponseParameters getResponseParameters() throws MCDException;

	int getState() throws MCDException;

	boolean hasError() throws MCDException;
}
