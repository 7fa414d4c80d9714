/*
 * Horizontal scroll view for the image area, with only the three standard view constructors.
 */
package com.garledor.weldania.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * 横向滚动的图片区域
 */
class HScrollView : HorizontalScrollView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
