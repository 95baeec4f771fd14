// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import asam.d.MCDError;
import asam.d.MCDException;

/**
 * An MCD exception that carries the given error code.
 */
public class MCDExceptionImp extends MCDException {

	private static final long serialVersionUID = 1L;

	private final MCDError error;

	/**
	 * An error of the stand-in (code 0x00d089) with the given description.
	 */
	static MCDExceptionImp error(String description) {
		return new MCDExceptionImp(0x00d089L, description);
	}

	public MCDExceptionImp(long code) {
		this(code, "MCD error 0x" + Long.toHexString(code));
	}

	public MCDExceptionImp(long code, String description) {
		super();
		this.error = new MCDError() {
			@Override
			public int getCode() {
				return (int) code;
			}

			@Override
			public String getCodeDescription() {
				return description;
			}

			@Override
			public int getVendorCode() {
				return (int) code;
			}

			@Override
			public String getVendorCodeDescription() {
				return description;
			}
		};
	}

	@Override
	public MCDError getError() {
		return error;
	}

	@Override
	public String getMessage() {
		return error.getCodeDescription();
	}
}
