/*
 * Hosts a Capacitor bridge with the WeldaNia plugin and drives one reusable IdeaViewDialog that
 * edits an image with colored layers. Images arrive three ways: a gallery pick (request code 4), a
 * camera photo (request code 10 or the dialog's onSuccess callback), or base64 image and mask
 * strings that a local broadcast announces and the "WeldaNia" FastSharedPreferences store holds.
 * Each path keeps a full-size srcBitmap and a scaled previewBitmap from the dialog's scaleImg,
 * then passes the preview to initImage. The broadcast receiver also chooses the dialog mode by
 * schema number and updates translations, layer colors and connection state, while
 * IdeaViewSaveData holds dialog state between shows. onCreate must build the dialog and register
 * the receiver before any broadcast or result arrives, and onDestroy undoes that and recycles the
 * bitmaps.
 */
package com.garledor.weldania

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.WindowManager

import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import com.weldania.plugins.cm.WeldaNia
import com.weldania.plugins.cm.data.TranslateBean
import com.getcapacitor.BridgeActivity
import com.getcapacitor.Plugin
import com.jeremy.fastsharedpreferences.FastSharedPreferences

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

import org.opencv.android.OpenCVLoader
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements PermissionCallbacks so EasyPermissions can report results here, and
 * OnTakePhotoCallback so the dialog hands captured photo files to onSuccess or camera failures to
 * onError.
 */
class IdeaViewActivity : BridgeActivity(), EasyPermissions.PermissionCallbacks, IdeaViewDialog.OnTakePhotoCallback {

    private lateinit var broadCastReceiver: BroadcastReceiver
    /**
     * Holds the last translation whose reset field was non-null. Every showIdeaView branch pushes
     * it into the dialog before showing.
     */
    private var translateBean: TranslateBean? = null
    /**
     * Stays -1 until a broadcast carries a schema other than -1. showIdeaView(-1) matches no
     * branch, so nothing is shown. Later broadcasts without a schema reuse the last stored value.
     */
    private var schemaCode: Int = -1//方案号
    private lateinit var ideaViewDialog: IdeaViewDialog

