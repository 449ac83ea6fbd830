// Plain stand-in for Huawei's map SDK initializer (com.huawei.hms.maps, not served here), written
// from the app's calls: the stand-in map needs no set-up, so initialize does nothing and setApiKey
// only keeps the key.
package com.huawei.hms.maps;

import android.content.Context;

public class MapsInitializer {

    private static String apiKey;

    public static void initialize(Context context) {
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
