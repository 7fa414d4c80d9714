package com.getcapacitor;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Stands in for Capacitor's BridgeActivity: an activity that hosts a Bridge with the given
 * plug-ins and passes its activity and permission results, and its end, on to it.
 */
public class BridgeActivity extends AppCompatActivity {

    private Bridge bridge;

    protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> plugins) {
        bridge = new Bridge(this, plugins);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bridge.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
