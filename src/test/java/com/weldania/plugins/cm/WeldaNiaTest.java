/*
 * Exercises the WeldaNia plugin through the Capacitor bridge of a fresh IdeaViewActivity per test.
 * Calls are sent as the web layer sends them, and the system's side is played by hand: permission
 * answers through onRequestPermissionsResult, activity results through the shadow activity or
 * bridge.onActivityResult, and files through the shadow content resolver. call returns the
 * PluginCall so its result or error can be read once the answer has arrived. listen collects
 * emitted events, and idleUntil lets background Rx work reach the main looper. Each test checks
 * what reaches the web layer or the screen: call results, error messages, events, started intents
 * and shown dialogs.
 */
package com.weldania.plugins.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.garledor.weldania.IdeaViewActivity;
import com.garledor.weldania.MainActivity;
import com.garledor.weldania.R;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jeremy.fastsharedpreferences.FastSharedPreferences;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.weldania.plugins.cm.data.ColorMatchData;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** WeldaNia called through the bridge as the web layer calls it, with IdeaViewActivity as host. */
@RunWith(RobolectricTestRunner.class)
public class WeldaNiaTest {

    /**
     * Passed as the picker's ext to choose spreadsheet parsing.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private IdeaViewActivity activity;
    private Bridge bridge;

    @Before
    public void setUp() {
        // Each test gets a new activity, so pending calls, listeners and started intents never
        // carry over.
        activity = Robolectric.buildActivity(IdeaViewActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    /**
     * keyValues alternates keys and values; keys must be Strings, and an odd count runs past the
     * array. The returned PluginCall stays pending until its answer arrives.
     */
    private PluginCall call(String method, Object... keyValues) {
        JSObject data = new JSObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        return bridge.callPluginMethod("WeldaNia", method, data);
    }

    private List<JSObject> listen(String eventName) {
        List<JSObject> events = new ArrayList<>();
        // Events are kept in arrival order. The list is live, so a size checked later counts
        // everything emitted since.
        bridge.addListener("WeldaNia", eventName, events::add);
        return events;
    }

