/*
 * Contract for the handler classes that MwbParser loads by name. execute decodes na, two value
 * bytes and the buffer at offset, optionally with a parameter table, and returns 0 on success. The
 * getters then give the unit and the result kind that getResultType names.
 */
package de.daldazo.ecf.utils.mwbparser;

public interface INaHandler
{
	public static final int RESULT_IS_INT = 0;
	public static final int RESULT_IS_DOUBLE = 1;
	public static final int RESULT_IS_STRING = 2;
	public static final int RESULT_IS_CRAP = -1;
	
	public int execute(int na, int nnw, int mmw, byte[] valueBuffer,
			int offset) throws Exception;
	
	public int execute(int na, int nnw, int mmw, byte[] valueBuffer,
			int offset, int[] parameterTable) throws Exception;

	/*
	 * getter interface for use by the parser
	 */
	public abstract String getResultUnit();

	public abstract double getResultReal();

	public abstract int getResultInt();

	public abstract String getResultString();

	public abstract int getResultType();/* must be any RESULT_IS_... */
}
