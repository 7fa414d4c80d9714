package com.garledor.weldania.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

/**
 * 纵向滚动的图片区域，可关闭滚动（画笔、橡皮擦时）
 */
class VNestedScrollView : NestedScrollView {
    // 是否可滚动
    private var scrollable = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setScrollingEnabled(enabled: Boolean) {
        scrollable = enabled
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // With scrolling off the touch is not consumed here.
        return if (scrollable) super.onTouchEvent(ev) else false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With scrolling off the children keep the gesture.
        return if (scrollable) super.onInterceptTouchEvent(ev) else false
    }
}
