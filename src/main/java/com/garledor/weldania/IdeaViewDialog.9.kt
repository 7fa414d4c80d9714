package com.garledor.weldania

import android.content.DialogInterface
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

// This file shows one part of the IdeaViewDialog class: the draw and clear handlers that
// process the preview mask on a background thread and show the result in the image view.
// Members used here but declared in other parts of the class:
//   private fun getSelectLayer(): Layer?
//   private fun getSelectLayerIndex(): Int?
//   private fun getLayersColor(): IntArray
// Called by name only: saveDrawCirclePointToMask
class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {

    private lateinit var mBinding: DialogIdeaViewBinding
    private lateinit var mContext: AppCompatActivity

    private var pointIndex = 0

    private lateinit var previewHSVMat: Mat
    private lateinit var previewHSVMatList: List<Mat>
    private lateinit var previewHSVValues: List<ByteArray>
    private lateinit var previewMaskMat: Mat
    private lateinit var renderMaskMat: Mat

    // 处理标志，防止重复处理
    private var isProcessing = false

    // 处理状态跟踪
    private var drawDisposable: Disposable? = null
    private var clearDisposable: Disposable? = null

    private var lastDrawPoint = Point()

    /**
     * 绘制方法
     */
    private fun draw(x: Double, y: Double) {
        // 防止重复处理
        if (isProcessing || previewHSVMat.empty()) return

        // Set before the background work starts so that further touch events are dropped, not
        // queued, until this stroke's bitmap is built; the finally block and the error callback
        // clear it again.
        isProcessing = true

        // 取消之前的处理
        drawDisposable?.dispose()

        // 在后台线程中进行处理
        val processingSingle = Single.create { emitter: SingleEmitter<Bitmap> ->
            var currentHSV: Mat? = null
            try {
                // Work on a copy, because it is converted to RGB in place below while
                // previewHSVMat must stay in HSV for the next stroke.
                currentHSV = previewHSVMat.clone()

                // 读取当前图层参数
                val layerIndex = getSelectLayerIndex() ?: 0
                // Falls back to radius 10 and layer 0 when no layer is selected.
                val drawWidth = getSelectLayer()?.drawWidthValue?.toInt() ?: 10
                val hsvColors = OpenCVHelper.colorToHsv(getLayersColor())

                // 计算上一个点到当前点连线上的点
                val leftPoints = if (lastDrawPoint.x > 0 && lastDrawPoint.y > 0) {
                    OpenCVHelper.calcInLinePoint(
                        lastDrawPoint.x.toInt(), lastDrawPoint.y.toInt(), x.toInt(), y.toInt()
                    )
                } else {
                    OpenCVHelper.calcInLinePoint(x.toInt(), y.toInt(), x.toInt(), y.toInt())
                }

                // Writes the stroke into previewMaskMat and renderMaskMat in place; only
                // currentHSV is a throwaway copy.
                saveDrawCirclePointToMask(
                    previewMaskMat = previewMaskMat,
                    renderMaskMat = renderMaskMat,
                    hsvMat = currentHSV,
                    leftPoints = leftPoints,
                    hsvColors = hsvColors,
                    hsvValueMatList = previewHSVMatList,
                    hsvValues = previewHSVValues,
                    r = drawWidth,
                    layerIndex = layerIndex,
                    pointIndex = pointIndex,
                    isAdd = true
                )

                // Updated after the mask write so the next call draws a connected segment from
                // here; clear() shares this field, so strokes of both kinds chain together.
                lastDrawPoint = Point(x, y)


                // 如果 currentHSV通道为4，则需要转换为 3
                if (currentHSV.channels() == 4) {
                    val rgbMat = Mat()
                    Imgproc.cvtColor(currentHSV, rgbMat, Imgproc.COLOR_RGBA2RGB)
                    rgbMat.copyTo(currentHSV)
                    rgbMat.release()
                }
                Imgproc.cvtColor(currentHSV, currentHSV, Imgproc.COLOR_HSV2RGB)
                // matToBitmap requires the bitmap to match the Mat's size exactly.
                val bmp = Bitmap.createBitmap(currentHSV.width(), currentHSV.height(), Bitmap.Config.ARGB_8888)
                Utils.matToBitmap(currentHSV, bmp)
                // Emitting after disposal would hand the value or error to RxJava's global error
                // handler, so it is skipped.
                if (!emitter.isDisposed) {
                    emitter.onSuccess(bmp)
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }finally {
                currentHSV?.release()
                isProcessing = false
            }
        }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())

        drawDisposable = processingSingle.bindLifeCycle(mContext).subscribe({ bmp ->
            // 在主线程更新 UI
            if (isAdded && !isRemoving) {
                mBinding.imageViewContent.setImageBitmap(bmp)
            }
        }, { error ->
            isProcessing = false
            Log.e("deep", "draw error: ${error.message}")
        })
    }

