// Plain stand-in for Flutter's DartExecutor (io.flutter, not served here; no Dart code can run here).
// executeDartEntrypoint only records that it was asked. The channels opened on it are kept by name,
// and what the app sends on them is kept, so a test can play the Dart side: read sent() and call
// deliver() with a method call for the channel's handler.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<MethodCall> sent = new ArrayList<>();
    private boolean executing;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        // Only sets the flag, unlike Flutter, which runs the entrypoint's Dart code.
        executing = true;
    }

    public boolean isExecutingDart() {
        return executing;
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call) {
        // Kept in sent(), unlike Flutter, which passes the call on to the Dart side.
        sent.add(call);
    }

    /** The calls the app sent to Dart, oldest first. */
    public List<MethodCall> sent() {
        return sent;
    }

    /** Hands a call "from Dart" to the handler set on the channel; false if there is none. */
    public boolean deliver(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMethodCall(call, result);
        return true;
    }

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
