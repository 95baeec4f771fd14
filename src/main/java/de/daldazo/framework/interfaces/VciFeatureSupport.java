package de.daldazo.framework.interfaces;

import javax.annotation.Nonnull;

/**
 * Standard interface for enums designed to carry not only a distinct name but
 * also feature-support information.
 */
public interface VciFeatureSupport {

    /**
     * The single VciFeature an implementing enum constant stands for. It is never null.
     */
    @Nonnull
    VciFeature feature();
}
