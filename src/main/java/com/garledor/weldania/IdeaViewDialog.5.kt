package com.garledor.weldania

import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.weldania.plugins.cm.Util
import com.weldania.plugins.cm.data.ColorMatchData
import com.weldania.plugins.cm.data.TranslateBean
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import com.jeremy.fastsharedpreferences.FastSharedPreferences
import com.kongzue.dialogx.dialogs.TipDialog
import com.kongzue.dialogx.dialogs.WaitDialog

import io.reactivex.Single
import io.reactivex.SingleEmitter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlin.math.max

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {
    private lateinit var mContext: AppCompatActivity
    private lateinit var translateBean: TranslateBean
    private lateinit var mBinding: DialogIdeaViewBinding
    private var toolType: ToolType = ToolType.TYPE_PEN
    private lateinit var renderMaskMat: org.opencv.core.Mat
    private lateinit var previewMaskMat: org.opencv.core.Mat
    private var usedLayers: MutableList<Boolean> = mutableListOf()

    enum class ToolType {
        TYPE_PEN, TYPE_MAGIC, TYPE_CLEAR
    }


    /**
     * The seek bar mirrors the selected layer's value for the current tool, truncated by toInt().
     * With no selected layer, progress is left unchanged.
     */
    private fun updateProgress() {
        when (toolType) {
            ToolType.TYPE_PEN -> {
                Log.d("deep", "updateProgress: drawWidthValue:${getSelectLayer()?.drawWidthValue?.toInt()}")
                getSelectLayer()?.let {
                    mBinding.seekBar.progress = it.drawWidthValue.toInt()
                }
                Log.d("deep", "updateProgress: progress:${mBinding.seekBar.progress}")
            }

            ToolType.TYPE_MAGIC -> {
                Log.d("deep", "updateProgress: colorDiffValue:${getSelectLayer()?.colorDiffValue?.toInt()}")
                getSelectLayer()?.let {
                    mBinding.seekBar.progress = it.colorDiffValue.toInt()
                }
                Log.d("deep", "updateProgress: progress:${mBinding.seekBar.progress}")
            }

            ToolType.TYPE_CLEAR -> {
                Log.d("deep", "updateProgress: clearWidthValue:${getSelectLayer()?.clearWidthValue?.toInt()}")
                getSelectLayer()?.let {
                    mBinding.seekBar.progress = it.clearWidthValue.toInt()
                }
                Log.d("deep", "updateProgress: progress:${mBinding.seekBar.progress}")
            }
        }
    }

    private fun showMoreMenu() {
        // Does nothing until translateBean has been set.
        if (!::translateBean.isInitialized) return
        if (mBinding.llCustomMenu.visibility == View.VISIBLE) {
            toggleInternalMenu(false)
        } else {
            toggleInternalMenu(true)
        }
    }

    private fun toggleInternalMenu(show: Boolean) {
        val view = mBinding.llCustomMenu
        if (show) {
            view.visibility = View.VISIBLE
            // height is read in post() so the layout after becoming VISIBLE has run. Starting at
            // translationY = height makes the menu slide up from below its own edge.
            view.post {
                view.translationY = view.height.toFloat()
                view.animate()
                    .translationY(0f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        } else {
            view.animate()
                .translationY(view.height.toFloat())
                .setDuration(250)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { view.visibility = View.GONE }
                .start()
        }
    }

    private fun savePhoto(isStableSchema:Boolean) {
        (mContext as IdeaViewActivity).getSrcBitmapSize()?.also {
            // The wait dialog shows on subscribe and is dismissed after either success or error.
            Single.create { emitter: SingleEmitter<Bitmap> ->
                try {
                    val bitmap = createSrcBitmap(it,isStableSchema)
                    if (bitmap == null) {
                        emitter.onError(Exception("createSrcBitmap result is null"))
                        return@create
                    }
                    emitter.onSuccess(bitmap)
                } catch (e: Exception) {
                    emitter.onError(e)
                }
            }.map { savePhotoToPhone(it) }
                .doOnSubscribe { WaitDialog.show(mContext as Activity, "") }
                .doAfterTerminate { WaitDialog.dismiss() }
                .async()
                .bindLifeCycle(this)
                .subscribe({
                    // A false result shows the fixed text instead of the translated one.
                    val tip = if (it) { translateBean.saveSuccess } else { "Save Failed" }
                    Toast.makeText(requireContext(), tip, Toast.LENGTH_SHORT).show()
                }, { e -> Log.e("deep", "savePhoto error:", e) ; TipDialog.show("Error") })
        }
    }

    private fun savePhotoToPhone(src: Bitmap): Boolean {
        // The leading "/" is needed to join the name to the DCIM path below Q. On Q and later the
        // same string is used as DISPLAY_NAME.
        val fileName: String = "/${Util.timestamp2Date()}.jpg"
        // From Q on, the image goes through MediaStore into DCIM/. Older versions write the file
        // directly under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues =
                ContentValues()
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            contentValues.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/"
            )
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG")
            val uri = mContext.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )
            if (uri != null) {
                // A null stream from openOutputStream skips this block and ends in false.
                mContext.contentResolver.openOutputStream(uri)?.run {
                    src.compress(Bitmap.CompressFormat.JPEG, 100, this)
                    flush()
                    close()
                    return true
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val file = File(Environment.getExternalStorageDirectory().toString() + "/DCIM" + fileName)
            val fos = FileOutputStream(file)
            src.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            return true
        }
        // False is reached only when insert or openOutputStream gives null. I/O exceptions
        // propagate to the Single's error path instead.
        return false
    }

    private fun share(isStableSchema:Boolean) {
        (mContext as IdeaViewActivity).getSrcBitmapSize()?.also {
            // There is no try/catch here. Single.create delivers a thrown exception to onError.
            Single.create { emitter: SingleEmitter<Bitmap> ->
                val bitmap = createSrcBitmap(it,isStableSchema)
                if (bitmap == null) {
                    emitter.onError(Exception("createSrcBitmap result is null"))
                    return@create
                }
                emitter.onSuccess(bitmap)
            }.map {
                val shareIntent = Intent()
                shareIntent.setAction(Intent.ACTION_SEND)
                shareIntent.setType("image/*")
                shareIntent.putExtra(Intent.EXTRA_STREAM, getBitmapUri(it))
                return@map shareIntent
            }
                .doOnSubscribe { WaitDialog.show(mContext as Activity, "") }
                .doAfterTerminate { WaitDialog.dismiss() }
                .async()
                .bindLifeCycle(this)
                .subscribe({ shareIntent, e ->
                    shareIntent?.apply {
                        mContext.startActivity(Intent.createChooser(this, ""))
                    }
                    e?.also { Log.e("deep", "showMoreMenu: share:", e) }
                })
        }
    }

    private fun saveColorMatch(){
        Single.create { emitter: SingleEmitter<Boolean> ->
            try {
                val maskColorData = this.getLayersColorArray()

                val matchBaseData = mutableListOf<IntArray>()
                // Every slot starts as (-2,-2), and each layer flagged in usedLayers is switched
                // to (-1,-1). With more than four flags the index throws, and the catch turns that
                // into onError.
                matchBaseData.add(intArrayOf(-2,-2))
                matchBaseData.add(intArrayOf(-2,-2))
                matchBaseData.add(intArrayOf(-2,-2))
                matchBaseData.add(intArrayOf(-2,-2))

                usedLayers.forEachIndexed { index, used ->
                    if (used){
                        matchBaseData[index] = intArrayOf(-1,-1)
                    }
                }
                val bitmap = (mContext as IdeaViewActivity).getSrcBitmap() ?: throw  Exception("getSrcBitmap result is null")
                val imageData = bitmapToBase64(bitmap) ?: throw  Exception("srcBitmap to base64 fail")
                val srcSize = (mContext as IdeaViewActivity).getSrcBitmapSize() ?: throw  Exception("getSrcBitmapSize result is null")
                val maskBitmap = createStableSchemaMask(renderMaskMat, previewMaskMat, srcSize)
                val maskImageData = bitmapToBase64(maskBitmap) ?: throw  Exception("maskBitmap to base64 is null")

                val colorMatch = ColorMatchData(imageData,maskImageData,maskColorData,matchBaseData)
                // If get() returns null, nothing is stored, but onSuccess(true) still follows.
                FastSharedPreferences.get("WeldaNia")?.edit()?.putSerializable("color_match_data",colorMatch)?.apply()
                emitter.onSuccess(true)
                Log.d("deep", "saveColorMatch: imageData: $imageData")
                Log.d("deep", "saveColorMatch: maskImageData: $maskImageData")
                // The source bitmap is recycled only after both base64 strings are built and
                // onSuccess has been emitted.
                if (!bitmap.isRecycled) bitmap.recycle()
            }catch (e:Exception){
                emitter.onError(e)
            }
        }.doOnSubscribe {
            WaitDialog.show(mContext as Activity, "")
        }.doAfterTerminate {
            WaitDialog.dismiss()
        }.async().bindLifeCycle(this).subscribe({ result, e ->
            result?.apply {  sendRequest(11)
                dismissDialog(true) }
            e?.apply { Log.e("deep", "saveColorMatch: ", e) }
        })

    }

    private fun bitmapToBase64(bitmap: Bitmap): String? {
        val stream = ByteArrayOutputStream()
        var base64: String? = null
        val bit = bitmapCompress(bitmap)
        Log.d("deep", "bitmapToBase64: bit.width:${bit.width} bit.height:${bit.height}")
        try {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bit.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.flush()
            stream.close()

            val data = stream.toByteArray()
            Log.d("deep", "bitmapToBase64: dataSize:${data.size}")

            base64 = Base64.encodeToString(data, Base64.DEFAULT)
        } catch (e: java.lang.Exception) {
            Log.e("deep", "bitmapToBase64: ", e)
        } finally {
            try {
                stream.flush()
                stream.close()

                if (!bit.isRecycled) bit.recycle()
            } catch (e: Exception) {
                Log.e("deep", "bitmapToBase64: ", e)
            }
        }

        return base64
    }

    private fun  bitmapCompress(srcBit:Bitmap):Bitmap{
        val w = srcBit.width
        val h = srcBit.height
        // Only bitmaps whose longer side exceeds 2000 are scaled, by 2000 over that side. For
        // 4000x3000 the ratio is 2000/4000 = 0.5; for 1500x3000 it is 2000/3000 ≈ 0.667. A square
        // goes to the height branch.
        if (max(w,h) > 2000f){
            if (w > h){
                // 宽大于高，等比例缩放bit
                val ratio = 2000f / w
                return scaleBitmap(srcBit,ratio)
            }else{
                // 高不小于宽，等比例缩放bit
                val ratio = 2000f / h
                return scaleBitmap(srcBit,ratio)
            }
        }

        // When no scaling is needed, a mutable ARGB_8888 copy is returned, so bitmapToBase64 can
        // recycle its result without touching the caller's bitmap.
        return srcBit.copy(Bitmap.Config.ARGB_8888,true)
    }
}
