// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The request of a primitive at runtime.
 */
public interface MCDRequest {
	MCDValue createValue() throws MCDException;

	void enterPDU(MCDValue pdu) throws MCDException;

	MCDDbRequest getDbObject() throws MCDException;

	MCDValue getPDU() throws MCDException;

	MCDRequestParameters getRequestParameters() throws MCDException;
}
