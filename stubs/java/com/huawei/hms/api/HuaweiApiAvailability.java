// Plain stand-in for Huawei Mobile Services' availability check (com.huawei.hms.api, not served
// here), written from the app's calls: no device running this build has HMS, so the check answers
// "not available" (HMS's SERVICE_MISSING code, 1) unless a test makes it answer "available" (0).
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {

    private static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    private static volatile boolean available;

    /** Stand-in control, for tests only: whether the check answers "available". */
    public static void setServicesAvailable(boolean servicesAvailable) {
        available = servicesAvailable;
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the context and checks nothing on the device: the answer comes only from the flag
     * set by setServicesAvailable.
     */
    public int isHuaweiMobileServicesAvailable(Context context) {
        return available ? 0 : SERVICE_MISSING;
    }
}
