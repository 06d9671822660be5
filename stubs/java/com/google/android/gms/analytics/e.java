/* Stand-in for Google Analytics' Logger (see a_2). */
package com.google.android.gms.analytics;

/** Logger */
public class e {
    private int logLevel;

    /** setLogLevel */
    public void a(int level) {
        logLevel = level;
    }
}
