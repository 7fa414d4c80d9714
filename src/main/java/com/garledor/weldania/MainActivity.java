/*
 * Capacitor bridge activity that keeps the screen on and registers the WeldaNia plugin when it is
 * created.
 */
package com.garledor.weldania;

import android.os.Bundle;
import android.view.WindowManager;

import com.weldania.plugins.cm.WeldaNia;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // init runs after super.onCreate and takes its plugin list from an instance-initializer
        // block in an anonymous ArrayList subclass.
        super.onCreate(savedInstanceState);
        // Initializes the Bridge
        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            // WeldaNia is registered with the bridge through this plugin list.
            add(WeldaNia.class);
        }});
    }
}
