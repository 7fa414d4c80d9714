/*
 * Lets the user recolour a photo in up to four layers, then save it, share it or hand it back to
 * IdeaViewActivity. Schemas 1 and 2 use a tap flood-fill, a pen and an eraser, which write 16-bit
 * per-pixel codes into renderMaskMat and previewMaskMat. Schemas 0 and 3 instead read a supplied
 * colour mask whose red, green, blue or white pixels pick the layer. Every render clones the
 * unrecoloured HSV preview and applies each layer's HSV colour where a mask marks a pixel. The
 * work runs on a computation thread, and the RGB bitmap is shown on the main thread. mContext must
 * be set through Builder before showDialog, and initImage needs the view binding; state goes to
 * the activity in saveData and comes back through setSaveData.
 */
package com.garledor.weldania

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil

import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.customview.Selector
import com.garledor.weldania.customview.SelectorGroup
import com.garledor.weldania.customview.VNestedScrollView
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import com.jeremy.fastsharedpreferences.FastSharedPreferences
import com.kongzue.dialogx.dialogs.TipDialog
import com.kongzue.dialogx.dialogs.WaitDialog
import com.weldania.plugins.cm.Util
import com.weldania.plugins.cm.data.ColorMatchData
import com.weldania.plugins.cm.data.TranslateBean

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.max

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Full-screen dialog that recolours the preview and the full-size source image, using either a
 * flood-filled region mask (each fill kept in a per-pixel render mask) or a per-channel stable
 * mask.
 */
class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    DialogInterface.OnKeyListener {
    /**
     * Unrecoloured H, S and V bytes of the preview. initMat clones them, so later recolouring
     * leaves them as they were. The pen and eraser pass them to OpenCVHelper.applyColor and
     * clearColor alongside the working arrays.
     */
    private lateinit var cleanPreviewHSVValues: MutableList<ByteArray>
    /**
     * Host activity, set only by Builder. Many methods cast it to IdeaViewActivity, so building
     * the dialog from any other activity makes those casts throw ClassCastException.
     */
    private lateinit var mContext: AppCompatActivity
    private val TAG = "deep"
    /** Preview Hue-Saturation-Value, used for color differences*/
    private lateinit var previewHSVMat: Mat
    /** Preview RGB*/
    private lateinit var previewRGBMat: Mat
    /** Normal render mask mat, used when fill color to preview*/
    //缩放后的染色后的图层mat
    private lateinit var renderMaskMat: Mat
    /**
     * Colour mask for schemas 0 and 3, held as three channels in R, G, B order. A channel counts
     * as set at 128 or more, so (255, 0, 0) picks layer 0, green picks layer 1, blue picks layer 2
     * and white picks layer 3.
     */
    private lateinit var previewStableMaskMat: Mat
    /**
     * Mutable ARGB_8888 copy of the mask bitmap given to the three-argument initImage;
     * initStableSchemaMat turns it into previewStableMaskMat.
     */
    private var previewStableMaskBitmap: Bitmap? = null
    /**
     * The bitmap shown in imageViewContent. Each successful fill or preview refresh replaces it
     * with the new render, and saveData hands a copy of it to the activity.
     */
    private lateinit var previewBitmap: Bitmap
    /**
     * Current H, S and V bytes of the preview, one array per channel. fillColorToPreviewMat
     * replaces the three entries after each render. The pen and eraser pass them to OpenCVHelper
     * and then put them back into previewHSVMatList, so strokes build up here rather than in
     * previewHSVMat.
     */
    private lateinit var previewHSVValues: MutableList<ByteArray>
    /**
     * Single-channel H, S and V Mats of the preview. fillColorToPreviewMat swaps in the list it
     * has just split, and saveDrawCirclePointToMask merges this list into the frame it shows.
     */
    private lateinit var previewHSVMatList: MutableList<Mat>
    /** Mask used for flood fill of the whole image*/
    private lateinit var previewMaskMat: Mat
    /**
     * Stays -1 until showDialog sets it. Schemas 0 and 3 render through the stable colour mask,
     * and only 0 shows the layer position markers. Schemas 1 and 2 use the magic, pen and eraser
     * tools with refreshPreview; 1 opens the gallery and 2 the camera when no preview exists.
     */
    private var schemaCode: Int = -1
    /**
     * Size of nestedScrollView in pixels, read by the Runnable that initView posts once layout is
     * done. scaleImg reads it, and until that Runnable runs it stays 1000 by 1000.
     */
    private var contentWidth = 1000
    private var contentHeight = 1000
    /**
     * Where the last ACTION_DOWN landed on horizontalScrollView. ACTION_UP compares against it to
     * tell a tap (under 20 px on both axes) from a drag.
     */
    private var hX = 0F
    private var hY = 0F
    private var lastBit: Bitmap? = null
    /**
     * Active tool. It picks the touch handler in onTouchEvent and decides which value of the
     * selected layer the seek bar shows and edits.
     */
    private var toolType: ToolType =
        ToolType.TYPE_MAGIC
    /**
     * Both points start outside any image pixel.
     */
    // 坐标为负表示未选中预览图上的点
    private var clickPoint = Point(-1.0, -1.0)
    /**
     * Previous stroke point in preview pixels. draw and clear join it to the new point with a
     * line; (-1, -1), set by resetPoint on each ACTION_DOWN and ACTION_UP, starts a fresh stroke.
     */
    private var lastDrawPoint = Point(-1.0, -1.0)
    // 处理状态跟踪
    private var drawDisposable: Disposable? = null
    /**
     * Last subscriptions of clear and fillColor; each call disposes of the one before it when it
     * starts a new job.
     */
    private var clearDisposable: Disposable? = null
    private var fillDisposable: Disposable? = null
    /**
     * Whether the four layer position markers are shown. initView sets it true only for schema 0,
     * and initLayerPosition applies it to the switch.
     */
    private var isShowLayerPosition = true
    private lateinit var mBinding: DialogIdeaViewBinding
    // 处理标志，防止重复处理
    private var isProcessing = false
    /**
     * Absolute path of the file that takePicture asks the camera to write; it is public and not
     * read anywhere else in this class.
     */
    var currentPhotoPath: String? = null
    /**
     * Guards refreshPreview only. A refresh requested while another is running is dropped, not
     * queued.
     */
    private var isRefreshing = false
    /**
     * Count of successful magic fills. fillColor stores pointIndex + 1 as the type part of each
     * mask code and increments the count on success, so every fill region gets its own code;
     * refreshPreview reuses the current value.
     */
    private var pointIndex = 0
    /**
     * One [horizontal bias, vertical bias] pair per layer marker, parsed from "x,y" strings in the
     * three-argument initImage. switchLayerPosition applies them only when there are exactly four.
     */
    private lateinit var layerPositionPoints: MutableList<FloatArray>
    /**
     * Localised strings for tool titles, menu entries and toasts. onCreateView binds it, so it
     * must be set through Builder or setTranslateBean before the view is created.
     */
    private lateinit var translateBean: TranslateBean
    /**
     * Four flags read by saveColorMatch: a layer marked true gets (-1, -1) in the match data, and
     * the others keep (-2, -2).
     */
    private var usedLayers: MutableList<Boolean> = mutableListOf(false, false, false, false)


    //------- 图层选择与颜色设置
    private var layers: MutableList<Layer> = mutableListOf(Layer(), Layer(), Layer(), Layer())
    /**
     * Entries of the more menu, built per schema by initMoreTitles.
     */
    private var moreMenuTitles: MutableList<String>? = null


    private val hsvSplitList: MutableList<Mat> = ArrayList()


    /**
     * Inflates the data-bound layout and hands it translateBean. That property is lateinit, so
     * reading it here throws if neither Builder.setTranslateBean nor setTranslateBean ran first.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d("deep", "IdeaViewDialog onCreateView: ")
        dialog?.setOnKeyListener(this)
        mBinding = DataBindingUtil.inflate<DialogIdeaViewBinding>(
            inflater,
            R.layout.dialog_idea_view,
            container,
            false
        ).apply {
            lifecycleOwner = this@IdeaViewDialog
            translateBean = this@IdeaViewDialog.translateBean
        }
        return mBinding.root
    }


    /**
     * initView needs the binding made in onCreateView, so it runs here, once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onAttach(context: Context) {
        Log.d("deep", "IdeaViewDialog onAttach: ")
        super.onAttach(context)
    }

    override fun onStart() {
        Log.d("deep", "IdeaViewDialog onStart: ")
        super.onStart()
    }

    override fun onPause() {
        Log.d("deep", "IdeaViewDialog onPause: ")
        super.onPause()
    }

    override fun onResume() {
        Log.d("deep", "IdeaViewDialog onResume: ")
        super.onResume()
    }

    /**
     * Frees the native Mat memory and recycles both the bitmap the ImageView shows and
     * previewBitmap. The isRecycled check skips previewBitmap when it is the same object the
     * ImageView held.
     */
    override fun onDestroy() {
        Log.d("deep", "IdeaViewDialog onDestroy: ")
        super.onDestroy()
        releaseMat()
        releaseImageViewBitmap()
        if (::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            previewBitmap.recycle()
        }
    }

    /**
     * show only queues the fragment transaction, so the view does not exist yet when the
     * when-block runs. Schemas 0 and 3 poll checkViewCreated until the binding exists. Schema 1
     * asks the activity to open the gallery, and schema 2 launches the camera, each only when no
     * usable previewBitmap is present. Schema 2 with a null callback does nothing.
     */
    fun showDialog(schemaCode: Int = -1, callback: OnTakePhotoCallback? = null) {
        Log.d("deep", "showDialog: ")
        this.schemaCode = schemaCode
        show(mContext.supportFragmentManager, mContext.javaClass.name)
        // 1. 根据传入标识，处理不同的启动逻辑
        when (this.schemaCode) {
            0 -> {
                checkViewCreated()

            }

            1 -> {
                // --- 模式1：需要父类指挥弹出相册 ---
                val isInvalid = !::previewBitmap.isInitialized || previewBitmap.isRecycled
                if (isInvalid) {
                    Log.d("deep", "showDialog: this::previewBitmap.isInitialized:" + (::previewBitmap.isInitialized))
                    Log.d("deep", "showDialog: previewBitmap.isRecycled:" + (if (::previewBitmap.isInitialized) previewBitmap.isRecycled else "this::previewBitmap.isInitialized: false"))
                    selectImage()
                }
            }

            2 -> {
                val isInvalid = !::previewBitmap.isInitialized || previewBitmap.isRecycled
                if (isInvalid) {
                    if (callback != null) {
                        takePicture(callback)
                    }
                }
            }

            3 -> {
                checkViewCreated()
            }
        }
    }


