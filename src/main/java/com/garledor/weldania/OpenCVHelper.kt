/*
 * Holds helpers for recolouring regions of an image with OpenCV: colours are converted to OpenCV's
 * 8-bit HSV scale, brush paths are turned into lists of Mat data indices, and the
 * `applyColor`/`clearColor` pair either writes a target hue and saturation or restores the
 * original bytes at each index. `createMask` builds a flood-fill-sized mask, and
 * `maskIndexToPreviewIndex` maps indices in that mask back to the preview Mat. Index helpers
 * assume row-major order, with `pointToMatValuesIndex` taking 1-based pixel coordinates. The
 * `matTo*Array` and `printMatValue` functions copy pixel data out for logging value counts.
 */
package com.garledor.weldania

import android.graphics.Color
import android.util.Log
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar

/**
 * Only the value 0 or 1 is handled by `createMask`; any other value leaves the new mask
 * uninitialised.
 */
const val KERNEL = 0  //0为新建mask时为0的矩阵，1为新建mask时为255的矩阵
const val HSV_H_RATIO = 1.0f //色相变换比例
const val HSV_S_RATIO = 1.0f //饱和度变换比例
const val HSV_V_RATIO = 0.0f //明度不做变换，保留原来的灰度

object OpenCVHelper {


    /*
    * 把彩色从rgb色彩空间转为hsv色彩空间
     */
    fun colorToHsv(color: Int):IntArray {
        // colorToHSV gives 0-360, 0-1, 0-1; result is 0-180, 0-255, 0-255
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[0] = hsv[0] / 360 * 180  // hue is 0-180
        hsv[1] = hsv[1] *255       // saturation is 0-255
        hsv[2] = hsv[2] *255       // value is 0-255
        // `toInt` truncates toward zero, so a hue of 359° becomes 179.5 and then 179; pure red
        // gives [0, 255, 255].
        return intArrayOf(hsv[0].toInt(), hsv[1].toInt(), hsv[2].toInt())
    }
    /*
    批量 colors
     */
    fun colorToHsv(colors: IntArray):List<IntArray> {
        // Results keep the order of the input colours, so list position i matches colors[i].
        val list = mutableListOf<IntArray>()

        colors.forEach {
            val hsv = colorToHsv(it)
            list.add(hsv)
        }
        return list
    }


    fun createMask(srcMat: Mat , type: Int = CvType.CV_8U):Mat {
        // Two larger in each dimension, the mask size OpenCV floodFill expects, e.g. a 100x200
        // source gives a 102x202 mask; maskIndexToPreviewIndex relies on this one-pixel border.
        val mask = Mat(srcMat.rows()+2, srcMat.cols()+2, type)
        // With KERNEL fixed at 0 the mask always starts all zero.
        when(KERNEL){
            0->{
                mask.setTo(Scalar(0.0))
            }
            1->{
                mask.setTo(Scalar(255.0))
            }
        }
        return mask
    }


    /**
     * Works on a clone, so the caller's Mat is left untouched; `convertTo` saturates values
     * outside 0..255. Returns null for any channel count other than 1 or 3, for example 4-channel
     * RGBA.
     */
    fun matToByteArray(mat: Mat):ByteArray? {
        if(mat.channels() == 3){
            val mat2 = mat.clone()
            //遍历Mat data
            mat2.convertTo(mat2,CvType.CV_8UC3)
            // One byte per channel per pixel, e.g. a 10x10 three-channel Mat gives 300 bytes.
            val size = mat2.total() * mat2.channels()
            val temp = ByteArray(size.toInt())

            mat2.get(0, 0, temp)
            Log.d("deep", "matToByteArray: "+temp.size)
            return temp
        }else if(mat.channels() == 1){
            val mat2 = mat.clone()
            mat2.convertTo(mat2,CvType.CV_8U)
            val size = mat2.total() * mat2.channels()
            val temp = ByteArray(size.toInt())
            mat2.get(0, 0, temp)
            Log.d("deep", "matToByteArray: "+temp.size)
            return temp
        }
        return null
    }
    /**
     * Same as `matToByteArray` but widens to 16-bit unsigned, so values up to 65535 survive; still
     * null for channel counts other than 1 or 3.
     */
    fun matToShortArray(mat: Mat):ShortArray? {
        if(mat.channels() == 3){
            val mat2 = mat.clone()
            //遍历Mat data
            mat2.convertTo(mat2,CvType.CV_16UC3)
            val size = mat2.total() * mat2.channels()
            val temp = ShortArray(size.toInt())

            mat2.get(0, 0, temp)
            Log.d("deep", "matToShortArray: "+temp.size)
            return temp
        }else if(mat.channels() == 1){
            val mat2 = mat.clone()
            mat2.convertTo(mat2,CvType.CV_16U)
            val size = mat2.total() * mat2.channels()
            val temp = ShortArray(size.toInt())
            mat2.get(0, 0, temp)
            Log.d("deep", "matToShortArray: "+temp.size)
            return temp
        }
        return null
    }


