// Plain stand-in for the Flutter embedding's FlutterActivity (io.flutter, not served here; a Flutter
// engine can't be built here). It is a plain Activity: it takes the engine cached under the
// "cached_engine_id" extra (or makes a new one), shows an empty screen and hands the engine to
// configureFlutterEngine. No Dart code runs, so nothing arrives on the method channels by itself.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cachedEngineId = getIntent().getStringExtra("cached_engine_id");
        if (cachedEngineId != null) {
            flutterEngine = FlutterEngineCache.getInstance().get(cachedEngineId);
        }
        // A missing cached engine gets a new one here, unlike Flutter, which throws
        // IllegalStateException.
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
        setContentView(new FrameLayout(this));
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Not passed on to the engine's plugins, unlike Flutter.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
