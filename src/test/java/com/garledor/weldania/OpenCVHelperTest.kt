/*
 * Checks the pixel helpers behind the colour screen under Robolectric, with OpenCV's native
 * library loaded before each test. They cover line and disc rasterising, mapping mask indices to
 * preview indices, HSV conversion, and per-pixel colour writes. Private mask-value methods of
 * IdeaViewDialog are reached by reflection, and its hex colour string and bitmap scaling are
 * checked on a fresh dialog. The last test drives two Selector views through one single-choice
 * SelectorGroup. Each test builds its own inputs, so the tests share nothing beyond the loaded
 * library.
 */
package com.garledor.weldania

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import com.garledor.weldania.customview.Selector
import com.garledor.weldania.customview.SelectorGroup
import kotlin.math.abs
import kotlin.math.hypot
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The pixel rules under the colour screen: OpenCVHelper's geometry and colour writes, the dialog's
 * mask-value packing, parseColor, scaleImg, and SelectorGroup's single choice.
 */
@RunWith(RobolectricTestRunner::class)
class OpenCVHelperTest {

    @Before
    fun loadOpenCV() {
        // initDebug loads the bundled native library. Without it every Mat constructor below
        // fails, so a false return stops each test here.
        assertTrue(OpenCVLoader.initDebug())
    }

    @Test
    fun calcInLinePointWalksEveryStepFromStartToEnd() {
        // From (0,0) to (4,2), x advances one per point and y follows the rounded slope. That
        // gives five points, with both ends included.
        val shallow = OpenCVHelper.calcInLinePoint(0, 0, 4, 2).map { it.toList() }
        assertEquals(listOf(listOf(0, 0), listOf(1, 0), listOf(2, 1), listOf(3, 1), listOf(4, 2)), shallow)

        // This walk is steep and reversed: y runs from 5 down to 0, so it has 6 points, one per
        // row, and the start stays first.
        val steep = OpenCVHelper.calcInLinePoint(2, 5, 0, 0)
        assertEquals(6, steep.size)
        assertEquals(listOf(2, 5), steep.first().toList())
        assertEquals(listOf(0, 0), steep.last().toList())
        // Each neighbouring pair drops y by exactly one and moves x by at most one, so no row is
        // skipped.
        steep.zipWithNext { a, b -> assertTrue(abs(a[0] - b[0]) <= 1 && a[1] - b[1] == 1) }

        // Equal ends give a single point, not an empty list.
        assertEquals(listOf(listOf(4, 4)), OpenCVHelper.calcInLinePoint(4, 4, 4, 4).map { it.toList() })
    }

    @Test
    fun calcCircleCoversTheDiscAndDropsWhatLiesOutsideTheMat() {
        // An 11x11 Mat gives 121 row-major indices; only its size is read here.
        val mat = Mat(11, 11, CvType.CV_8U)
        // The result is a list of Mat indices. A set makes the membership checks cheap and ignores
        // any repeats.
        val disc = OpenCVHelper.calcCircle(6, 6, 5, true, mat).toSet()
        for (index in 0 until 121) {
            // 1-based (x, y) of the Mat index, measured from the centre (6, 6).
            val d = hypot(index % 11 + 1 - 6.0, index / 11 + 1 - 6.0)
            // Points within 4.0 must be covered and points beyond 6.0 must not. Distances in
            // between are left open, so the test allows for however the edge is rounded.
            if (d <= 4.0) assertTrue("$index at $d", index in disc)
            if (d > 6.0) assertFalse("$index at $d", index in disc)
        }
        // Symmetric about the centre: row 6 reaches as far left as right.
        assertEquals(disc.count { it / 11 == 5 && it % 11 < 5 }, disc.count { it / 11 == 5 && it % 11 > 5 })

        // Centred on the top-left corner, most of the disc falls outside the Mat. The points that
        // remain must still be valid indices and include index 0 with its right (1) and lower (11)
        // neighbours.
        val corner = OpenCVHelper.calcCircle(1, 1, 3, true, mat)
        assertTrue(corner.all { it in 0 until 121 })
        assertTrue(0 in corner && 1 in corner && 11 in corner)
    }

