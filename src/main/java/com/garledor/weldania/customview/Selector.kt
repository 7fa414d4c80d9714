package com.garledor.weldania.customview

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.garledor.weldania.R

/**
 * 选择器基类
 * Reads the Selector attributes, shows the subclass's view as its only child and passes clicks to
 * its SelectorGroup.
 */
abstract class Selector : FrameLayout {
    /**
     * 选择器标识 (app:tag)
     */
    var selectorTag: String = ""
        private set

    /**
     * 所属组标识
     */
    var groupTag: String? = null
        private set

    private var group: SelectorGroup? = null

    constructor(context: Context) : super(context) {
        initView(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs, defStyleAttr)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // The attributes are read before onCreateView, which uses what the subclass took from them.
        val typedArray = attrs?.let { context.obtainStyledAttributes(it, R.styleable.Selector, defStyleAttr, 0) }
        onObtainAttrs(typedArray)
        typedArray?.recycle()
        addView(onCreateView())
        setOnClickListener {
            group?.onSelectorClick(this)
        }
    }

    /**
     * 读取属性，子类需调用 super
     */
    open fun onObtainAttrs(typedArray: TypedArray?) {
        typedArray?.getString(R.styleable.Selector_tag)?.let {
            selectorTag = it
        }
    }

    /**
     * 创建选择器视图
     */
    abstract fun onCreateView(): View

    /**
     * 选中状态切换
     */
    abstract fun onSwitchSelected(isSelect: Boolean)

    /**
     * 加入选择器组
     */
    fun setGroup(groupTag: String, group: SelectorGroup) {
        this.groupTag = groupTag
        this.group = group
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        onSwitchSelected(selected)
    }
}
