// Plain stand-in for the sticky-headers library's StickyLayoutManager (com.brandongogetap.stickyheaders,
// not served here), written from the app's calls: a working vertical androidx LinearLayoutManager.
// Headers are laid out as ordinary rows and scroll with the list; they are not pinned to the top, so
// the header handler and the elevateHeaders flag are accepted and have no further effect.
package com.brandongogetap.stickyheaders;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;

public class StickyLayoutManager extends LinearLayoutManager {

    public StickyLayoutManager(Context context, StickyHeaderHandler headerHandler) {
        super(context, VERTICAL, false);
    }

    public void elevateHeaders(boolean elevateHeaders) {
    }
}
