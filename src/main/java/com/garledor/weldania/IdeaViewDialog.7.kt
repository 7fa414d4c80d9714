package com.garledor.weldania

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.databinding.DialogIdeaViewBinding

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Full-screen dialog that flood-fills a tapped region of the preview with the selected layer's
 * color, keeping each fill in a per-pixel render mask.
 */
class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {
    enum class ColorType { COLOR_HSV, COLOR_RGB }
    private val TAG = "deep"
    private lateinit var mContext: AppCompatActivity
    private lateinit var mBinding: DialogIdeaViewBinding

    /** Preview Hue-Saturation-Value, used for color differences*/
    private lateinit var previewHSVMat: Mat
    private lateinit var previewHSVMatList: List<Mat>

    /** Preview RGB*/
    private lateinit var previewRGBMat: Mat
    /** Normal render mask mat, used when fill color to preview*/
    private lateinit var renderMaskMat: Mat
    private lateinit var previewBitmap: Bitmap
    /** Mask used for flood fill of the whole image*/
    private lateinit var previewMaskMat: Mat
    private var fillDisposable: Disposable? = null
    /**
     * Passed to calcMaskFillValue together with the layer index, and advanced only after a fill
     * reaches the screen.
     */
    private var pointIndex = 0
    private lateinit var layers: MutableList<Layer>
    private var isProcessing = false

    private fun refreshLayerColor() {
        layers.forEachIndexed { index, layer ->
            Log.d(TAG, "refreshLayerColor: ${layer.enable}")
            // Only the first four layers have a selector card; layers from index 4 on are not
            // shown.
            when (index) {
                0 -> {
                    if (layer.enable) {
                        mBinding.layerSelectorOne.setCardBackgroundColor(layer.color)
                    }else{
                        // A disabled layer shows black whatever color it stores.
                        mBinding.layerSelectorOne.setCardBackgroundColor("#000000")
                    }
                }
                1 -> {
                    if (layer.enable) {
                        mBinding.layerSelectorSecond.setCardBackgroundColor(layer.color)
                    }else{
                        mBinding.layerSelectorSecond.setCardBackgroundColor("#000000")
                    }
                }
                2 -> {
                    if (layer.enable) {
                        mBinding.layerSelectorThird.setCardBackgroundColor(layer.color)
                    }else{
                        mBinding.layerSelectorThird.setCardBackgroundColor("#000000")
                    }
                }
                3 -> {
                    if (layer.enable) {
                        mBinding.layerSelectorForth.setCardBackgroundColor(layer.color)
                    }else{
                        mBinding.layerSelectorForth.setCardBackgroundColor("#000000")
                    }
                }
            }

        }
    }

    private fun getSelectLayer(): Layer? {
        layers.forEach { layer ->
            if (layer.selected) return layer
        }
        // If several layers are selected, the first one wins; null means none is selected.
        return null
    }

    private fun getSelectLayerIndex(): Int? {
        layers.forEachIndexed { index, layer ->
            if (layer.selected) return index
        }
        return null
    }

    private fun getLayersColor(): IntArray {
        val colorArray = IntArray(layers.size)
        layers.forEachIndexed { index, layer ->
            colorArray[index] = Color.parseColor(layer.color)
        }
        return colorArray
    }

    private fun getLayersColorArray(): List<IntArray> {
        val colorArray = mutableListOf<IntArray>()
        layers.forEach { layer ->
            colorArray.add(colorToRGB(Color.parseColor(layer.color)))
        }
        return colorArray
    }

    /** 释放 ImageView 的 Bitmap */
    private fun releaseImageViewBitmap() {
        val drawable = mBinding.imageViewContent.drawable
        if (drawable != null) {
            // Assumes the content drawable is a BitmapDrawable; any other drawable throws
            // ClassCastException.
            val bitmap = (drawable as BitmapDrawable).bitmap
            // 安全释放：不为空、未被回收再执行
            if (bitmap != null && !bitmap.isRecycled) {
                // previewBitmap may be this same object, so it must not be drawn again after this.
                bitmap.recycle()
            }
        }
    }

    /**
     * 释放多个 Mat 对象内存
     */
    private fun releaseMat() {
        // The isInitialized checks let this run before the Mats exist without an
        // UninitializedPropertyAccessException.
        if (::previewHSVMat.isInitialized) previewHSVMat.release()
        if (::previewRGBMat.isInitialized) previewRGBMat.release()
        if (::renderMaskMat.isInitialized) renderMaskMat.release()
        if (::previewMaskMat.isInitialized) previewMaskMat.release()
        if (::previewHSVMatList.isInitialized) {
            previewHSVMatList.forEach { it.release() }
        }
    }


