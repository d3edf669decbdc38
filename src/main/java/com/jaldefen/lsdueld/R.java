package com.jaldefen.lsdueld;

/**
 * Container class for resource IDs.
 */
public final class R {

    /**
     * Resources for drawables.
     */
    public static final class drawable {

        /** Resource ID for app banner drawable item. */
        public static final int app_banner = 0x7f020053;

        /** Resource ID for app icon drawable item. */
        public static final int app_icon = 0x7f020054;
    }

    /**
     * Resources for strings.
     */
    public static final class string {

        /** Resource ID for app_name string item. */
        public static final int app_name = 0x7f08009b;
    }

    /**
     * Resources for styles.
     */
    public static final class style {

        /** Resource ID for UnityThemeSelector style item. */
        public static final int UnityThemeSelector = 0x7f0b002e;
    }
}
