/*
 * Ordered list of pages that is itself a tree node. A key search asks each page in turn and
 * returns the first hit. Flattening appends each page's own sequence in list order. Cloning builds
 * a new list of per-page clones. The JSON properties join every page's response array into one
 * flat array, and a page whose serialization throws JSONException is logged and left out while the
 * rest are still added.
 */
package info.obvobex.formslib.wizard.model

import android.util.Log
import org.json.JSONArray
import org.json.JSONException

@Deprecated("No longer relevant", ReplaceWith("Normal list"))
class PageList(vararg pages: Page) : ArrayList<Page>(), PageTreeNode {

    override val size: Int
        get() = super.size

    override fun contains(page: Page): Boolean {
        return super.contains(page)
    }

    override fun indexOf(page: Page): Int {
        return super.indexOf(page)
    }

    override fun lastIndexOf(page: Page): Int {
        return super.lastIndexOf(page)
    }

    override fun remove(page: Page): Boolean {
        return super.remove(page)
    }

    override fun removeAt(i: Int): Page {
        return super.removeAt(i)
    }

    /**
     * A new array on each read; two pages with one object each give two objects in list order.
     */
    val jsonResponses: JSONArray
        get() {
            val responses = JSONArray()
            for (p in this) {
                try {
                    val pageResponses = p.getJsonResponses()
                    for (i in 0 until pageResponses.length()) {
                        responses.put(pageResponses.getJSONObject(i))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return responses
        }

    /**
     * Each page's own clone decides what carries over; the page classes shown here build new pages
     * from callbacks and question only.
     */
    override fun clone(): PageList {
        super.clone()
        val pages = PageList()
        for (page in this) {
            pages.add(page.clone())
        }
        return pages
    }

    /**
     * With duplicate keys, the earlier page in the list wins.
     */
    override fun findByKey(key: String): Page? {
        for (page in this) {
            Log.d("FINDBYKEY", "Page > $page")
            val result = page.findByKey(key)
            if (result != null) {
                return result
            }
        }
        return null
    }

    override fun flattenCurrentPageSequence(dest: ArrayList<Page>) {
        for (page in this) {
            page.flattenCurrentPageSequence(dest)
        }
    }

    /**
     * Two pages give "[{1,A},{2,B}]"; an empty list gives "[]", because no trailing comma has to
     * be cut.
     */
    override fun toString(): String {
        var rep = "["
        for (page in this) {
            rep += "$page,"
        }
        if (rep.endsWith(",")) {
            rep = rep.substring(0, (rep.length - 1))
        }
        rep += "]"
        return rep
    }

    /**
     * Built the same way: a fresh array on each read, with failing pages skipped.
     */
    val jsonResponsesToSend: JSONArray
        get() {
            val responses = JSONArray()
            for (p in this) {
                try {
                    val pageResponses = p.getJsonResponses()
                    for (i in 0 until pageResponses.length()) {
                        responses.put(pageResponses.getJSONObject(i))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return responses
        }

    /**
     * Adds the constructor pages in argument order.
     */
    init {
        addAll(listOf(*pages))
    }
}
