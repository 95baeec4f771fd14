// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A logical link at runtime.
 */
public interface MCDLogicalLink {
	void close() throws MCDException;

	MCDDiagComPrimitive createDiagComPrimitiveByDbObject(MCDDbDiagComPrimitive dbObject) throws MCDException;

	MCDDiagComPrimitive createDiagComPrimitiveByName(String name) throws MCDException;

	MCDDiagComPrimitive createDiagComPrimitiveByType(int type) throws MCDException;

	MCDDbLogicalLink getDbObject() throws MCDException;

	int getQueueState() throws MCDException;

	MCDAccessKeys getSelectedVariantAccessKeys() throws MCDException;

	int getState() throws MCDException;

	void gotoOnline() throws MCDException;

	void open() throws MCDException;

	void releaseEventHandler(long eventHandlerId) throws MCDException;

	void removeDiagComPrimitive(MCDDiagComPrimitive primitive) throws MCDException;

	void reset();

	long setEventHandler(MCDEventHandler eventHandler) throws MCDException;
}
