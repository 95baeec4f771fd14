// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import asam.d.MCDVersion;

/**
 * A version "major.minor.revision"; missing parts are 0.
 */
public class MCDVersionImp implements MCDVersion {

	private final long[] parts = new long[3];

	MCDVersionImp(String version) {
		final String[] texts = version.trim().split("\\.");
		for (int i = 0; i < parts.length && i < texts.length; i++) {
			parts[i] = Long.parseLong(texts[i].trim());
		}
	}

	@Override
	public long getMajor() {
		return parts[0];
	}

	@Override
	public long getMinor() {
		return parts[1];
	}

	@Override
	public long getRevision() {
		return parts[2];
	}
}
