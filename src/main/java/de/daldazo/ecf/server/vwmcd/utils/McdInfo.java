/*
 * Supplies fixed vendor and product name strings on top of AbstractMcdInfo, whose constructor
 * takes the MCD system and may throw MCDException.
 */
package de.daldazo.ecf.server.vwmcd.utils;

import asam.d.MCDException;
import asam.d.MCDSystem;

import de.daldazo.framework.server.AbstractMcdInfo;

import javax.annotation.Nonnull;

public class McdInfo extends AbstractMcdInfo
{
	public McdInfo(@Nonnull final MCDSystem mcdSystem) throws MCDException
	{
		super(mcdSystem);
	}

	@Override
	@Nonnull
	public final String getVendorName()
	{
		return "Example Vendor";
	}

	@Override
	@Nonnull
	public final String getVendorProductName()
	{
		return "Example-MCD";
	}

}
