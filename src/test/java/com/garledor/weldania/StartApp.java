/*
 * Boots the app the way the launcher would and saves a picture of what it draws. start resolves
 * the launcher activity from the package's launch intent, grants every permission the manifest
 * requests when a schema is given, and sets the activity up. It then either pictures the
 * activity's window or hands the activity to showIdeaView. showIdeaView sends the plugin call,
 * answers any picker or camera request with the -Dimage file, and returns the colour dialog's
 * window. idle lets the main looper and background threads catch up between steps, and picture
 * renders a view into a PNG file.
 */
package com.garledor.weldania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The app's start under Robolectric, its host here (README): launches the launcher activity through
 * its launcher intent and writes a PNG of its window to target/. With -Dschema=N it first plays the
 * web layer's showIdeaView call through the bridge (schemas 0 and 3 send -Dimage and -Dmask as
 * base64 data; for schemas 1 and 2 the system's picker or camera answers with -Dimage) and
 * pictures the colour screen that opens. Run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is the one the home screen would send. Its component names the
        // launcher activity, which is loaded by class name.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        String schema = System.getProperty("schema");
        // Permissions are granted only when a schema is given. They are granted before setup, so
        // any check made while the activity starts already finds them.
        if (schema != null) {
            // the person grants what the app asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        // setup runs create, start and resume, so the window holds the first laid-out screen.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View window = activity.getWindow().getDecorView();
        if (schema != null) {
            // The cast requires the launcher to be a Capacitor BridgeActivity, because the plugin
            // call goes through its bridge.
            window = showIdeaView((BridgeActivity) activity, Integer.parseInt(schema));
        }
        // -Dout overrides the PNG path; the default lands under target/.
        File out = new File(System.getProperty("out", "target/start.png"));
        picture(window, out);
        System.out.println("StartApp: wrote " + out.getAbsolutePath());
    }

    private View showIdeaView(BridgeActivity activity, int schema) throws Exception {
        JSObject data = new JSObject();
        data.put("schema", schema);
        JSObject translate = new JSObject();
        for (String key : new String[]{"magic", "pen", "eraser", "current_color", "from", "tool", "reset", "title",
                "ok", "cancel", "reset_confirm", "save_image", "save_match", "share", "save_success", "show_cursor"}) {
            // Each label is its key with underscores turned into spaces, so the screen shows
            // readable placeholder text.
            translate.put(key, key.replace('_', ' '));
        }
        data.put("translate", translate);
        // Only schemas 0 and 3 carry the image, the mask and a four-entry palette of "r,g,b"
        // strings inline. The other schemas get their image from the request answered below.
        if (schema == 0 || schema == 3) {
            data.put("imageData", dataUrl(System.getProperty("image")));
            data.put("maskData", dataUrl(System.getProperty("mask")));
            data.put("colors", new JSArray().put("230,60,60").put("60,180,75").put("60,90,230").put("240,200,40"));
        }
        activity.getBridge().callPluginMethod("WeldaNia", "showIdeaView", data);
        // Three seconds of clock let the dialog open and any picker or camera request be started.
        idle(3000);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        // Each request is consumed in turn. Answering one can start another, which the next round
        // picks up after idling.
        while ((request = shadow.getNextStartedActivityForResult()) != null) {
            File image = new File(System.getProperty("image"));
            String action = request.intent.getAction();
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
                // the camera writes the photo where the screen asked
                try (OutputStream photo = activity.getContentResolver().openOutputStream(
                        request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                    // The camera result carries no data. The screen reads the photo from the
                    // EXTRA_OUTPUT location it chose, so the file is copied there first.
                    Files.copy(image.toPath(), photo);
                }
                shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
            } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
                // The picker answers with the image file's URI.
                shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            }
            idle(3000);
        }
        // getDialog is the DialogFragment's dialog, and its decor view is what gets pictured.
        return ideaViewDialog(activity).getDialog().getWindow().getDecorView();
    }

    private static IdeaViewDialog ideaViewDialog(AppCompatActivity activity) {
        // Returns the first IdeaViewDialog among the activity's fragments. Finding none means the
        // dialog never opened.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IdeaViewDialog) {
                return (IdeaViewDialog) fragment;
            }
        }
        throw new IllegalStateException("the colour screen did not open");
    }

    private static String dataUrl(String path) throws Exception {
        // The whole file is read into memory and labelled as PNG whatever its format. NO_WRAP
        // keeps the base64 on one line.
        return "data:image/png;base64," + Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
    }

    /** Runs the main looper and lets the screen's background work (Rx io) arrive, for ms of clock. */
    private static void idle(long ms) throws InterruptedException {
        // Runs in steps of 100 ms, so ms is rounded up to a multiple of 100: 3000 gives 30 steps
        // and 0 gives none.
        for (long t = 0; t < ms; t += 100) {
            // Real sleep gives io threads time to post back. The looper clock is then advanced by
            // the same amount so delayed main-thread messages also run.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    private static void picture(View view, File out) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // gives a 1x1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ or any other parent directory the path names.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
