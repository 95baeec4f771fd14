/*
 * Holds the vendor code and description of an MCDError as an immutable value. A null error maps to
 * one shared instance with code 0 and an empty description. The query methods compare the code, or
 * search the description as plain text or as a regular expression.
 */
package de.daldazo.ecf.server;

import asam.d.MCDError;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**Immutable class representing a MCDError.*/
public final class VendorError {
	
	private final int code;
	@Nonnull private final String description;
	
	private static final VendorError NO_ERROR = new VendorError(0, "");
	
	/**
	 * The stored description is the vendor description without its first 12 characters.
	 */
	public static final VendorError of( @Nullable MCDError err ) {
		if( err == null )
			return NO_ERROR;
		else
			return new VendorError( err.getVendorCode(), err.getVendorCodeDescription().substring( 12 ) );
	}
	
	private VendorError( int code, @Nonnull String desc ) {
		this.code = code;
		this.description = desc;
	}
	
	public final int getCode() {
		return this.code;
	}
	
	@Nonnull
	public final String getDescription() {
		return this.description;
	}
	
	public final boolean hasVendorCode( int code ) {
		return this.code == code;
	}
	
	public final boolean descriptionContains( @Nonnull String text ) {
		return this.description.contains( text );
	}

	/**
	 * find succeeds on any matching part of the description, while descriptionMatches below needs
	 * the whole description to match.
	 */
	public final boolean descriptionContains( @Nonnull Pattern pattern ) {
		return pattern.matcher( this.description ).find();
	}

	public final boolean descriptionMatches( @Nonnull Pattern pattern ) {
		return pattern.matcher( this.description ).matches();
	}	
}
