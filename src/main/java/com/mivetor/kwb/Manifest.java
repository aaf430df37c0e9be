/*
 * Holds permission name strings as constants so code can refer to them without repeating the
 * literals.
 */
package com.mivetor.kwb;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_DOWNLOAD_MANAGER = "com.mozillaonline.permission.kwbapi.ACCESS_DOWNLOAD_MANAGER";

        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED = "com.mozillaonline.permission.kwbapi.ACCESS_DOWNLOAD_MANAGER_ADVANCED";

        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS = "com.mozillaonline.permission.kwbapi.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
