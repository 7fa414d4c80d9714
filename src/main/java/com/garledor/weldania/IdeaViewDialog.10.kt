package com.garledor.weldania

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.weldania.plugins.cm.data.TranslateBean
import com.garledor.weldania.customview.FullScreenDialog
import java.io.File
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {

    private lateinit var mContext: AppCompatActivity
    private lateinit var translateBean: TranslateBean
    private lateinit var previewHSVValues: MutableList<ByteArray>
    private lateinit var cleanPreviewHSVValues: MutableList<ByteArray>
    private lateinit var previewHSVMatList: MutableList<Mat>
    private lateinit var previewMaskMat: Mat
    private lateinit var renderMaskMat: Mat
    private var lastDrawPoint: Point? = null

    private fun fillColorToPreviewMat(renderMask: Mat, previewMat: Mat, hsvList: List<IntArray>) {
        val previewHSVMatList = arrayListOf<Mat>()
        Core.split(previewMat, previewHSVMatList)
        // The colour fill reads H, S and V planes separately, so only a three-channel image is
        // accepted.
        if (previewHSVMatList.size != 3) {
            throw Exception("fillColorToPreviewMat previewHSVMatList.size != 3")
        }
        val previewCopyHData = OpenCVHelper.matToByteArray(previewHSVMatList[0])
        val previewCopySData = OpenCVHelper.matToByteArray(previewHSVMatList[1])
        val previewCopyVData = OpenCVHelper.matToByteArray(previewHSVMatList[2])
        // Drops a one-pixel border on every side, so a w x h mask becomes (w-2) x (h-2). Mask
        // index i is then used directly as a preview pixel index, so the preview must have that
        // inner size.
        val inputRenderMask = Mat(renderMask, Rect(Point(1.0, 1.0), Point((renderMask.width() - 1).toDouble(), (renderMask.height() - 1).toDouble())))
        val renderMaskData = OpenCVHelper.matToShortArray(inputRenderMask)
        // If any plane cannot be read, previewMat and the cached planes stay untouched.
        if (previewCopyHData != null && previewCopySData != null && previewCopyVData != null && renderMaskData != null) {
            for (i in renderMaskData.indices) {
                when (calcFirstLayerIndex(renderMaskData[i])) {   ////不要随便改case值，这个值与颜色画布颜色取法有关
                    0 -> {
                        if ((judgeIsFill(renderMaskData[i]))) {
                            OpenCVHelper.applyColor(previewCopyHData, previewCopySData, previewCopyVData, hsvList[0], i)
                        }
                    }
                    1 -> {
                        if ((judgeIsFill(renderMaskData[i]))) {
                            OpenCVHelper.applyColor(previewCopyHData, previewCopySData, previewCopyVData, hsvList[1], i)
                        }
                    }
                    2 -> {
                        if ((judgeIsFill(renderMaskData[i]))) {
                            OpenCVHelper.applyColor(previewCopyHData, previewCopySData, previewCopyVData, hsvList[2], i)
                        }
                    }
                    3 -> {
                        if ((judgeIsFill(renderMaskData[i]))) {
                            OpenCVHelper.applyColor(previewCopyHData, previewCopySData, previewCopyVData, hsvList[3], i)
                        }
                    }
                }
            }
            previewHSVMatList[0].put(0, 0, previewCopyHData)
            previewHSVMatList[1].put(0, 0, previewCopySData)
            previewHSVMatList[2].put(0, 0, previewCopyVData)
            Core.merge(previewHSVMatList, previewMat)
            this.previewHSVMatList = previewHSVMatList
            previewHSVValues[0] = previewCopyHData
            previewHSVValues[1] = previewCopySData
            previewHSVValues[2] = previewCopyVData
        }
    }

    ///拿到最新的渲染掩码，更新这个掩码，同时更新预览图
    private fun saveDrawCirclePointToMask(previewMask: Mat, renderMask: Mat, previewMat: Mat, pointList: List<IntArray>, color: List<IntArray>, previewHSVMatList: List<Mat>, previewHSVValues: MutableList<ByteArray>, radius: Int, type: Int, mColorType: Int, save: Boolean) {
        val renderData = OpenCVHelper.matToShortArray(renderMask)
        val previewData = OpenCVHelper.matToShortArray(previewMask)
        // Stamps only every (radius*0.5+1)-th point. Radius 10 gives step 6, and radius 0 still
        // gives step 1, so consecutive circles overlap instead of leaving gaps.
        for (i in 0 until pointList.size step (radius * 0.5 + 1).toInt()) {//下采样
            val myCircle = OpenCVHelper.calcCircle( pointList[i][0], pointList[i][1], radius, true, renderMask)
            if (renderData != null && previewData != null) {
                if (save) {
                    for (value in myCircle) {
                        // The mask value is written before calcFirstLayerIndex reads it back, so
                        // the colour applied matches the layer just painted. Type 2 makes
                        // judgeIsFill true.
                        previewData!![value] = calcMaskFillValue(type, 2)
                        renderData[value] = calcMaskFillValue(type, 2)
                        val previewMaskGridIndex = OpenCVHelper.previewIndexToMaskIndex(value, renderMask, previewMat)
                        // A negative index means this mask pixel has no preview pixel, so only the
                        // masks change.
                        if (previewMaskGridIndex >= 0) {
                            when (calcFirstLayerIndex(previewData!![value])) {
                                0 -> {
                                    if ((judgeIsFill(previewData!![value]))) {
                                        OpenCVHelper.applyColor(previewHSVValues, cleanPreviewHSVValues[0], cleanPreviewHSVValues[1], cleanPreviewHSVValues[2], color[0], previewMaskGridIndex)
                                    }
                                }
                                1 -> {
                                    if ((judgeIsFill(previewData!![value]))) {
                                        OpenCVHelper.applyColor(previewHSVValues, cleanPreviewHSVValues[0], cleanPreviewHSVValues[1], cleanPreviewHSVValues[2], color[1], previewMaskGridIndex)
                                    }
                                }
                                2 -> {
                                    if ((judgeIsFill(previewData!![value]))) {
                                        OpenCVHelper.applyColor(previewHSVValues, cleanPreviewHSVValues[0], cleanPreviewHSVValues[1], cleanPreviewHSVValues[2], color[2], previewMaskGridIndex)
                                    }
                                }
                                3 -> {
                                    if ((judgeIsFill(previewData!![value]))) {
                                        OpenCVHelper.applyColor(previewHSVValues, cleanPreviewHSVValues[0], cleanPreviewHSVValues[1], cleanPreviewHSVValues[2], color[3], previewMaskGridIndex)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (value in myCircle) {
                        previewData!![value] = 0
                        renderData[value] = 0
                        val previewMaskGridIndex = OpenCVHelper.previewIndexToMaskIndex(value, renderMask, previewMat)
                        // Erasing restores the pixel from the clean HSV copy rather than leaving
                        // the painted colour.
                        if (previewMaskGridIndex >= 0) OpenCVHelper.clearColor(previewHSVValues, cleanPreviewHSVValues[0], cleanPreviewHSVValues[1], cleanPreviewHSVValues[2], previewMaskGridIndex)
                    }
                }
            }
        }
        // Results go to the dialog's own mask fields, not to the renderMask and previewMask
        // arguments.
        this.renderMaskMat.put(0, 0, renderData)
        this.previewMaskMat.put(0, 0, previewData)
        //更新预览图只需更新这一部分，无需更新掩码了
        previewHSVMatList[0].put(0, 0, previewHSVValues[0])
        previewHSVMatList[1].put(0, 0, previewHSVValues[1])
        previewHSVMatList[2].put(0, 0, previewHSVValues[2])
        Core.merge(previewHSVMatList, previewMat)
    }

    private fun resetPoint() {
        // (-1, -1) marks "no previous point" without making lastDrawPoint null.
        lastDrawPoint = Point(-1.0, -1.0)
    }

    /**
     * mContext must be an IdeaViewActivity, or the cast throws. Every request reports RESULT_OK.
     */
    private fun sendRequest(code: Int, intent: Intent = Intent()) {
        (mContext as IdeaViewActivity).bridge.onActivityResult(code, Activity.RESULT_OK, intent)
    }

    /**
     * Turns decimal "r,g,b" into "#rrggbb", zero-padding single hex digits: "255,8,0" gives
     * "#ff0800". Each part must be 0..255 to keep two digits. Fewer than three parts or a
     * non-number throws.
     */
    fun parseColor(colorString: String): String {
        val split = colorString.split(",")
        val str_r = Integer.toHexString(split[0].toInt())
        val str_g = Integer.toHexString(split[1].toInt())
        val str_b = Integer.toHexString(split[2].toInt())
        val color = java.lang.StringBuilder()
        color.append("#")
        if (str_r.length == 1) {
            color.append("0")
        }
        color.append(str_r)
        if (str_g.length == 1) {
            color.append("0")
        }
        color.append(str_g)
        if (str_b.length == 1) {
            color.append("0")
        }
        color.append(str_b)
        Log.d("deep", "parseColor: " + str_r)
        Log.d("deep", "parseColor: " + str_g)
        Log.d("deep", "parseColor: " + str_b)
        Log.d("deep", "parseColor: " + color.toString())
        return color.toString()
    }

    private fun toColorValues(color: String): IntArray {
        // Masks R, G and B out of the ARGB int and ignores alpha: "#ff0800" gives [255, 8, 0].
        val colorValues = intArrayOf((Color.parseColor(color) and 0x00ff0000) shr 16, (Color.parseColor(color) and 0x0000ff00) shr 8, (Color.parseColor(color) and 0x000000ff))
        Log.d("deep", "toColorValues: " + colorValues.contentToString())
        return colorValues

    }

    /**
     * mContext and translateBean are lateinit, so the dialog must come from this builder with
     * setTranslateBean called, or the first access throws.
     */
    class Builder(content: AppCompatActivity) {
        val dialog = IdeaViewDialog()

        init {
            dialog.mContext = content
        }

        fun setTranslateBean(translateBean: TranslateBean) {
            dialog.translateBean = translateBean
        }

        fun build(): IdeaViewDialog {
            return dialog
        }
    }

    interface OnTakePhotoCallback {
        fun onSuccess(file: File)
        fun onError(e: Exception)
    }

    enum class ToolType {
        TYPE_PEN, TYPE_MAGIC, TYPE_CLEAR
    }

    enum class ColorType {
        COLOR_HSV, COLOR_RGB
    }


    private fun calcFirstLayerIndex(value: Short): Int{
        // The low three bits hold the layer number plus one, so 0 (unpainted) gives -1 and matches
        // no case. For 19, 19 and 7 = 3, giving layer 2.
        return ((value.toInt() and 7)).toShort() - 1   ////不要随便改case值，这个值与颜色画布颜色取法有关
    }

    /**
     * Packs layer+1 into bits 0-2 and type into bits 3 and up. Layer 2 with type 2 gives 3 or 16 =
     * 19. A layer outside 0..3 yields 0, which reads as unpainted.
     */
    private fun calcMaskFillValue(layer: Int, type: Int): Short {
        return when (layer) {
            0 -> (1 or (type shl 3)).toShort()
            1 -> (2 or (type shl 3)).toShort()
            2 -> (3 or (type shl 3)).toShort()
            3 -> (4 or (type shl 3)).toShort()
            else -> 0
        }
    }

    /**
     * A pixel counts as filled only when some bit above the layer bits is set. For 19, 19 shr 3 =
     * 2, so it is filled. A bare layer value such as 3 is not.
     */
    private fun judgeIsFill(b: Short): Boolean {
        return b.toInt() shr 3 > 0
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Swallows the back key on both press and release, so back cannot close the dialog. Other
        // keys pass on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
