// Plain stand-in for the Flutter engine (io.flutter, not served here; it can't be built here): it
// only holds the DartExecutor that method channels are opened on. No Dart code runs.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * The context is ignored here; Flutter's constructor starts a native engine with it.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
