package com.garledor.weldania

import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.weldania.plugins.cm.Util
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import kotlin.math.abs
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {
    private lateinit var mBinding: DialogIdeaViewBinding
    private lateinit var mContext: AppCompatActivity
    private var toolType: ToolType

    enum class ToolType {
        TYPE_PEN,
        TYPE_MAGIC,
        TYPE_CLEAR
    }

    private fun getBitmapUri(src: Bitmap): Uri {
        // The file name comes from a timestamp, so two saves that get the same timestamp write to
        // the same file.
        val path = "/" + Util.timestamp2Date() + ".jpg"
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val dirDCIM = File(Environment.getExternalStorageDirectory().toString() + "/DCIM" + path)
            val outputStream = FileOutputStream(dirDCIM)
            // JPEG at quality 100, the highest setting.
            src.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            // The authority must match a FileProvider declared for this package; otherwise
            // getUriForFile throws.
            uri = FileProvider.getUriForFile(
                mContext,
                mContext.packageName + FILE_PROVIDER_SUFFIX,
                dirDCIM
            )
        } else {
            val dirDCIM = File(Environment.getExternalStorageDirectory().toString() + "/DCIM" + path)
            val outputStream = FileOutputStream(dirDCIM)
            src.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            uri = Uri.fromFile(dirDCIM)
        }
        return uri
    }

    /**
     * 创建结构图的完形蒙版
     */
    private fun createStableSchemaMask(renderMaskMat: Mat, previewMaskMat: Mat, srcSize: Size): Bitmap {
        // The result is built at srcSize, so the returned bitmap has the source's dimensions
        // whatever the mask sizes were.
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
                    // A layer index outside FIRST_LAYER..FORTH_LAYER leaves the pixel as it was.
                    when (firstLayerIndex) {
                        FIRST_LAYER -> { // 红
                            // -1 as a byte is 0xFF, full intensity for that channel.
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
            // This pass runs after the render pass, so where both masks fill the same pixel, the
            // preview colour wins.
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

        // Each array is written back row by row from the top-left corner, the same order in which
        // it was read.
        resChannels[0].put(0, 0, redChannelArr)
        resChannels[1].put(0, 0, greenChannelArr)
        resChannels[2].put(0, 0, blueChannelArr)

        // 合并成目标图像
        Core.merge(resChannels, resMat)

        // The bitmap takes its size from resMat so that matToBitmap gets matching dimensions.
        val resultBitmap = Bitmap.createBitmap(resMat.width(), resMat.height(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(resMat, resultBitmap)

        resMat.release()
        renderMat.release()
        previewMat.release()
        resChannels.forEach { it.release() }

        return resultBitmap
    }

    private fun colorToRGB(color: Int): IntArray {
        val rgb = IntArray(3)
        // Reads the colour as 0xRRGGBB and ignores alpha. For example, 0xFF336699 gives r=51,
        // g=102, b=153.
        val r = (color and 0XFF0000) ushr 16
        val g = (color and 0XFF00) ushr 8
        val b = color and 0XFF
        val info = "colorToRGB: r:$r g:$g b:$b"
        rgb[0] = r
        rgb[1] = g
        rgb[2] = b
        Log.d("deep", info)
        return rgb
    }

    //---------------------- 基于每个颜色工具的事件处理函数 -------------------
    private fun onTouchEvent(view: View, event: MotionEvent): Boolean {
        // Routes each touch to the handler of the current tool. Whether the event is consumed
        // depends on that handler.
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
     * hX/hY hold the ACTION_DOWN position on horizontalScrollView. The magic and pen handlers both
     * write and read them.
     */
    private var hX = 0f
    private var hY = 0f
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
                        // A release within 20 px of the ACTION_DOWN point on both axes counts as a
                        // tap, and only a tap triggers a fill. A drag is left to the scroll view.
                        val dX = abs(hX - event.x)
                        val dY = abs(hY - event.y)
                        if (dX < 20f && dY < 20f) {
                            Log.d(
                                "deep",
                                "onMagicTouchEvent: horizontalScrollView click x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                            // The scroll offsets are added to turn touch coordinates on the view
                            // into coordinates on the scrolled content.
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

        // Always returns false so the scroll view still handles the gesture and can scroll. Tap
        // versus drag is decided only at ACTION_UP.
        return false
    }

    private fun onPenTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onPenTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        hX = event.x
                        hY = event.y
                        // resetPoint runs on both ACTION_DOWN and ACTION_UP, bracketing each
                        // gesture.
                        resetPoint()
                        // Returning true consumes the event, so the scroll view does not scroll
                        // while the pen is drawing.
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
                        // x adds the scroll offsets of both scroll views. y is passed as the raw
                        // event value.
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

    private fun onClearTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_DOWN")
                        resetPoint()
                        // Consumed so the scroll view stays still while clearing.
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
                        // The same coordinate mapping as the pen's draw call.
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

    //------- 图层选择与颜色设置
    private var layers: List<Layer>

    /**
     * Leaves exactly one layer selected. layerId must be a valid index into layers; an
     * out-of-range id throws only after every layer has already been deselected.
     */
    private fun selectLayer(layerId: Int) {
        layers.forEach {
            it.selected = false
        }
        layers[layerId].selected = true
    }

    /**
     * Colours are assigned by position: the first string goes to layer 0, and so on. Passing fewer
     * colours than layers keeps the remaining colours, and passing more throws. The refresh runs
     * once, after all assignments.
     */
    private fun setLayerColor(vararg colors: String) {
        colors.forEachIndexed { i, color ->
            layers[i].color = color
        }
        refreshLayerColor()
    }

    companion object {
        /**
         * Appended to the package name to form the FileProvider authority.
         */
        private const val FILE_PROVIDER_SUFFIX = ".fileprovider"

        /**
         * Layer indices returned by calcFirstLayerIndex. Layers 0 to 3 are painted red, green,
         * blue and white in the mask.
         */
        private const val FIRST_LAYER = 0 // 第一图层
        private const val SECOND_LAYER = 1 // 第二图层
        private const val THIRD_LAYER = 2 // 第三图层
        private const val FORTH_LAYER = 3 // 第四图层
    }

}
