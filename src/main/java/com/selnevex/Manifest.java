package com.selnevex;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to use SIP API
         */
        public static final String USE_SIP = "android.permission.USE_SIP";
        /**
         * Permission to configure SIP API
         */
        public static final String CONFIGURE_SIP = "android.permission.CONFIGURE_SIP";
        /**
         * Custom permission named after the app package, so it only matches this package name.
         */
        public static final String C2D_MESSAGE = "com.selnevex.permission.C2D_MESSAGE";
        /**
         * Held by this app alone (signature): only the app's own senders reach its in-app receivers.
         */
        public static final String APP_BROADCAST = "com.selnevex.permission.APP_BROADCAST";
    }
}
