package com.garledor.weldania

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import com.weldania.plugins.cm.data.TranslateBean
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import io.reactivex.disposables.Disposable
import java.io.File
import org.opencv.core.Mat
import org.opencv.core.Point

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    DialogInterface.OnKeyListener {
    private lateinit var cleanPreviewHSVValues: MutableList<ByteArray>
    private lateinit var mContext: AppCompatActivity
    private lateinit var previewHSVMat: Mat
    private lateinit var previewRGBMat: Mat
    private lateinit var renderMaskMat: Mat
    private var previewStableMaskMat: Mat? = null
    private var previewStableMaskBitmap: Bitmap? = null
    private lateinit var previewBitmap: Bitmap
    private lateinit var previewHSVValues: MutableList<ByteArray>
    private lateinit var previewHSVMatList: MutableList<Mat>
    private lateinit var previewMaskMat: Mat
    private var schemaCode: Int = -1
    private var contentWidth = 1000
    private var contentHeight = 1000
    private var hX = 0F
    private var hY = 0F
    private var lastBit: Bitmap? = null
    private var toolType: ToolType =
        ToolType.TYPE_MAGIC
    /**
     * Both points start outside any image pixel.
     */
    private var clickPoint = Point(-1.0, -1.0)
    private var lastDrawPoint = Point(-1.0, -1.0)
    private var drawDisposable: Disposable? = null
    private var clearDisposable: Disposable? = null
    private var fillDisposable: Disposable? = null
    private var isShowLayerPosition = true
    private lateinit var mBinding: DialogIdeaViewBinding
    private var isProcessing = false
    var currentPhotoPath: String? = null
    private var isRefreshing = false
    private var pointIndex = 0
    private var layerPositionPoints: MutableList<FloatArray>? = null
    private lateinit var translateBean: TranslateBean
    private var usedLayers: MutableList<Boolean> = mutableListOf(false, false, false, false)


    /**
     * Four layers, index-aligned with usedLayers.
     */
    private var layers: MutableList<Layer> = mutableListOf(Layer(), Layer(), Layer(), Layer())
    private var moreMenuTitles: MutableList<String>? = null


    private val hsvSplitList: MutableList<Mat> = ArrayList()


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
            // setTranslateBean must be called before the view is created, or this read throws
            // UninitializedPropertyAccessException.
            translateBean = this@IdeaViewDialog.translateBean
        }
        return mBinding.root
    }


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

    override fun onDestroy() {
        Log.d("deep", "IdeaViewDialog onDestroy: ")
        super.onDestroy()
        releaseMat()
        releaseImageViewBitmap()
        // The isInitialized check avoids an exception when no image was ever loaded.
        if (::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            previewBitmap.recycle()
        }
    }

    fun showDialog(schemaCode: Int = -1, callback: OnTakePhotoCallback? = null) {
        Log.d("deep", "showDialog: ")
        this.schemaCode = schemaCode
        // show() commits the fragment transaction asynchronously, so the view is not created yet
        // when the branches below run.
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
                    // Without a callback, mode 2 does nothing even when no preview exists.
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


    fun dismissDialog(isSaveData: Boolean = false) {
        // Data is always saved. The activity's dialog data is released only when isSaveData is
        // false, and mContext must be an IdeaViewActivity for that cast.
        saveData()
        if (!isSaveData) {
            (mContext as IdeaViewActivity).releaseDialogData()
        }
        dismiss()
    }

    /**
     * Expects "#" followed by hex pairs and returns the first three in reverse order, which is
     * OpenCV's BGR order. For example, "#FF8000" parses to [255, 128, 0] and becomes [0, 128,
     * 255]. Fewer than three pairs throws an IndexOutOfBoundsException.
     */
    private fun toColorValues(color: String) = color.substring(1).chunked(2).map {
        Integer.parseInt(it, 16)
    }.run {
        intArrayOf(
            get(2),
            get(1),
            get(0)
        )
    }

    private fun sendRequest(requestCode: Int, intent: Intent? = null) {

    }

    private fun getSelectLayer(): Layer? {
        return layers.find { it.isSelect }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // 如果拦截了返回键，返回 true；否则 false
        saveData()
        // Consuming KEYCODE_BACK keeps the dialog from closing on back. saveData runs for every
        // key event, both down and up, before this check.
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (toolType) {
            ToolType.TYPE_MAGIC -> {
                getSelectLayer()?.let {
                    // Re-renders only when the threshold actually changes, so repeated callbacks
                    // with the same progress do not redraw.
                    if (it.colorDiffValue != progress.toFloat()) {
                        refreshPreview()
                    }
                    it.colorDiffValue = progress.toFloat()
                    Log.d("deep", "onProgressChanged: it.colorDiffValue:${it.colorDiffValue}")
                }
            }

            // Pen and eraser widths are kept per selected layer. With no selected layer the
            // progress is ignored.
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
                    // Reads the first layer directly, so layers must not be empty here.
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

    private fun showMoreMenu() {
    }

    fun setTranslateBean(translateBean: TranslateBean) {
        this.translateBean = translateBean
    }


    interface OnTakePhotoCallback {
        fun onSuccess(file: File)
        fun onError(e: Exception)
    }

    enum class ToolType {
        TYPE_PEN,
        TYPE_MAGIC,
        TYPE_CLEAR
    }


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
                    previewHSVMatList.add(mat)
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
        // The saved Layer objects themselves are reused, so later edits here also change
        // IdeaViewSaveData.layers. An empty saved list leaves no layers, and getSelectLayer then
        // returns null.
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
            // Retries once after 200 ms. If the view is null or the activity is still missing,
            // nothing is launched.
            view?.postDelayed({
                (this@IdeaViewDialog.activity as? IdeaViewActivity)?.launchImagePicker()
            }, 200L)
        }
    }


    /**
     * 封装好的拍照调用
     */
    fun takePicture(callback: OnTakePhotoCallback) {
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


            // The authority must match the FileProvider declared in the manifest, or getUriForFile
            // throws IllegalArgumentException, which the catch below handles.
            val photoURI: Uri = FileProvider.getUriForFile(
                mContext,
                "${mContext.packageName}.fileprovider",
                photoFile
            )

            // 调起系统相机
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            (mContext as Activity).startActivityForResult(takePictureIntent, 10)

        } catch (ex: Exception) {
            // 5. 生成文件或调起相机过程中抛异常时，报错并回调
            Log.e("deep", "启动相机失败: ${ex.message}")
            // Only failures are reported here. The photo itself arrives through the activity
            // result with request code 10.
            callback.onError(ex)
        }
    }


    /**
     * 持久化预览数据
     */
    private fun saveData() {
        val isInitialized = ::previewBitmap.isInitialized

        // previewBitmap acts as the marker that the rest of the state exists. Every other lateinit
        // field read below must also be set by then, or access throws
        // UninitializedPropertyAccessException.
        if (!isInitialized) return
        // Stores references, not copies, so the saved data shares these Mats, lists, layers and
        // the bitmap with the dialog. setSaveData clones the single Mats and copies the bitmap on
        // the way back.
        IdeaViewSaveData.apply {
            previewBitmap = this@IdeaViewDialog.previewBitmap
            previewHSVMat = this@IdeaViewDialog.previewHSVMat
            previewRGBMat = this@IdeaViewDialog.previewRGBMat

            previewMaskMat = this@IdeaViewDialog.previewMaskMat
            renderMaskMat = this@IdeaViewDialog.renderMaskMat

            previewHSVMatList = this@IdeaViewDialog.previewHSVMatList

            previewHSVValues = this@IdeaViewDialog.previewHSVValues

            cleanPreviewHSVValues = this@IdeaViewDialog.cleanPreviewHSVValues

            toolType = this@IdeaViewDialog.toolType
            layers = this@IdeaViewDialog.layers

            clickPoint = this@IdeaViewDialog.clickPoint
            lastDrawPoint = this@IdeaViewDialog.lastDrawPoint

            isShowLayerPosition = this@IdeaViewDialog.isShowLayerPosition
        }
    }

    /**
     * Each entry is a comma-separated list of numbers, and entry j controls saved layer j. For
     * example, "-1,0" enables the layer and "12.5,30" disables it. A non-numeric value throws
     * NumberFormatException, and more entries than saved layers throws IndexOutOfBoundsException.
     */
    fun setLayersVisibility(layersPosition: Array<String>) {
        var j = 0
        for (i in layersPosition) {
            val list = i.split(",")
            var position = list.map { it.toFloat() }.toFloatArray()
            // 第一个坐标为 "-1" 时启用该图层
            IdeaViewSaveData.layers[j].isEnable = list[0] == "-1"
            j++
        }

    }


    private fun checkViewCreated() {
        // post runs after the current layout pass. If the view is null, nothing runs.
        view?.post {
            // 这代码只会在 Dialog 彻底画完、视图运行完全就绪后才执行
            Log.d("deep", "初始化结构安全执行")
            when (schemaCode) {
                0 -> {
                    if (::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
                        refreshPreview()
                    }
                }

                // Mode 3 only persists the current state and does not redraw.
                3 -> {
                    saveData()
                }
            }

        }
    }

    interface KMeansClusterCallback {
        fun onUpdate(mat: Mat)
        fun onError(exception: Exception)
        fun onComplete(mat: Mat?)
    }

}
