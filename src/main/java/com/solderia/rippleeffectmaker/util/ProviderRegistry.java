package com.solderia.rippleeffectmaker.util;

/**
 * ProviderRegistry is a static registry for a single Provider. Use
 * setProvider() to register the provider, and getProvider() to retrieve it.
 */
public abstract class ProviderRegistry
{
    /**
     * Single static slot. setProvider replaces any earlier provider, and getProvider returns null
     * until one is set.
     */
    private static Provider provider;

    public static void setProvider(Provider p) {
        provider = p;
    }

    public static Provider getProvider() {
        return provider;
    }

    public interface Provider {
        int getCount();
        float getValue(int index);
    }
}
