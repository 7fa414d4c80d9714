/*
 * Adjusts an activity's window so content can draw behind the status bar, then offsets views by
 * the system status bar height. That height comes from the platform dimension `status_bar_height`;
 * the helpers add it to a view's height, top padding or top margin. `setActivityAdapter` makes the
 * bar transparent with a full-screen layout, which is what creates the need for these offsets.
 */
package com.garledor.weldania

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.drawerlayout.widget.DrawerLayout

object StatusBarUtil {
    /**
     * Assigning `systemUiVisibility` replaces all earlier flags. `dark` true asks for dark status
     * bar icons; both branches keep the content laid out under the bar.
     */
    fun setStatusBarText(activity: Activity, dark: Boolean) {
        val decorView = activity.window.decorView
        if (dark) {
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    fun getStatusBarHeight(resources: Resources): Int {
        // If the platform lacks this dimension, `getIdentifier` returns 0 and
        // `getDimensionPixelSize` throws `Resources.NotFoundException`.
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))
    }

    fun addStatusBarHeight(resources: Resources, view: View) {
        val layoutParams = view.layoutParams
        // Adds to the raw height number, so a WRAP_CONTENT height (-2) plus a 63 px bar becomes a
        // fixed 61 px.
        layoutParams.height = layoutParams.height.plus(getStatusBarHeight(resources))
        view.layoutParams = layoutParams
    }

    fun addStatusBarPadding(resources: Resources, view: View) {
        view.setPadding(
            view.paddingLeft,
            view.paddingTop + getStatusBarHeight(resources),
            view.paddingRight,
            view.paddingBottom
        )
    }

    fun addStatusBarMargin(resources: Resources, view: View) {
        val layoutParams = view.layoutParams
        // Throws `ClassCastException` if the view's parent does not supply margin layout params.
        val marginParams = layoutParams as ViewGroup.MarginLayoutParams
        marginParams.setMargins(
            marginParams.leftMargin,
            marginParams.topMargin + getStatusBarHeight(resources),
            marginParams.rightMargin,
            marginParams.bottomMargin
        )
        view.layoutParams = marginParams
    }

    fun setTopAdapter(resources: Resources, headerView: View) {
        // Replaces all existing padding: left, right and bottom are reset to 0.
        headerView.setPadding(
            0,
            resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android")),
            0,
            0
        )
    }

    fun setNavigationViewTopAdapter(drawer: DrawerLayout) {
    }

    fun setActivityAdapter(activity: Activity) {
        //取消设置透明状态栏，使 ContentView 内容不再覆盖状态栏
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Clearing the translucent flag and drawing the bar background lets `statusBarColor` take
        // effect.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        //设置状态栏颜色
        activity.window.statusBarColor = Color.parseColor("#00000000")
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    fun setStatusBar(activity: Activity, dark: Boolean) {
        activity.window.decorView
    }
}
