// Plain stand-in for Anko's `onPageChangeListener {}` (org.jetbrains.anko.support.v4, not served here),
// written from the app's calls: it registers a real ViewPager.OnPageChangeListener on the pager whose
// onPageSelected calls the block given to `onPageSelected {}`; the other callbacks do nothing.
package org.jetbrains.anko.support.v4

import androidx.viewpager.widget.ViewPager

class PageChangeListenerBuilder : ViewPager.OnPageChangeListener {
    private var pageSelected: ((Int) -> Unit)? = null

    fun onPageSelected(listener: (Int) -> Unit) {
        pageSelected = listener
    }

    override fun onPageSelected(position: Int) {
        pageSelected?.invoke(position)
    }

    /**
     * Anko's builder also takes blocks for onPageScrolled and onPageScrollStateChanged; here these
     * two do nothing.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}

fun ViewPager.onPageChangeListener(init: PageChangeListenerBuilder.() -> Unit) {
    addOnPageChangeListener(PageChangeListenerBuilder().apply(init))
}
