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
import io.reactivex.schedulers.Schedulers
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Full-screen dialog that recolours the preview and the full-size source image, using either a
 * flood-filled region mask or a per-channel stable mask.
 */
class IdeaViewDialog : FullScreenDialog() , View.OnClickListener , SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {
    private lateinit var mContext: AppCompatActivity
    private lateinit var mBinding: DialogIdeaViewBinding
    private lateinit var previewBitmap: Bitmap
    private lateinit var previewHSVMat: Mat
    private lateinit var previewRGBMat: Mat
    private lateinit var previewMaskMat: Mat
    private lateinit var previewStableMaskMat: Mat

    //缩放后的染色后的图层mat
    private lateinit var renderMaskMat: Mat

    // 坐标为负表示未选中预览图上的点
    private var clickPoint = Point(-1.0, -1.0)

    private var pointIndex = 0
    private var isRefreshing = false

    /**
     * 刷新预览图
     */
    private fun refreshPreview(isCalcConstituency: Boolean){
        // A call made while a refresh is running is dropped, not queued, so the last click can be
        // lost until the next refresh.
        if(isRefreshing) return
        if(previewHSVMat.empty()) return

        isRefreshing = true

        Single.create { emitter: SingleEmitter<Bitmap> ->
            val resMatList: MutableList<Mat> = mutableListOf()

            try {
                val rgbArray = getLayersColor()
                val hsvList = OpenCVHelper.colorToHsv(rgbArray)

                // Work on a clone so previewHSVMat keeps the untouched base image for every later
                // refresh.
                val previewResMat = previewHSVMat.clone()
                resMatList.add(previewResMat)

                //如果选中了预览图的某个点，刷新点的区域
                if(clickPoint.x >= 0 && clickPoint.y >= 0 && !isCalcConstituency){
                    // Throwing here goes to onError, and finally still resets isRefreshing and
                    // releases the clones.
                    val layerIndex = getSelectLayerIndex() ?: throw Exception("Index null")
                    val selectLayer = getSelectLayer() ?: throw Exception("Layer null")

                    // This local shadows the field; the flood fill reads this copy, so the field
                    // itself is never touched.
                    val previewRGBMat = previewRGBMat.clone()
                    resMatList.add(previewRGBMat)

                    ensure3Channels(previewRGBMat)
                    ensure3Channels(previewResMat)

                    // maskMat, renderMaskMat and previewMaskMat are compared element by element
                    // below, so all three must have the same size and element count.
                    val maskMat = OpenCVHelper.createMask(previewResMat)
                    resMatList.add(maskMat)
                    val pointColorValue = selectLayer.colorDiffValue

                    // 8 连通，只写入掩码，掩码填充值为 50
                    Imgproc.floodFill(
                        previewRGBMat, maskMat,
                        Point(clickPoint.x, clickPoint.y),
                        Scalar(0.0),
                        Rect(),
                        Scalar(pointColorValue, pointColorValue, pointColorValue),
                        Scalar(pointColorValue, pointColorValue, pointColorValue),
                        8 or (50 shl 8) or Imgproc.FLOODFILL_MASK_ONLY
                    )

                    // Flags: connectivity 8, fill value 50 in bits 8–15 and mask-only, so the
                    // image is unchanged. For example, 8 | (50 << 8) = 12808, plus
                    // FLOODFILL_MASK_ONLY. The lower and upper differences are colorDiffValue per
                    // channel, measured against neighbouring pixels.
                    val hValues = OpenCVHelper.matToByteArray(maskMat)
                    val rgbShortValues = OpenCVHelper.matToShortArray(renderMaskMat)
                    val maskShortValues = OpenCVHelper.matToShortArray(previewMaskMat)
                    //填充渲染图块
                    if(hValues != null && rgbShortValues != null && maskShortValues != null){
                        hValues.indices.forEach {
                            // Only pixels filled by this click get the new value; every other
                            // pixel is reset from previewMaskMat, so the render mask is rebuilt on
                            // each click.
                            if(hValues[it] == 50.toByte()){
                                rgbShortValues[it] = calcMaskFillValue(layerIndex, pointIndex).toShort()
                            }else{
                                rgbShortValues[it] = maskShortValues[it]
                            }
                        }
                        // Writes the whole array back starting at (0,0), which relies on
                        // renderMaskMat being continuous.
                        renderMaskMat.put(0, 0, rgbShortValues)
                    }
                    fillColorToPreviewMat(renderMaskMat,previewResMat,hsvList)
                }else{
                    fillColorToPreviewMat(renderMaskMat,previewResMat,hsvList)
                    ensure3Channels(previewResMat)
                }

                // The preview is kept in HSV until this point, so the conversion must come after
                // all colour filling.
                Imgproc.cvtColor(previewResMat, previewResMat, Imgproc.COLOR_HSV2RGB)

                val bitmap = Bitmap.createBitmap(previewResMat.width(), previewResMat.height(), Bitmap.Config.ARGB_8888)
                Utils.matToBitmap(previewResMat, bitmap)
                emitter.onSuccess(bitmap)
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                resMatList.forEach{
                    it.release()
                }
                // This resets on the worker thread in every outcome; the error callback resets it
                // again on the main thread.
                isRefreshing = false
            }
        }.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .bindLifeCycle(mContext)
            .subscribe({ bitmap ->
                previewBitmap = bitmap
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
            }, { throwable ->
                Log.e("deep", "refreshPreview Error: ${throwable.message}")
                isRefreshing = false
            })
    }

