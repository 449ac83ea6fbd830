// Plain stand-in for the sticky-headers library's StickyHeader (com.brandongogetap.stickyheaders,
// not served here), written from the app's calls: a marker interface for adapter items that are
// section headers.
package com.brandongogetap.stickyheaders.exposed;

public interface StickyHeader {
}
