// Plain stand-in for the sticky-headers library's StickyHeaderHandler (com.brandongogetap.stickyheaders,
// not served here), written from the app's calls: an adapter implements it to hand over its items,
// among which the StickyHeader ones are the headers.
package com.brandongogetap.stickyheaders.exposed;

import java.util.List;

public interface StickyHeaderHandler {

    List<?> getAdapterData();
}
