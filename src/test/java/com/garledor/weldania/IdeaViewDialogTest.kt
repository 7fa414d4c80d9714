/*
 * Robolectric tests that drive IdeaViewActivity through its Capacitor bridge. show calls the
 * plugin method showIdeaView with a schema, translations and colours, and pickImage answers the
 * gallery request with a generated image. Touches go to the horizontal scroll view, and results
 * are read as pixels of the bitmap shown in imageViewContent, at fractions of its size.
 * IdeaViewSaveData is a singleton, so it is released around every test. idle and await advance the
 * main looper while sleeping, so that work on Rx IO threads can post back.
 */
package com.garledor.weldania

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.exifinterface.media.ExifInterface
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The colour screen (D1-D8 of JOBS.md), driven as the web layer does: IdeaViewActivity started as
 * the launcher, showIdeaView called through the bridge, the system's picker and camera answered
 * with images made here.
 */
@RunWith(RobolectricTestRunner::class)
class IdeaViewDialogTest {

    private lateinit var controller: ActivityController<IdeaViewActivity>
    private lateinit var activity: IdeaViewActivity
    /**
     * Each recorded bridge event as its name and payload, in order of arrival.
     */
    private val events = mutableListOf<Pair<String, JSObject>>()

    // Source image: grey left half, blue right half.
    private val grey = Color.rgb(128, 128, 128)
    private val blue = Color.rgb(0, 0, 200)

    @Before
    fun setUp() {
        // Without this, layers and bitmaps left by an earlier test in the same process would be
        // restored by the next show.
        IdeaViewSaveData.releaseData()
        controller = Robolectric.buildActivity(IdeaViewActivity::class.java).setup()
        activity = controller.get()
        // Only these three event names are recorded, so assertions such as events.single() count
        // only these.
        for (name in listOf("RGBWithLibrary", "isConnected", "RGBWithMatch")) {
            activity.bridge.addListener("WeldaNia", name) { events.add(name to it) }
        }
    }

    @After
    fun tearDown() {
        IdeaViewSaveData.releaseData()
    }