    /**
     * 智能通道转换函数
     * @param colorType 目标类型 (ColorType.COLOR_HSV 或 ColorType.COLOR_RGB)
     *
     * 适配处理：
     * - 输入 3通道 RGB → COLOR_HSV 正常转
     * - 输入 4通道 → COLOR_HSV 先丢弃 Alpha 通道再转
     * - 输入 4通道 → COLOR_RGB 丢弃 Alpha 通道
     * */
    private fun channelsChange(mat: Mat, colorType: ColorType) {
        // 1. 基础安全检查
        if (mat.empty() || mat.nativeObj == 0L) {
            Log.e(TAG, "channelsChange: Mat 无效或已被释放")
            return
        }

        // 临时Mat，避免直接操作原始输入Mat
        val tempMat = Mat()
        try {
            val currentChannels = mat.channels()
            when (colorType) {
                ColorType.COLOR_HSV -> {
                    // 转为 HSV 必须处理好 Alpha 通道
                    if (currentChannels == 3) {
                        Imgproc.cvtColor(mat, tempMat, Imgproc.COLOR_RGB2HSV)
                    } else if (currentChannels == 4) {
                        // 先转3通道，再转 HSV
                        val bgrMat = Mat()
                        // BGRA2BGR only drops the fourth channel and keeps the order, so RGBA
                        // input becomes RGB and RGB2HSV still applies.
                        Imgproc.cvtColor(mat, bgrMat, Imgproc.COLOR_BGRA2BGR)
                        Imgproc.cvtColor(bgrMat, tempMat, Imgproc.COLOR_RGB2HSV)
                        bgrMat.release() // 中间Mat立即释放
                    }
                }
                ColorType.COLOR_RGB -> {
                    // 4 通道时丢弃 Alpha 通道
                    if (currentChannels == 4) {
                        Imgproc.cvtColor(mat, tempMat, Imgproc.COLOR_BGRA2BGR)
                    } else {
                        mat.copyTo(tempMat)
                    }
                }
            }

            // 3. 转换成功后，将结果复制回原始Mat（关键：修改原始Mat而非重赋值）
            if (!tempMat.empty()) {
                // copyTo reallocates the caller's Mat in place, so the caller sees the new channel
                // count; reassigning the parameter would not reach it.
                tempMat.copyTo(mat)
            }
        } catch (e: Exception) {
            // 捕获转换异常
            Log.e(TAG, "OpenCV 转换崩溃: ${e.message}")
        } finally {
            // 4. 必须释放临时Mat！保证无内存泄漏
            tempMat.release()
        }
    }

