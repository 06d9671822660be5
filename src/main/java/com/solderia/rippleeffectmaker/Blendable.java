package com.solderia.rippleeffectmaker;

/**
 * An item drawn over a picture with a blend mode and an opacity, stepping through preset
 * configurations.
 */
public interface Blendable {

    float getOpacity(float defaultOpacity);

    int getBlendType();

    /** Moves to the next preset configuration and returns its blend type. */
    int nextConfig();

    void setOpacity(float value);
}
