/*
 * Declares an MCD event handler type that also lets callers add and remove other non-null
 * handlers.
 */
package de.daldazo.framework.events;

import asam.d.MCDEventHandler;

import javax.annotation.Nonnull;

public interface McdEventForwarder extends MCDEventHandler {

	boolean add(@Nonnull MCDEventHandler eventHandler);

	boolean remove(@Nonnull MCDEventHandler eventHandler);
}