    /**
     * Logs a histogram of distinct values; types other than CV_8U and CV_16U log nothing. Kotlin
     * bytes are signed, so a pixel value of 200 is counted under -56.
     */
    fun printMatValue(mat: Mat,tag: String,type: Int){
        when(type){
            CvType.CV_8U -> {
                val valueCounts = mutableMapOf<Byte,Int>()
                val bytes = matToByteArray(mat)
                bytes?.forEach { byte ->
                    if(valueCounts.get(byte) == null){
                        valueCounts.put(byte,1)
                    }else{
                        valueCounts.put(byte,valueCounts.get(byte)!!.plus(1))
                    }
                }

                Log.d("deep", "printMatValue: $tag: $valueCounts")
            }
            CvType.CV_16U -> {
                val valueCounts = mutableMapOf<Short,Int>()
                val shorts = matToShortArray(mat)
                shorts?.forEach { value ->
                    if(valueCounts.get(value) == null){
                        valueCounts.put(value,1)
                    }else{
                        valueCounts.put(value,valueCounts.get(value)!!.plus(1))
                    }
                }

                Log.d("deep", "printMatValue: $tag: $valueCounts")
            }
        }
    }

    /**
     * Overwrites the planes in place: hue and saturation are replaced by the target (old value
     * times 0, target times 1), while value keeps the original byte (old value times 1, target
     * times 0), so shading survives. Hues above 127 wrap to negative bytes but keep the same bit
     * pattern.
     */
    fun applyColor(
        hValues: ByteArray,
        sValues: ByteArray,
        vValues: ByteArray,
        hsv: IntArray,
        index: Int
    ) {
        hValues[index] = (hValues[index] * HSV_V_RATIO + hsv[0] * HSV_H_RATIO).toInt().toByte()
        sValues[index] = (sValues[index] * HSV_V_RATIO + hsv[1] * HSV_S_RATIO).toInt().toByte()
        vValues[index] = (vValues[index] * HSV_H_RATIO + hsv[2] * HSV_V_RATIO).toInt().toByte()
    }

    /**
     * Same mixing as the in-place version, but reads the source planes and writes into
     * `hsvValues`, so the originals remain available for `clearColor`.
     */
    fun applyColor(
        hsvValues: List<ByteArray>,
        hValues: ByteArray,
        sValues: ByteArray,
        vValues: ByteArray,
        hsv: IntArray,
        index: Int
    ) {
        hsvValues[0][index] = (hValues[index] * HSV_V_RATIO + hsv[0] * HSV_H_RATIO).toInt().toByte()
        hsvValues[1][index] = (sValues[index] * HSV_V_RATIO + hsv[1] * HSV_S_RATIO).toInt().toByte()
        hsvValues[2][index] = (vValues[index] * HSV_H_RATIO + hsv[2] * HSV_V_RATIO).toInt().toByte()
    }
    /**
     * Erases by copying the source bytes at index back into the output planes, undoing an earlier
     * `applyColor` there.
     */
    fun clearColor(
        hsvValues: List<ByteArray>,
        hValues: ByteArray,
        sValues: ByteArray,
        vValues: ByteArray,
        index: Int
    ) {
        hsvValues[0][index] = hValues[index]
        hsvValues[1][index] = sValues[index]
        hsvValues[2][index] = vValues[index]
    }

    /**
     * Bresenham line walk that returns every point from (x0,y0) to (x1,y1), both ends included.
     * For (0,0)→(3,1): dx=3, dy=1, err starts at 2, giving (0,0),(1,0),(2,1),(3,1). Equal
     * endpoints return a single point.
     */
    fun calcInLinePoint(x0: Int, y0: Int, x1: Int, y1: Int): List<IntArray> {

        var x0 = x0
        var y0 = y0
        val dx = Math.abs(x1 - x0)
        val dy = Math.abs(y1 - y0)
        val sx = if (x0 < x1) 1 else -1
        val sy = if (y0 < y1) 1 else -1
        var err = dx - dy
        val s = mutableListOf<IntArray>()

        while (true) {
            s.add(intArrayOf(x0,y0))

            if (x0 == x1 && y0 == y1) break
            val e2 = 2 * err
            if (e2 > -dy) {
                err -= dy
                x0 += sx
            }
            if (e2 < dx) {
                err += dx
                y0 += sy
            }
        }

        return s

    }