    /**
     * Always hands a copy of the current state to the activity first. With isSaveData false, the
     * activity's releaseDialogData runs after that save and before the dialog closes.
     */
    fun dismissDialog(isSaveData: Boolean = false) {
        saveData()
        if (!isSaveData) {
            (mContext as IdeaViewActivity).releaseDialogData()
        }
        dismiss()
    }


    /**
     * Runs for every key event, both down and up, so one back press runs saveData twice. Returning
     * true for KEYCODE_BACK consumes it, so back never closes the dialog; every other key is
     * passed on.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // 如果拦截了返回键，返回 true；否则 false
        saveData()
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * The seek bar runs from 0 to 20 (set in initView). With the magic tool it sets the selected
     * layer's flood tolerance and calls refreshPreview(false) only when the value differs, which
     * redoes the flood at clickPoint. Pen and eraser widths are only stored and take effect on the
     * next stroke point.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (toolType) {
            ToolType.TYPE_MAGIC -> {
                getSelectLayer()?.let {
                    if (it.colorDiffValue != progress.toFloat()) {
                        it.colorDiffValue = progress.toFloat()
                        refreshPreview(false)
                    }
                    Log.d("deep", "onProgressChanged: it.colorDiffValue:${it.colorDiffValue}")
                }
            }

            ToolType.TYPE_PEN -> {
                getSelectLayer()?.let {
                    it.drawWidthValue = progress.toFloat()
                    Log.d("deep", "onProgressChanged: it.colorDiffValue:${it.drawWidthValue}")
                }
            }

            ToolType.TYPE_CLEAR -> {
                getSelectLayer()?.let {
                    it.clearWidthValue = progress.toFloat()
                    Log.d("deep", "onProgressChanged: it.colorDiffValue:${it.clearWidthValue}")
                }
            }
        }
    }

    /**
     * Color and Match forward a request to the activity and then close while keeping the data.
     * Match also sends layer 0's colour as an int array [r, g, b] under "color", so "#ff0800"
     * becomes [255, 8, 0].
     */
    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                // header
                R.id.imageButtonBack -> {
                    dismissDialog()
                }

                R.id.imageButtonMore -> {
                    showMoreMenu()
                }

                // footer
                R.id.imageButtonColor -> {
                    sendRequest(8)
                    dismissDialog(true)
                }

                R.id.imageButtonMeasure -> {
                    sendRequest(5)
                }

                R.id.imageButtonMatch -> {
                    val intent = Intent()
                    intent.putExtra("color", toColorValues(layers[0].color))
                    sendRequest(7, intent)
                    dismissDialog(true)
                }

