// Plain stand-in for Huawei Mobile Services' availability check (com.huawei.hms.api, not served
// here), written from the app's calls: no device running this build has HMS, so the check always
// answers "not available" (HMS's SERVICE_MISSING code, 1).
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {

    private static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