    /**
     * Recolours each pixel from which channels of previewStableMaskMat are set. Unlike
     * refreshPreview, this has no isRefreshing guard.
     */
    private fun refreshStablePreview(){
        if(previewHSVMat.empty() || previewStableMaskMat.empty()){
            Log.e("deep", "refreshStablePreview: 基础数据 Mat 为空，取消操作")
            return
        }
        Single.create { emitter: SingleEmitter<Bitmap> ->
            val resMatList = mutableListOf<Mat>()

            try {
                Log.d("deep", "refreshStablePreview: 开始执行")
                val rgbArray = getLayersColor()
                val hsvList = OpenCVHelper.colorToHsv(rgbArray)
                // clone 出一个加入管理列表，确保最后能 release
                val workHSV = previewHSVMat.clone()
                resMatList.add(workHSV)

                val hMatList = mutableListOf<Mat>()
                Core.split(workHSV, hMatList)
                resMatList.addAll(hMatList)

                val rgbChannels = mutableListOf<Mat>()
                Core.split(previewStableMaskMat, rgbChannels)
                resMatList.addAll(rgbChannels)

                // At least three channels are needed for the R/G/B and H/S/V indexing below.
                if (rgbChannels.size < 3 || hMatList.size < 3) {
                    throw Exception("Mat channels mismatch: mask=${rgbChannels.size}, hsv=${hMatList.size}")
                }

                val maskR = OpenCVHelper.matToByteArray(rgbChannels[0]) ?: throw Exception("maskR null")
                val maskG = OpenCVHelper.matToByteArray(rgbChannels[1]) ?: throw Exception("maskG null")
                val maskB = OpenCVHelper.matToByteArray(rgbChannels[2]) ?: throw Exception("maskB null")
                val hValues = OpenCVHelper.matToByteArray(hMatList[0]) ?: throw Exception("hValues null")
                val sValues = OpenCVHelper.matToByteArray(hMatList[1]) ?: throw Exception("sValues null")
                val vValues = OpenCVHelper.matToByteArray(hMatList[2]) ?: throw Exception("vValues null")

                // Kotlin Byte is signed, so "<= -1" means the unsigned value is 128 or more. For
                // example, 255 reads as -1 and counts as set, while 127 does not. R only, G only
                // and B only map to hsvList[0..2], and all three map to hsvList[3]. Any other mix
                // keeps the original pixel, and hsvList must hold at least four entries.
                for (i in maskR.indices) {
                    val r = maskR[i]
                    val g = maskG[i]
                    val b = maskB[i]

                    when {
                        r <= -1 && g > -1 && b > -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[0], i)
                        r > -1 && g <= -1 && b > -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[1], i)
                        r > -1 && g > -1 && b <= -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[2], i)
                        r <= -1 && g <= -1 && b <= -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[3], i)
                    }
                }

                // The edited arrays live outside the Mats, so they must be written back before the
                // merge.
                hMatList[0].put(0, 0, hValues)
                hMatList[1].put(0, 0, sValues)
                hMatList[2].put(0, 0, vValues)

                val finalMat = Mat()
                resMatList.add(finalMat)
                Core.merge(hMatList, finalMat)

                if (finalMat.channels() == 3) {
                    Imgproc.cvtColor(finalMat, finalMat, Imgproc.COLOR_HSV2RGB)
                    val bitmap = Bitmap.createBitmap(finalMat.width(), finalMat.height(), Bitmap.Config.ARGB_8888)
                    Utils.matToBitmap(finalMat, bitmap)
                    emitter.onSuccess(bitmap)
                } else {
                    emitter.onError(Exception("Final Mat channels is not 3: ${finalMat.channels()}"))
                }

            } catch (e: Exception) {
                // After disposal, onError is skipped, so the error is not forwarded downstream.
                if (!emitter.isDisposed) emitter.onError(e)
            } finally {
                resMatList.forEach { mat ->
                    if (!mat.empty()) mat.release()
                }
            }
        }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .bindLifeCycle(mContext)
            .subscribe(
                { bitmap ->
                    Log.d("deep", "refreshStablePreview: 成功更新预览")
                    previewBitmap = bitmap
                    mBinding.imageViewContent.setImageBitmap(previewBitmap)
                },
                { error ->
                    Log.e("deep", "refreshStablePreview 失败: ${error.message}", error)
                }
            )
    }


    /**
     * 创建目标 bitmap（带原图）
     */
    private fun createSrcBitmap(size: Size,isStableSchema: Boolean): Bitmap? {
        // The host must be an IdeaViewActivity. Without a source bitmap, no result is produced.
        val srcBitmap = (mContext as IdeaViewActivity).srcBitmap ?: return null

        val resMatList = mutableListOf<Mat>()
        val hMatList = mutableListOf<Mat>()
        val rgbList = mutableListOf<Mat>()

        try {
            val rgbArray = getLayersColor()
            val hsvList = OpenCVHelper.colorToHsv(rgbArray)

            var srcMat: Mat
            Mat().let {
                srcMat = it
                resMatList.add(it)
                Utils.bitmapToMat(srcBitmap,it)
            }

            // Drop alpha so that RGB2HSV receives three channels.
            if(srcMat.channels() == 4){
                val temp = Mat()
                Imgproc.cvtColor(srcMat, temp, Imgproc.COLOR_RGBA2RGB)
                temp.copyTo(srcMat)
                temp.release() // 记得释放临时的
            }

            // The source is not resized in this branch, so size is expected to equal the source
            // bitmap's dimensions for the per-pixel loop to line up with the mask.
            if(isStableSchema){
                Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_RGB2HSV)
                var maskMat: Mat
                previewStableMaskMat.clone().let{
                    maskMat = it
                    resMatList.add(it)
                }

                // Nearest-neighbour sampling keeps mask values exact, so no blended pixel crosses
                // the 128 threshold.
                Imgproc.resize(maskMat, maskMat, size, 0.0, 0.0, Imgproc.INTER_NEAREST)

                Core.split(maskMat, hMatList)
                Core.split(srcMat, rgbList)

                if (hMatList.size < 3 || rgbList.size < 3) throw Exception("Split failed")

                val maskR = OpenCVHelper.matToByteArray(hMatList[0]) ?: throw Exception("Mask R null")
                val maskG = OpenCVHelper.matToByteArray(hMatList[1]) ?: throw Exception("Mask G null")
                val maskB = OpenCVHelper.matToByteArray(hMatList[2]) ?: throw Exception("Mask B null")
                val hValues = OpenCVHelper.matToByteArray(rgbList[0]) ?: throw Exception("HSV H null")
                val sValues = OpenCVHelper.matToByteArray(rgbList[1]) ?: throw Exception("HSV S null")
                val vValues = OpenCVHelper.matToByteArray(rgbList[2]) ?: throw Exception("HSV V null")

                for (i in maskR.indices) {
                    val r = maskR[i]
                    val g = maskG[i]
                    val b = maskB[i]

                    when {
                        r <= -1 && g > -1 && b > -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[0], i)
                        r > -1 && g <= -1 && b > -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[1], i)
                        r > -1 && g > -1 && b <= -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[2], i)
                        r <= -1 && g <= -1 && b <= -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[3], i)
                    }
                }

                // Create final Mat
                rgbList[0].put(0, 0, hValues)
                rgbList[1].put(0, 0, sValues)
                rgbList[2].put(0, 0, vValues)

                Core.merge(rgbList, srcMat)
            }
            else{
                // The default interpolation applies here; only the mask uses nearest-neighbour
                // sampling.
                Imgproc.resize(srcMat,srcMat,size)
                Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_RGB2HSV)

                //使用填充后的图块
                val maskMat = renderMaskMat.clone()
                resMatList.add(maskMat)
                //填充后有2个像素的内边
                Imgproc.resize(maskMat, maskMat, Size(size.width+2,size.height+2), 0.0, 0.0, Imgproc.INTER_NEAREST)

                fillColorToPreviewMat(maskMat,srcMat,hsvList)
            }

            if(srcMat.channels() == 3){
                Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_HSV2RGB)
            }

            //生成
            val results = Bitmap.createBitmap(srcMat.width(), srcMat.height(),Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(srcMat, results)
            return results
        } catch (e: Exception) {
            Log.e("deep", "createSrcBitmap 崩溃: ${e.message}")
            return null
        } finally {
            //资源释放
            resMatList.forEach {
                it.release()
            }
            hMatList.forEach {
                it.release()
            }
            rgbList.forEach {
                it.release()
            }
            // This runs on success too: the activity's source bitmap is recycled afterwards and
            // cannot be converted again.
            if (!srcBitmap.isRecycled) {
                srcBitmap.recycle()
            }
        }
    }

}
