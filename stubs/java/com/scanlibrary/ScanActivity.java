// Plain stand-in for the document scanner module's ScanActivity (com.scanlibrary, not in the tree
// and not served; it needs a device camera): it answers at once with RESULT_CANCELED and closes.
package com.scanlibrary;

import android.app.Activity;
import android.os.Bundle;

public class ScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
