/*
 * Hands out a new single-thread executor on each call.
 */
package com.solderia.rippleeffectmaker.managers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorFactory {

    public static ExecutorService createSingleThreadExecutor() {
        return Executors.newSingleThreadExecutor();
    }
}