    /**
     * Tracks the photo decode in progress. onSuccess disposes the previous one before starting
     * another, so only the newest photo reaches the dialog.
     */
    private var photoDisposable: Disposable? = null
    /**
     * Full-resolution image. getSrcBitmap and getSrcBitmapSize expose it, and every assignment of
     * it is paired with a rescaled previewBitmap, except the broadcast decode, which waits for
     * ACTION_DIALOG_CREATED.
     */
    private lateinit var srcBitmap: Bitmap
    private lateinit var previewBitmap: Bitmap
    private lateinit var srcMaskBitmap: Bitmap
    private lateinit var previewMaskBitmap: Bitmap
    /**
     * Replaced only when a broadcast carries exactly four point strings. Otherwise the previous
     * array stays in use for schema 3 and for ACTION_DIALOG_CREATED.
     */
    private var layerPositionPoint: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Added before super.onCreate, so the screen stays on for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)

        // Registers the WeldaNia plugin with the Capacitor bridge.
        init(savedInstanceState, object : ArrayList<Class<out Plugin?>>() {
            init {
                add(WeldaNia::class.java)
            }
        })
        // 动态申请基本权限
        checkPermissions()
        // Must run before the receiver is registered, because ACTION_SHOW_IDEA_VIEW reads the
        // "WeldaNia" store through FastSharedPreferences.
        FastSharedPreferences.init(this)
        // Built once here. The receiver, the activity results and the show paths all work on this
        // single instance.
        ideaViewDialog = IdeaViewDialog.Builder(this).build()
        broadCastReceiver = IdeaViewReceiver()
        registerCustomReceiver()

        // Failure is only logged and the activity carries on.
        if (!OpenCVLoader.initDebug()) {
            Log.d("deep", "OpenCV Manager init failed")
        }
    }

    /**
     * Asks in one request (code 100) for location, Bluetooth scan and connect, and camera access.
     * Results go through onRequestPermissionsResult to EasyPermissions, whose callbacks here are
     * empty.
     */
    private fun checkPermissions() {
        val permissions = mutableListOf(
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.CAMERA
        )
        // External storage write access is asked for only below API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // hasPermissions is true only when every listed permission is granted, so a single missing
        // one re-requests the whole list.
        val hasPermission = EasyPermissions.hasPermissions(this, *permissions.toTypedArray())
        if (!hasPermission) {
            EasyPermissions.requestPermissions(
                this, "测量功能需要相关权限", 100, *permissions.toTypedArray()
            )
        }
    }

    /**
     * Handles two request codes: 4 comes from launchImagePicker, and 10 is the camera capture
     * whose output path the dialog keeps in currentPhotoPath.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("deep", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        // 1. 接收相册返回
        if (resultCode == RESULT_OK && requestCode == 4) {
            // A result without data or without a Uri is ignored with no log.
            val selectedUri = data?.data
            selectedUri?.let {
                Log.d("deep", "成功拿到 Uri: $it")
                handleImageSelection(it)
            }
        }

        // 拍照结果处理逻辑
        if (resultCode == RESULT_OK && requestCode == 10) {
            // A null path or a file that does not exist is skipped. An existing file takes the
            // same route as the dialog's photo callback.
            val photoFile = ideaViewDialog.currentPhotoPath?.let { File(it) }
            photoFile?.let {
                Log.d("deep", "成功拿到 file: $it")
                if (it.exists()) {
                    onSuccess(it)
                }
            }
        }
    }

    /**
     * The full-size decode is stored as srcBitmap inside the emitter. The scaled copy that is
     * emitted becomes previewBitmap and the dialog image. Any exception while opening or decoding
     * reaches the error consumer and is only logged.
     */
    private fun handleImageSelection(uri: Uri) {
        // 异步解析所选图片，不阻塞主线程
        Single.create<Bitmap> { emitter ->
            try {
                val bmp = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                srcBitmap = bmp
                emitter.onSuccess(ideaViewDialog.scaleImg(bmp))
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }.async().bindLifeCycle(this).subscribe({ bitmap ->
                previewBitmap = bitmap
                ideaViewDialog.initImage(bitmap)
        }, { e ->
            Log.e("deep", "图片解析失败", e)
        })
    }

    /**
     * Opens any app that returns an openable image. The chosen Uri comes back through
     * onActivityResult with request code 4.
     */
    fun launchImagePicker() {
        Log.d("deep", "使用显式 Intent 启动相册")

        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        // 延迟 200ms 启动相册
        val handler = Handler(Looper.getMainLooper())
        // Runs on the main looper 200 ms later. The request code must stay 4 to match
        // onActivityResult.
        handler.postDelayed({
            startActivityForResult(intent, 4)
        }, 200)
    }

    fun resetImage() {
        // Nothing is reset before a photo, a picked image or ACTION_DIALOG_CREATED assigned
        // previewBitmap.
        if (::previewBitmap.isInitialized && !previewBitmap.isRecycled)
            // Re-sends the scaled preview, not srcBitmap, so the dialog starts again from the last
            // loaded image.
            ideaViewDialog.initImage(previewBitmap)
    }

    /**
     * Clears the state that saveDialogData stored. onDestroy makes the same call.
     */
    fun releaseDialogData() {
        IdeaViewSaveData.releaseData()
    }

    /**
     * Gives the full-size dimensions as an OpenCV Size of doubles, for example a 4000x3000 bitmap
     * gives Size(4000.0, 3000.0). Returns null under the same conditions as getSrcBitmap.
     */
    fun getSrcBitmapSize(): Size? {
        return if (::srcBitmap.isInitialized && !srcBitmap.isRecycled) Size(srcBitmap.width.toDouble(), srcBitmap.height.toDouble()) else null
    }

    /**
     * Returns a mutable ARGB_8888 copy, so callers can draw on it without altering srcBitmap.
     * Returns null while srcBitmap is unassigned or once it is recycled.
     */
    fun getSrcBitmap(): Bitmap? {
        return if (::srcBitmap.isInitialized && !srcBitmap.isRecycled) srcBitmap.copy(Bitmap.Config.ARGB_8888, true) else null
    }

    /**
     * Copies the dialog's working state into IdeaViewSaveData so the next showIdeaView can restore
     * it through setSaveData. The Mats, lists and bitmap are stored as references, not copies.
     * Every field is overwritten, nulls included, except the layer-position flag.
     */
    fun saveDialogData(
        previewBitmap: Bitmap?,
        previewHSVMat: Mat?,
        previewRGBMat: Mat?,
        renderMaskMat: Mat?,
        previewMaskMat: Mat?,
        previewHSVMatList: List<Mat>?,
        previewHSVValues: List<ByteArray>?,
        cleanPreviewHSVValues: List<ByteArray>?,
        toolType: IdeaViewDialog.ToolType,
        layers: List<Layer>,
        pointIndex: Int,
        clickPoint: Point,
        lastDrawPoint: Point,
        isShowLayerPosition: Boolean?
    ) {
        IdeaViewSaveData.apply {
            this.previewBitmap = previewBitmap
            this.previewHSVMat = previewHSVMat
            this.previewRGBMat = previewRGBMat
            this.renderMaskMat = renderMaskMat
            this.previewMaskMat = previewMaskMat
            this.previewHSVMatList = previewHSVMatList
            this.previewHSVValues = previewHSVValues
            this.cleanPreviewHSVValues = cleanPreviewHSVValues
            this.toolType = toolType
            this.layers = layers
            this.pointIndex = pointIndex
            this.clickPoint = clickPoint
            this.lastDrawPoint = lastDrawPoint
            // A null flag keeps the previously saved isShowLayerPosition.
            if (isShowLayerPosition != null) this.isShowLayerPosition = isShowLayerPosition
        }
    }

    /**
     * 注册广播监听
     */
    private fun registerCustomReceiver() {
        // Lists the four actions that IdeaViewReceiver handles. RECEIVER_NOT_EXPORTED keeps out
        // broadcasts sent by other apps.
        val filter = IntentFilter()
        filter.addAction("ACTION_SHOW_IDEA_VIEW")
        filter.addAction("ACTION_IS_CONNECTED")
        filter.addAction("ACTION_IDEA_RGB")
        filter.addAction("ACTION_DIALOG_CREATED")
        ContextCompat.registerReceiver(this, broadCastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * 按方案号显示对应模式的弹窗
     */
    private fun showIdeaView(schema: Int) {
        // Every handled schema pushes the translation, restores the saved preview if it is still
        // live, applies saved state, then opens that mode. Schema 2 also needs camera permission
        // and schema 3 also applies layer positions. Any other value shows nothing.
        when (schema) {
            0 -> {
                Log.d("deep", "showIdeaView: $schema")
                translateBean?.let {
                    ideaViewDialog.setTranslateBean(it)
                }
                Log.d("deep", "showIdeaView: setImage")
                val  previewBitmap = IdeaViewSaveData.previewBitmap
                // A null or recycled saved preview is skipped, and the dialog keeps whatever image
                // it already had.
                if(previewBitmap != null && !previewBitmap.isRecycled) ideaViewDialog.setImage(previewBitmap)
                ideaViewDialog.setSaveData()
                ideaViewDialog.showDialog(0)

            }

            1 -> {
                Log.d("deep", "showIdeaView: $schema")
                translateBean?.let {
                    ideaViewDialog.setTranslateBean(it)
                }
                Log.d("deep", "showIdeaView: setImage")
                val  previewBitmap = IdeaViewSaveData.previewBitmap
                if(previewBitmap != null && !previewBitmap.isRecycled) ideaViewDialog.setImage(previewBitmap)
                ideaViewDialog.setSaveData()
                ideaViewDialog.showDialog(1)
            }

            2 -> {
                Log.d("deep", "showIdeaView: $schema")
                // With permission already granted the dialog opens at once. Otherwise a second
                // permissions library asks, and the dialog opens only in its granted callback. A
                // denial shows nothing.
                if (checkCameraPermissions()) {
                    translateBean?.let {
                        ideaViewDialog.setTranslateBean(it)
                    }
                    Log.d("deep", "showIdeaView: setImage")
                    val  previewBitmap = IdeaViewSaveData.previewBitmap
                    if(previewBitmap != null && !previewBitmap.isRecycled) ideaViewDialog.setImage(previewBitmap)
                    ideaViewDialog.setSaveData()
                    // Passes this activity as the photo callback, so captures come back to
                    // onSuccess or onError.
                    ideaViewDialog.showDialog(2, this)
                } else {
                    com.obtenia.easyandroid.easy.EasyPermissions.create(Manifest.permission.CAMERA).callback { granted: Boolean ->
                        if (granted) {
                            translateBean?.let {
                                ideaViewDialog.setTranslateBean(it)
                            }
                            Log.d("deep", "showIdeaView: setImage")
                            val  previewBitmap = IdeaViewSaveData.previewBitmap
                            if(previewBitmap != null && !previewBitmap.isRecycled) ideaViewDialog.setImage(previewBitmap)
                            ideaViewDialog.setSaveData()
                            ideaViewDialog.showDialog(2, this)
                        }
                    }.request(this)
                }
            }

            3 -> {
                Log.d("deep", "showIdeaView: $schema")
                translateBean?.let {
                    ideaViewDialog.setTranslateBean(it)
                }
                // Layer visibility from the last four-point broadcast is applied before the image
                // and saved state are set.
                layerPositionPoint?.let {
                    ideaViewDialog.setLayersVisibility(it)
                }
                Log.d("deep", "showIdeaView: setImage")
                val  previewBitmap = IdeaViewSaveData.previewBitmap
                if(previewBitmap != null && !previewBitmap.isRecycled) ideaViewDialog.setImage(previewBitmap)
                ideaViewDialog.setSaveData()
                ideaViewDialog.showDialog(3)
            }
        }
    }

    /**
     * 检测相机权限是否打开
     */
    @AfterPermissionGranted(3)
    private fun checkCameraPermissions(): Boolean {
        // Only reports whether camera access is currently granted. It never requests it.
        return EasyPermissions.hasPermissions(
            this, Manifest.permission.CAMERA
        )
    }

    /**
     * Both callbacks are empty, so grants and denials from the EasyPermissions flow cause no
     * action here.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {}

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {}

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding lets EasyPermissions dispatch results to the callbacks above and to methods
        // annotated with @AfterPermissionGranted.
        EasyPermissions.onRequestPermissionsResult(
            requestCode, permissions, grantResults, this
        )
    }

    /**
     * Takes text shaped like a data URL and decodes only the payload. decodeByteArray returns null
     * for bytes that are not an image, and the caller then keeps its previous bitmap.
     */
    private fun base64ToBitmap(base64Str: String): Bitmap? {
        Log.d("deep", "base64ToBitmap: $base64Str")
        // Keeps the part between the first and second comma. For example, "header,AAAA" yields
        // "AAAA".
        val base64 = base64Str.split(",")[1]
        val imageBytes = Base64.decode(base64, Base64.DEFAULT)
        return if (imageBytes != null) {
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } else {
            null
        }
    }

    /**
     * Decodes the photo at half size on an IO thread and applies EXIF rotation there. On the main
     * thread it then replaces srcBitmap and previewBitmap, loads the preview into the dialog and
     * opens the dialog if it is hidden.
     */
    override fun onSuccess(file: File) {
        val currentPhotoPath = file.absolutePath
        Log.d("deep", "takePhoto onSuccess: $currentPhotoPath")
        // Disposing here drops the result of any earlier decode that is still running.
        photoDisposable?.dispose()

        // IO 线程处理图片
        photoDisposable = Single.fromCallable {
            val options = BitmapFactory.Options().apply {
                // inSampleSize 2 halves each side, so a 4000x3000 photo decodes to 2000x1500,
                // which is a quarter of the pixels.
                inSampleSize = 2
            }

            // 解码并返回
            val rawBitmap = BitmapFactory.decodeFile(currentPhotoPath, options) ?: throw Exception("Decode failed")
            rotateImageIfRequired(rawBitmap, currentPhotoPath)
        }
            .subscribeOn(Schedulers.io()) // 在 IO 线程执行耗时操作
            .observeOn(AndroidSchedulers.mainThread()) // 切回主线程
            .subscribe({ finalBitmap ->
                Handler(Looper.getMainLooper()).post {
                // The extra post runs one main-loop turn later. This check stops a finishing or
                // destroyed activity from touching the dialog.
                if (isFinishing || isDestroyed) return@post
                srcBitmap = finalBitmap
                previewBitmap = ideaViewDialog.scaleImg(finalBitmap)
                ideaViewDialog.initImage(previewBitmap)
                // Shown with the tag "IdeaView" only when not already visible. A failure to show
                // is logged and the new image stays loaded.
                if (!ideaViewDialog.isVisible) {
                    try {
                        ideaViewDialog.show(supportFragmentManager, "IdeaView")
                    } catch (e: Exception) {
                        Log.e("deep", "Dialog show failed", e)
                    }
                }
                }
            }, { throwable ->
                Log.e("deep", "处理图片失败: $throwable")
            })
    }

    /**
     * 辅助方法：处理图片旋转 (EXIF)
     */
    @Throws(IOException::class)
    private fun rotateImageIfRequired(img: Bitmap, path: String): Bitmap {
        // Reads the orientation tag from the file. Only 90, 180 and 270 degrees rotate; normal,
        // flipped or missing orientations return the input unchanged.
        val exif = ExifInterface(path)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return img
        }
        // A 90 or 270 degree turn swaps the sides, so 2000x1500 becomes 1500x2000. createBitmap
        // can return the same object, which is why the source is recycled only when it differs.
        val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
        if (img != rotatedImg) {
            img.recycle()
        }
        return rotatedImg
    }

    override fun onError(e: Exception) {
        // Camera failures are only logged, and the current image and dialog stay as they are.
        Log.e("deep", "Camera error", e)
    }

    /**
     * 控制检测指令的广播接收器
     */
    private inner class IdeaViewReceiver : BroadcastReceiver() {
        /**
         * Registered without a handler, so each action runs on the main thread.
         */
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action
            Log.d("deep", "onReceive: $action")
            when (action) {
                "ACTION_SHOW_IDEA_VIEW" -> {
                    // The translate extra is cast without a null check, so every
                    // ACTION_SHOW_IDEA_VIEW sender must include it.
                    val translate = intent.getSerializableExtra("translate") as TranslateBean
                    val schema = intent.getIntExtra("schema", -1)
                    val layerKeys = intent.getStringExtra("setColor")
                    val colors = intent.getStringArrayExtra("colors")
                    val imageDataFlag = intent.getStringExtra("imageData")
                    val maskDataFlag = intent.getStringExtra("maskData")
                    val point = intent.getStringArrayExtra("points")
                    // Any other size, or no points extra, keeps the previous layerPositionPoint.
                    if (point != null && point.size == 4) {
                        layerPositionPoint = point
                    }
                    Log.d("deep", "onReceive: point ${point.contentToString()}")
                    Log.d("deep", "onReceive: schema$schema")
                    // A schema of -1 means the extra was absent. The colors are then ignored and
                    // showIdeaView uses the last stored schemaCode.
                    if (schema != -1) {
                        schemaCode = schema
                        if (colors != null && colors.size == 4) {
                            Log.d("deep", "onReceive: colors ${colors.contentToString()}")
                            var index = 0
                            for (color in colors) {
                                // Applies colors in order, colors[0] to layers[0] through
                                // colors[3] to layers[3]. IdeaViewSaveData.layers must hold at
                                // least four entries.
                                val layer = IdeaViewSaveData.layers[index++]
                                layer.color = ideaViewDialog.parseColor(color)
                            }
                        }
                    }
                    // 更新翻译实例
                    if (translate.reset != null) {
                        // A translation whose reset is null is dropped and the previous one stays.
                        this@IdeaViewActivity.translateBean = translate
                    }
                    // The extra only acts as a flag. The base64 image itself is read from the
                    // "WeldaNia" FastSharedPreferences store under the same key.
                    if (!imageDataFlag.isNullOrEmpty() && imageDataFlag == "imageData") {
                        val imageJsonData = FastSharedPreferences.get("WeldaNia").getString("imageData", null)
                        Log.d("deep", "onReceive: imageData ${imageJsonData?.length}")
                        if (imageJsonData != null) {
                            // Only srcBitmap changes here. previewBitmap is rescaled when
                            // ACTION_DIALOG_CREATED arrives.
                            base64ToBitmap(imageJsonData)?.let { srcBitmap = it }
                        }
                    }
                    if (!maskDataFlag.isNullOrEmpty() && maskDataFlag == "maskData") {
                        val maskJsonData = FastSharedPreferences.get("WeldaNia").getString("maskData", null)
                        Log.d("deep", "onReceive: maskData ${maskJsonData?.length}")
                        if (maskJsonData != null) {
                            // The mask is kept full size too. ACTION_DIALOG_CREATED requires both
                            // it and srcBitmap before it renders.
                            base64ToBitmap(maskJsonData)?.let { srcMaskBitmap = it }
                        }
                    }
                    // Shown after the images, colors and translation are updated, and before
                    // layerKeys, so the color change applies to the dialog just shown.
                    showIdeaView(schemaCode)

                    if (layerKeys != null) {
                        // Passes a null message, unlike ACTION_IDEA_RGB, which forwards one from
                        // the broadcast.
                        ideaViewDialog.changeLayerColor(layerKeys, null)
                    }
                }

                "ACTION_IS_CONNECTED" -> {
                    //是否是连接设备
                    val isConnected = intent.getBooleanExtra("connectState", false)
                    // A missing connectState extra counts as disconnected.
                    ideaViewDialog.setConnectState(isConnected)
                }

                "ACTION_IDEA_RGB" -> {
                    val result = intent.getStringExtra("color")
                    val message = intent.getStringExtra("message")
                    // Both extras may be null, and the dialog's changeLayerColor receives them
                    // unchanged.
                    ideaViewDialog.changeLayerColor(result, message)
                }

                "ACTION_DIALOG_CREATED" -> {
                    Log.d("deep", "onReceive: srcBitmap.isInitialized:${::srcBitmap.isInitialized}")
                    // Without an image and a mask from an earlier ACTION_SHOW_IDEA_VIEW there is
                    // nothing to render, and the dialog keeps what it shows.
                    if (!::srcBitmap.isInitialized || !::srcMaskBitmap.isInitialized) return
                    Log.d("deep", "onReceive: srcBitmap.isRecycled:${srcBitmap.isRecycled}")
                    Log.d("deep", "onReceive: srcMaskBitmap.isInitialized:${::srcMaskBitmap.isInitialized}")
                    Log.d("deep", "onReceive: srcMaskBitmap.isRecycled:${srcMaskBitmap.isRecycled}")
                    // Scaling and initImage run 500 ms later through a Handler on this thread's
                    // looper. Only an exception from initImage closes the dialog; scaleImg sits
                    // outside the try.
                    Handler().postDelayed({
                        // Overwrites previewBitmap and previewMaskBitmap each time this action
                        // fires, from the latest full-size image and mask.
                        previewBitmap = ideaViewDialog.scaleImg(srcBitmap)
                        previewMaskBitmap = ideaViewDialog.scaleImg(srcMaskBitmap)
                        try {
                            if (layerPositionPoint != null) { // 先检查 point
                                ideaViewDialog.initImage(previewBitmap, previewMaskBitmap, layerPositionPoint!!)
                            } else {
                                ideaViewDialog.initImage(previewBitmap, previewMaskBitmap, null)
                            }
                        } catch (ex: Exception) {
                            // 初始化失败时关闭弹窗
                            Log.e("deep", "onReceive: Constant.Idea.ACTION_DIALOG_CREATED", ex)
                            // Dismissing here leaves IdeaViewSaveData and the bitmaps as they
                            // were.
                            ideaViewDialog.dismissDialog()
                        }
                    }, 500)
                }
            }
        }
    }

    /**
     * The unregister call sits in a try so a failure there cannot skip the cleanup that follows.
     * Saved dialog state is released and any pending photo decode is disposed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(broadCastReceiver)
        } catch (_: Exception) {
        }
        IdeaViewSaveData.releaseData()
        photoDisposable?.dispose()
        // After this, getSrcBitmap and getSrcBitmapSize return null because both check isRecycled.
        if (::srcBitmap.isInitialized) srcBitmap.recycle()
        if (::previewBitmap.isInitialized) previewBitmap.recycle()
    }
}