    @Test
    fun maskIndexToPreviewIndexDropsTheBorderAndShiftsByOne() {
        val preview = Mat(3, 4, CvType.CV_8U)
        // The mask is the preview plus a one-pixel border on every side, so 3x4 becomes 5x6.
        val mask = OpenCVHelper.createMask(preview)
        assertEquals(5, mask.rows())
        assertEquals(6, mask.cols())
        // Mask index 7 is row 1, column 1, the first pixel inside the border, so it maps to
        // preview index 0.
        assertEquals(0, OpenCVHelper.maskIndexToPreviewIndex(7, mask, preview))
        // 22 is mask row 3, column 4; minus one each gives preview row 2, column 3, and 2*4+3 =
        // 11. Likewise 15 (row 2, column 3) gives 1*4+2 = 6.
        assertEquals(11, OpenCVHelper.maskIndexToPreviewIndex(22, mask, preview))
        assertEquals(6, OpenCVHelper.maskIndexToPreviewIndex(15, mask, preview))
        // Each of these lies in the mask's top or bottom row or its first or last column, and all
        // map to -1.
        for (border in listOf(0, 5, 6, 11, 12, 24, 29)) {
            assertEquals(-1, OpenCVHelper.maskIndexToPreviewIndex(border, mask, preview))
        }
    }

    @Test
    fun colorToHsvAndApplyColorTakeHueAndSaturationAndKeepValue() {
        // Hue uses OpenCV's 0-180 scale, so blue's 240 degrees reads as 120. A grey has no hue or
        // saturation and keeps 128 as its value.
        assertArrayEquals(intArrayOf(120, 255, 255), OpenCVHelper.colorToHsv(Color.BLUE))
        assertArrayEquals(intArrayOf(0, 255, 255), OpenCVHelper.colorToHsv(Color.RED))
        assertArrayEquals(intArrayOf(0, 0, 128), OpenCVHelper.colorToHsv(Color.rgb(128, 128, 128)))

        val h = byteArrayOf(10, 10)
        val s = byteArrayOf(20, 20)
        val v = byteArrayOf(30, 200.toByte())
        // Only index 1 is written. Hue and saturation come from the colour, while the colour's
        // value 255 is ignored and v keeps 200.
        OpenCVHelper.applyColor(h, s, v, intArrayOf(120, 250, 255), 1)
        assertArrayEquals(byteArrayOf(10, 120), h)
        // 250 does not fit a signed byte, so it is stored as its wrapped byte and compared the
        // same way.
        assertArrayEquals(byteArrayOf(20, 250.toByte()), s)
        assertArrayEquals(byteArrayOf(30, 200.toByte()), v)

        val live = listOf(byteArrayOf(1), byteArrayOf(2), byteArrayOf(3))
        // The list holds the three live H, S and V channels of one pixel. Hue and saturation take
        // 60 and 70 from the colour, while V is copied from the third source array (30), not from
        // the colour's 80.
        OpenCVHelper.applyColor(live, byteArrayOf(10), byteArrayOf(20), byteArrayOf(30), intArrayOf(60, 70, 80), 0)
        assertEquals(listOf(60, 70, 30), live.map { it[0].toInt() })
        // clearColor copies every channel back from the source arrays, which undoes the write
        // above.
        OpenCVHelper.clearColor(live, byteArrayOf(10), byteArrayOf(20), byteArrayOf(30), 0)
        assertEquals(listOf(10, 20, 30), live.map { it[0].toInt() })
    }