    @SuppressLint("CheckResult")
    private fun fillColor(rawX: Double, rawY: Double) {
        // 核心：防重复、资源有效性校验
        if (isProcessing || previewHSVMat.empty()) return

        // 上锁 + 释放旧请求
        isProcessing = true
        // isProcessing is cleared in the worker's finally block and again on error, so only one
        // fill runs at a time.
        fillDisposable?.dispose()

        val single = Single.create<Bitmap> { emitter ->
            var copyHSV: Mat? = null
            var copyRGB: Mat? = null
            var floodFillMask: Mat? = null

            try {
                // 1. 克隆 HSV 矩阵（避免修改原始数据）
                copyHSV = previewHSVMat.clone()
                // 2. 克隆 RGB 矩阵（避免修改原始数据）
                copyRGB = previewRGBMat.clone()

                // 3. 获取选中层 + 容差
                val selectedLayer = getSelectLayer() ?: throw Exception("Select layer is null")
                val selectedLayerIndex = getSelectLayerIndex() ?: 0
                val colorTolerance = selectedLayer.colorDiffValue
                // 确保 copyRGB 是 3 通道格式
                if (copyRGB.channels() == 4) {
                    val bgr3Channels = Mat()
                    Imgproc.cvtColor(copyRGB, bgr3Channels, Imgproc.COLOR_BGRA2BGR)
                    // floodFill compares the three channels separately, each within
                    // ±colorTolerance of its neighbour.
                    bgr3Channels.copyTo(copyRGB) // 现在 copyRGB 是 3 通道
                    bgr3Channels.release()
                }
                // 4. 创建 Flood Fill 蒙版
                floodFillMask = OpenCVHelper.createMask(copyHSV)
                val layersHSV = OpenCVHelper.colorToHsv(getLayersColor())
                // 5. 安全校验：点击坐标必须在 Preview 尺寸范围内
                val clickPoint = Point(rawX, rawY)
                // x must lie in [0, width) and y in [0, height) of the 3-channel copy.
                if (clickPoint.x < 0.0 || clickPoint.x >= copyRGB.width()
                    || clickPoint.y < 0.0 || clickPoint.y >= copyRGB.height()) {
                    throw Exception("Invalid click coordinates: $rawX, $rawY")
                }

                // 6. Flood Fill 填充选区，生成连通域掩码（8 连通，掩码填充值 50，只写掩码）
                Imgproc.floodFill(
                    copyRGB, floodFillMask, clickPoint, Scalar(0.0),
                    Rect(), Scalar(colorTolerance, colorTolerance,colorTolerance),
                    Scalar(colorTolerance, colorTolerance,colorTolerance),
                    8 or (50 shl 8) or Imgproc.FLOODFILL_MASK_ONLY
                )
                // 掩码中值为 50 的像素写入当前层的填充值
                val byteData: ByteArray? = OpenCVHelper.matToByteArray(floodFillMask)
                // Flags: 8-connectivity, mask value 50 (50 shl 8), and MASK_ONLY, so copyRGB stays
                // unchanged and only the mask gets 50. Each mask byte equal to 50 marks its pixel
                // for the selected layer.
                val shortData = OpenCVHelper.matToShortArray(renderMaskMat)
                if (byteData != null && shortData != null) {
                    for (index in byteData.indices) {
                        if (byteData[index] == 50.toByte()){
                            // pointIndex is read here on the worker thread; it only changes on the
                            // main thread after success.
                            val value:Short = calcMaskFillValue(selectedLayerIndex,pointIndex)
                            shortData[index] = value
                        }
                    }
                    // 写回 Mat
                    renderMaskMat.put(0, 0, shortData)
                }

                // 7. HSV 矩阵有效性与通道校验


                if (copyHSV.empty() || copyHSV.nativeObj == 0L) {
                    throw Exception("copyHSV memory corrupted")
                }

                val hsvChannels = copyHSV.channels()
                // 先转换为 3 通道格式
                if (hsvChannels == 4) {
                    val bgrMat = Mat()
                    Imgproc.cvtColor(copyHSV, bgrMat, Imgproc.COLOR_BGRA2BGR)
                    // 将转换后的结果复制回 copyHSV
                    bgrMat.copyTo(copyHSV)
                    bgrMat.release()
                }

                fillColorToPreviewMat(renderMaskMat, copyHSV, layersHSV)
                if (copyHSV.channels() != 3) {
                    Log.e(TAG, "copyHSV channels is not 3, skip cvtColor. Channels: ${copyHSV.channels()}")
                } else {
                    // cvtColor accepts the same Mat as source and destination.
                    Imgproc.cvtColor(copyHSV, copyHSV, Imgproc.COLOR_HSV2RGB)
                }
                // Utils.matToBitmap needs an ARGB_8888 or RGB_565 bitmap of the Mat's exact size;
                // a 3-channel Mat gets opaque alpha.
                val fillResultBitmap = Bitmap.createBitmap(copyHSV.width(), copyHSV.height(), Bitmap.Config.ARGB_8888)
                Utils.matToBitmap(copyHSV, fillResultBitmap)
                // 推送结果
                if (!emitter.isDisposed) emitter.onSuccess(fillResultBitmap)
            } catch (e: Exception) {
                Log.e(TAG, "fillColor core failed: ${e.message}")
                if (!emitter.isDisposed) emitter.onError(e)
            } finally {
                // 强制释放所有临时 Mat，杜绝内存泄漏
                copyHSV?.release()
                copyRGB?.release()
                floodFillMask?.release()
                // Runs on the computation thread, before the result reaches the main thread.
                isProcessing = false
            }
        }.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())

        // 主线程更新 UI
        fillDisposable = single.bindLifeCycle(mContext)
            .subscribe(
                { bitmap ->
                    previewBitmap = bitmap
                    mBinding.imageViewContent.setImageBitmap(previewBitmap)
                    // The next fill gets a different pointIndex only after this fill succeeds.
                    pointIndex ++
                },
                { e ->
                    isProcessing = false
                    Log.e(TAG, "fillColor final failed: ${e.message}")
                }
            )
    }

    /**
     * 确保 Mat 是 3 通道格式，如果是 4 通道则去掉 Alpha 通道
     */
    private fun ensure3Channels(mat: Mat?) {
        if (mat != null && !mat.empty() && mat.channels() == 4) {
            val tempMat = Mat()
            Imgproc.cvtColor(mat, tempMat, Imgproc.COLOR_BGRA2BGR)
            tempMat.copyTo(mat)
            tempMat.release()
        }
    }

    /**
     * 根据新生成的遮罩，更新渲染遮罩中被遮罩覆盖像素的填充值
     */
    private fun updateRenderMask(maskMat: Mat, layerIndex: Int) {
        // 1. 转换遮罩为字节数组（值为 50 的像素为填充区域）
        val bytes = OpenCVHelper.matToByteArray(maskMat)?:return
        // 2. 转换为短整型的数组
        val shorts = OpenCVHelper.matToShortArray(renderMaskMat)?:return
        // Same pass as in fillColor: every byte equal to the flood-fill value 50 writes the
        // layer's fill value into the render mask at the same index.
        for (index in bytes.indices){
            if (bytes[index] == 50.toByte()){
                val value:Short = calcMaskFillValue(layerIndex,pointIndex)
                shorts[index] = value
            }
        }
        // 写回 Mat
        renderMaskMat.put(0, 0, shorts)
    }

}
