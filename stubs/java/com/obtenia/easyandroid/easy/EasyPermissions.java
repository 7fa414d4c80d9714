package com.obtenia.easyandroid.easy;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stands in for the easyandroid library's EasyPermissions: asks the system for the permissions
 * still missing and calls back whether all of them are granted.
 *
 * <pre>
 * EasyPermissions.create(Manifest.permission.CAMERA).callback { granted: Boolean -> ... }.request(activity)
 * </pre>
 */
public class EasyPermissions {

    private final String[] permissions;
    private Function1<? super Boolean, Unit> callback;

    private EasyPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public static EasyPermissions create(String... permissions) {
        return new EasyPermissions(permissions);
    }

    public EasyPermissions callback(Function1<? super Boolean, Unit> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Calls back at once when every permission is already granted. Otherwise the missing ones are
     * requested under a request code of the activity's result registry, and the callback runs when
     * the activity's onRequestPermissionsResult hands that result to the registry.
     */
    public void request(ComponentActivity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.invoke(true);
            }
            return;
        }
        // One registry key per activity: a later request replaces the callback of an earlier one.
        activity.getActivityResultRegistry().register("EasyPermissions", new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            // An interrupted request comes back with no results and grants nothing.
            if (callback != null) {
                callback.invoke(!result.isEmpty() && !result.containsValue(false));
            }
        }).launch(missing.toArray(new String[0]));
    }
}
