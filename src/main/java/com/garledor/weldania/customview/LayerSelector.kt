/*
 * A Selector that draws a CardView whose background colour and corner radius come from the
 * Selector styleable attributes. onObtainAttrs stores the colour resource id and radius, and
 * onCreateView inflates the card and applies both, so the attributes must be read before the view
 * is created. Selection changes are only logged here. The two animation methods share the anim
 * field, and each replaces it with a new AnimatorSet that scales the whole view between 1.0 and
 * 1.1.
 */
package com.garledor.weldania.customview

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.cardview.widget.CardView

import com.garledor.weldania.R

class LayerSelector : Selector {
    // 背景资源ID
    private var backgroundResId = 0

    // 圆角半径
    private var radius = 0f

    // 卡片视图
    private lateinit var cardView: CardView

    // 动画集合
    private var anim: AnimatorSet? = null

    // 构造函数
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // 创建视图
    override fun onCreateView(): View {
        // Inflated without a parent, so the layout's root gets no layout params from a container.
        val view = LayoutInflater.from(context).inflate(R.layout.view_layer_selector, null)
        cardView = view.findViewById(R.id.cardView)
        // backgroundResId is still 0 if Selector_background was absent, and getColor(0) then
        // throws Resources.NotFoundException.
        onBindView(backgroundResId)
        return view
    }

    // 获取属性
    override fun onObtainAttrs(typedArray: TypedArray?) {
        super.onObtainAttrs(typedArray)
        if (typedArray != null) {
            // Both fall back to 0 when the attribute is missing; a radius of 0f gives square
            // corners.
            backgroundResId = typedArray.getResourceId(R.styleable.Selector_background, 0)
            radius = typedArray.getDimension(R.styleable.Selector_radius, 0f)
        }
    }

    // 开关选择
    override fun onSwitchSelected(isSelect: Boolean) {
        Log.d("deep", "onSwitchSelected: tag:" + selectorTag + ", " + isSelect)
    }

    // 设置背景颜色
    fun setCardBackgroundColor(color: String) {
        // Needs onCreateView to have run, since cardView is lateinit; the string must be one
        // Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB", or it throws
        // IllegalArgumentException.
        cardView.setCardBackgroundColor(Color.parseColor(color))
    }

    // 播放未选中状态动画
    private fun playUnSelectedAnimation() {
        anim = AnimatorSet()
        // The reverse of playSelectedAnimation: 1.1 back to 1.0 over 500 ms, with X and Y together
        // so the view shrinks evenly.
        val objectAnimatorX = ObjectAnimator.ofFloat(this, "scaleX", 1.1f, 1.0f)
        val objectAnimatorY = ObjectAnimator.ofFloat(this, "scaleY", 1.1f, 1.0f)
        anim!!.duration = 500
        anim!!.play(objectAnimatorX).with(objectAnimatorY)
        anim!!.interpolator = AccelerateDecelerateInterpolator()
        anim!!.start()
    }

    // 播放选中状态动画
    private fun playSelectedAnimation() {
        anim = AnimatorSet()
        val objectAnimatorX = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 1.1f)
        val objectAnimatorY = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 1.1f)
        anim!!.duration = 500
        anim!!.play(objectAnimatorX).with(objectAnimatorY)
        anim!!.interpolator = AccelerateDecelerateInterpolator()
        anim!!.start()
    }

    // 绑定视图
    private fun onBindView(backgroundResId: Int) {
        // The id is resolved as a colour resource, so Selector_background must point to a colour,
        // not a drawable.
        cardView.setCardBackgroundColor(resources.getColor(backgroundResId))
        cardView.radius = radius
    }
}