    @Test
    fun maskValuesPackLayerAndFillType() {
        val dialog = IdeaViewDialog()
        // Reflection reaches the dialog's private methods. A Short argument selects a short
        // parameter and anything else an int one, so literals must be passed with the intended
        // type.
        fun call(name: String, vararg args: Any): Any {
            val types = args.map { if (it is Short) Short::class.javaPrimitiveType else Int::class.javaPrimitiveType }
            return IdeaViewDialog::class.java.getDeclaredMethod(name, *types.toTypedArray())
                .apply { isAccessible = true }.invoke(dialog, *args)
        }
        // Layer 4 lies outside the range the loop below checks, and it packs to 0.
        assertEquals(19.toShort(), call("calcMaskFillValue", 2, 2))
        assertEquals(12.toShort(), call("calcMaskFillValue", 3, 1))
        assertEquals(0.toShort(), call("calcMaskFillValue", 4, 2))
        for (layer in 0..3) {
            // For layers 0 to 3, the packed value names its layer again, whatever fill type is
            // packed with it.
            assertEquals(layer, call("calcFirstLayerIndex", call("calcMaskFillValue", layer, 5)))
        }
        // 0 carries no layer and reads back as -1.
        assertEquals(-1, call("calcFirstLayerIndex", 0.toShort()))
        // The fill flag is read from the packed value alone: 19 and 8 count as filled, 4 does not.
        assertEquals(true, call("judgeIsFill", 19.toShort()))
        assertEquals(true, call("judgeIsFill", 8.toShort()))
        assertEquals(false, call("judgeIsFill", 4.toShort()))
    }

    @Test
    fun parseColorWritesTwoHexDigitsPerChannel() {
        // Each channel becomes two lowercase hex digits, so 8 is padded to "08" and 16 gives "10".
        assertEquals("#ff0800", IdeaViewDialog().parseColor("255,8,0"))
        assertEquals("#000a10", IdeaViewDialog().parseColor("0,10,16"))
    }

    @Test
    fun scaleImgCoversTheContentArea() {
        // Before layout the content area is 1000x1000.
        val dialog = IdeaViewDialog()
        // Scales a blank bitmap of the given size and reads back the size that results.
        fun scaled(width: Int, height: Int) =
            dialog.scaleImg(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).let { listOf(it.width, it.height) }
        // 500x250 is scaled up by 4 so its short side meets 1000, and 4000x2000 is scaled down by
        // half. In both cases the other side overflows the area.
        assertEquals(listOf(2000, 1000), scaled(500, 250))
        assertEquals(listOf(1000, 2000), scaled(250, 500))
        assertEquals(listOf(2000, 1000), scaled(4000, 2000))
        assertEquals(listOf(4000, 1000), scaled(2000, 500))
        assertEquals(listOf(1000, 4000), scaled(500, 2000))
        // A width already equal to the content width leaves the bitmap at its size, even though
        // its height is below 1000.
        assertEquals(listOf(1000, 300), scaled(1000, 300))
    }

    @Test
    fun selectorGroupSingleChoiceKeepsOneSelected() {
        val context = RuntimeEnvironment.getApplication()
        val changes = mutableListOf<Boolean>()
        val group = SelectorGroup()
        group.setChoiceMode(SelectorGroup.MODE_SINGLE_CHOICE)
        // The listener records only the selected flag of each report.
        group.setStateListener { _, _, selected -> changes.add(selected) }
        val (first, second) = List(2) {
            object : Selector(context) {
                override fun onCreateView() = View(context)
                override fun onSwitchSelected(isSelect: Boolean) {}
            }.apply { setGroup("single", group) }
        }
        first.performClick()
        // Selecting the second view clears the first, and the group remembers the second as the
        // last one chosen for that name.
        second.performClick()
        assertFalse(first.isSelected)
        assertTrue(second.isSelected)
        assertSame(second, group.getPreSelector("single"))
        // Clicking the selected view again keeps it selected instead of toggling it off.
        second.performClick()
        assertTrue(second.isSelected)
        // Three clicks give three reports, all true. The first view losing its selection brings no
        // false report.
        assertEquals(listOf(true, true, true), changes)
    }
}
