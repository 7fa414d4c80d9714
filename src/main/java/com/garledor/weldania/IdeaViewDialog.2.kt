package com.garledor.weldania

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import com.kongzue.dialogx.dialogs.WaitDialog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

class IdeaViewDialog :
    FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    DialogInterface.OnKeyListener {


    private var contentWidth = 0
    private var contentHeight = 0

    private lateinit var mContext: AppCompatActivity
    private lateinit var mBinding: DialogIdeaViewBinding

    // Image
    private lateinit var previewBitmap: Bitmap
    private lateinit var previewStableMaskBitmap: Bitmap

    // Mat
    private lateinit var previewHSVMat: Mat

    private lateinit var previewRGBMat: Mat
    private lateinit var renderMaskMat: Mat
    private lateinit var previewMaskMat: Mat
    private lateinit var previewStableMaskMat: Mat
    private lateinit var previewHSVMatList: MutableList<Mat>
    private lateinit var previewHSVValues: MutableList<ByteArray>
    private lateinit var cleanPreviewHSVValues: MutableList<ByteArray>
    private lateinit var layerPositionPoints: MutableList<FloatArray>


    private var schemaCode = 0

    enum class ColorType {
        COLOR_HSV,
        COLOR_RGB,
    }




    fun initImage(previewBitmap: Bitmap) {
        Log.d("deep", "initImage: ")
        // Native Mats from an earlier image are freed before initMat assigns new ones.
        releaseAllMats()
        this.previewBitmap = Bitmap.createBitmap(previewBitmap)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
        initMat()
    }

    fun releaseAllMats() {
        try {
            if (this::previewHSVMat.isInitialized) {
                previewHSVMat.release()
            }
            if (this::previewRGBMat.isInitialized) {
                previewRGBMat.release()
            }
            if (this::renderMaskMat.isInitialized) {
                renderMaskMat.release()
            }
            if (this::previewMaskMat.isInitialized) {
                previewMaskMat.release()
            }
            if (this::previewHSVMatList.isInitialized) {
                previewHSVMatList.forEach {
                    it.release()
                }
                // Cleared so released Mats are not used again.
                previewHSVMatList.clear()
            }
        } catch (e: Exception) {
            Log.e("deep", "releaseAllMats error", e)
        }
    }




    fun initImage(previewBitmap: Bitmap, previewMaskBitmap: Bitmap, layerPositionPoint: Array<String>?) {
        Log.d("deep", "initImage: ")
        layerPositionPoints = mutableListOf()

        // Each entry is a comma-separated list of floats, for example "12.5,30" becomes [12.5,
        // 30.0]. A part that is not a number throws NumberFormatException. A null array leaves the
        // list empty.
        layerPositionPoint?.forEach {
            it.split(",").map {
                it.toFloat()
            }.toFloatArray().apply {
                layerPositionPoints.add(this)
            }
        }

        // The caller's bitmaps are copied as mutable ARGB_8888, so later pixel changes never reach
        // them.
        this.previewBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888,true)
        this.previewStableMaskBitmap = previewMaskBitmap.copy(Bitmap.Config.ARGB_8888,true)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
        initLayerPosition()
        initStableSchemaMat()
        refreshStablePreview()
    }

    fun setImage(previewBitmap: Bitmap) {
        this.previewBitmap = Bitmap.createBitmap(previewBitmap)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
    }

    fun scaleImg(srcBitmap: Bitmap): Bitmap {
        var finalBitmap: Bitmap

        val displayWidth = contentWidth
        val displayHeight = contentHeight
        val srcBitmapWidth = srcBitmap.width
        val srcBitmapHeight = srcBitmap.height

        Log.d("deep", "scaleImg: contentWidth: $contentWidth")
        Log.d("deep", "scaleImg: contentHeight: $contentHeight")

        Log.d("deep", "scaleImg: srcBitmapWidth: $srcBitmapWidth")
        Log.d("deep", "scaleImg: srcBitmapHeight: $srcBitmapHeight")


        // When the image is smaller on both sides, it is scaled up by the ratio of the side with
        // the smaller share. For example, with content 1000x2000 and a 500x500 image, 0.5 > 0.25,
        // so it is scaled by 2000/500 = 4 to 2000x2000.
        if ((srcBitmapWidth < displayWidth) && (srcBitmapHeight < displayHeight)) {
            if (srcBitmapWidth / displayWidth.toFloat() > srcBitmapHeight / displayHeight.toFloat()) {
                finalBitmap = scaleBitmap(srcBitmap, displayHeight / srcBitmapHeight.toFloat())
            } else {
                finalBitmap = scaleBitmap(srcBitmap, displayWidth / srcBitmapWidth.toFloat())
            }
        } else if ((srcBitmapWidth > displayWidth) && (srcBitmapHeight > displayHeight)) {
            if (srcBitmapWidth / displayWidth.toFloat() > srcBitmapHeight / displayHeight.toFloat()) {
                finalBitmap = scaleBitmap(srcBitmap, displayHeight / srcBitmapHeight.toFloat())
            } else {
                finalBitmap = scaleBitmap(srcBitmap, displayWidth / srcBitmapWidth.toFloat())
            }
        } else if (srcBitmapWidth > displayWidth && (srcBitmapHeight < displayHeight)) {
            // Wider but shorter than the content: the image is scaled so its height matches
            // contentHeight.
            finalBitmap = scaleBitmap(srcBitmap, displayHeight / srcBitmapHeight.toFloat())
        } else if (srcBitmapWidth < displayWidth && (srcBitmapHeight > displayHeight)) {
            finalBitmap = scaleBitmap(srcBitmap, displayWidth / srcBitmapWidth.toFloat())
        } else {
            // This is reached when a side equals the content size, including while both sizes are
            // still 0. The image is copied at its own size.
            finalBitmap = Bitmap.createBitmap(srcBitmap)
        }

        return finalBitmap
    }

    fun scaleBitmap(srcBitmap: Bitmap, ratio: Float): Bitmap {
        val width = srcBitmap.width
        val height = srcBitmap.height
        Log.d("deep", "scaleBitmap: height:$height, ratio:$ratio")
        Log.d("deep", "scaleBitmap: width:$width, ratio:$ratio")

        val matrix = Matrix()
        matrix.preScale(ratio, ratio)
        // Filtering is off, so scaled pixels are copied nearest-neighbour and no blended colours
        // are added. The result is width*ratio by height*ratio.
        return Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, false)
    }

    fun initMat() {
        previewHSVMat = Mat()
        previewRGBMat = Mat()
        Utils.bitmapToMat(previewBitmap, previewHSVMat)
        Utils.bitmapToMat(previewBitmap, previewRGBMat)
        channelsChange(previewRGBMat, ColorType.COLOR_RGB)
        channelsChange(previewHSVMat, ColorType.COLOR_HSV)
        renderMaskMat =
            OpenCVHelper.createMask(previewHSVMat, 2)
        previewMaskMat =
            OpenCVHelper.createMask(previewHSVMat, 2)
        previewHSVMatList = ArrayList()
        previewHSVValues = ArrayList()
        cleanPreviewHSVValues = ArrayList()
        Core.split(previewHSVMat, previewHSVMatList)

        var mat: Mat
        var matData: ByteArray?
        repeat(previewHSVMatList.size) {
            mat = previewHSVMatList.get(it)
            matData = OpenCVHelper.matToByteArray(mat)
            // A channel whose data comes back null is skipped. List positions then match channel
            // numbers only when nothing is skipped.
            if (matData != null) {
                previewHSVValues.add(matData!!)
                // The clone is a separate array, so edits to previewHSVValues leave this copy
                // unchanged.
                cleanPreviewHSVValues.add(matData!!.clone())
            }
        }
    }

    fun initStableSchemaMat() {
        previewHSVMat = Mat()
        previewStableMaskMat = Mat()
        Utils.bitmapToMat(previewBitmap, previewHSVMat)
        Utils.bitmapToMat(previewStableMaskBitmap, previewStableMaskMat)
        channelsChange(previewHSVMat, ColorType.COLOR_HSV)
        channelsChange(previewStableMaskMat, ColorType.COLOR_RGB)
    }



    fun setConnectState(isConnected: Boolean) {
        if (isConnected) {
            WaitDialog.show(mContext as Activity?, "")
            //wait 9 seconds for timeout
            WaitDialog.dismiss(9000L)
            sendRequest(6)
        } else {
            dismissDialog(true)
        }
    }

    fun changeLayerColor(color: String?, message: String?) {
        // The callback touches views, so it runs on the main thread 500 ms after the call.
        val single = Single.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
        single.bindLifeCycle(this).subscribe { _, _ ->
            Log.d("deep", "changeLayerColor: ")
            WaitDialog.dismiss()
            // An empty color is treated like null, and only then is the message shown.
            if (color != null && color.isNotEmpty()) {
                val selectLayer = getSelectLayer()
                if (selectLayer != null) {
                    selectLayer.color = parseColor(color)
                    refreshLayerColor()
                }



                if (this::previewBitmap.isInitialized) {
                    // A recycled bitmap can no longer be drawn, so the refresh is skipped.
                    if (previewBitmap.isRecycled) {
                        return@subscribe
                    }
                    // Codes 0 and 3 use the stable preview and 1 and 2 use refreshPreview; any
                    // other code refreshes nothing.
                    when (schemaCode) {
                        0 -> refreshStablePreview()
                        1 -> refreshPreview(true)
                        2 -> refreshPreview(true)
                        3 -> refreshStablePreview()
                    }
                }

            } else if (message != null && message.isNotEmpty()) {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
            }
        }

    }




    private fun checkViewCreated() {
        if (this::mBinding.isInitialized) {
            mContext.sendBroadcast(Intent("ACTION_DIALOG_CREATED"))
        } else {
            // Retry until the view binding has been created
            Handler().postDelayed({
                checkViewCreated()
            }, 500)
        }
    }


}
