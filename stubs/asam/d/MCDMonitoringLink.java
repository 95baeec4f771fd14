// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A bus monitor on an interface resource.
 */
public interface MCDMonitoringLink extends MCDNamedObject {
	MCDDatatypeAsciiStrings fetchMonitoringFrames(long count) throws MCDException;

	MCDInterfaceResource getInterfaceResource() throws MCDException;

	void setNoOfSampleToFireEvent(int count) throws MCDException;

	void start() throws MCDException;

	void stop() throws MCDException;
}
