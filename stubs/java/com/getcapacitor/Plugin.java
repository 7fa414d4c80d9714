package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stands in for Capacitor's Plugin: the base of a native plug-in loaded by the Bridge. It reaches
 * the host activity, keeps the call a later result belongs to, and sends events to the web layer.
 */
public class Plugin {

    private Bridge bridge;
    private PluginCall savedCall;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    // Only one call is kept; saving another replaces it.
    public void saveCall(PluginCall call) {
        savedCall = call;
    }

    public PluginCall getSavedCall() {
        return savedCall;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }

    // The result comes back through the activity to the bridge, which hands it to
    // handleOnActivityResult when requestCode is in this plug-in's requestCodes.
    public void startActivityForResult(PluginCall call, Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void handleOnDestroy() {
    }

    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    // The bridge does not call this; permission results go to handleRequestPermissionsResult.
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
