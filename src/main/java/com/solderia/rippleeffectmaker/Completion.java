package com.solderia.rippleeffectmaker;

/**
 * Called once an operation queued on another thread (e.g. removing a compositor item on the GL thread) is done.
 */
public interface Completion {
    void onComplete();
}