    /**
     * 擦除方法
     */
    private fun clear(x: Double, y: Double) {
        if (isProcessing || previewHSVMat.empty()) return

        isProcessing = true

        // 取消之前的处理
        clearDisposable?.dispose()

        val processingSingle = Single.create { emitter: SingleEmitter<Bitmap> ->
            var currentHSV: Mat? = null

            try {
                currentHSV = previewHSVMat.clone()

                // 读取当前图层参数
                val layerIndex = getSelectLayerIndex() ?: 0
                // Erasing uses the layer's clear width and isAdd = false; otherwise it follows the
                // same steps as draw().
                val clearWidth = getSelectLayer()?.clearWidthValue?.toInt() ?: 10  // 使用擦除宽度
                val hsvColors = OpenCVHelper.colorToHsv(getLayersColor())

                // 计算上一个点到当前点连线上的点
                val leftPoints = if (lastDrawPoint.x > 0 && lastDrawPoint.y > 0) {
                    OpenCVHelper.calcInLinePoint(
                        lastDrawPoint.x.toInt(), lastDrawPoint.y.toInt(),
                        x.toInt(), y.toInt()
                    )
                } else {
                    OpenCVHelper.calcInLinePoint(x.toInt(), y.toInt(), x.toInt(), y.toInt())
                }

                saveDrawCirclePointToMask(
                    previewMaskMat = previewMaskMat,
                    renderMaskMat = renderMaskMat,
                    hsvMat = currentHSV,
                    leftPoints = leftPoints,
                    hsvColors = hsvColors,
                    hsvValueMatList = previewHSVMatList,
                    hsvValues = previewHSVValues,
                    r = clearWidth,
                    layerIndex = layerIndex,
                    pointIndex = pointIndex,
                    isAdd = false
                )

                // Shared with draw(), so an erase stroke continues from the last drawn point.
                lastDrawPoint = Point(x, y)

                // 如果 currentHSV通道为4，则需要转换为 3
                if (currentHSV.channels() == 4) {
                    val rgbMat = Mat()
                    Imgproc.cvtColor(currentHSV, rgbMat, Imgproc.COLOR_RGBA2RGB)
                    rgbMat.copyTo(currentHSV)
                    rgbMat.release()
                }
                // Converted in place; the 4-channel case was reduced to three channels just above.
                Imgproc.cvtColor(currentHSV, currentHSV, Imgproc.COLOR_HSV2RGB)
                val bmp = Bitmap.createBitmap(currentHSV.width(), currentHSV.height(), Bitmap.Config.ARGB_8888)
                Utils.matToBitmap(currentHSV, bmp)
                if (!emitter.isDisposed) {
                    emitter.onSuccess(bmp)
                }
            } catch (e: Exception) {
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }finally {
                currentHSV?.release()
                isProcessing = false
            }
        }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())

        clearDisposable = processingSingle.bindLifeCycle(mContext).subscribe({ bmp ->
            // 在主线程更新 UI
            if (isAdded && !isRemoving) {
                mBinding.imageViewContent.setImageBitmap(bmp)
            }
        }, { error ->
            isProcessing = false
            Log.e("deep", "clear error: ${error.message}")
        })
    }

}