    /**
     * Bresenham midpoint circle with decision value p = 3 - 2r. In fill mode each step adds the
     * eight octant-mirrored points for dy in x until y, converted to 1-based Mat indices; points
     * outside the Mat are dropped and indices can repeat where octants overlap. With isFill false
     * the points are only logged and an empty array is returned; r = 0 also returns empty.
     */
    fun calcCircle(xc: Int,yc: Int,r: Int,isFill: Boolean,mat: Mat):IntArray{
        var p  = 3 - (r shl 1);
        var x = 0
        var y = r
        val list = mutableListOf<Int>()
        when(isFill){
            true ->{
                while (x < y) {
                    /* 按八分对称同时沿y轴和x轴方向画网格线条 */
                    for (dy in x until y) {
                        var point = pointToMatValuesIndex(xc + x, yc + dy,mat)
                        point?.let { list.add(it) }
                        point = pointToMatValuesIndex(xc - x, yc + dy,mat)
                        point?.let { list.add(it) }
                        point = pointToMatValuesIndex(xc + x, yc - dy,mat)
                        point?.let { list.add(it) }
                        point = pointToMatValuesIndex(xc - x, yc - dy,mat)
                        point?.let { list.add(it) }
                        point = pointToMatValuesIndex(xc + dy, yc + x,mat)
                        point?.let { list.add(it) }
                        point = pointToMatValuesIndex(xc - dy, yc +  x,mat)
                        point?.let { list.add(it) }
                        point = pointToMatValuesIndex(xc + dy, yc - x,mat)
                        point?.let { list.add(it) }
                        point = pointToMatValuesIndex(xc - dy, yc - x,mat)
                        point?.let { list.add(it) }
                    }
                    // For r = 2: p starts at -1, so x=0 adds p += 6 to reach 5; at x=1 p ≥ 0 gives
                    // p += (-1 shl 2) + 10 = 6, reaching 11 and y drops to 1, which ends the loop.
                    when(p < 0){
                        true -> {
                            p += (x shl 2) + 6
                        }
                        false -> {
                            p += ((x - y) shl 2) + 10
                            y--
                        }
                    }
                    x++
                }
            }
            false ->{
                while (x < y) {
                    draw_circle(xc, yc, x, y)
                    when(p < 0){
                        true -> {
                            p = p + (x shl 2) + 6
                        }
                        false -> {
                            p = p + ((x - y) shl 2) + 10
                            y--
                        }
                    }
                    x++
                }
            }

        }

        return list.toIntArray()
    }
    /**
     * Computes the eight symmetric circle points for one (x, y) step and only logs them.
     */
    fun draw_circle(xc: Int,yc: Int, x:Int, y:Int){

        val x1 = xc + x
        val y1 = yc + y
        val x2 = xc - x
        val y2 = yc + y
        val x3 = xc + x
        val y3 = yc - y
        val x4 = xc - x
        val y4 = yc - y

        val x5 = xc + y
        val y5 = yc + x
        val x6 = xc - y
        val y6 = yc + x
        val x7 = xc + y
        val y7 = yc - x
        val x8 = xc - y
        val y8 = yc - x

        Log.d("deep", "foot: x1:$x1,y1:$y1")
        Log.d("deep", "foot: x2:$x2,y2:$y2")
        Log.d("deep", "foot: x3:$x3,y3:$y3")
        Log.d("deep", "foot: x4:$x4,y4:$y4")
        Log.d("deep", "foot: x5:$x5,y5:$y5")
        Log.d("deep", "foot: x6:$x6,y6:$y6")
        Log.d("deep", "foot: x7:$x7,y7:$y7")
        Log.d("deep", "foot: x8:$x8,y8:$y8")

    }
    /*
        像素坐标(从1开始)换算为Mat数据下标，越界返回null
    * */

    fun pointToMatValuesIndex(x0: Int,y0: Int,mat: Mat): Int? {
        val srcWidth = mat.cols()
        val srcHeight = mat.rows()

        // Coordinates are 1-based, so 0 or negative values fall outside.
        if(!(x0>0 && y0>0))return null
        if(!(x0<=srcWidth&& y0<=srcHeight))return null
        // In a 100-column Mat, (1,1) maps to 0 and (3,2) maps to 2 + 1*100 = 102.
        return (x0-1)+(y0-1)* srcWidth // 按行优先，从0开始
    }

    /*
        mask下标转换为preview中对应的下标，mask边框区域返回-1
     */
    fun maskIndexToPreviewIndex(maskIndex: Int,maskMat: Mat,previewMat: Mat): Int {

        val srcWidth = previewMat.cols()
        val maskCols = maskMat.cols()
        val maskRows = maskMat.rows()

        // Converts to 1-based column and row; the mask is two wider than the preview, so column 1
        // and column maskCols form the border.
        val x= maskIndex % maskCols +1
        val y= maskIndex / maskCols +1
        if(!(x>1 && x<=maskCols-1) || !(y>1&& y<=maskRows-1))return -1
        // Preview 200 columns, mask 202: maskIndex 203 gives x=2, y=2, so the result is 0;
        // maskIndex 0 gives x=1, so the result is -1.
        val result = (y-2)*srcWidth+x-2


        return result
    }



}
