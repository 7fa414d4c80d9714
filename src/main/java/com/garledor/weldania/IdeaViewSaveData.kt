/*
 * Keeps the colour screen's images, masks, layers and tool choice in process-wide fields, so that
 * a dialog shown again can pick up where the last one stopped. releaseData frees the native and
 * bitmap memory and puts every field back to the values declared here, so the declarations and
 * releaseData must be changed together.
 */
package com.garledor.weldania

import android.graphics.Bitmap

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * IdeaViewDialog 的保存数据：关闭弹窗（颜色库、匹配）后再次打开时恢复
 */
object IdeaViewSaveData {
    var previewBitmap: Bitmap? = null
    var previewHSVMat: Mat? = null
    var previewRGBMat: Mat? = null
    var renderMaskMat: Mat? = null
    var previewMaskMat: Mat? = null
    var previewHSVMatList: List<Mat>? = null
    var previewHSVValues: List<ByteArray>? = null
    var cleanPreviewHSVValues: List<ByteArray>? = null
    var toolType: IdeaViewDialog.ToolType = IdeaViewDialog.ToolType.TYPE_MAGIC
    /**
     * Four layers by default; releaseData rebuilds the same four.
     */
    var layers: List<Layer> = listOf(Layer(), Layer(), Layer(), Layer())
    var pointIndex: Int = 0
    /**
     * (-1, -1) lies outside any image and is the starting value for both points.
     */
    var clickPoint: Point = Point(-1.0, -1.0)
    var lastDrawPoint: Point = Point(-1.0, -1.0)
    var isShowLayerPosition: Boolean = false

    /**
     * 释放数据：Mat 释放、图片回收，所有字段回到初始值（四个新图层）
     */
    fun releaseData() {
        // OpenCV Mats hold native memory, so each one is released before its reference is dropped.
        previewHSVMat?.release()
        previewRGBMat?.release()
        renderMaskMat?.release()
        previewMaskMat?.release()
        previewHSVMatList?.forEach { it.release() }
        previewBitmap?.recycle()

        previewBitmap = null
        previewHSVMat = null
        previewRGBMat = null
        renderMaskMat = null
        previewMaskMat = null
        previewHSVMatList = null
        // The byte-array lists hold no native memory and are simply dropped.
        previewHSVValues = null
        cleanPreviewHSVValues = null
        toolType = IdeaViewDialog.ToolType.TYPE_MAGIC
        layers = listOf(Layer(), Layer(), Layer(), Layer())
        pointIndex = 0
        clickPoint = Point(-1.0, -1.0)
        lastDrawPoint = Point(-1.0, -1.0)
        isShowLayerPosition = false
    }
}