                R.id.imageButtonSelectImage -> {
                    selectImage()
                }
            }
        }

    }


    fun setTranslateBean(translateBean: TranslateBean) {
        this.translateBean = translateBean
    }


    /**
     * Result of a camera capture. takePicture calls onError when creating the file or launching
     * the camera throws.
     */
    interface OnTakePhotoCallback {
        fun onSuccess(file: File)
        fun onError(e: Exception)
    }

    enum class ToolType {
        TYPE_PEN,
        TYPE_MAGIC,
        TYPE_CLEAR
    }


    /**
     * Restores the state from IdeaViewSaveData. Mats are cloned, so the dialog owns its own
     * copies, but the H, S and V byte arrays and the Layer objects are added by reference and stay
     * shared. Any HSV list whose size is not 3 is skipped, and that field is left as it was.
     * initView reads layers and toolType once, so this must run before the view is created for the
     * selectors to show them.
     */
    fun setSaveData() {
        // 1. 链式调用 IdeaViewSaveData 中给出的所有 getter 接口获取原始数据
        // 2. 覆写该 Dialog 对应的变量

        IdeaViewSaveData.previewBitmap
            ?.let {
                Log.d("deep", "setMatData: previewBitmap")
                previewBitmap = Bitmap.createBitmap(it)
                Log.d("deep", "setSaveData: this.previewBitmap.isInitialized:" + (::previewBitmap.isInitialized))
            }
        IdeaViewSaveData.previewHSVMat
            ?.let {
                Log.d("deep", "setMatData: previewHSVMat")
                previewHSVMat = it.clone()
            }

        IdeaViewSaveData.previewRGBMat
            ?.let {
                Log.d("deep", "setMatData: previewRGBMat")
                previewRGBMat = it.clone()
            }

        IdeaViewSaveData.renderMaskMat
            ?.let {
                Log.d("deep", "setMatData: renderMaskMat")
                renderMaskMat = it.clone()
            }

        IdeaViewSaveData.previewMaskMat
            ?.let {
                Log.d("deep", "setMatData: previewMaskMat")
                previewMaskMat = it.clone()
            }

        IdeaViewSaveData.previewHSVMatList
            ?.let { hsvMats ->
                if (hsvMats.size != 3) return@let

                Log.d("deep", "setMatData: previewHSVMatList")
                previewHSVMatList = mutableListOf()

                hsvMats.forEachIndexed { index, mat ->
                    Log.d("deep", "setMatData: previewHSVMatList[${index}]:${mat}")
                    previewHSVMatList.add(mat.clone())
                }
            }

        IdeaViewSaveData.previewHSVValues
            ?.let { values ->
                if (values.size != 3) return@let
                Log.d("deep", "setMatData: previewHSVValues")
                previewHSVValues = mutableListOf()

                values.forEachIndexed { index, byteArray ->
                    Log.d("deep", "setSaveData: previewHSVValue[${index}]:${byteArray.size}")

                }
                previewHSVValues.addAll(values)
                Log.d("deep", "setSaveData: previewHSVValues:${previewHSVValues.size}")
            }
        IdeaViewSaveData.cleanPreviewHSVValues
            ?.let { values ->
                if (values.size != 3) return@let
                Log.d("deep", "setMatData: cleanPreviewHSVValues")
                cleanPreviewHSVValues = mutableListOf()

                values.forEach { value ->
                    cleanPreviewHSVValues.add(value)
                }
            }


        toolType = IdeaViewSaveData.toolType
        Log.d("deep", "setMatData: toolType:${toolType}")
        layers.clear()
        IdeaViewSaveData.layers.forEach {
            layers.add(it)
        }

        clickPoint = IdeaViewSaveData.clickPoint
        lastDrawPoint = IdeaViewSaveData.lastDrawPoint
        isShowLayerPosition = IdeaViewSaveData.isShowLayerPosition
    }


    fun selectImage() {
        val activity = activity as? IdeaViewActivity

        if (activity != null) {
            Log.d("deep", "Dialog 成功获取 Activity，准备启动相册")
            activity.launchImagePicker()
        } else {
            // 未获取到 Activity 时，延迟后重新获取再启动
            Log.w("deep", "Activity 尚未准备好，尝试 Post 延迟启动")
            // Retries once after 200 ms, when the dialog shown just before is attached. If the
            // activity is still missing, nothing is launched.
            Handler(Looper.getMainLooper()).postDelayed({
                (this@IdeaViewDialog.activity as? IdeaViewActivity)?.launchImagePicker()
            }, 200L)
        }
    }


    /**
     * 封装好的拍照调用
     */
    fun takePicture(callback: OnTakePhotoCallback) {
        // createTempFile adds random digits after the prefix, so each capture gets a new file.
        // dismissDialog(true) runs before the URI and intent are built, so if either throws, the
        // dialog is already gone when onError fires. The capture result is delivered to the
        // activity under request code 10, since the activity starts it.
        try {
            // 1. 获取外部文件目录
            val storageDir = mContext.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)

            // 2. 生成具体的文件对象
            val photoFile: File = File.createTempFile(
                "IMG_${System.currentTimeMillis()}_", // 文件名前缀
                ".jpg",  // 后缀
                storageDir
            )

            // 3. 记录绝对路径，供回调上抛
            currentPhotoPath = photoFile.absolutePath

            // 4. 成功创建后，收起弹窗
            dismissDialog(true)


            // The authority is the package name plus ".fileprovider". It must match the
            // FileProvider declared for the app and cover this folder, or getUriForFile throws
            // IllegalArgumentException.
            val photoURI: Uri = FileProvider.getUriForFile(
                mContext,
                mContext.packageName + FILE_PROVIDER_SUFFIX,
                photoFile
            )

            // 调起系统相机
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            (mContext as Activity).startActivityForResult(takePictureIntent, 10)

        } catch (ex: Exception) {
            // 5. 生成文件或调起相机过程中抛异常时，报错并回调
            Log.e("deep", "启动相机失败: ${ex.message}")
            callback.onError(ex)
        }
    }


    /**
     * Writes to IdeaViewSaveData.layers, not to this dialog's layers, so the change takes effect
     * the next time setSaveData copies them. Entry j enables layer j when its first comma field is
     * exactly "-1": ["-1,-1", "0.4,0.6"] enables layer 0 and disables layer 1. Every field must
     * parse as a float, or toFloat throws NumberFormatException.
     */
    fun setLayersVisibility(layersPosition: Array<String>) {
        var j = 0
        for (i in layersPosition) {
            val list = i.split(",")
            var position = list.map { it.toFloat() }.toFloatArray()
            // 第一个坐标为 "-1" 时启用该图层
            IdeaViewSaveData.layers[j].enable = list[0] == "-1"
            j++
        }

    }


    interface KMeansClusterCallback {
        fun onUpdate(mat: Mat)
        fun onError(exception: Exception)
        fun onComplete(mat: Mat?)
    }

    /**
     * Target of channelsChange: COLOR_HSV produces 3-channel HSV, while COLOR_RGB only drops a
     * fourth channel.
     */
    enum class ColorType {
        COLOR_HSV,
        COLOR_RGB,
    }


    /**
     * Used by the flood-fill schemas. It releases the old Mats before initMat replaces them, then
     * shows the bitmap and hides the pick button. It reads mBinding, so it must run after
     * onCreateView.
     */
    fun initImage(previewBitmap: Bitmap) {
        Log.d("deep", "initImage: ")
        releaseAllMats()
        this.previewBitmap = Bitmap.createBitmap(previewBitmap)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
        initMat()
    }

    /**
     * Frees every preview Mat already created and empties the channel list. The isInitialized
     * checks let it run before initMat ever has, and errors are logged rather than thrown.
     */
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
                previewHSVMatList.clear()
            }
        } catch (e: Exception) {
            Log.e("deep", "releaseAllMats error", e)
        }
    }


    /**
     * Used by the stable-mask schemas. layerPositionPoints is filled before initLayerPosition
     * because switchLayerPosition reads it, and "0.25,0.8" becomes [0.25, 0.8]. A null array
     * leaves the list empty, so the markers keep their layout positions. Both bitmaps are copied
     * as mutable ARGB_8888 before the Mats are built and the first render starts.
     */
    fun initImage(previewBitmap: Bitmap, previewMaskBitmap: Bitmap, layerPositionPoint: Array<String>?) {
        Log.d("deep", "initImage: ")
        layerPositionPoints = mutableListOf()

        layerPositionPoint?.forEach {
            it.split(",").map {
                it.toFloat()
            }.toFloatArray().apply {
                layerPositionPoints.add(this)
            }
        }

        this.previewBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888,true)
        this.previewStableMaskBitmap = previewMaskBitmap.copy(Bitmap.Config.ARGB_8888,true)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
        initLayerPosition()
        initStableSchemaMat()
        refreshStablePreview()
    }

    /**
     * Only swaps the shown bitmap. No Mats or masks are rebuilt, so the tools keep working on
     * whatever data initMat or initStableSchemaMat last built.
     */
    fun setImage(previewBitmap: Bitmap) {
        this.previewBitmap = Bitmap.createBitmap(previewBitmap)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
    }

    /**
     * Scales the image so it covers the content area: one side matches the view and the other is
     * at least as large. With a 1000×1000 area, a 500×250 source has ratios 0.5 > 0.25, so it is
     * scaled by 1000/250 = 4 to 2000×1000, and 4000×2000 is scaled by 0.5 to 2000×1000. When one
     * side exactly equals the view, no branch matches and the source is passed unscaled to
     * Bitmap.createBitmap.
     */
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
            finalBitmap = scaleBitmap(srcBitmap, displayHeight / srcBitmapHeight.toFloat())
        } else if (srcBitmapWidth < displayWidth && (srcBitmapHeight > displayHeight)) {
            finalBitmap = scaleBitmap(srcBitmap, displayWidth / srcBitmapWidth.toFloat())
        } else {
            finalBitmap = Bitmap.createBitmap(srcBitmap)
        }

        return finalBitmap
    }

    /**
     * Scales both sides by the same ratio with filtering off, so pixels are sampled without
     * smoothing; 3000×2000 at 0.5 becomes 1500×1000.
     */
    fun scaleBitmap(srcBitmap: Bitmap, ratio: Float): Bitmap {
        val width = srcBitmap.width
        val height = srcBitmap.height
        Log.d("deep", "scaleBitmap: height:$height, ratio:$ratio")
        Log.d("deep", "scaleBitmap: width:$width, ratio:$ratio")

        val matrix = Matrix()
        matrix.preScale(ratio, ratio)
        return Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, false)
    }

    /**
     * Both Mats start as the RGBA bitmap. channelsChange turns one into 3-channel RGB, used by the
     * flood-fill colour comparisons, and the other into HSV, used for recolouring. The two 16-bit
     * masks take their size from the HSV Mat. Each split channel's bytes go into previewHSVValues,
     * and clones go into cleanPreviewHSVValues so the originals survive later edits.
     */
    fun initMat() {
        previewHSVMat = Mat()
        previewRGBMat = Mat()
        Utils.bitmapToMat(previewBitmap, previewHSVMat)
        Utils.bitmapToMat(previewBitmap, previewRGBMat)
        channelsChange(previewRGBMat, ColorType.COLOR_RGB)
        channelsChange(previewHSVMat, ColorType.COLOR_HSV)
        renderMaskMat =
            OpenCVHelper.createMask(previewHSVMat, CvType.CV_16U)
        previewMaskMat =
            OpenCVHelper.createMask(previewHSVMat, CvType.CV_16U)
        previewHSVMatList = ArrayList()
        previewHSVValues = ArrayList()
        cleanPreviewHSVValues = ArrayList()
        Core.split(previewHSVMat, previewHSVMatList)

        var mat: Mat
        var matData: ByteArray?
        repeat(previewHSVMatList.size) {
            mat = previewHSVMatList.get(it)
            matData = OpenCVHelper.matToByteArray(mat)
            if (matData != null) {
                previewHSVValues.add(matData!!)
                cleanPreviewHSVValues.add(matData!!.clone())
            }
        }
    }

    /**
     * Same conversion for the stable schemas: the photo becomes HSV and the colour mask becomes
     * 3-channel R, G, B. previewRGBMat, the 16-bit masks and the channel lists are left as they
     * were.
     */
    fun initStableSchemaMat() {
        previewHSVMat = Mat()
        previewStableMaskMat = Mat()
        Utils.bitmapToMat(previewBitmap, previewHSVMat)
        Utils.bitmapToMat(previewStableMaskBitmap, previewStableMaskMat)
        channelsChange(previewHSVMat, ColorType.COLOR_HSV)
        channelsChange(previewStableMaskMat, ColorType.COLOR_RGB)
    }


    /**
     * On disconnect the dialog closes and keeps its state. On connect, request 6 goes to the
     * activity, and changeLayerColor dismisses the wait dialog when it runs.
     */
    fun setConnectState(isConnected: Boolean) {
        if (isConnected) {
            WaitDialog.show(mContext, "")
            //wait 9 seconds for timeout
            WaitDialog.dismiss(9000L)
            sendRequest(6)
        } else {
            dismissDialog(true)
        }
    }

    /**
     * After a 500 ms delay on the main thread, it reads color as "r,g,b" decimals: "0,128,255"
     * becomes "#0080ff". It sets that colour on the selected layer and re-renders by schema.
     * refreshPreview gets true, so the current masks are recoloured without redoing the flood
     * fill. With no colour, a non-empty message is shown as a toast instead.
     */
    fun changeLayerColor(color: String?, message: String?) {
        val single = Single.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
        single.bindLifeCycle(this).subscribe { _, _ ->
            Log.d("deep", "changeLayerColor: ")
            WaitDialog.dismiss()
            if (color != null && color.isNotEmpty()) {
                val selectLayer = getSelectLayer()
                if (selectLayer != null) {
                    selectLayer.color = parseColor(color)
                    refreshLayerColor()
                }


                // onDestroy recycles previewBitmap, so a destroyed dialog starts no render here.
                if (this::previewBitmap.isInitialized) {
                    if (previewBitmap.isRecycled) {
                        return@subscribe
                    }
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


    /**
     * Polls every 500 ms until onCreateView has set mBinding, then sends the
     * "ACTION_DIALOG_CREATED" broadcast once. Handler() takes the calling thread's Looper, so this
     * must be called on a thread that has one, such as the main thread.
     */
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


    // 保存调色板数据
    private fun saveData() {
        // Copies the bitmap, the Mats and the HSV channel Mats, so the activity's copies stay
        // valid after onDestroy releases this dialog's own. The byte-array lists and the layers
        // list are new lists that hold the same arrays and Layer objects. Only schema 0 passes the
        // position switch state, and reading it needs the view binding.
        val saveBitmapData = if (::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            Log.d("deep", "saveData: previewBitmap")
            previewBitmap.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            null
        }
        val saveHSVMat = if (::previewHSVMat.isInitialized) {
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
            previewHSVMatList.mapIndexed { index, mat ->
                Log.d("deep","saveData: previewHSVMatList[$index]:$mat")
                mat.clone()
            }
        } else {
            null
        }
        val saveHSVValuesList = if (::previewHSVValues.isInitialized) previewHSVValues.toMutableList() else null
        val saveCleanHSVValuesList =
            if (::cleanPreviewHSVValues.isInitialized) cleanPreviewHSVValues.toMutableList() else null
        val saveLayers = layers.toMutableList()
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

    /**
     * The seek bar is capped at 20. The scroll views and the image all route touches through
     * onTouchEvent, so the active tool decides what a gesture does. The schema decides which
     * panels show, and schema 3 also disables the three tool selectors. The selector setup that
     * follows calls switchLayer and switchTool, which load the seek bar for the restored layer and
     * tool.
     */
    private fun initView() {
        Log.d("deep", "initView: ")
        mBinding.let {
            it.imageButtonBack.setOnClickListener(this)
            it.imageButtonMore.setOnClickListener(this)
            it.imageButtonMatch.setOnClickListener(this)
            it.imageButtonColor.setOnClickListener(this)
            it.imageButtonMeasure.setOnClickListener(this)
            it.imageButtonSelectImage.setOnClickListener(this)
            it.seekBar.setMax(20)
            it.seekBar.setOnSeekBarChangeListener(this)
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
                savePhoto(schemaCode == 0 || schemaCode == 3)
                toggleInternalMenu(false)
            }
        }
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
        // The Runnable runs after layout, when getWidth and getHeight are no longer 0; until then
        // contentWidth and contentHeight keep their defaults of 1000.
        nestedScrollView.post(Runnable {contentWidth = nestedScrollView.getWidth()
        contentHeight = nestedScrollView.getHeight()
        Log.d("deep", "show: nestedScrollView width:" + nestedScrollView.getWidth())
        Log.d("deep", "show: nestedScrollView height:" + nestedScrollView.getHeight())})
        initMoreTitles()
        initLayerSelector()
        initToolSelector()
        initImageView()
        initLayerColor()
    }

    private fun initMoreTitles() {
        moreMenuTitles = if (schemaCode == 0 || schemaCode == 3) {
            mutableListOf(translateBean.saveImage, translateBean.share)
        } else {
            mutableListOf(translateBean.saveImage, translateBean.saveMatch, translateBean.share, translateBean.reset)
        }
    }

    /**
     * Joins the four layer cards into one single-choice group. Its listener selects the layer,
     * syncs the tab and highlights the matching position marker. Cards of disabled layers are made
     * unclickable, the saved or fallback selection is restored, and each marker button selects its
     * layer through the same group.
     */
    private fun initLayerSelector() {
        Log.d("deep", "initLayerSelector: ")
        val group = SelectorGroup()
        setTabLayoutUnClick()
        group.setChoiceMode(SelectorGroup.MODE_SINGLE_CHOICE)
        group.setStateListener(object : SelectorGroup.StateListener{
            override fun onStateChange(
                groupTag: String?,
                selectorTag: String?,
                newState: Boolean
            ) {
                switchLayer(selectorTag!!)
                selectLayerPosition(arrayListOf(mBinding.imageButtonLayerPoint1,mBinding.imageButtonLayerPoint2,
                    mBinding.imageButtonLayerPoint3, mBinding.imageButtonLayerPoint4), getSelectLayerIndex())
            }
        })
        mBinding.layerSelectorOne.setGroup("single", group)
        mBinding.layerSelectorSecond.setGroup("single", group)
        mBinding.layerSelectorThird.setGroup("single", group)
        mBinding.layerSelectorForth.setGroup("single", group)
        var selectedIndex: Int? = getSelectLayerIndex()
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
        // layer. The loop runs downward and overwrites selectedIndex, so for enable = [false, true,
        // true] it sets 2 and then 1, giving 1. Other schemas fall back to layer 0.
        if (selectedIndex == null){
            if (schemaCode == 3) {
                for (i in layers.size -1 downTo 0) {
                    if (layers[i].enable) {
                        selectedIndex = i
                    }
                }
            } else {
                selectedIndex = 0
            }
        }
        
        // selectedIndex can only be null here when schema 3 has no enabled layer; then no card is
        // selected and the tab strip is hidden.
        if (selectedIndex != null){
            when(selectedIndex) {
                0 -> {group.setSelected(true, mBinding.layerSelectorOne)}
                1 -> {group.setSelected(true, mBinding.layerSelectorSecond)}
                2 -> {group.setSelected(true, mBinding.layerSelectorThird)}
                3 -> {group.setSelected(true, mBinding.layerSelectorForth)}
            }
        }else{
            mBinding.tabLayout.setVisibility(View.INVISIBLE)
        }
        
        // Runs switchLayer for whichever card the group now holds, which marks that layer selected
        // and loads its value into the seek bar.
        val preSelector: Selector? = group.getPreSelector("single")
        val selectorTag = preSelector?.selectorTag
        if (selectorTag != null){
            switchLayer(selectorTag)
        }
        

        //position click
        mBinding.imageButtonLayerPoint1.setOnClickListener {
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


    /**
     * Selects the card for the saved toolType, then calls switchTool with that card's tag so the
     * title, scrolling and seek bar match it. Every toolType value maps to one of the three cards,
     * so getPreSelector has a selector to return.
     */
    private fun initToolSelector() {
        Log.d("deep", "initToolSelector: ")
        val selectorGroup = SelectorGroup()
        selectorGroup.setChoiceMode(SelectorGroup.MODE_SINGLE_CHOICE)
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

        val tag = selectorGroup.getPreSelector("single").selectorTag
        switchTool(tag)
    }

    /**
     * Shows a previewBitmap that was set before the view existed, for example by setSaveData; a
     * recycled one is skipped.
     */
    private fun initImageView() {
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

    /**
     * The listener is attached first, and then isShowLayerPosition is applied by a direct call,
     * because setting isChecked to its current value fires no change event.
     */
    private fun initLayerPosition() {
        // 选中
        mBinding.switchLayerPosition.setOnCheckedChangeListener { _, isChecked ->
            switchLayerPosition(isChecked)
        }
        mBinding.switchLayerPosition.apply {
            val isChecked = isShowLayerPosition
            switchLayerPosition(isChecked)
            this.isChecked = isChecked
        }
    }

    /**
     * Assumes the TabLayout's first child is the LinearLayout holding the tab views; the cast
     * throws otherwise. The tabs then only follow switchLayer.
     */
    private fun setTabLayoutUnClick() {
        // 禁止点击，但是不能禁用
        val tabStrip: LinearLayout = mBinding.tabLayout.getChildAt(0) as LinearLayout
        for (i in 0 until tabStrip.childCount) {
            tabStrip.getChildAt(i)?.isClickable = false
        }
    }

    /**
     * Each bias places a marker as a fraction of the space between its constraints, with 0 at the
     * start or top and 1 at the end or bottom. [0.5, 0.25] centres a marker horizontally a quarter
     * of the way down. layerPositionPoints must be initialised before this runs, and turning the
     * switch off only hides the markers.
     */
    private fun switchLayerPosition(on: Boolean) {
        Log.d("deep", "switchLayerPosition: ")
        if (on) {

            mBinding.imageButtonLayerPoint1.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint2.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint3.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint4.visibility = View.VISIBLE


            val constraintSet = ConstraintSet()
            constraintSet.clone(mBinding.constraintLayoutImgContent)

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

            mBinding.imageButtonLayerPoint1.visibility = View.GONE
            mBinding.imageButtonLayerPoint2.visibility = View.GONE
            mBinding.imageButtonLayerPoint3.visibility = View.GONE
            mBinding.imageButtonLayerPoint4.visibility = View.GONE
        }
    }

    /**
     * Tags are compared with string resources, so an unknown tag changes no layer. clickPoint is
     * reset so that the next slider change recolours the new layer without re-running the flood at
     * the point picked for the previous layer. The seek bar then loads the new layer's value.
     */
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
        clickPoint = Point(-1.0, -1.0)
        updateProgress()
    }

    /**
     * The pen and eraser turn off vertical scrolling so drags reach the stroke handlers; the magic
     * tool turns it back on because it only reacts to taps. An unknown tag keeps the current tool
     * but still updates the seek bar.
     */
    private fun switchTool(tag: String) {
        Log.d("deep", "switchTool: $tag")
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
        // With a null index the first marker is highlighted, the same layer that initLayerSelector
        // falls back to outside schema 3.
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


    /**
     * Loads the selected layer's value for the current tool into the seek bar, truncated to Int
     * and clamped to the bar's maximum of 20. When the bar's value changes this way,
     * onProgressChanged runs. With the magic tool, a stored 30 shows as 20, and if that callback
     * fires, the layer is set to 20 and the preview refreshed.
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

    /**
     * Does nothing until translateBean is set; otherwise it opens the menu when hidden and closes
     * it when shown.
     */
    private fun showMoreMenu() {
        if (!::translateBean.isInitialized) return
        if (mBinding.llCustomMenu.visibility == View.VISIBLE) {
            toggleInternalMenu(false)
        } else {
            toggleInternalMenu(true)
        }
    }

    /**
     * post waits for layout so the height is measured; the menu then starts one height below its
     * place and slides up over 300 ms. Hiding slides it down over 250 ms and sets GONE only at the
     * end, so it stays visible while it moves.
     */
    private fun toggleInternalMenu(show: Boolean) {
        val view = mBinding.llCustomMenu
        if (show) {
            view.visibility = View.VISIBLE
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

    /**
     * Does nothing when the activity reports no source size. Otherwise createSrcBitmap builds a
     * full-resolution recoloured bitmap, which is written to the gallery. The wait dialog shows on
     * subscribe and closes on success or error, and a false result shows "Save Failed".
     */
    private fun savePhoto(isStableSchema:Boolean) {
        (mContext as IdeaViewActivity).getSrcBitmapSize()?.also {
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
                .doOnSubscribe { WaitDialog.show(mContext, "") }
                .doAfterTerminate { WaitDialog.dismiss() }
                .async()
                .bindLifeCycle(this)
                .subscribe({
                    val tip = if (it) { translateBean.saveSuccess } else { "Save Failed" }
                    Toast.makeText(requireContext(), tip, Toast.LENGTH_SHORT).show()
                }, { e -> Log.e("deep", "savePhoto error:", e) ; TipDialog.show("Error") })
        }
    }

    /**
     * From Android Q on, the JPEG is inserted at quality 100 through MediaStore into DCIM. It
     * returns true only when the output stream opened and the write finished, and a null URI or
     * stream gives false. Older versions write the file directly under the external storage DCIM
     * folder, which needs write permission on those versions. Exceptions reach the Single as
     * errors.
     */
    private fun savePhotoToPhone(src: Bitmap): Boolean {
        val fileName: String = "/${Util.timestamp2Date()}.jpg"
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
                mContext.contentResolver.openOutputStream(uri)?.use {
                    src.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    it.flush()
                    return true
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val file = File(Environment.getExternalStorageDirectory().toString() + "/DCIM" + fileName)
            FileOutputStream(file).use { fos ->
                src.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
            return true
        }
        return false
    }

    /**
     * Renders the same full-resolution bitmap as savePhoto, writes it through getBitmapUri and
     * offers it through ACTION_SEND in a chooser. An exception thrown inside Single.create reaches
     * the subscriber as an error.
     */
    private fun share(isStableSchema:Boolean) {
        (mContext as IdeaViewActivity).getSrcBitmapSize()?.also {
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
                .doOnSubscribe { WaitDialog.show(mContext, "") }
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

    /**
     * Stores the full source image and a mask as base64 PNG, together with one RGB triple per
     * layer. createStableSchemaMask turns both 16-bit masks into a red, green, blue and white
     * image at the source size. The result is stored under "color_match_data" in the "WeldaNia"
     * preferences, and then request 11 is sent and the dialog closes with its data kept.
     */
    private fun saveColorMatch(){
        Single.create { emitter: SingleEmitter<Boolean> ->
            try {
                val maskColorData = this.getLayersColorArray()

                val matchBaseData = mutableListOf<IntArray>()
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
                FastSharedPreferences.get("WeldaNia")?.edit()?.putSerializable("color_match_data",colorMatch)?.apply()
                emitter.onSuccess(true)
                Log.d("deep", "saveColorMatch: imageData: $imageData")
                Log.d("deep", "saveColorMatch: maskImageData: $maskImageData")
                if (!bitmap.isRecycled) bitmap.recycle()
            }catch (e:Exception){
                emitter.onError(e)
            }
        }.doOnSubscribe {
            WaitDialog.show(mContext, "")
        }.doAfterTerminate {
            WaitDialog.dismiss()
        }.async().bindLifeCycle(this).subscribe({ result, e ->
            result?.apply {  sendRequest(11)
                dismissDialog(true) }
            e?.apply { Log.e("deep", "saveColorMatch: ", e) }
        })

    }

    /**
     * The input is first reduced to at most 2000 px on its longer side. bitmapCompress returns a
     * new bitmap in both branches, so recycling bit leaves the caller's bitmap alive. PNG is
     * lossless, so the quality argument has no effect. Base64.DEFAULT inserts a line break every
     * 76 characters, and the method returns null when compressing or encoding throws.
     */
    private fun bitmapToBase64(bitmap: Bitmap): String? {
        val stream = ByteArrayOutputStream()
        var base64: String? = null
        val bit = bitmapCompress(bitmap)
        Log.d("deep", "bitmapToBase64: bit.width:${bit.width} bit.height:${bit.height}")
        try {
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

    /**
     * 4000×3000 gives ratio 2000/4000 = 0.5 and becomes 2000×1500, while 1500×3000 gives 0.667 and
     * becomes 1000×2000. A square image takes the height branch with the same result. At 2000 px
     * or less, a mutable ARGB_8888 copy is returned.
     */
    private fun  bitmapCompress(srcBit:Bitmap):Bitmap{
        val w = srcBit.width
        val h = srcBit.height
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

        return srcBit.copy(Bitmap.Config.ARGB_8888,true)
    }


    /**
     * Writes a quality-100 JPEG under the external DCIM folder. From Android N on, passing a file
     * URI to another app throws FileUriExposedException, so a FileProvider content URI is used;
     * that provider's paths must cover this folder.
     */
    private fun getBitmapUri(src: Bitmap): Uri {
        val path = "/" + Util.timestamp2Date() + ".jpg"
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val photoFile = File(Environment.getExternalStorageDirectory().toString() + "/DCIM" + path)
            val outputStream = FileOutputStream(photoFile)
            src.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            uri = FileProvider.getUriForFile(
                mContext,
                mContext.packageName + FILE_PROVIDER_SUFFIX,
                photoFile
            )
        } else {
            val photoFile = File(Environment.getExternalStorageDirectory().toString() + "/DCIM" + path)
            val outputStream = FileOutputStream(photoFile)
            src.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            uri = Uri.fromFile(photoFile)
        }
        return uri
    }

    /**
     * 创建结构图的完形蒙版
     */
    private fun createStableSchemaMask(renderMaskMat: Mat, previewMaskMat: Mat, srcSize: Size): Bitmap {
        // Both masks are resized to srcSize plus 2 and cropped by 1 px on every side, so index i
        // in the mask arrays is the same pixel in the output channels. Nearest-neighbour resizing
        // keeps the codes exact instead of blending neighbouring codes. Filled renderMaskMat
        // pixels are written first and filled previewMaskMat pixels after them, so pen strokes win
        // where both exist. A byte of -1 is 255, the same colours that refreshStablePreview and
        // createSrcBitmap decode.
        val resMat = Mat(srcSize, CvType.CV_8UC3)
        val renderMat = renderMaskMat.clone()
        val previewMat = previewMaskMat.clone()

        // 宽高各加 2，按最近邻插值缩放
        Imgproc.resize(renderMat, renderMat, Size(srcSize.width + 2, srcSize.height + 2), 0.0, 0.0, Imgproc.INTER_NEAREST)
        Imgproc.resize(previewMat, previewMat, Size(srcSize.width + 2, srcSize.height + 2), 0.0, 0.0, Imgproc.INTER_NEAREST)

        // 将每个通道分别设置到不同颜色数组中
        val resChannels: MutableList<Mat> = ArrayList()
        Core.split(resMat, resChannels)
        val redChannelArr = OpenCVHelper.matToByteArray(resChannels[0])
        val greenChannelArr = OpenCVHelper.matToByteArray(resChannels[1])
        val blueChannelArr = OpenCVHelper.matToByteArray(resChannels[2])

        // 去掉四周 1 像素的边后取像素
        val copyRenderMat = Mat(renderMat, Rect(Point(1.0, 1.0), Point(renderMat.width() - 1.0, renderMat.height() - 1.0)))
        val copyPreviewMat = Mat(previewMat, Rect(Point(1.0, 1.0), Point(previewMat.width() - 1.0, previewMat.height() - 1.0)))
        val renderPixelArr = OpenCVHelper.matToShortArray(copyRenderMat)
        val previewPixelArr = OpenCVHelper.matToShortArray(copyPreviewMat)
        // 渲染处理蒙版
        if (renderPixelArr != null && redChannelArr != null && greenChannelArr != null && blueChannelArr != null) {
            for (i in renderPixelArr.indices) {
                val pixel = renderPixelArr[i]
                if (judgeIsFill(pixel)) {
                    val firstLayerIndex = calcFirstLayerIndex(pixel)
                    when (firstLayerIndex) {
                        FIRST_LAYER -> { // 红
                            redChannelArr[i] = -1
                            greenChannelArr[i] = 0
                            blueChannelArr[i] = 0
                        }
                        SECOND_LAYER -> { // 绿
                            redChannelArr[i] = 0
                            greenChannelArr[i] = -1
                            blueChannelArr[i] = 0
                        }
                        THIRD_LAYER -> { // 蓝
                            redChannelArr[i] = 0
                            greenChannelArr[i] = 0
                            blueChannelArr[i] = -1
                        }
                        FORTH_LAYER -> { // 白
                            redChannelArr[i] = -1
                            greenChannelArr[i] = -1
                            blueChannelArr[i] = -1
                        }
                    }
                }
            }
        }
        // 预览处理蒙版
        if (previewPixelArr != null && redChannelArr != null && greenChannelArr != null && blueChannelArr != null) {
            for (i in previewPixelArr.indices) {
                val pixel = previewPixelArr[i]
                if (judgeIsFill(pixel)) {
                    val firstLayerIndex = calcFirstLayerIndex(pixel)
                    when (firstLayerIndex) {
                        FIRST_LAYER -> { // 红
                            redChannelArr[i] = -1
                            greenChannelArr[i] = 0
                            blueChannelArr[i] = 0
                        }
                        SECOND_LAYER -> { // 绿
                            redChannelArr[i] = 0
                            greenChannelArr[i] = -1
                            blueChannelArr[i] = 0
                        }
                        THIRD_LAYER -> { // 蓝
                            redChannelArr[i] = 0
                            greenChannelArr[i] = 0
                            blueChannelArr[i] = -1
                        }
                        FORTH_LAYER -> { // 白
                            redChannelArr[i] = -1
                            greenChannelArr[i] = -1
                            blueChannelArr[i] = -1
                        }
                    }
                }
            }
        }

        resChannels[0].put(0, 0, redChannelArr)
        resChannels[1].put(0, 0, greenChannelArr)
        resChannels[2].put(0, 0, blueChannelArr)

        // 合并成目标图像
        Core.merge(resChannels, resMat)

        val resultBitmap = Bitmap.createBitmap(resMat.width(), resMat.height(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(resMat, resultBitmap)

        resMat.release()
        renderMat.release()
        previewMat.release()
        resChannels.forEach { it.release() }

        return resultBitmap
    }

    /**
     * Alpha is ignored, so 0xFF336699 gives [51, 102, 153].
     */
    private fun colorToRGB(color: Int): IntArray {
        val rgb = IntArray(3)
        val r = (color and 0XFF0000) ushr 16
        val g = (color and 0XFF00) ushr 8
        val b = color and 0XFF
        rgb[0] = r
        rgb[1] = g
        rgb[2] = b
        Log.d("deep", "colorToRGB: r:$r g:$g b:$b")
        return rgb
    }

    //---------------------- 基于每个颜色工具的事件处理函数 -------------------
    private fun onTouchEvent(view: View, event: MotionEvent): Boolean {
        // The returned Boolean tells the view whether the event was consumed; a true result stops
        // the scroll view from handling it itself.
        return when (toolType) {
            ToolType.TYPE_PEN -> {
                onPenTouchEvent(view, event)
            }
            ToolType.TYPE_MAGIC -> {
                onMagicTouchEvent(view, event)
            }
            ToolType.TYPE_CLEAR -> {
                onClearTouchEvent(view, event)
            }
            else -> {
                false
            }
        }
    }

    /**
     * Only horizontalScrollView events act. A tap, meaning a move of under 20 px on both axes,
     * fills at the touch point plus that view's scroll offsets: a tap at (120, 40) with scrollX
     * 300 fills at (420, 40). The method always returns false, so the scroll views still handle
     * drags normally.
     */
    private fun onMagicTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        hX = event.x
                        hY = event.y
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_DOWN x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // 移动中
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // 抬起时位移小于 20 判定为点击
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_UP x:${event.x},y:${event.y}")
                        val dX = abs(hX - event.x)
                        val dY = abs(hY - event.y)
                        if (dX < 20f && dY < 20f) {
                            Log.d(
                                "deep",
                                "onMagicTouchEvent: horizontalScrollView click x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                            fillColor(
                                (event.x + mBinding.horizontalScrollView.scrollX).toDouble(),
                                (event.y + mBinding.horizontalScrollView.scrollY).toDouble()
                            )
                        } else {
                            Log.d(
                                "deep",
                                "onMagicTouchEvent: horizontalScrollView move x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                        }
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_UP x:${event.x},y:${event.y}")
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_UP x:${event.x},y:${event.y}")
                    }
                }
            }
        }

        return false
    }

    /**
     * Returning true on ACTION_DOWN over horizontalScrollView claims the gesture, so its moves
     * draw instead of scrolling. Each move draws at x plus both scroll views' horizontal offsets,
     * with y taken as is. DOWN and UP reset lastDrawPoint so separate strokes are not joined; the
     * tap check on UP only logs.
     */
    private fun onPenTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onPenTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        hX = event.x
                        hY = event.y
                        resetPoint()
                        return true
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        resetPoint()
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_DOWN x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        draw((event.x + mBinding.horizontalScrollView.scrollX + mBinding.nestedScrollView.scrollX).toDouble(), event.y.toDouble())
                        return true
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onPenTouchEvent: horizontalScrollView ACTION_UP x:${event.x},y:${event.y}")
                        val dX = abs(hX - event.x)
                        val dY = abs(hY - event.y)
                        if (dX < 20f && dY < 20f) {
                            Log.d(
                                "deep",
                                "onPenTouchEvent: horizontalScrollView click x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                        } else {
                            Log.d(
                                "deep",
                                "onPenTouchEvent: horizontalScrollView move x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                        }
                        resetPoint()
                        return true
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_UP x:${event.x},y:${event.y}")
                        resetPoint()
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_UP x:${event.x},y:${event.y}")
                    }
                }
            }
        }

        return false
    }

    /**
     * Same pattern as the pen, but moves call clear, and hX and hY are not recorded.
     */
    private fun onClearTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_DOWN")
                        resetPoint()
                        return true
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_DOWN")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_MOVE")
                        clear((event.x + mBinding.horizontalScrollView.scrollX + mBinding.nestedScrollView.scrollX).toDouble(), event.y.toDouble())
                        return true
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_MOVE")
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_UP")
                        resetPoint()
                        return true
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_UP")
                    }
                }
            }
        }
        return false
    }


    /**
     * Leaves exactly one layer selected; layers holds four entries, so any layerId outside 0..3
     * throws IndexOutOfBoundsException.
     */
    private fun selectLayer(layerId: Int) {
        layers.forEach {
            it.selected = false
        }
        layers[layerId].selected = true
    }

    /**
     * Colours are assigned in order from layer 0. Passing fewer than four leaves the rest
     * unchanged, and passing more than four throws.
     */
    private fun setLayerColor(vararg colors: String) {
        colors.forEachIndexed { i, color ->
            layers[i].color = color
        }
        refreshLayerColor()
    }


    /**
     * Enabled layers show their own colour on the card, and disabled ones show "#000000" whatever
     * colour they store.
     */
    private fun refreshLayerColor() {
        layers.forEachIndexed { index, layer ->
            Log.d(TAG, "refreshLayerColor: ${layer.enable}")
            when (index) {
                0 -> {
                    if (layer.enable) {
                        mBinding.layerSelectorOne.setCardBackgroundColor(layer.color)
                    }else{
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

    /**
     * Returns the first selected layer, or null when none is. fillColor treats null as an error,
     * while draw and clear fall back to defaults.
     */
    private fun getSelectLayer(): Layer? {
        layers.forEach { layer ->
            if (layer.selected) return layer
        }
        return null
    }

    private fun getSelectLayerIndex(): Int? {
        layers.forEachIndexed { index, layer ->
            if (layer.selected) return index
        }
        return null
    }

    /**
     * Index i holds layer i's colour as an ARGB int, matching the layer number in the mask codes.
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    private fun getLayersColor(): IntArray {
        val colorArray = IntArray(layers.size)
        layers.forEachIndexed { index, layer ->
            colorArray[index] = Color.parseColor(layer.color)
        }
        return colorArray
    }

    /**
     * One [r, g, b] triple per layer, so "#ff0800" gives [255, 8, 0].
     */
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
            val bitmap = (drawable as BitmapDrawable).bitmap
            // 安全释放：不为空、未被回收再执行
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * 释放多个 Mat 对象内存
     */
    private fun releaseMat() {
        // Unlike releaseAllMats, this leaves the channel list's entries in place and has no
        // try/catch; onDestroy calls it.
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
            // bitmapToMat yields RGBA, and COLOR_BGRA2BGR only drops the fourth channel, keeping
            // the first three in order. The RGB2HSV step therefore reads them correctly. For HSV,
            // a channel count other than 3 or 4 leaves tempMat empty and mat unchanged. The result
            // is copied back so the caller's Mat object keeps the data.
            val currentChannels = mat.channels()
            when (colorType) {
                ColorType.COLOR_HSV -> {
                    // 转为 HSV 必须处理好 Alpha 通道
                    if (currentChannels == 3) {
                        Imgproc.cvtColor(mat, tempMat, Imgproc.COLOR_RGB2HSV)
                    } else if (currentChannels == 4) {
                        // 先转3通道，再转 HSV
                        val bgrMat = Mat()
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

    /**
     * Works on clones on a computation thread and ignores taps while another job is busy. The
     * flood runs on the RGB clone from the tap with the tolerance on each channel. Without
     * FLOODFILL_FIXED_RANGE each pixel is compared with its neighbour, so the region can drift
     * gradually. Reached pixels get calcMaskFillValue(layer, pointIndex + 1) in renderMaskMat:
     * layer 1 with pointIndex 4 stores 2 | (5 << 3) = 42. All layers are then applied to the HSV
     * clone.
     */
    @SuppressLint("CheckResult")
    private fun fillColor(rawX: Double, rawY: Double) {
        // 核心：防重复、资源有效性校验
        if (isProcessing || previewHSVMat.empty()) return

        // 上锁 + 释放旧请求
        isProcessing = true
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
                val colorTolerance = selectedLayer.colorDiffValue.toDouble()
                // 确保 copyRGB 是 3 通道格式
                if (copyRGB.channels() == 4) {
                    val bgr3Channels = Mat()
                    Imgproc.cvtColor(copyRGB, bgr3Channels, Imgproc.COLOR_BGRA2BGR)
                    bgr3Channels.copyTo(copyRGB) // 现在 copyRGB 是 3 通道
                    bgr3Channels.release()
                }
                // 4. 创建 Flood Fill 蒙版
                floodFillMask = OpenCVHelper.createMask(copyHSV)
                val layersHSV = OpenCVHelper.colorToHsv(getLayersColor())
                // 5. 安全校验：点击坐标必须在 Preview 尺寸范围内
                clickPoint = Point(rawX, rawY)
                // A tap outside the image throws here and ends as an error, so renderMaskMat is
                // left untouched and no render happens.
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
                // The flood mask and renderMaskMat are read with the same index, so the two must
                // have the same width and height.
                val shortData = OpenCVHelper.matToShortArray(renderMaskMat)
                if (byteData != null && shortData != null) {
                    for (index in byteData.indices) {
                        if (byteData[index] == 50.toByte()){
                            val value:Short = calcMaskFillValue(selectedLayerIndex,pointIndex + 1)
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

                // fillColorToPreviewMat crops a 1 px border from renderMaskMat, which is 2 px
                // larger as floodFill masks must be. It then applies every layer's codes, not just
                // the new region, to the unrecoloured clone.
                fillColorToPreviewMat(renderMaskMat, copyHSV, layersHSV)
                if (copyHSV.channels() != 3) {
                    Log.e(TAG, "copyHSV channels is not 3, skip cvtColor. Channels: ${copyHSV.channels()}")
                } else {
                    Imgproc.cvtColor(copyHSV, copyHSV, Imgproc.COLOR_HSV2RGB)
                }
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
                    // pointIndex advances only after a successful render, on the main thread, so
                    // the next tap writes a new type.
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
        // Null, empty and non-4-channel Mats are left as they are.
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
        // Uses pointIndex itself as the type, as refreshPreview does, rather than the pointIndex +
        // 1 that fillColor writes.
        for (index in bytes.indices){
            if (bytes[index] == 50.toByte()){
                val value:Short = calcMaskFillValue(layerIndex,pointIndex)
                shorts[index] = value
            }
        }
        // 写回 Mat
        renderMaskMat.put(0, 0, shorts)
    }


    /**
     * 刷新预览图
     */
    private fun refreshPreview(isSelectionCalculated: Boolean){
        // Re-renders from the unrecoloured HSV Mat. When a point was tapped and
        // isSelectionCalculated is false, the flood is redone with the current tolerance.
        // renderMaskMat is then rebuilt: pixels inside the new region get calcMaskFillValue(layer,
        // pointIndex), and every other pixel is copied from previewMaskMat. A fill made at
        // pointIndex 3 stores type 4 and moves pointIndex to 4, so a slider refresh writes type 4
        // again, the same code.
        if(isRefreshing) return
        if(previewHSVMat.empty()) return

        isRefreshing = true

        Single.create { emitter: SingleEmitter<Bitmap> ->
            val resMatList: MutableList<Mat> = mutableListOf()

            try {
                val rgbArray = getLayersColor()
                val hsvList = OpenCVHelper.colorToHsv(rgbArray)

                val previewResMat = previewHSVMat.clone()
                resMatList.add(previewResMat)

                //如果选中了预览图的某个点，刷新点的区域
                if(clickPoint.x >= 0 && clickPoint.y >= 0 && !isSelectionCalculated){
                    val layerIndex = getSelectLayerIndex() ?: throw Exception("Index null")
                    val selectLayer = getSelectLayer() ?: throw Exception("Layer null")

                    val previewRGBMat = previewRGBMat.clone()
                    resMatList.add(previewRGBMat)

                    ensure3Channels(previewRGBMat)
                    ensure3Channels(previewResMat)

                    val maskMat = OpenCVHelper.createMask(previewResMat)
                    resMatList.add(maskMat)
                    val colorTolerance = selectLayer.colorDiffValue.toDouble()

                    // 8 连通，只写入掩码，掩码填充值为 50
                    Imgproc.floodFill(
                        previewRGBMat, maskMat,
                        Point(clickPoint.x, clickPoint.y),
                        Scalar(0.0),
                        Rect(),
                        Scalar(colorTolerance, colorTolerance, colorTolerance),
                        Scalar(colorTolerance, colorTolerance, colorTolerance),
                        8 or (50 shl 8) or Imgproc.FLOODFILL_MASK_ONLY
                    )

                    val floodMaskValues = OpenCVHelper.matToByteArray(maskMat)
                    val renderMaskValues = OpenCVHelper.matToShortArray(renderMaskMat)
                    val previewMaskValues = OpenCVHelper.matToShortArray(previewMaskMat)
                    //填充渲染图块
                    if(floodMaskValues != null && renderMaskValues != null && previewMaskValues != null){
                        floodMaskValues.indices.forEach {
                            if(floodMaskValues[it] == 50.toByte()){
                                renderMaskValues[it] = calcMaskFillValue(layerIndex, pointIndex).toShort()
                            }else{
                                // Only the pen and eraser write previewMaskMat, so after this loop
                                // renderMaskMat holds the pen strokes plus this one flood region.
                                renderMaskValues[it] = previewMaskValues[it]
                            }
                        }
                        renderMaskMat.put(0, 0, renderMaskValues)
                    }
                    fillColorToPreviewMat(renderMaskMat,previewResMat,hsvList)
                }else{
                    fillColorToPreviewMat(renderMaskMat,previewResMat,hsvList)
                    ensure3Channels(previewResMat)
                }

                // HSV2RGB expects 3 channels, which fillColorToPreviewMat has already required by
                // throwing otherwise.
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
     * Starts from the unrecoloured previewHSVMat, so colour changes do not stack. A mask byte of
     * -1 or lower is 128 or more unsigned. Exactly one set channel among R, G and B picks layer 0,
     * 1 or 2, and all three set picks layer 3. Other mixes, such as yellow or black, leave the
     * pixel as it is. The mask and the preview share pixel indexes, so they must be the same size.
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

                if (rgbChannels.size < 3 || hMatList.size < 3) {
                    throw Exception("Mat channels mismatch: mask=${rgbChannels.size}, hsv=${hMatList.size}")
                }

                val maskR = OpenCVHelper.matToByteArray(rgbChannels[0]) ?: throw Exception("maskR null")
                val maskG = OpenCVHelper.matToByteArray(rgbChannels[1]) ?: throw Exception("maskG null")
                val maskB = OpenCVHelper.matToByteArray(rgbChannels[2]) ?: throw Exception("maskB null")
                val hValues = OpenCVHelper.matToByteArray(hMatList[0]) ?: throw Exception("hValues null")
                val sValues = OpenCVHelper.matToByteArray(hMatList[1]) ?: throw Exception("sValues null")
                val vValues = OpenCVHelper.matToByteArray(hMatList[2]) ?: throw Exception("vValues null")

                for (i in maskR.indices) {
                    val r = maskR[i]
                    val g = maskG[i]
                    val b = maskB[i]

                    when {
                        // A mask pixel of (200, 30, 30) reads as bytes (-56, 30, 30), so it takes
                        // this branch and gets layer 0's colour.
                        r <= -1 && g > -1 && b > -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[0], i)
                        r > -1 && g <= -1 && b > -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[1], i)
                        r > -1 && g > -1 && b <= -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[2], i)
                        r <= -1 && g <= -1 && b <= -1 -> OpenCVHelper.applyColor(hValues, sValues, vValues, hsvList[3], i)
                    }
                }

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
        // Renders at the source resolution with the same per-layer HSV colours as the preview. The
        // stable branch resizes only the mask to size, so its indexes match only when size equals
        // the source bitmap's own size. The other branch resizes the photo to size and the 16-bit
        // mask to size plus 2, and fillColorToPreviewMat strips that border. The result is null
        // when there is no source or any step throws.
        val srcBitmap = (mContext as IdeaViewActivity).getSrcBitmap() ?: return null

        val resMatList = mutableListOf<Mat>()
        val maskChannels = mutableListOf<Mat>()
        val hsvChannels = mutableListOf<Mat>()

        try {
            val rgbArray = getLayersColor()
            val hsvList = OpenCVHelper.colorToHsv(rgbArray)

            var srcMat: Mat
            Mat().let {
                srcMat = it
                resMatList.add(it)
                Utils.bitmapToMat(srcBitmap,it)
            }

            if(srcMat.channels() == 4){
                val temp = Mat()
                Imgproc.cvtColor(srcMat, temp, Imgproc.COLOR_RGBA2RGB)
                temp.copyTo(srcMat)
                temp.release() // 记得释放临时的
            }

            if(isStableSchema){
                Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_RGB2HSV)
                var maskMat: Mat
                previewStableMaskMat.clone().let{
                    maskMat = it
                    resMatList.add(it)
                }

                // Nearest-neighbour resizing keeps mask pixels at their pure values, so no blended
                // colours appear that would match no layer.
                Imgproc.resize(maskMat, maskMat, size, 0.0, 0.0, Imgproc.INTER_NEAREST)

                Core.split(maskMat, maskChannels)
                Core.split(srcMat, hsvChannels)

                if (maskChannels.size < 3 || hsvChannels.size < 3) throw Exception("Split failed")

                val maskR = OpenCVHelper.matToByteArray(maskChannels[0]) ?: throw Exception("Mask R null")
                val maskG = OpenCVHelper.matToByteArray(maskChannels[1]) ?: throw Exception("Mask G null")
                val maskB = OpenCVHelper.matToByteArray(maskChannels[2]) ?: throw Exception("Mask B null")
                val hValues = OpenCVHelper.matToByteArray(hsvChannels[0]) ?: throw Exception("HSV H null")
                val sValues = OpenCVHelper.matToByteArray(hsvChannels[1]) ?: throw Exception("HSV S null")
                val vValues = OpenCVHelper.matToByteArray(hsvChannels[2]) ?: throw Exception("HSV V null")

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
                hsvChannels[0].put(0, 0, hValues)
                hsvChannels[1].put(0, 0, sValues)
                hsvChannels[2].put(0, 0, vValues)

                Core.merge(hsvChannels, srcMat)
            }
            else{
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
            maskChannels.forEach {
                it.release()
            }
            hsvChannels.forEach {
                it.release()
            }
            // This runs on success too: only the copy from getSrcBitmap is recycled, so the
            // activity's source bitmap can be converted again.
            if (!srcBitmap.isRecycled) {
                srcBitmap.recycle()
            }
        }
    }


    /**
     * 绘制方法
     */
    private fun draw(x: Double, y: Double) {
        // 防止重复处理
        if (isProcessing || previewHSVMat.empty()) return

        // Each stroke point stamps circles along the line from lastDrawPoint. The stamps write
        // code type 2 for the selected layer into both masks and apply that layer's colour into
        // previewHSVValues. The merged result is then converted to RGB. With no selected layer,
        // layer 0 and a width of 10 are used.
        isProcessing = true

        // 取消之前的处理
        drawDisposable?.dispose()

        // 在后台线程中进行处理
        val processingSingle = Single.create { emitter: SingleEmitter<Bitmap> ->
            var currentHSV: Mat? = null
            try {
                currentHSV = previewHSVMat.clone()

                // 读取当前图层参数
                val layerIndex = getSelectLayerIndex() ?: 0
                val drawWidth = getSelectLayer()?.drawWidthValue?.toInt() ?: 10
                val hsvColors = OpenCVHelper.colorToHsv(getLayersColor())

                // 计算上一个点到当前点连线上的点
                val linePoints = if (lastDrawPoint.x > 0 && lastDrawPoint.y > 0) {
                    // A lastDrawPoint of (-1, -1) makes the line a single point, and an x or y of
                    // exactly 0 is also treated as having no previous point.
                    OpenCVHelper.calcInLinePoint(
                        lastDrawPoint.x.toInt(), lastDrawPoint.y.toInt(), x.toInt(), y.toInt()
                    )
                } else {
                    OpenCVHelper.calcInLinePoint(x.toInt(), y.toInt(), x.toInt(), y.toInt())
                }

                saveDrawCirclePointToMask(
                    previewMask = previewMaskMat,
                    renderMask = renderMaskMat,
                    previewMat = currentHSV,
                    pointList = linePoints,
                    color = hsvColors,
                    previewHSVMatList = previewHSVMatList,
                    previewHSVValues = previewHSVValues,
                    radius = drawWidth,
                    layerIndex = layerIndex,
                    pointIndex = pointIndex,
                    save = true
                )

                // This is set on the worker thread after stamping, so the next accepted move draws
                // a line that bridges any moves dropped while this job ran.
                lastDrawPoint = Point(x, y)


                // 如果 currentHSV通道为4，则需要转换为 3
                if (currentHSV.channels() == 4) {
                    val rgbMat = Mat()
                    Imgproc.cvtColor(currentHSV, rgbMat, Imgproc.COLOR_RGBA2RGB)
                    rgbMat.copyTo(currentHSV)
                    rgbMat.release()
                }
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
        // Same as draw with save set to false. The pixels' codes in both masks become 0, so they
        // count as unfilled everywhere, and clearColor is given the clean arrays for those pixels.
        // The eraser width defaults to 10.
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
                val clearWidth = getSelectLayer()?.clearWidthValue?.toInt() ?: 10  // 使用擦除宽度
                val hsvColors = OpenCVHelper.colorToHsv(getLayersColor())

                // 计算上一个点到当前点连线上的点
                val linePoints = if (lastDrawPoint.x > 0 && lastDrawPoint.y > 0) {
                    OpenCVHelper.calcInLinePoint(
                        lastDrawPoint.x.toInt(), lastDrawPoint.y.toInt(),
                        x.toInt(), y.toInt()
                    )
                } else {
                    OpenCVHelper.calcInLinePoint(x.toInt(), y.toInt(), x.toInt(), y.toInt())
                }

                saveDrawCirclePointToMask(
                    previewMask = previewMaskMat,
                    renderMask = renderMaskMat,
                    previewMat = currentHSV,
                    pointList = linePoints,
                    color = hsvColors,
                    previewHSVMatList = previewHSVMatList,
                    previewHSVValues = previewHSVValues,
                    radius = clearWidth,
                    layerIndex = layerIndex,
                    pointIndex = pointIndex,
                    save = false
                )

                lastDrawPoint = Point(x, y)

                // 如果 currentHSV通道为4，则需要转换为 3
                if (currentHSV.channels() == 4) {
                    val rgbMat = Mat()
                    Imgproc.cvtColor(currentHSV, rgbMat, Imgproc.COLOR_RGBA2RGB)
                    rgbMat.copyTo(currentHSV)
                    rgbMat.release()
                }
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


    /**
     * renderMask must be 2 px wider and taller than previewMat, since its 1 px border is cropped
     * before indexing. Code 42 has 42 & 7 = 2, so it is layer 1, and 42 >> 3 = 5, so it is filled
     * and gets hsvList[1]. Codes whose low bits are 0 or 5 to 7, or whose type is 0, leave the
     * pixel unchanged. The split list and arrays are stored in previewHSVMatList and
     * previewHSVValues, so later strokes build on this render.
     */
    private fun fillColorToPreviewMat(renderMask: Mat, previewMat: Mat, hsvList: List<IntArray>) {
        val previewHSVMatList = arrayListOf<Mat>()
        Core.split(previewMat, previewHSVMatList)
        if (previewHSVMatList.size != 3) {
            throw Exception("fillColorToPreviewMat previewHSVMatList.size != 3")
        }
        val previewCopyHData = OpenCVHelper.matToByteArray(previewHSVMatList[0])
        val previewCopySData = OpenCVHelper.matToByteArray(previewHSVMatList[1])
        val previewCopyVData = OpenCVHelper.matToByteArray(previewHSVMatList[2])
        val inputRenderMask = Mat(renderMask, Rect(Point(1.0, 1.0), Point((renderMask.width() - 1).toDouble(), (renderMask.height() - 1).toDouble())))
        val renderMaskData = OpenCVHelper.matToShortArray(inputRenderMask)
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
    private fun saveDrawCirclePointToMask(previewMask: Mat, renderMask: Mat, previewMat: Mat, pointList: List<IntArray>, color: List<IntArray>, previewHSVMatList: List<Mat>, previewHSVValues: MutableList<ByteArray>, radius: Int, layerIndex: Int, pointIndex: Int, save: Boolean) {
        // calcCircle returns mask indexes, and maskIndexToPreviewIndex maps each to a preview
        // index; a negative result means the point falls outside the preview and is skipped.
        val renderData = OpenCVHelper.matToShortArray(renderMask)
        val previewData = OpenCVHelper.matToShortArray(previewMask)
        // Only every n-th line point is stamped, with n = (radius × 0.5 + 1) truncated: a radius
        // of 10 stamps every 6th point, a radius of 3 every 2nd, and a radius of 0 every point.
        for (i in 0 until pointList.size step (radius * 0.5 + 1).toInt()) {//下采样
            val circle = OpenCVHelper.calcCircle( pointList[i][0], pointList[i][1], radius, true, renderMask)
            if (renderData != null && previewData != null) {
                // The pen writes code type 2: layer 1 gives 2 | (2 << 3) = 18. That code decodes
                // back to layer 1 and counts as filled, so color[layerIndex] is applied at each
                // stamped pixel.
                if (save) {
                    for (value in circle) {
                        previewData[value] = calcMaskFillValue(layerIndex, 2)
                        renderData[value] = calcMaskFillValue(layerIndex, 2)
                        val previewIndex = OpenCVHelper.maskIndexToPreviewIndex(value, renderMask, previewMat)
                        if (previewIndex >= 0) {
                            when (calcFirstLayerIndex(previewData[value])) {
                                0 -> {
                                    if ((judgeIsFill(previewData[value]))) {
                                        OpenCVHelper.applyColor(previewHSVValues, cleanPreviewHSVValues[0], cleanPreviewHSVValues[1], cleanPreviewHSVValues[2], color[0], previewIndex)
                                    }
                                }
                                1 -> {
                                    if ((judgeIsFill(previewData[value]))) {
                                        OpenCVHelper.applyColor(previewHSVValues, cleanPreviewHSVValues[0], cleanPreviewHSVValues[1], cleanPreviewHSVValues[2], color[1], previewIndex)
                                    }
                                }
                                2 -> {
                                    if ((judgeIsFill(previewData[value]))) {
                                        OpenCVHelper.applyColor(previewHSVValues, cleanPreviewHSVValues[0], cleanPreviewHSVValues[1], cleanPreviewHSVValues[2], color[2], previewIndex)
                                    }
                                }
                                3 -> {
                                    if ((judgeIsFill(previewData[value]))) {
                                        OpenCVHelper.applyColor(previewHSVValues, cleanPreviewHSVValues[0], cleanPreviewHSVValues[1], cleanPreviewHSVValues[2], color[3], previewIndex)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (value in circle) {
                        previewData[value] = 0
                        renderData[value] = 0
                        val previewIndex = OpenCVHelper.maskIndexToPreviewIndex(value, renderMask, previewMat)
                        if (previewIndex >= 0) OpenCVHelper.clearColor(previewHSVValues, cleanPreviewHSVValues[0], cleanPreviewHSVValues[1], cleanPreviewHSVValues[2], previewIndex)
                    }
                }
            }
        }
        // Written back into the fields rather than into the renderMask and previewMask parameters,
        // which both callers pass as those same fields.
        this.renderMaskMat.put(0, 0, renderData)
        this.previewMaskMat.put(0, 0, previewData)
        //更新预览图只需更新这一部分，无需更新掩码了
        previewHSVMatList[0].put(0, 0, previewHSVValues[0])
        previewHSVMatList[1].put(0, 0, previewHSVValues[1])
        previewHSVMatList[2].put(0, 0, previewHSVValues[2])
        Core.merge(previewHSVMatList, previewMat)
    }

    private fun resetPoint() {
        lastDrawPoint = Point(-1.0, -1.0)
    }

    /**
     * Every request reports RESULT_OK, so only the code tells requests apart: 5 comes from
     * Measure, 6 on connect, 7 from Match with the colour, 8 from Color and 11 after the colour
     * match is stored.
     */
    private fun sendRequest(code: Int, intent: Intent = Intent()) {
        (mContext as IdeaViewActivity).bridge.onActivityResult(code, Activity.RESULT_OK, intent)
    }

    /**
     * Turns "r,g,b" decimals into "#rrggbb", padding single hex digits: "255,8,0" becomes "ff",
     * "8" and "0", then "#ff0800". Fewer than three fields or a non-number throws.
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

    /**
     * Alpha is ignored, so "#80ff0800" also gives [255, 8, 0].
     */
    private fun toColorValues(color: String): IntArray {
        val colorValues = intArrayOf((Color.parseColor(color) and 0x00ff0000) shr 16, (Color.parseColor(color) and 0x0000ff00) shr 8, (Color.parseColor(color) and 0x000000ff))
        Log.d("deep", "toColorValues: " + colorValues.contentToString())
        return colorValues

    }

    /**
     * mContext is private and lateinit, so the dialog must be made through this Builder.
     * setTranslateBean must be called here or on the dialog before its view is created.
     */
    class Builder(context: AppCompatActivity) {
        val dialog = IdeaViewDialog()

        init {
            dialog.mContext = context
        }

        fun setTranslateBean(translateBean: TranslateBean) {
            dialog.translateBean = translateBean
        }

        fun build(): IdeaViewDialog {
            return dialog
        }
    }


    /**
     * The low three bits minus 1: code 18 gives 2 − 1 = 1. Code 0 gives -1, which matches no layer
     * branch, so the pixel is left alone.
     */
    private fun calcFirstLayerIndex(value: Short): Int{
        return ((value.toInt() and 7)).toShort() - 1   ////不要随便改case值，这个值与颜色画布颜色取法有关
    }

    /**
     * Bits 0 to 2 hold layer + 1 and the higher bits hold the type: layer 3 with type 2 gives 4 |
     * 16 = 20. A layer outside 0..3 yields 0, an unfilled code. For the result to stay positive in
     * a Short, the type must be below 4096.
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
     * True when the type bits are positive. Code 3 (layer 2, type 0) gives 3 >> 3 = 0, which
     * counts as not filled.
     */
    private fun judgeIsFill(b: Short): Boolean {
        return b.toInt() shr 3 > 0
    }


    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    companion object {
        /**
         * Each of these four helpers selects its card in the given group; the view argument is not
         * read.
         */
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

        private const val FILE_PROVIDER_SUFFIX = ".fileprovider"

        /**
         * These are the values calcFirstLayerIndex returns for layer codes 1 to 4, which
         * createStableSchemaMask maps to red, green, blue and white.
         */
        private const val FIRST_LAYER = 0 // 第一图层
        private const val SECOND_LAYER = 1 // 第二图层
        private const val THIRD_LAYER = 2 // 第三图层
        private const val FORTH_LAYER = 3 // 第四图层
    }

}
