/*
 * Reads the vendor version and the ASAM MCD version from the MCDSystem once, in the constructor,
 * and keeps them as fixed "major.minor.revision" strings. Vendor name and product name come from
 * subclasses.
 */
package de.daldazo.framework.server;

import asam.d.MCDException;
import asam.d.MCDSystem;

import javax.annotation.Nonnull;

public abstract class AbstractMcdInfo implements IEcuComMcdInfo {

  @Nonnull
  private final String mcdVendorVersion;

  @Nonnull
  private final String mcdVersion;
  
  /**
   * An MCDException from any version query propagates, so no instance is created.
   */
  public AbstractMcdInfo(@Nonnull MCDSystem mcdSystem) throws MCDException {

    final long mcdVendorVersionMajor = mcdSystem.getVersion().getMajor();
    final long mcdVendorVersionMinor = mcdSystem.getVersion().getMinor();
    final long mcdVendorVersionRevision = mcdSystem.getVersion().getRevision();

    // The leading empty string forces string concatenation instead of numeric addition of the
    // longs; major 3, minor 1, revision 0 gives "3.1.0".
    this.mcdVendorVersion =
        "" + mcdVendorVersionMajor + "." + mcdVendorVersionMinor + "." + mcdVendorVersionRevision;

    this.mcdVersion =
        "" + mcdSystem.getASAMMCDVersion().getMajor() + "." + mcdSystem.getASAMMCDVersion().getMinor() + "."
            + mcdSystem.getASAMMCDVersion().getRevision();
  }

  @Override
  @Nonnull
  public abstract String getVendorName();

  @Override
  @Nonnull
  public abstract String getVendorProductName();

  @Override
  @Nonnull
  public String getVendorVersion() {
    return this.mcdVendorVersion;
  }

  @Override
  @Nonnull
  public String getMcdVersion() {
    return this.mcdVersion;
  }
}
