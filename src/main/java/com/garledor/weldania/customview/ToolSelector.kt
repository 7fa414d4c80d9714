/*
 * A Selector that shows one ImageView whose drawable reflects one of three states: normal,
 * selected or disabled, each from its own resource id in the Selector styleable attributes.
 * onCreateView picks the normal or disabled image from isEnabled. onSwitchSelected switches
 * between the selected and normal images while enabled, and setEnabled reapplies the matching
 * image each time it is called. All three image setters load through ContextCompat and require a
 * non-null drawable.
 */
package com.garledor.weldania.customview

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.garledor.weldania.R

/**
 * 工具选择器
 */
class ToolSelector : Selector {
    /**
     * 图像资源id
     */
    private var srcResId = 0

    /**
     * 选中图像资源id
     */
    private var selectSrcResId = 0

    /**
     * 禁用图像资源id
     */
    private var unableSrcResId = 0

    /**
     * 图像视图
     */
    private lateinit var imageView: ImageView

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun onCreateView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.view_tool_selector, null)
        imageView = view.findViewById(R.id.imageView)

        Log.d("deep", "ToolSelector onCreateView: isEnabled:$isEnabled")
        if (isEnabled) {
            // A srcResId of 0, meaning Selector_src was missing, makes getDrawable throw
            // Resources.NotFoundException; the selected image is not chosen here even when
            // isSelected is already true.
            val drawable = ContextCompat.getDrawable(context, srcResId)!!
            imageView.setImageDrawable(drawable)
        } else {
            setUnableStyle()
        }

        return view
    }

    override fun onObtainAttrs(typedArray: TypedArray?) {
        super.onObtainAttrs(typedArray)
        if (typedArray != null) {
            // Each id defaults to 0 when its attribute is absent, so every state the view can
            // reach needs its attribute set.
            srcResId = typedArray.getResourceId(R.styleable.Selector_src, 0)
            selectSrcResId = typedArray.getResourceId(R.styleable.Selector_select_src, 0)
            unableSrcResId = typedArray.getResourceId(R.styleable.Selector_unable_src, 0)
        }
    }

    override fun onSwitchSelected(isSelect: Boolean) {
        Log.d("deep", "ToolSelector onSwitchSelected: isSelect:$isSelect isEnabled:$isEnabled")
        // A disabled selector keeps the disabled image whatever isSelect is.
        if (isEnabled) {
            if (isSelect) {
                setSelectedStyle()
            } else {
                setUnSelectedStyle()
            }
        }else{
            setUnableStyle()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // Called first so isEnabled is already updated when onSwitchSelected checks it.
        super.setEnabled(enabled)
        Log.d("deep", "ToolSelector setEnabled: enabled:$enabled isSelected:$isSelected")
        if(enabled){
            // Re-enabling restores the selected or normal image from the current isSelected flag.
            onSwitchSelected(this.isSelected)
        }else{
            setUnableStyle()
        }
    }

    private fun setUnSelectedStyle() {
        val drawable = ContextCompat.getDrawable(context, srcResId)!!
        imageView.setImageDrawable(drawable)
    }

    private fun setSelectedStyle() {
        val drawable = ContextCompat.getDrawable(context, selectSrcResId)!!
        imageView.setImageDrawable(drawable)
    }

    /**
     * Like the other two setters, needs imageView from onCreateView, otherwise it throws
     * UninitializedPropertyAccessException, and a non-zero id, otherwise getDrawable throws.
     */
    private fun setUnableStyle() {
        Log.d("deep", "setUnableStyle: ")
        val drawable = ContextCompat.getDrawable(context, unableSrcResId)!!
        imageView.setImageDrawable(drawable)
    }
}
