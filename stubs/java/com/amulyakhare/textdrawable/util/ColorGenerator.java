// Plain stand-in for TextDrawable's ColorGenerator (com.amulyakhare.textdrawable.util, not served
// here), written from the app's calls: MATERIAL holds a palette of opaque Material Design colours and
// getColor(key) picks one from the key's hash code, so the same key always gets the same colour
// (a null key gets the first colour).
package com.amulyakhare.textdrawable.util;

public final class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
            0xFFF44336, // red
            0xFFE91E63, // pink
            0xFF9C27B0, // purple
            0xFF673AB7, // deep purple
            0xFF3F51B5, // indigo
            0xFF2196F3, // blue
            0xFF03A9F4, // light blue
            0xFF009688, // teal
            0xFF4CAF50, // green
            0xFF8BC34A, // light green
            0xFFFF9800, // orange
            0xFFFF5722, // deep orange
            0xFF795548, // brown
            0xFF607D8B, // blue grey
    });

    private final int[] colors;

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        // A null key gets the first colour here, whereas the library's generator calls hashCode on
        // the key and so fails on null.
        int hash = key == null ? 0 : key.hashCode();
        return colors[(hash & 0x7fffffff) % colors.length];
    }
}
