/*
 * A sticky section header holding a title and a count.
 */
package info.obvobex.startrackwebservices.adapters

import com.brandongogetap.stickyheaders.exposed.StickyHeader

class HeaderItem(title: String, val count: Int) : Item(Type.HEADER, title), StickyHeader
