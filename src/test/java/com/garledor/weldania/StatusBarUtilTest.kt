/*
 * Drives each public StatusBarUtil call on a real AppCompatActivity and checks the UI flags,
 * status-bar colour and view sizes it leaves behind. Every size is measured against the status-bar
 * height that getStatusBarHeight reads from resources, so the calls are checked in order on one
 * shared header view.
 */
package com.garledor.weldania

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * H1: StatusBarUtil's public calls on an activity.
 */
@RunWith(RobolectricTestRunner::class)
class StatusBarUtilTest {

    @Test
    fun publicCallsWorkOnAnActivity() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val decorView = activity.window.decorView
        val inset = StatusBarUtil.getStatusBarHeight(activity.resources)
        // Every later size check adds this inset, so a zero height would let them pass without
        // proving anything.
        assertTrue(inset > 0)

        StatusBarUtil.setStatusBarText(activity, true)
        // The flags are set as a whole rather than added, so the light flag from the first call is
        // gone after the second.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decorView.systemUiVisibility)
        StatusBarUtil.setStatusBarText(activity, false)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decorView.systemUiVisibility)

        // a fixed-height header with padding and a margin, as the calls expect
        val header = View(activity).apply { setPadding(1, 2, 3, 4) }
        // The FrameLayout parent gives the header margin-capable layout params, with a fixed
        // height of 50 and a top margin of 5.
        FrameLayout(activity).addView(header, FrameLayout.LayoutParams(100, 50).apply { topMargin = 5 })
        StatusBarUtil.addStatusBarHeight(activity.resources, header)
        StatusBarUtil.addStatusBarPadding(activity.resources, header)
        StatusBarUtil.addStatusBarMargin(activity.resources, header)
        // Each call adds the inset to one value only, so height 50, top padding 2 and top margin 5
        // each grow by it.
        assertEquals(50 + inset, header.layoutParams.height)
        assertEquals(2 + inset, header.paddingTop)
        assertEquals(5 + inset, (header.layoutParams as ViewGroup.MarginLayoutParams).topMargin)

        StatusBarUtil.setTopAdapter(activity.resources, header)
        // setTopAdapter replaces the padding rather than adding to it. Left, right and bottom
        // return to 0, and the top becomes just the inset instead of 2 plus two insets.
        assertEquals(listOf(0, inset, 0, 0), listOf(header.paddingLeft, header.paddingTop, header.paddingRight, header.paddingBottom))

        StatusBarUtil.setActivityAdapter(activity)
        // The status bar is made transparent, and the layout flags let content draw under it.
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decorView.systemUiVisibility)
    }
}
