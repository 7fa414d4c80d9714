package com.garledor.weldania

import android.content.DialogInterface
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.weldania.plugins.cm.data.TranslateBean
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.customview.Selector
import com.garledor.weldania.customview.SelectorGroup
import com.garledor.weldania.customview.VNestedScrollView
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import org.opencv.core.Mat
import org.opencv.core.Point

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    DialogInterface.OnKeyListener {

    private lateinit var mContext: AppCompatActivity
    private lateinit var mBinding: DialogIdeaViewBinding

    private var schemaCode: Int = 0
    private lateinit var translateBean: TranslateBean

    private var moreMenuTitles: List<String>? = null

    private lateinit var renderMaskMat: Mat
    private lateinit var previewMaskMat: Mat
    private lateinit var previewRGBMat: Mat
    private lateinit var previewHSVMat: Mat
    private lateinit var previewHSVMatList: List<Mat>
    private lateinit var previewBitmap: Bitmap
    private lateinit var previewHSVValues: List<ByteArray>
    private lateinit var cleanPreviewHSVValues: List<ByteArray>

    private var toolType: ToolType? = null
    private var clickPoint: Point? = null
    private var lastDrawPoint: Point? = null

    private var layers: List<Layer> = mutableListOf()
    private var pointIndex: Int = 0

    private var contentWidth = 0
    private var contentHeight = 0

    private var isShowLayerPosition = false

    enum class ToolType {
        TYPE_PEN,           // 笔
        TYPE_MAGIC,         // 魔棒
        TYPE_CLEAR          // 清除
    }

    // 保存调色板数据
    private fun saveData() {
        // Copying a recycled bitmap throws, so a recycled or never-set bitmap is saved as null
        // instead.
        val saveBitmapData = if (::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            Log.d("deep", "saveData: previewBitmap")
            previewBitmap.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            null
        }
        // Each lateinit field is checked first because reading an unset one throws; whatever is
        // not set yet is passed on as null.
        val saveHSVMat = if (::previewHSVMat.isInitialized) {
            // clone() gives an independent Mat, so later edits or release of the live Mat in this
            // dialog do not change the saved state.
            previewHSVMat.clone()
        } else {
            null
        }
        val saveRGBMat = if (::previewRGBMat.isInitialized) {
            previewRGBMat.clone()
        } else {
            null
        }
        val saveRenderMaskMat = if (::renderMaskMat.isInitialized) {
            renderMaskMat.clone()
        } else {
            null
        }
        val savePreviewMaskMat = if (::previewMaskMat.isInitialized) {
            previewMaskMat.clone()
        } else {
            null
        }
        val saveHSVMatList = if (::previewHSVMatList.isInitialized) {
            // Every channel Mat is cloned one by one; copying only the list would still share the
            // native buffers.
            previewHSVMatList.mapIndexed { index, mat ->
                Log.d("deep","saveData: previewHSVMatList[$index]:$mat")
                mat.clone()
            }
        } else {
            null
        }
        // toMutableList makes a new list, but the ByteArray elements are the same objects, so
        // writing into an array in place also changes the saved copy.
        val saveHSVValuesList = if (::previewHSVValues.isInitialized) previewHSVValues.toMutableList() else null
        val saveCleanHSVValuesList =
            if (::cleanPreviewHSVValues.isInitialized) cleanPreviewHSVValues.toMutableList() else null
        val saveLayers = layers.toMutableList()
        // Only schema 0 shows the layer-position row (see initView), so only then is its switch
        // state saved; other schemas pass null.
        if (schemaCode == 0) {
            (mContext as IdeaViewActivity).saveDialogData(
                saveBitmapData,
                saveHSVMat,
                saveRGBMat,
                saveRenderMaskMat,
                savePreviewMaskMat,
                saveHSVMatList,
                saveHSVValuesList,
                saveCleanHSVValuesList,
                toolType,
                saveLayers,
                pointIndex,
                clickPoint,
                lastDrawPoint,
                mBinding.switchLayerPosition.isChecked
            )
        } else {
            (mContext as IdeaViewActivity).saveDialogData(
                saveBitmapData,
                saveHSVMat,
                saveRGBMat,
                saveRenderMaskMat,
                savePreviewMaskMat,
                saveHSVMatList,
                saveHSVValuesList,
                saveCleanHSVValuesList,
                toolType,
                saveLayers,
                pointIndex,
                clickPoint,
                lastDrawPoint,
                null
            )
        }
    }

    private fun initView() {
        Log.d("deep", "initView: ")
        mBinding.let {
            it.imageButtonBack.setOnClickListener(this)
            it.imageButtonMore.setOnClickListener(this)
            it.imageButtonMatch.setOnClickListener(this)
            it.imageButtonColor.setOnClickListener(this)
            it.imageButtonMeasure.setOnClickListener(this)
            it.imageButtonSelectImage.setOnClickListener(this)
            // Progress runs from 0 to 20 in steps of 1.
            it.seekBar.setMax(20)
            it.seekBar.setOnSeekBarChangeListener(this)
            // All three views send touches to the same onTouchEvent, so a gesture is handled the
            // same way whichever view receives it.
            it.horizontalScrollView.setOnTouchListener(View.OnTouchListener { v, event ->
                onTouchEvent(v, event) }
            )
            it.nestedScrollView.setOnTouchListener(View.OnTouchListener { v, event ->
                onTouchEvent(v, event) }
            )
            it.imageViewContent.setOnTouchListener(View.OnTouchListener { v, event ->
                onTouchEvent(v, event) }
            )
            it.tvMenuCancel.setOnClickListener {
                toggleInternalMenu(false)
            }
            it.tvMenuReset.setOnClickListener {
                (mContext as IdeaViewActivity).resetImage()
                toggleInternalMenu(false)
            }
            it.tvMenuSave.setOnClickListener {
                savePhoto(false)
                toggleInternalMenu(false)
            }
        }
        // Schemas 1 and 2 set up the same layout. Schema 3 keeps the tool row visible but disables
        // all three tools. Any other value leaves the layout defaults and keeps
        // isShowLayerPosition false.
        when(schemaCode){
            0 -> {
                mBinding.let {
                    it.linearLayoutImagTool.setVisibility(View.GONE)
                    it.linearLayoutLayerPosition.setVisibility(View.VISIBLE)
                    it.constraintLayoutValueChange.setVisibility(View.GONE)
                    it.viewLine.setVisibility(View.GONE)
                    it.toolSelectorMagic.setEnabled(true)
                    it.toolSelectorPen.setEnabled(true)
                    it.toolSelectorClear.setEnabled(true)
                }
                isShowLayerPosition = true
            }
            1 -> {
                mBinding.let {
                    it.linearLayoutImagTool.setVisibility(View.VISIBLE)
                    it.linearLayoutLayerPosition.setVisibility(View.GONE)
                    it.constraintLayoutValueChange.setVisibility(View.VISIBLE)
                    it.viewLine.setVisibility(View.VISIBLE)
                    it.toolSelectorMagic.setEnabled(true)
                    it.toolSelectorPen.setEnabled(true)
                    it.toolSelectorClear.setEnabled(true)
                }
                isShowLayerPosition = false
            }
            2 -> {
                mBinding.let {
                    it.linearLayoutImagTool.setVisibility(View.VISIBLE)
                    it.linearLayoutLayerPosition.setVisibility(View.GONE)
                    it.constraintLayoutValueChange.setVisibility(View.VISIBLE)
                    it.viewLine.setVisibility(View.VISIBLE)
                    it.toolSelectorMagic.setEnabled(true)
                    it.toolSelectorPen.setEnabled(true)
                    it.toolSelectorClear.setEnabled(true)
                }
                isShowLayerPosition = false
            }
            3 -> {
                mBinding.let {
                    it.linearLayoutImagTool.setVisibility(View.VISIBLE)
                    it.linearLayoutLayerPosition.setVisibility(View.GONE)
                    it.constraintLayoutValueChange.setVisibility(View.GONE)
                    it.viewLine.setVisibility(View.GONE)
                    it.toolSelectorMagic.setEnabled(false)
                    it.toolSelectorPen.setEnabled(false)
                    it.toolSelectorClear.setEnabled(false)
                }
                isShowLayerPosition = false
            }
            else -> {}
        }
        val nestedScrollView: VNestedScrollView = mBinding.nestedScrollView
        // Width and height read as 0 before layout, so they are read in a posted runnable that
        // runs after layout. Until then contentWidth and contentHeight stay 0.
        nestedScrollView.post(Runnable {contentWidth = nestedScrollView.getWidth()
        contentHeight = nestedScrollView.getHeight()
        Log.d("deep", "show: nestedScrollView width:" + nestedScrollView.getWidth())
        Log.d("deep", "show: nestedScrollView height:" + nestedScrollView.getHeight())})
        // These must run after the schema switch above, because the title list and the layer
        // fallback both depend on schemaCode.
        initMoreTitles()
        initLayerSelector()
        initToolSelector()
        initImageView()
        initLayerColor()
    }

    private fun initMoreTitles() {
        // Schemas 0 and 3 get two menu entries; every other schema gets four.
        moreMenuTitles = if (schemaCode == 0 || schemaCode == 3) {
            mutableListOf(translateBean.saveImage, translateBean.share)
        } else {
            mutableListOf(translateBean.saveImage, translateBean.saveMatch, translateBean.share, translateBean.reset)
        }
    }

    private fun initLayerSelector() {
        Log.d("deep", "initLayerSelector: ")
        val group = SelectorGroup()
        setTabLayoutUnClick()
        group.setChoiceMode(1)
        group.setStateListener(object : SelectorGroup.StateListener{
            override fun onChanged(
                groupTag: String?,
                selectorTag: String?,
                newState: Boolean
            ) {
                // The !! throws if a selector reports no tag.
                switchLayer(selectorTag!!)
                selectLayerPosition(arrayListOf(mBinding.imageButtonLayerPoint1,mBinding.imageButtonLayerPoint2,
                    mBinding.imageButtonLayerPoint3, mBinding.imageButtonLayerPoint4), getSelectLayerIndex())
            }
        })
        mBinding.layerSelectorOne.setGroup("single", group)
        mBinding.layerSelectorSecond.setGroup("single", group)
        mBinding.layerSelectorThird.setGroup("single", group)
        mBinding.layerSelectorForth.setGroup("single", group)
        var trueInt: Int? = getSelectLayerIndex()
        // Only the first four layers map to selector views; any layer past index 3 is ignored
        // here.
        for (layer in layers.withIndex()) {
            when(layer.index) {
                0 -> {
                    mBinding.layerSelectorOne.setClickable(layer.value.enable)
                }
                1 -> {
                    mBinding.layerSelectorSecond.setClickable(layer.value.enable)
                }
                2 -> {
                    mBinding.layerSelectorThird.setClickable(layer.value.enable)
                }
                3 -> {
                    mBinding.layerSelectorForth.setClickable(layer.value.enable)
                }
            }
        }
        // When no layer is already selected, schema 3 falls back to the lowest-index enabled
        // layer. The loop runs downward and overwrites trueInt, so for enable = [false, true,
        // true] it sets 2 and then 1, giving 1. Other schemas fall back to layer 0.
        if (trueInt == null){
            if (schemaCode == 3) {
                for (i in layers.size -1 downTo 0) {
                    if (layers[i].enable) {
                        trueInt = i
                    }
                }
            } else {
                trueInt = 0
            }
        }
        
        // Null means no layer is enabled in schema 3, so the tabs are hidden. An index above 3
        // selects nothing and leaves the tabs visible.
        if (trueInt != null){
            when(trueInt) {
                0 -> {group.setSelected(true, mBinding.layerSelectorOne)}
                1 -> {group.setSelected(true, mBinding.layerSelectorSecond)}
                2 -> {group.setSelected(true, mBinding.layerSelectorThird)}
                3 -> {group.setSelected(true, mBinding.layerSelectorForth)}
            }
        }else{
            mBinding.tabLayout.setVisibility(View.INVISIBLE)
        }
        
        // Switches to the selector the group now holds as current; if the group holds none, no
        // switch happens.
        val preSelector: Selector? = group.getPreSelector("single")
        val selectorTag = preSelector?.selectorTag
        if (selectorTag != null){
            switchLayer(selectorTag)
        }
        

        //position click
        mBinding.imageButtonLayerPoint1.setOnClickListener {
            // Selection, layer switch and highlight refresh run in this order, so
            // selectLayerPosition receives the index after the switch.
            group.setSelected(true, mBinding.layerSelectorOne)
            switchLayer(mBinding.layerSelectorOne.selectorTag)
            selectLayerPosition(listOf(mBinding.imageButtonLayerPoint1,mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4), getSelectLayerIndex())
        }
        mBinding.imageButtonLayerPoint2.setOnClickListener {
            group.setSelected(true, mBinding.layerSelectorSecond)
            switchLayer(mBinding.layerSelectorSecond.selectorTag)
            selectLayerPosition(listOf(mBinding.imageButtonLayerPoint1,mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4), getSelectLayerIndex())
        }
        mBinding.imageButtonLayerPoint3.setOnClickListener {
            group.setSelected(true, mBinding.layerSelectorThird)
            switchLayer(mBinding.layerSelectorThird.selectorTag)
            selectLayerPosition(listOf(mBinding.imageButtonLayerPoint1,mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4), getSelectLayerIndex())
        }
        mBinding.imageButtonLayerPoint4.setOnClickListener {
            group.setSelected(true, mBinding.layerSelectorForth)
            switchLayer(mBinding.layerSelectorForth.selectorTag)
            selectLayerPosition(listOf(mBinding.imageButtonLayerPoint1,mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4), getSelectLayerIndex())
        }

    }

}