    private ShadowActivity.IntentForResult nextForResult() {
        // Each call consumes one recorded start-for-result, oldest first.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void permissionResult(int requestCode, String permission, int grant) {
        // Answers a request for a single permission, as the system would after its dialog.
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{grant});
    }

    // Work on Rx's io/computation threads reaches the main looper only after real time passes.
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 60 rounds of 50 ms real sleep plus 100 ms of looper clock, about three
        // seconds. On time-out it just returns, and the caller's assert reports the failure.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String pngDataUrl(int width, int height) {
        // Makes a solid red bitmap of the given size; only its dimensions are checked later.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private static JSObject translate() {
        JSObject translate = new JSObject();
        for (String key : new String[]{"magic", "pen", "eraser", "current_color", "from", "tool", "reset", "title", "ok",
                "cancel", "reset_confirm", "save_image", "save_match", "share", "save_success", "show_cursor"}) {
            // Each label is its own key.
            translate.put(key, key);
        }
        return translate;
    }

    private DialogFragment ideaViewDialog() {
        // The dialog is added with the IdeaViewActivity class name as its tag. Null means the
        // dialog is not shown.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(IdeaViewActivity.class.getName());
    }

    @Test
    public void launcherRegistersPluginAsksPermissionsListensAndLoadsOpenCV_locationSettingForResult12() {
        // On create, the activity asks with request code 100 for these three permissions among
        // others.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA)));
        // A receiver must be registered whose filter holds both actions.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("ACTION_SHOW_IDEA_VIEW") && r.intentFilter.hasAction("ACTION_IDEA_RGB")));
        // Building a Mat needs OpenCV's native library. This class never loads it itself, so the
        // check relies on the activity having done so.
        assertEquals(1, new Mat(1, 1, CvType.CV_8UC1).rows());

        call("locationSetting");
        ShadowActivity.IntentForResult started = nextForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        // locationSetting opens the system's location settings for result code 12.
        assertEquals(12, started.requestCode);
    }

    @Test
    public void mainActivityHostsPlugin_backHomeStartsHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // backHome needs no data, and the home intent is started from MainActivity itself.
        main.getBridge().callPluginMethod("WeldaNia", "backHome", new JSObject());
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void scanQRCodeWithCameraGranted_resolvesWithQrTextFromCameraFrame() throws Exception {
        // With CAMERA already granted, the scanner starts directly and no permission request comes
        // first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PluginCall scan = call("scanQRCode");
        ShadowActivity.IntentForResult started = nextForResult();
        assertEquals(ParseActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(WeldaNia.RC_CAMERA, started.requestCode);

        // The scanner is built from the very intent the plugin started, as the system would build
        // it.
        ParseActivity scanner = Robolectric.buildActivity(ParseActivity.class, started.intent).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        // Every registered surface callback is fired, which is how the scanner opens its camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        android.hardware.Camera.Size size = scanner.camera.getParameters().getPreviewSize();
        // A square of the shorter side fits the QR code into the frame's top-left corner.
        int side = Math.min(size.width, size.height);
        BitMatrix qr = new QRCodeWriter().encode("WN-0042", BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma; the loop below then overwrites every luminance byte.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0, and everything else becomes 255, including the area
                // outside the square.
                nv21[y * size.width + x] = (byte) (x < side && y < side && qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(scanner.camera).invokePreviewCallback(nv21);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's own result intent is handed back to the host. That resolves the pending
        // call with the text under "value".
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("WN-0042", scan.getResult().getString("value"));
    }

    @Test
    public void scanQRCodeWithoutCamera_asksPermission_deniedRejects_grantedStartsScannerByAction() {
        // Without the camera permission, the call first asks for it under RC_CAMERA.
        PluginCall denied = call("scanQRCode");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WeldaNia.RC_CAMERA, asked.requestCode);
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        permissionResult(WeldaNia.RC_CAMERA, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        // A denial rejects the pending call.
        assertEquals("User denied permission", denied.getErrorMessage());

        call("scanQRCode");
        // Clears anything already started, so the next start-for-result comes from the grant.
        shadowOf(activity).clearNextStartedActivities();
        permissionResult(WeldaNia.RC_CAMERA, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult started = nextForResult();
        // After a grant, the scanner is started by its action string instead of by class.
        assertEquals("com.weldania.scan", started.intent.getAction());
        assertEquals(WeldaNia.RC_CAMERA, started.requestCode);
    }

    @Test
    public void filePickerReadsTextFilesByExtAndRejectsOtherOrEmptyExt() throws Exception {
        File qtx = new File(activity.getFilesDir(), "library.qtx");
        // The file is written with a CR LF line end and no final newline, to show how lines come
        // back.
        Files.write(qtx.toPath(), "a\r\nb".getBytes(StandardCharsets.UTF_8));
        Intent picked = new Intent().setData(Uri.fromFile(qtx));

        // The ext's extension is compared with the picked file's without regard to case. .QTX
        // accepts library.qtx, while .pdf is rejected below.
        PluginCall text = call("CMFilePicker", "ext", "library.QTX");
        ShadowActivity.IntentForResult started = nextForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // The picker is started under RC_WRITE_EXTERNAL_STORAGE and answered with the file.
        assertEquals(WeldaNia.RC_WRITE_EXTERNAL_STORAGE, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);
        assertEquals(Uri.fromFile(qtx).toString(), text.getResult().getString("url"));
        // Lines are rejoined with "\n" after each one, so "a\r\nb" comes back as "a\nb\n".
        assertEquals("a\nb\n", text.getResult().getString("content"));

        PluginCall other = call("CMFilePicker", "ext", "library.pdf");
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_OK, picked);
        // The extension mismatch here, and the empty ext below, are reported only once the picked
        // result arrives.
        assertEquals("select file type error", other.getErrorMessage());

        PluginCall empty = call("CMFilePicker", "ext", "");
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_OK, picked);
        assertEquals("ext is empty", empty.getErrorMessage());
    }

    private Uri xlsx(String name, Object[]... rows) throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet();
        for (int r = 0; r < rows.length; r++) {
            // A null row leaves a gap in the sheet, and no row object is created for it.
            if (rows[r] == null) {
                continue;
            }
            XSSFRow row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                Object value = rows[r][c];
                // Doubles become numeric cells, strings starting with "=" become formulas without
                // the sign, and other strings become text cells.
                if (value instanceof Double) {
                    row.createCell(c).setCellValue((Double) value);
                } else if (((String) value).startsWith("=")) {
                    row.createCell(c).setCellFormula(((String) value).substring(1));
                } else {
                    row.createCell(c).setCellValue((String) value);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        workbook.write(bytes);
        Uri uri = Uri.parse("content://com.example.files/" + name);
        // The shadow content resolver serves the workbook bytes for this URI, which the picker's
        // answer then names.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));
        return uri;
    }

    @Test
    public void filePickerParsesSpreadsheetRowsAfterHeader_headerOnlyIsParseError() throws Exception {
        Uri sheet = xlsx("colors.xlsx", new Object[]{"value", "name", "double"}, new Object[]{12.0, "red", "=A2*2"});
        PluginCall parsed = call("CMFilePicker", "ext", XLSX);
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_OK, new Intent().setData(sheet));
        // The header row is dropped, so one data row remains.
        JSONArray rows = new JSONArray(parsed.getResult().getString("content"));
        assertEquals(1, rows.length());
        JSONArray row = rows.getJSONArray(0);
        // Each row is padded to 56 entries. Numbers read as "12.0", the formula A2*2 is evaluated
        // to "24.0", and unused cells are "".
        assertEquals(56, row.length());
        assertEquals(Arrays.asList("12.0", "red", "24.0", ""), Arrays.asList(row.get(0), row.get(1), row.get(2), row.get(55)));
        assertEquals(sheet.toString(), parsed.getResult().getString("url"));

        Uri gap = xlsx("gap.xlsx", new Object[]{"value"}, new Object[]{"red"}, null, new Object[]{"blue"});
        PluginCall blankRow = call("CMFilePicker", "ext", XLSX);
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_OK, new Intent().setData(gap));
        rows = new JSONArray(blankRow.getResult().getString("content"));
        // A missing sheet row still yields a row, with "" for its cells, so later rows keep their
        // positions.
        assertEquals(Arrays.asList("red", "", "blue"), Arrays.asList(rows.getJSONArray(0).get(0),
                rows.getJSONArray(1).get(0), rows.getJSONArray(2).get(0)));

        File text = new File(activity.getFilesDir(), "library.qtx");
        Files.write(text.toPath(), "a\nb".getBytes(StandardCharsets.UTF_8));
        PluginCall notSheet = call("CMFilePicker", "ext", XLSX);
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // A plain text file given as a spreadsheet is rejected; the message is not checked.
        assertNotNull(notSheet.getErrorMessage());

        Uri headerOnly = xlsx("empty.xlsx", new Object[]{"value", "name"});
        PluginCall failed = call("CMFilePicker", "ext", XLSX);
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_OK, new Intent().setData(headerOnly));
        // A sheet with only a header has no data rows, so it is rejected with "parse err".
        assertEquals("parse err", failed.getErrorMessage());
    }

    @Test
    public void savePhotoWritesJpegToDcim_afterGrantUndecodableDataFails() {
        // The next insert gets id 1, the URI whose output stream is captured in saved.
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);

        // Without storage permission, the call asks for it first and waits.
        PluginCall bad = call("savePhoto", "dataUrl", "data:image/png;base64,AAAA");
        assertEquals(WeldaNia.RC_WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the shadow app before the result is delivered, so the
        // resumed call finds it held. The undecodable data then fails with "save fail".
        permissionResult(WeldaNia.RC_WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals("save fail", bad.getErrorMessage());

        // The permission is already held now, so the call saves at once.
        PluginCall good = call("savePhoto", "dataUrl", pngDataUrl(6, 4));
        assertNotNull(good.getResult());
        // The image is inserted under DCIM/.
        assertEquals("DCIM/", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The captured bytes decode back to the 6x4 size of the source PNG.
        Bitmap jpeg = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(6, jpeg.getWidth());
        assertEquals(4, jpeg.getHeight());
    }

    @Test
    public void showIdeaViewOpensDialogWithStoredImage_connectStateWaitsThenMeasures_falseCloses() throws Exception {
        List<JSObject> measure = listen("RGBWithMeasure");
        // Schema 1 with inline imageData: the image is kept and the dialog opens on it.
        call("showIdeaView", "translate", translate(), "schema", 1, "imageData", pngDataUrl(30, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ideaViewDialog().isAdded());
        // The activity keeps the source image's size, here a width of 30 px.
        assertEquals(30.0, activity.getSrcBitmapSize().width, 0);

        // With the dialog open, a connected state shows the wait dialog and sends one
        // RGBWithMeasure event. The dialog stays open.
        call("connectState", "isConnected", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WaitDialog.getInstance().isShow());
        assertEquals(1, measure.size());
        assertTrue(ideaViewDialog().isAdded());

        // A disconnected state removes the dialog.
        call("connectState", "isConnected", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ideaViewDialog());
    }

    @Test
    public void ideaRGBColoursSelectedLayer_messageShowsToast() throws Exception {
        call("showIdeaView", "translate", translate(), "schema", 1);
        shadowOf(Looper.getMainLooper()).idle();
        View dialogView = ideaViewDialog().getView();
        // The first layer selector's card shows that layer's colour.
        CardView firstLayer = dialogView.findViewById(R.id.layerSelectorOne).findViewById(R.id.cardView);

        // "0,128,255" is read as red, green and blue. The colouring runs off the main thread, so
        // the test waits for it.
        call("ideaRGB", "color", "0,128,255");
        idleUntil(() -> firstLayer.getCardBackgroundColor().getDefaultColor() == Color.rgb(0, 128, 255));
        assertEquals(Color.rgb(0, 128, 255), firstLayer.getCardBackgroundColor().getDefaultColor());

        // A message given instead of a colour is shown as a toast.
        call("ideaRGB", "message", "Measured");
        idleUntil(() -> "Measured".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Measured", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onAgreementAsksLocationStorageAndBluetoothInOneRequest() {
        // Agreeing asks for all six permissions in this order, in a single request.
        call("onAgreement", "isAgree", true);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void resultsRoutedByRequestCodeReachWebLayerAsEventsOrCallResult() throws Exception {
        List<JSObject> connected = listen("isConnected");
        List<JSObject> measure = listen("RGBWithMeasure");
        List<JSObject> match = listen("RGBWithMatch");
        List<JSObject> library = listen("RGBWithLibrary");
        List<JSObject> saved = listen("saveToMyIdea");
        // Stores colour-match data with one colour and one layer pair; the saveToMyIdea event is
        // built from it.
        FastSharedPreferences.get("WeldaNia").edit().putSerializable("color_match_data", new ColorMatchData("img", "mask",
                Collections.singletonList(new int[]{255, 0, 0}), Collections.singletonList(new int[]{-1, -1}))).apply();

        // Results with codes 5, 6, 7, 8 and 11 together produce one event on each of the five
        // listeners. The match event carries the "color" extra as an array.
        bridge.onActivityResult(5, Activity.RESULT_OK, new Intent());
        bridge.onActivityResult(6, Activity.RESULT_OK, new Intent());
        bridge.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("color", new int[]{1, 2, 3}));
        bridge.onActivityResult(8, Activity.RESULT_OK, new Intent());
        bridge.onActivityResult(11, Activity.RESULT_OK, new Intent());
        assertEquals(1, connected.size());
        assertEquals(1, measure.size());
        assertEquals("[1,2,3]", match.get(0).getJSONArray("color").toString());
        assertEquals(1, library.size());
        assertEquals("img", saved.get(0).getString("imageData"));
        assertEquals("mask", saved.get(0).getString("maskData"));
        // Each layer entry joins the stored pair with its colour, so {-1,-1} and {255,0,0} give
        // [-1,-1,255,0,0].
        assertEquals("[[-1,-1,255,0,0]]", saved.get(0).getJSONArray("layers").toString());

        // A connectState call without data stays pending until the picture result answers it.
        PluginCall picture = call("connectState");
        bridge.onActivityResult(WeldaNia.RC_TAKE_PICTURE, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///photo.jpg")).putExtra("RESULT_RECEIVE_FILE", "base64"));
        // The result's URI becomes "url", and its RESULT_RECEIVE_FILE extra becomes "content".
        assertEquals("file:///photo.jpg", picture.getResult().getString("url"));
        assertEquals("base64", picture.getResult().getString("content"));
        PluginCall empty = call("connectState");
        bridge.onActivityResult(WeldaNia.RC_TAKE_PICTURE, Activity.RESULT_OK, new Intent());
        // Without that extra, the pending call is rejected.
        assertEquals("Content is empty", empty.getErrorMessage());
    }
}
