/*
 * Selects the non-2000 string parsing and the three-byte, workshop-only byte decoding.
 */
package de.daldazo.ecf.internal;

public class Fingerprint1281 extends Fingerprint {
	
	public Fingerprint1281(String fingerprintString) {
		super(fingerprintString, Fingerprint.MODE_1281);
	}
	
	public Fingerprint1281(byte[] fingerprintBytes){
		super(fingerprintBytes, Fingerprint.MODE_1281);
	}
}