    @Test
    fun magicTapFillsRegionWithSelectedLayerColourAndToleranceReRenders() {
        // Left quarter grey, second quarter a grey 8 lighter, right half blue.
        val lighter = Color.rgb(136, 136, 136)
        // 60x40 image: columns 0-14 grey, 15-29 the lighter grey, 30-59 blue.
        val b = pickImage(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 60) for (y in 0 until 40) setPixel(x, y, if (x < 15) grey else if (x < 30) lighter else blue)
        })
        val before = preview(b)
        // At 0.125 of the width the tap lands in the plain grey quarter.
        tap(b, 0.125f, 0.5f)
        val filled = awaitNewPreview(b, before)
        // Red is the first entry of the colours passed by show, that is, the colour of layer one.
        assertRed(pixel(filled, 0.125f, 0.5f))
        assertRed(pixel(filled, 0.05f, 0.9f))
        // At the starting tolerance the grey that is 8 lighter stays outside the filled region.
        assertEquals(lighter, pixel(filled, 0.375f, 0.5f))
        assertEquals(blue, pixel(filled, 0.75f, 0.5f))

        // A wider tolerance fills the tapped region again, now across the lighter quarter.
        b.seekBar.progress = 12
        // Changing the seek bar alone produces a new render, with no second tap.
        val again = awaitNewPreview(b, filled)
        // The magic tool's progress is stored on the selected layer as a float.
        assertEquals(12f, IdeaViewSaveData.layers[0].colorDiffValue)
        assertRed(pixel(again, 0.125f, 0.5f))
        assertRed(pixel(again, 0.375f, 0.5f))
        assertEquals(blue, pixel(again, 0.75f, 0.5f))
    }

    @Test
    fun penPaintsAlongTheStrokeAndEraserRestores() {
        val b = pickImage()
        b.toolSelectorPen.performClick()
        b.seekBar.progress = 8
        // The pen width goes to the same layer as drawWidthValue.
        assertEquals(8f, IdeaViewSaveData.layers[0].drawWidthValue)
        val painted = stroke(b)
        assertRed(pixel(painted, 0.25f, 0.5f))
        // Four pixels below the stroke's row is still painted at width 8.
        assertRed(painted.getPixel(painted.width / 4, painted.height / 2 + 4))
        // At 95% of the height the pixel is far from the stroke and keeps the source grey.
        assertEquals(grey, pixel(painted, 0.25f, 0.95f))

        b.toolSelectorClear.performClick()
        b.seekBar.progress = 20
        // The eraser, wider than the pen, runs the same path and brings back the source pixels.
        assertEquals(grey, pixel(stroke(b), 0.25f, 0.5f))
    }

    @Test
    fun layerAndToolSelectorsMoveTabTitleAndSeekBar() {
        // Schema 1 without a picked image; layer one is the selected layer at the start.
        show(1)
        val b = screen()
        assertTrue(b.layerSelectorOne.isSelected)
        b.layerSelectorThird.performClick()
        // Tab positions are zero-based, so the third selector is tab 2.
        assertEquals(2, b.tabLayout.selectedTabPosition)
        assertTrue(b.layerSelectorThird.isSelected)
        assertFalse(b.layerSelectorOne.isSelected)
        assertTrue(IdeaViewSaveData.layers[2].selected)

        b.toolSelectorPen.performClick()
        // Titles equal the translation keys because show maps each key to itself.
        assertEquals("pen", b.textViewToolTitle.text.toString())
        // Each tool shows its own starting value: 10 for the pen and 5 for magic.
        assertEquals(10, b.seekBar.progress)
        assertFalse(b.toolSelectorMagic.isSelected)
        b.toolSelectorMagic.performClick()
        assertEquals("magic", b.textViewToolTitle.text.toString())
        assertEquals(5, b.seekBar.progress)
    }

    @Test
    fun cameraPhotoIsDecodedRotatedAndShown() {
        // With the permission granted, schema 2 launches the capture request (code 10) directly.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        show(2)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        assertEquals(10, request.requestCode)
        assertNotNull(request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        // 80x40 photo, red left and blue right, taken turned by 90 degrees.
        val path = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single().path
        File(path).outputStream().use { halves(80, 40, Color.RED, Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // EXIF rotation of 90 degrees: the 80x40 photo is shown as 40x80, with the red left half
        // moved to the top.
        ExifInterface(path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // The result intent is empty; the photo is taken from that file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        // The dialog is checked only once its view exists.
        await { activity.supportFragmentManager.fragments.any { it is IdeaViewDialog && it.view != null } }
        val b = screen()
        await { b.imageViewContent.drawable != null }
        val shown = preview(b)
        // A height-to-width ratio of about 2 confirms the rotation; the 0.1 tolerance allows for
        // scaling.
        assertEquals(2.0, shown.height.toDouble() / shown.width, 0.1)
        assertTrue(Color.red(pixel(shown, 0.5f, 0.1f)) > 200)
        assertTrue(Color.blue(pixel(shown, 0.5f, 0.9f)) > 200)
    }

    @Test
    fun structureImageIsRecolouredByMaskChannelAndPointsFollowTheSwitch() {
        // One "x,y" point per layer, given as fractions of the image.
        val points = listOf("0.1,0.2", "0.6,0.2", "0.1,0.7", "0.6,0.7")
        val b = showStable(0, points)
        // The wait ends once the top-left quadrant turns red, which marks a finished render.
        val shown = await { preview(b).takeIf { Color.red(pixel(it, 0.25f, 0.25f)) > 100 } }
        assertDominant(pixel(shown, 0.25f, 0.25f), red = true)
        assertDominant(pixel(shown, 0.75f, 0.25f), green = true)
        assertDominant(pixel(shown, 0.25f, 0.75f), blue = true)
        // Each mask quadrant takes one layer's colour: red, green and blue, and yellow where the
        // mask is white.
        assertDominant(pixel(shown, 0.75f, 0.75f), red = true, green = true)

        // With points given, the position switch starts on, and point button 2 is placed by the
        // biases of "0.6,0.2".
        assertTrue(b.switchLayerPosition.isChecked)
        assertEquals(View.VISIBLE, b.imageButtonLayerPoint2.visibility)
        val params = b.imageButtonLayerPoint2.layoutParams as ConstraintLayout.LayoutParams
        assertEquals(0.6f, params.horizontalBias)
        assertEquals(0.2f, params.verticalBias)
        b.switchLayerPosition.performClick()
        assertEquals(View.GONE, b.imageButtonLayerPoint2.visibility)
    }

    @Test
    fun structureSchemaWithoutImageAndMaskOpensUnrendered_menuSaveAndResetDoNothing() {
        // Schema 0 with neither imageData nor maskData leaves the select-image button visible.
        show(0)
        idle(1000)
        val b = screen()
        assertEquals(View.VISIBLE, b.imageButtonSelectImage.visibility)
        b.imageButtonMore.performClick()
        idle(400)
        b.tvMenuSave.performClick()
        b.tvMenuReset.performClick()
        idle(400)
        // Save inserts no row into the media store when there is no image.
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun screenWindowKeepsTheTypeItWasAddedWithWhenTheAppReturnsFromTheGallery() {
        // rootView is the decor view of the dialog's window.
        val window = pickImage().root.rootView
        val added = windowType(window)
        // Walks the activity through the lifecycle steps it takes when leaving for the gallery and
        // coming back.
        controller.pause().stop().restart().start().resume()
        idle(200)
        assertEquals(added, windowType(window))
    }

    /**
     * Reads the window type from the private mWindowAttributes of the view's ViewRootImpl, through
     * reflection.
     */
    private fun windowType(decor: View) = ReflectionHelpers.getField<android.view.WindowManager.LayoutParams>(
            ReflectionHelpers.callInstanceMethod<Any>(decor, "getViewRootImpl"), "mWindowAttributes").type

    @Test
    fun schema3EnablesLayersByPointsAndDisablesTools() {
        val b = showStable(3, listOf("-1,0", "0.5,0.5", "-1,0", "0.5,0.5"))
        // As asserted here, layers whose point has x = -1 come out enabled and those at "0.5,0.5"
        // disabled.
        assertEquals(listOf(true, false, true, false), IdeaViewSaveData.layers.map { it.enable })
        assertFalse(b.toolSelectorMagic.isEnabled)
        assertFalse(b.toolSelectorPen.isEnabled)
        assertFalse(b.toolSelectorClear.isEnabled)
        // A disabled layer's selector stops taking clicks.
        assertFalse(b.layerSelectorSecond.isClickable)
        assertTrue(b.layerSelectorThird.isClickable)
        assertTrue(b.layerSelectorOne.isSelected)
    }

    @Test
    fun moreMenuSavesFullSizeImageResetsAndCancels() {
        val b = pickImage()
        tap(b, 0.25f, 0.5f)
        // Paints the left half red before the menu actions.
        awaitNewPreview(b, preview(b))

        b.imageButtonMore.performClick()
        // 400 ms lets the menu finish appearing.
        idle(400)
        assertEquals(View.VISIBLE, b.llCustomMenu.visibility)
        // The media store gives the first image id 1; what the app writes there is kept here.
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver)
            .registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        b.tvMenuSave.performClick()
        // Save runs off the main thread; the wait ends at the first toast.
        await { ShadowToast.getTextOfLatestToast() }
        assertEquals("save_success", ShadowToast.getTextOfLatestToast())
        val insert = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("DCIM/", insert.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        val image = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size())
        // The saved file has the source size of 60x40, not the preview's size.
        assertEquals(60, image.width)
        assertEquals(40, image.height)
        // (10, 20) lies in the left half, which the tap filled red.
        assertTrue(Color.red(image.getPixel(10, 20)) > 100 && Color.green(image.getPixel(10, 20)) < 40)
        idle(400)
        assertEquals(View.GONE, b.llCustomMenu.visibility)

        b.imageButtonMore.performClick()
        idle(400)
        val painted = preview(b)
        b.tvMenuReset.performClick()
        // Reset brings the painted point back to the source grey.
        assertEquals(grey, pixel(awaitNewPreview(b, painted), 0.25f, 0.5f))

        b.imageButtonMore.performClick()
        idle(400)
        // Cancel closes the menu without changing the image.
        b.tvMenuCancel.performClick()
        idle(400)
        assertEquals(View.GONE, b.llCustomMenu.visibility)
    }

    @Test
    fun saveWritesTheRecolouredStructureImageAtItsSourceSize() {
        val b = showStable(0, listOf("0.1,0.2", "0.6,0.2", "0.1,0.7", "0.6,0.7"))
        await { preview(b).takeIf { Color.red(pixel(it, 0.25f, 0.25f)) > 100 } }
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver)
            .registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        b.imageButtonMore.performClick()
        idle(400)
        b.tvMenuSave.performClick()
        await { ShadowToast.getTextOfLatestToast() }
        assertEquals("save_success", ShadowToast.getTextOfLatestToast())
        val image = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size())
        // Saved at the 40-pixel source width; (30, 10) lies in the top-right quadrant, the green
        // layer.
        assertEquals(40, image.width)
        assertDominant(image.getPixel(30, 10), green = true)
    }

    @Test
    fun footerMeasuresAndMatchesWithLayerOneColour() {
        val b = pickImage()
        b.imageButtonMeasure.performClick()
        // Measure emits only isConnected and keeps the dialog open.
        assertEquals(listOf("isConnected"), events.map { it.first })
        assertTrue(dialog().isVisible)

        b.imageButtonMatch.performClick()
        idle(200)
        val match = events.last()
        assertEquals("RGBWithMatch", match.first)
        // Match sends layer one's colour as a JSON array, closes the dialog and keeps the saved
        // state.
        assertEquals("[255,0,0]", match.second.getJSONArray("color").toString())
        assertFalse(activity.supportFragmentManager.fragments.any { it is IdeaViewDialog })
        assertNotNull(IdeaViewSaveData.previewBitmap)
    }

    @Test
    fun colourKeepsTheStateForTheNextShowAndBackReleasesIt() {
        val b = pickImage()
        tap(b, 0.25f, 0.5f)
        awaitNewPreview(b, preview(b))
        // The colour button emits RGBWithLibrary and closes the dialog.
        b.imageButtonColor.performClick()
        idle(200)
        assertEquals("RGBWithLibrary", events.single().first)
        assertFalse(activity.supportFragmentManager.fragments.any { it is IdeaViewDialog })

        // Sent without colours, the new dialog still shows the red fill from the saved state.
        show(1, colors = null)
        val again = screen()
        assertRed(pixel(preview(again), 0.25f, 0.5f))
        again.imageButtonBack.performClick()
        idle(200)
        assertFalse(activity.supportFragmentManager.fragments.any { it is IdeaViewDialog })
        // Back closes the dialog and releases the saved state.
        assertNull(IdeaViewSaveData.previewBitmap)
    }

    // ---- web layer, system pickers, touches

    private fun show(schema: Int, colors: List<String>? = listOf("255,0,0", "0,255,0", "0,0,255", "255,255,0"),
                     extra: JSObject.() -> Unit = {}) {
        val translate = JSObject()
        for (key in listOf("magic", "pen", "eraser", "current_color", "from", "tool", "reset", "title", "ok", "cancel",
                "reset_confirm", "save_image", "save_match", "share", "save_success", "show_cursor")) {
            // Every key maps to itself, so texts such as the toast "save_success" can be compared
            // directly.
            translate.put(key, key)
        }
        val data = JSObject().put("schema", schema).put("translate", translate)
        // The colours key is left out entirely when colors is null.
        colors?.let { data.put("colors", JSArray().apply { it.forEach { c -> put(c) } }) }
        data.extra()
        activity.bridge.callPluginMethod("WeldaNia", "showIdeaView", data)
        idle(1500)
    }

    private fun showStable(schema: Int, points: List<String>): DialogIdeaViewBinding {
        val image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(grey) }
        val mask = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        Canvas(mask).apply {
            val paint = Paint()
            listOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE).forEachIndexed { i, c ->
                paint.color = c
                // i % 2 gives the column and i / 2 the row: red at (0,0), green at (20,0), blue at
                // (0,20), white at (20,20).
                drawRect(20f * (i % 2), 20f * (i / 2), 20f * (i % 2) + 20, 20f * (i / 2) + 20, paint)
            }
        }
        show(schema) {
            // Images are sent as base64 data URLs, as the web layer sends them.
            put("imageData", dataUrl(image))
            put("maskData", dataUrl(mask))
            put("points", JSArray().apply { points.forEach { put(it) } })
        }
        idle(1500)
        return screen()
    }

    /** Schema 1: the screen asks the gallery (request 4), which answers with the image. */
    private fun pickImage(image: Bitmap = halves(60, 40, grey, blue)): DialogIdeaViewBinding {
        show(1)
        val b = screen()
        // Taking the next started activity consumes that request.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals(4, request.requestCode)
        val file = File(activity.cacheDir, "pick.png")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Done once the select button is hidden and a drawable is set.
        await { b.imageButtonSelectImage.visibility == View.GONE && b.imageViewContent.drawable != null }
        return b
    }

    private fun tap(b: DialogIdeaViewBinding, fx: Float, fy: Float) {
        val p = preview(b)
        // Positions are fractions of the preview bitmap's size, sent as event coordinates to the
        // scroll view.
        touch(b, MotionEvent.ACTION_DOWN, p.width * fx, p.height * fy)
        touch(b, MotionEvent.ACTION_UP, p.width * fx, p.height * fy)
    }

    /** A horizontal drag through the grey half's middle row, from 5% to 45% of the width. */
    private fun stroke(b: DialogIdeaViewBinding): Bitmap {
        val p = preview(b)
        var shown = p
        touch(b, MotionEvent.ACTION_DOWN, p.width * 0.05f, p.height * 0.5f)
        for (fx in listOf(0.05f, 0.45f)) {
            touch(b, MotionEvent.ACTION_MOVE, p.width * fx, p.height * 0.5f)
            // Each move is awaited as a new render, so both segments are drawn.
            shown = awaitNewPreview(b, shown)
        }
        touch(b, MotionEvent.ACTION_UP, p.width * 0.45f, p.height * 0.5f)
        return shown
    }

    private fun touch(b: DialogIdeaViewBinding, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // A single-pointer event with no meta state, recycled after dispatch.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        b.horizontalScrollView.dispatchTouchEvent(event)
        event.recycle()
    }

    // ---- helpers

    private fun dialog() = activity.supportFragmentManager.fragments.filterIsInstance<IdeaViewDialog>().single()

    /**
     * The binding is found from the dialog's view; !! fails the test if the view is not bound.
     */
    private fun screen(): DialogIdeaViewBinding = DataBindingUtil.getBinding(dialog().requireView())!!

    private fun preview(b: DialogIdeaViewBinding) = (b.imageViewContent.drawable as BitmapDrawable).bitmap

    /**
     * Compares by identity, so a render counts only if it sets a new Bitmap object.
     */
    private fun awaitNewPreview(b: DialogIdeaViewBinding, old: Bitmap) = await { preview(b).takeIf { it !== old } }

    private fun pixel(bitmap: Bitmap, fx: Float, fy: Float) =
        bitmap.getPixel((bitmap.width * fx).toInt(), (bitmap.height * fy).toInt())

    private fun assertRed(pixel: Int) = assertDominant(pixel, red = true)

    private fun assertDominant(pixel: Int, red: Boolean = false, green: Boolean = false, blue: Boolean = false) {
        val channels = listOf(Color.red(pixel) to red, Color.green(pixel) to green, Color.blue(pixel) to blue)
        for ((value, high) in channels) {
            // A high channel must exceed 100 and the others stay below 40; yellow (255,255,0)
            // passes with red and green set.
            assertTrue("pixel ${Integer.toHexString(pixel)}", if (high) value > 100 else value < 40)
        }
    }

    private fun halves(width: Int, height: Int, left: Int, right: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            // The split is at width / 2: with a width of 60, columns 0-29 take the left colour.
            for (x in 0 until width) for (y in 0 until height) setPixel(x, y, if (x < width / 2) left else right)
        }

    private fun dataUrl(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The "data:image/png;base64," prefix matches the part that Util.stringBase64ToBitmap
        // skips, up to the comma.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Runs the main looper for ms of its clock, letting Rx work on other threads arrive. */
    private fun idle(ms: Long) {
        // Runs ms/50 steps, each sleeping 10 ms of real time for the background threads and then
        // advancing the looper 50 ms; idle(400) is 8 steps.
        for (t in 0 until ms step 50) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * Polls up to 500 times, about 10 s of real time, and returns the first value that is neither
     * null nor false, so it serves both conditions and values.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out")
        // fail throws, so this line only satisfies the return type.
        throw AssertionError()
    }
}
