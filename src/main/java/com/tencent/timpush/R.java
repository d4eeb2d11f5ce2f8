package com.tencent.timpush;

/**
 * Resource identifiers of this package.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        /**
         * Resource id of the {@code system_default_channel} string.
         */
        public static int system_default_channel = 2131755772;
    }
}
