package com.garledor.weldania

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintSet
import com.weldania.plugins.cm.data.TranslateBean
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.customview.SelectorGroup
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import android.content.DialogInterface
import org.opencv.core.Point

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    DialogInterface.OnKeyListener {

    /**
     * Each entry holds [horizontal bias, vertical bias] for one layer point button, in the 0..1
     * range ConstraintLayout expects for bias.
     */
    private lateinit var layerPositionPoints: List<FloatArray>
    private lateinit var mBinding: DialogIdeaViewBinding
    private lateinit var previewBitmap: Bitmap
    private lateinit var translateBean: TranslateBean
    private var toolType: ToolType = ToolType.TYPE_PEN

    private var clickPoint = Point(-1.0, -1.0)
    private var isShowLayerPosition = false

    enum class ToolType {
        /** 笔 */
        TYPE_PEN,
        /** 魔法棒 */
        TYPE_MAGIC,
        /** 橡皮 */
        TYPE_CLEAR
    }

    companion object {
        private fun onLayerSelectorOneClick(group: SelectorGroup, mDialog:IdeaViewDialog, view: View) {
            group.setSelected(true, mDialog.mBinding.layerSelectorOne)
        }

        private fun onLayerSelectorSecondClick(
            group: SelectorGroup,
            mDialog:IdeaViewDialog,
            view: View
        ) {
            group.setSelected(true, mDialog.mBinding.layerSelectorSecond)
        }

        private fun onLayerSelectorThirdClick(group: SelectorGroup, mDialog:IdeaViewDialog, view: View) {
            group.setSelected(true, mDialog.mBinding.layerSelectorThird)
        }

        private fun onLayerSelectorForthClick(group: SelectorGroup, mDialog:IdeaViewDialog, view: View) {
            group.setSelected(true, mDialog.mBinding.layerSelectorForth)
        }
    }

    private fun initToolSelector() {
        Log.d("deep", "initToolSelector: ")
        val selectorGroup = SelectorGroup()
        selectorGroup.setChoiceMode(1)
        // Every selector in this group needs a non-null tag, or the listener throws.
        selectorGroup.setStateListener { _, tag, _ -> switchTool(tag!!) }

        mBinding.toolSelectorMagic.setGroup("single", selectorGroup)
        mBinding.toolSelectorPen.setGroup("single", selectorGroup)
        mBinding.toolSelectorClear.setGroup("single", selectorGroup)

        when (toolType){
            ToolType.TYPE_PEN -> {
                selectorGroup.setSelected(true, mBinding.toolSelectorPen)
            }
            ToolType.TYPE_MAGIC -> {
                selectorGroup.setSelected(true, mBinding.toolSelectorMagic)
            }
            ToolType.TYPE_CLEAR -> {
                selectorGroup.setSelected(true, mBinding.toolSelectorClear)
            }
        }

        // The tag of the selected tool is passed to switchTool directly, so the title and
        // scrolling match toolType when the dialog opens.
        val tag = selectorGroup.getPreSelector("single").selectorTag
        switchTool(tag)
    }

    private fun initImageView() {
        // The bitmap is shown only when it was set and is not recycled. Otherwise the select-image
        // button stays visible.
        if (::previewBitmap.isInitialized) {
            if (!previewBitmap.isRecycled) {
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
                mBinding.imageButtonSelectImage.visibility = View.GONE
            }
        }
    }

    private fun initLayerColor() {
        refreshLayerColor()
    }

    private fun initLayerPosition() {
        // 选中
        mBinding.switchLayerPosition.setOnCheckedChangeListener { _, isChecked ->
            switchLayerPosition(isChecked)
        }
        // switchLayerPosition is called directly because the checked listener fires only when the
        // value changes. If isChecked already equals isShowLayerPosition, the listener alone would
        // leave button visibility unset.
        mBinding.switchLayerPosition.apply {
            val isChecked = isShowLayerPosition
            switchLayerPosition(isChecked)
            this.isChecked = isChecked
        }
    }

    /**
     * The tabs stay enabled but ignore taps, so the selected tab changes only through switchLayer.
     * The cast relies on the TabLayout's first child being a LinearLayout.
     */
    private fun setTabLayoutUnClick() {
        // 禁止点击，但是不能禁用
        val tabStrip: LinearLayout = mBinding.tabLayout.getChildAt(0) as LinearLayout
        for (i in 0 until tabStrip.childCount) {
            tabStrip.getChildAt(i)?.isClickable = false
        }
    }

    private fun switchLayerPosition(on: Boolean) {
        Log.d("deep", "switchLayerPosition: ")
        if (on) {

            mBinding.imageButtonLayerPoint1.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint2.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint3.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint4.visibility = View.VISIBLE


            val constraintSet = ConstraintSet()
            constraintSet.clone(mBinding.constraintLayoutImgContent)

            // Biases are applied only when exactly four points exist, one per button. Otherwise
            // the buttons become visible at their last applied or layout positions. Reading
            // layerPositionPoints here throws if it was never assigned.
            if (layerPositionPoints.size == 4) {
                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint1.id,
                    layerPositionPoints[0][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint1.id,
                    layerPositionPoints[0][1]
                )

                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint2.id,
                    layerPositionPoints[1][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint2.id,
                    layerPositionPoints[1][1]
                )

                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint3.id,
                    layerPositionPoints[2][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint3.id,
                    layerPositionPoints[2][1]
                )

                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint4.id,
                    layerPositionPoints[3][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint4.id,
                    layerPositionPoints[3][1]
                )

            }
            // Apply the changes
            constraintSet.applyTo(mBinding.constraintLayoutImgContent)

        } else {

            // Turning points off only hides them. The constraint biases stay as last applied.
            mBinding.imageButtonLayerPoint1.visibility = View.GONE
            mBinding.imageButtonLayerPoint2.visibility = View.GONE
            mBinding.imageButtonLayerPoint3.visibility = View.GONE
            mBinding.imageButtonLayerPoint4.visibility = View.GONE
        }
    }

    private fun switchLayer(tag: String) {
        if (tag == getString(R.string.tag_layer_one)) {
            selectLayer(0)
            mBinding.tabLayout.getTabAt(0)?.select()
        } else if (tag == getString(R.string.tag_layer_second)) {
            selectLayer(1)
            mBinding.tabLayout.getTabAt(1)?.select()
        } else if (tag == getString(R.string.tag_layer_third)) {
            selectLayer(2)
            mBinding.tabLayout.getTabAt(2)?.select()
        } else if (tag == getString(R.string.tag_layer_forth)) {
            selectLayer(3)
            mBinding.tabLayout.getTabAt(3)?.select()
        }
        // (-1, -1) marks that no point is picked, so a point picked on the previous layer is not
        // carried over. This reset and updateProgress run even when the tag matches no layer.
        clickPoint = Point(-1.0, -1.0)
        updateProgress()
    }

    /**
     * An unknown tag leaves toolType and the title unchanged, but updateProgress still runs. Pen
     * and eraser turn scrolling off so drags on the content are not taken as scrolls. Magic keeps
     * scrolling on.
     */
    private fun switchTool(tag: String) {
        Log.d("deep", "switchTool: $tag")
        // translateBean must be assigned before the tool selector is initialised, or this line
        // throws.
        Log.d("deep", "switchTool: translateBean ${translateBean.eraser}")
        Log.d("deep", "switchTool: textViewToolTitle.text ${mBinding.textViewToolTitle.text}")

        if (tag == getString(R.string.tag_tool_pen)) {
            toolType = ToolType.TYPE_PEN
            mBinding.textViewToolTitle.text = translateBean.pen
            mBinding.nestedScrollView.setScrollingEnabled(false)
        } else if (tag == getString(R.string.tag_tool_magic)) {
            toolType = ToolType.TYPE_MAGIC
            mBinding.textViewToolTitle.text = translateBean.magic
            mBinding.nestedScrollView.setScrollingEnabled(true)
        } else if (tag == getString(R.string.tag_tool_clear)) {
            toolType = ToolType.TYPE_CLEAR
            mBinding.textViewToolTitle.text = translateBean.eraser
            mBinding.nestedScrollView.setScrollingEnabled(false)
        }
        Log.d("deep", "switchTool: textViewToolTitle.text ${mBinding.textViewToolTitle.text}")
        updateProgress()
    }

    /**
     * 选中位置点，激活图片，非选中位置，取消激活
     * buttons 集合
     * @param selectIndex 选中的索引
     */
    private fun selectLayerPosition(buttons: List<ImageButton>, selectIndex: Int?) {
        // A null selectIndex highlights the first button. An index outside the list leaves every
        // button unhighlighted.
        buttons.forEachIndexed { index, imageButton ->
            if (selectIndex == null) {
                if (index == 0) {
                    imageButton.setImageResource(R.drawable.ic_layer_position_select)
                } else {
                    imageButton.setImageResource(R.drawable.ic_layer_position)
                }
            } else {
                if (index == selectIndex) {
                    imageButton.setImageResource(R.drawable.ic_layer_position_select)
                } else {
                    imageButton.setImageResource(R.drawable.ic_layer_position)
                }
            }
        }
    }

}
