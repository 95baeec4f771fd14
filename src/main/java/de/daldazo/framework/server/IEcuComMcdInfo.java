/*
 * Declares getters for MCD vendor name, product name, vendor version and MCD version, all
 * non-null.
 */
package de.daldazo.framework.server;

import javax.annotation.Nonnull;

public interface IEcuComMcdInfo {

    @Nonnull String getVendorName ();

    @Nonnull String getVendorProductName ();

    @Nonnull String getVendorVersion ();

    @Nonnull String getMcdVersion ();

}
