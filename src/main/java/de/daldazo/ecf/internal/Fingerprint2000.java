/*
 * Accepts only 12-, 13- or 14-character strings; other lengths are invalid.
 */
package de.daldazo.ecf.internal;

public class Fingerprint2000 extends Fingerprint {
	
	public Fingerprint2000(String fingerprintString) {
		super(fingerprintString, Fingerprint.MODE_2000);
	}
	
}
