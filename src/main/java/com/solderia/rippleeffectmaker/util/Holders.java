package com.solderia.rippleeffectmaker.util;

/**
 * EventBus events that carry a flag or a number.
 */
public class Holders {

    /** Storage permission granted. */
    public static class ActiveHolder {
        private final boolean active;

        public ActiveHolder(boolean active) {
            this.active = active;
        }

        public boolean getActive() {
            return active;
        }
    }

    /** Contacts permission granted. */
    public static class BoolHolder {
        private final boolean enabled;

        public BoolHolder(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean getEnabled() {
            return enabled;
        }
    }

    /** Camera permission granted. */
    public static class FlagHolder {
        public final boolean flag;

        public FlagHolder(boolean flag) {
            this.flag = flag;
        }
    }

    /** Ads configuration refreshed. */
    public static class Spacer {
    }

    /** A purchase finished. */
    public static class Sentinel {
    }

    /** Server status code about the session (5002 signed out, 5003 token expired). */
    public static class IntHolder {
        private final int value;

        public IntHolder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
