/*
 * Bridges calls from a Capacitor JavaScript layer to native Android work: scanning codes, picking
 * and parsing files, saving images to the gallery, broadcasting display commands to other
 * components, and running Bluetooth discovery and connections through BTSPPManager. Methods that
 * wait on an activity or a permission store their call with saveCall and then start the activity
 * or the request. handleOnActivityResult and handleRequestPermissionsResult later fetch that saved
 * call and answer it, or emit an event, according to the request code. Results that arrive over
 * time, such as found devices and received bytes, go out as events through notifyListeners rather
 * than as call results, and discovery events depend on initBluetooth having registered the
 * receiver first.
 */
package com.weldania.plugins.cm;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.weldania.plugins.cm.bluetooth.BTSPPManager;
import com.weldania.plugins.cm.data.ColorMatchData;
import com.weldania.plugins.cm.data.TranslateBean;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.android.R;
import com.google.gson.Gson;
import com.jeremy.fastsharedpreferences.FastSharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.poi.POIXMLException;
import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The requestCodes list holds the codes the Capacitor bridge routes back to this plugin's result
 * handlers, so any code used here with startActivityForResult or a permission request has to
 * appear in it.
 */
@NativePlugin(
        name = "WeldaNia",
        requestCodes = {WeldaNia.RC_CAMERA,
                WeldaNia.RC_WRITE_EXTERNAL_STORAGE, WeldaNia.RC_TAKE_PICTURE,
                5, 6, 7, 8, 9, 11, 12
        },
        permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
        }
)
public class WeldaNia extends Plugin implements EasyPermissions.PermissionCallbacks {

    // The camera permission request and the scan activity share this code, so both outcomes land
    // in the RC_CAMERA branches of the two result handlers.
    public static final int RC_CAMERA = 1;
    // Used both for the storage permission request behind savePhoto and as the activity code of
    // the file picker in CMFilePicker. Its branch in handleOnActivityResult treats the result as a
    // picked file, while its branch in handleRequestPermissionsResult saves a photo.
    public static final int RC_WRITE_EXTERNAL_STORAGE = 2;
    // Its branch in handleOnActivityResult reads the RESULT_RECEIVE_FILE string extra from the
    // returned intent.
    public static final int RC_TAKE_PICTURE = 3;

    //录入蓝牙设备
    private final IntentFilter bluetoothFilter = BTSPPManager.INSTANCE.getBluetoothFilter();
    // initBluetooth registers this receiver with bluetoothFilter. Of the actions it receives, it
    // acts only on ACTION_FOUND and passes each found device to filterDiscoveryDevices, which
    // decides whether JavaScript hears about it.
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("deep", String.format("foundDevices: deviceName: %s, deviceHardwareAddress: %s, deviceType: %d",device.getName(),device.getAddress(),device.getType()));
                // Nothing here removes repeats, so each ACTION_FOUND broadcast for the same device
                // yields another devicesFound event.
                filterDiscoveryDevices(device);
            }
        }
    };
    
    // Starts the launcher's home activity, which moves the app to the background without finishing
    // it.
    @PluginMethod
    public void backHome(PluginCall call) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        getActivity().startActivity(intent);
    }

    // Saves the call so handleOnActivityResult can answer it with the scanned text from the
    // RC_CAMERA result, then starts either the scan or a camera permission request.
    @PluginMethod
    public void scanQRCode(PluginCall call) {
        saveCall(call);
        checkCameraPermissions(call);
    }

    // The picker result returns under RC_WRITE_EXTERNAL_STORAGE, where the saved call's ext
    // parameter decides whether the file is read as text or parsed as a spreadsheet.
    @PluginMethod
    public void CMFilePicker(PluginCall call) {
        saveCall(call);
        intentFilePicker(call);
    }

    // Expects a dataUrl parameter holding the image. If storage permission is already held, the
    // photo is written and the call answered at once. Otherwise the save happens in
    // handleRequestPermissionsResult after the grant.
    @PluginMethod
    public void savePhoto(PluginCall call) {
        saveCall(call);
        checkFilePermissions(call);
    }

    // Forwards the call's parameters to whatever listens for the ACTION_SHOW_IDEA_VIEW broadcast.
    // Each extra is added only when its parameter is present, so a receiver must treat every extra
    // as optional.
    @PluginMethod
    public void showIdeaView(PluginCall call) {
        saveCall(call);
        // A JSONException from reading the arrays is logged and ends the method before the
        // broadcast is sent.
        try {
            Gson gson = new Gson();
            Intent intent = new Intent("ACTION_SHOW_IDEA_VIEW");
            JSONObject translate = call.getObject("translate");
            JSArray colors = call.getArray("colors");
            Integer schema = call.getInt("schema");
            String imageData = call.getString("imageData");
            String maskData = call.getString("maskData");
            JSArray points = call.getArray("points");
            Boolean resume = call.getBoolean("resume");
            String setColor = call.getString("setColor");
            if (translate != null) {
                // The translate object is round-tripped through its JSON text into a
                // TranslateBean, so only keys that match TranslateBean's fields carry over.
                TranslateBean translateBean = gson.fromJson(translate.toString(), TranslateBean.class);
                Log.d("deep", "showIdeaView: Parse TranslateBean" + translateBean.getResetConfirm());
                intent.putExtra("translate", translateBean);
            }
            if (schema != null) {
                Log.d("deep", "showIdeaView: Parse schema" + schema.toString());
                intent.putExtra("schema", schema);
            }

            if (colors != null) {
                Log.d("deep", "showIdeaView: Parse Colors:" + colors);
                // JSArray entries are copied, in order, into a plain String array, the form this
                // intent extra carries.
                String[] colorStrings = new String[colors.length()];
                for (int i = 0; i < colors.length(); i++) {
                    String color = colors.getString(i);
                    colorStrings[i] = color;
                }
                intent.putExtra("colors", colorStrings);
            }

            if (imageData != null && !imageData.isEmpty()) {
                Log.d("deep", "showIdeaView: Parse ImageData");
                // Large image strings go into the "WeldaNia" store, not into the broadcast,
                // because Android limits the size of intent extras. The extra only names the key,
                // and the receiver must read the payload from that store.
                FastSharedPreferences.get("WeldaNia").edit().putString("imageData", imageData).apply();
                intent.putExtra("imageData", "imageData");
            }
            if (maskData != null && !maskData.isEmpty()) {
                Log.d("deep", "showIdeaView: Parse MaskData");
                // Same handoff as imageData: the extra only names the maskData key in the store.
                FastSharedPreferences.get("WeldaNia").edit().putString("maskData", maskData).apply();
                intent.putExtra("maskData", "maskData");
            }
            if (points != null) {
                Log.d("deep", "showIdeaView: Parse Point");
                // Points travel as strings, one per entry, in the order given.
                String[] stringArray = new String[points.length()];
                for (int i = 0; i < points.length(); i++) {
                    String s = points.getString(i);
                    stringArray[i] = s;
                }
                intent.putExtra("points", stringArray);
            }
            if (resume != null) {
                Log.d("deep", "showIdeaView: Parse Resume:" + resume);
                intent.putExtra("resume", resume);
            }
            if (setColor != null) {
                Log.d("deep", "showIdeaView: Parse setColor:" + setColor);
                intent.putExtra("setColor", setColor);
            }
            // Sent as an app-wide broadcast with no target component, so delivery depends on some
            // receiver being registered for this action.
            getActivity().sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    // Relays the connection state to broadcast listeners only when isConnected is supplied;
    // without it nothing is sent.
    @PluginMethod
    public void connectState(PluginCall call){
        saveCall(call);
        Boolean isConnected = call.getBoolean("isConnected");
        if (isConnected !=null){
            Intent intent =new Intent("ACTION_IS_CONNECTED");
            intent.putExtra("connectState",isConnected);
            getActivity().sendBroadcast(intent);
        }
    }

    // Broadcasts ACTION_IDEA_RGB even when neither color nor message is set, because missing or
    // empty values are dropped one by one rather than stopping the send.
    @PluginMethod
    public void ideaRGB(PluginCall call)
    {
        Log.d("deep", "ideaRGB: ");
        saveCall(call);
        String color = call.getString("color");
        String message = call.getString("message");
        Intent intent = new Intent("ACTION_IDEA_RGB");
        if (color != null && !color.isEmpty()) {
            Log.d("deep", "ideaRGB: " + color);
            intent.putExtra("color", color);
        }
        if (message != null && !message.isEmpty()) {
            Log.d("deep", "ideaRGB: " + message);
            intent.putExtra("message", message);
        }
        getActivity().sendBroadcast(intent);
    }
    
    // Opens the system location settings under request code 12. The branch for that code in
    // handleOnActivityResult answers the saved call with success, whatever the user changed.
    @PluginMethod
    public void locationSetting(PluginCall call){
        saveCall(call);
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(call, intent, 12);
    }

    // Found devices come back as devicesFound events, not as this call's result, and only if
    // initBluetooth has registered the receiver beforehand.
    @PluginMethod
    public void startDiscovery(PluginCall call){
        saveCall(call);
        Log.d("deep", "startDiscovery: ");
        BTSPPManager.INSTANCE.startDiscovery();
    }
    
    // Registers the discovery receiver on the activity. Call it before startDiscovery and pair it
    // with releaseBluetooth; otherwise the receiver stays registered until handleOnDestroy.
    @PluginMethod
    public void initBluetooth(PluginCall call){
        saveCall(call);
        Log.d("deep", "initBluetooth: ");
        getActivity().registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    @PluginMethod
    public void releaseBluetooth(PluginCall call){
        saveCall(call);
        // unregisterReceiver throws IllegalArgumentException when the receiver isn't registered,
        // for example on a second release, and that is caught and logged here.
        try {
            getActivity().unregisterReceiver(bluetoothReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // A receiver that initBluetooth left registered is released with the activity.
    @Override
    protected void handleOnDestroy() {
        // The catch covers the case where releaseBluetooth has already removed the receiver.
        try {
            getActivity().unregisterReceiver(bluetoothReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Stops discovery through BTSPPManager and resolves immediately.
    @PluginMethod
    public void cancelDiscovery(PluginCall call){
        BTSPPManager.INSTANCE.cancelDiscovery();
        call.success();
        saveCall(call);
    }

    // The call is resolved once, from onConnectSuccess or from onConnectError. onReceiveBytes
    // keeps firing dataReceive events for as long as the link delivers data.
    @PluginMethod
    public void connect(PluginCall call){
        Log.d("deep", "connect: ");
        String address = call.getString("address");
        // TextUtils.isEmpty rejects both null and empty addresses before BTSPPManager sees them.
        if(TextUtils.isEmpty(address)){
            call.error("address error");
            saveCall(call);
            return;
        }
        BTSPPManager.INSTANCE.connect(address, new BTSPPManager.OnConnectCallBack() {
            @Override
            public void onConnectSuccess(BluetoothDevice device) {
                JSObject jsObject = new JSObject();
                jsObject.put("name",device.getName());
                jsObject.put("address",device.getAddress());
                // isBond is true for BOND_BONDED and false for BOND_NONE. A device still in
                // BOND_BONDING gets no isBond key at all.
                if (device.getBondState() == BluetoothDevice.BOND_NONE)
                {
                    jsObject.put("isBond",false);
                }
                else if (device.getBondState() ==  BluetoothDevice.BOND_BONDED)
                {
                    jsObject.put("isBond",true);
                }
                call.success(jsObject);
                saveCall(call);
            }

            @Override
            public void onConnectError(String message) {
                // The error text is the message BTSPPManager passes in.
                call.error(message);
                saveCall(call);
            }

            @Override
            public void onReceiveBytes(byte[] bytes) {
                Log.d("deep", "onReceiveBytes: "+ Arrays.toString(bytes));
                JSObject jsObject = new JSObject();
                JSArray jsArray = new JSArray();
                // Bytes are widened to signed ints, so values reach JavaScript in the range -128
                // to 127; a received 0xFF arrives as -1.
                for (byte b : bytes) {
                    jsArray.put(b);
                }
                jsObject.put("receiveData",jsArray);
                
                // connect and connectPrinter use the same dataReceive event name, so a listener
                // can't tell from the name which link sent the bytes.
                sendEvent("dataReceive",jsObject);
            }
        });
        saveCall(call);

    }

    // Reports BTSPPManager's connection flag as isConnect and leaves the link as it is.
    @PluginMethod
    public void isConnect(PluginCall call){
        boolean connect = BTSPPManager.INSTANCE.isConnect();
        JSObject jsObject = new JSObject();
        jsObject.put("isConnect",connect);
        call.success(jsObject);
        saveCall(call);
    }

    // Closing the link can throw IOException, whose message becomes the call's error.
    @PluginMethod
    public void cancelConnect(PluginCall call){
        try {
            BTSPPManager.INSTANCE.cancelConnect();
            call.success();

        } catch (IOException e) {
            e.printStackTrace();
            call.error(e.getMessage());
        }
        saveCall(call);

    }

    // Converts the data array to bytes and writes them over the device link. An empty array fails
    // with "data is null", and JSON or write errors fail with their own message.
    @PluginMethod
    public void sendData(PluginCall call){
        try {
            JSArray dataArray = call.getArray("data");
            List list = dataArray.toList();
            Log.d("deep", "sendData: " + call.getArray("data").toList().size());
            if(list != null && list.size() > 0){
                byte[] data = new byte[list.size()];
                for(int i = 0; i < list.size(); i++){
                    // Each element is unboxed as an Integer and cut to its low 8 bits, so 255
                    // becomes byte -1 and 256 becomes 0.
                    data[i] = (byte) (int) list.get(i);
                }
                Log.d("deep", "sendData: " + Arrays.toString(data));
                BTSPPManager.INSTANCE.send(data);
                call.success();
            }else{
                call.error("data is null");
            }
        } catch (JSONException |IOException e) {
            e.printStackTrace();
            call.error(e.getMessage());
        }
        saveCall(call);
    }


    //--------打印机-------
        
    @PluginMethod
    public void connectPrinter(PluginCall call){
        // Same flow as connect, but goes through connectPrinter in BTSPPManager. The success
        // object and the dataReceive events are shaped exactly as in connect.
        Log.d("deep", "connect: ");
        String address = call.getString("address");
        if(TextUtils.isEmpty(address)){
            call.error("address error");
            saveCall(call);
            return;
        }
        BTSPPManager.INSTANCE.connectPrinter(address, new BTSPPManager.OnConnectCallBack() {
            @Override
            public void onConnectSuccess(BluetoothDevice device) {
                JSObject jsObject = new JSObject();
                jsObject.put("name",device.getName());
                jsObject.put("address",device.getAddress());
                if (device.getBondState() == BluetoothDevice.BOND_NONE)
                {
                    jsObject.put("isBond",false);
                }
                else if (device.getBondState() ==  BluetoothDevice.BOND_BONDED)
                {
                    jsObject.put("isBond",true);
                }
                call.success(jsObject);
                saveCall(call);
            }

            @Override
            public void onConnectError(String message) {
                call.error(message);
                saveCall(call);
            }

            @Override
            public void onReceiveBytes(byte[] bytes) {
                Log.d("deep", "onReceiveBytes: "+ Arrays.toString(bytes));
                JSObject jsObject = new JSObject();
                JSArray jsArray = new JSArray();
                for (byte b : bytes) {
                    jsArray.put(b);
                }
                jsObject.put("receiveData",jsArray);

                sendEvent("dataReceive",jsObject);
            }
        });
        saveCall(call);

    }
    

    @PluginMethod
    public void isPrinterConnect(PluginCall call){
        // Reports BTSPPManager's printer connection flag under the same isConnect key that
        // isConnect uses.
        boolean connect = BTSPPManager.INSTANCE.isPrinterConnect();
        Log.d("deep", "isPrinterConnect: " + connect);
        JSObject jsObject = new JSObject();
        jsObject.put("isConnect",connect);
        call.success(jsObject);

        saveCall(call);
    }

    @PluginMethod
    public void cancelPrinterConnect(PluginCall call){
        try {
            BTSPPManager.INSTANCE.cancelPrinterConnect();
            call.success();

        } catch (IOException e) {
            e.printStackTrace();
            call.error(e.getMessage());
        }
        saveCall(call);

    }

    // Like sendData, but sends through sendPrinter and logs each byte as an unsigned value.
    @PluginMethod
    public void sendPrinterData(PluginCall call){
        try {
            JSArray dataArray = call.getArray("data");
            List list = dataArray.toList();
            Log.d("deep", "sendData: " + call.getArray("data").toList().size());
            if(list != null && list.size() > 0){
                byte[] data = new byte[list.size()];
                int[] toPrint = new int[list.size()];
                for(int i = 0; i < list.size(); i++){
                    Integer value = (Integer) list.get(i);
                    // byteValue keeps the low 8 bits, so 200 becomes byte -56 and 300 becomes 44.
                    data[i] = value.byteValue();
                    // Negative bytes get 256 added for the log only: byte -56 is shown as 200,
                    // while the bytes sent stay signed.
                    if (data[i] < 0)
                    {
                        toPrint[i] = data[i] + 256;
                    }
                    else
                    {
                        toPrint[i] = data[i];
                    }
                }
                Log.d("deep", "sendData: " + Arrays.toString(toPrint));
                BTSPPManager.INSTANCE.sendPrinter(data);
                call.success();
            }else{
                call.error("data is null");
            }
        } catch (JSONException |IOException e) {
            e.printStackTrace();
            call.error(e.getMessage());
        }
        saveCall(call);
    }
    
    
    // When isAgree is true, asks for the location, storage and Bluetooth permissions in one go
    // through a separate permission helper.
    @PluginMethod
    public void onAgreement(PluginCall call){
        Boolean isAgree = call.getBoolean("isAgree");
        if (isAgree)
        {
            com.obtenia.easyandroid.easy.EasyPermissions.create(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_ADVERTISE).request(getActivity());
        }
    }
    
    // Works from getSavedCall, so it relies on the call that started the activity still being the
    // saved one when the result arrives.
    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        PluginCall savedCall = getSavedCall();
        String dataString = null;
        Log.d("deep", "onActivityResult: requestCode===>"+requestCode);
        Log.d("deep", "onActivityResult: resultCode===>"+resultCode);
        // The data URI is only logged here; the branches that need it read it again from the
        // intent.
        if (data != null && data.getData() != null){
            dataString = data.getData().toString();
            Log.d("deep", "onActivityResult: data===>"+dataString);
        }
        // The location settings screen always returns cancelled, with no intent.
        if (requestCode == 12) {
            // Code 12 is answered before the RESULT_OK check that every other code must pass.
            savedCall.success();
            return;
        }
        // Every code below is handled only for RESULT_OK with a result intent. A cancelled picker,
        // for example, falls through without touching the saved call.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == RC_CAMERA) {
                // SCAN_RESULT holds the text the scan activity returns, and it is passed back as
                // value.
                String scanResult = data.getStringExtra("SCAN_RESULT");
                Log.i("deep", scanResult);
                JSObject jsObj = new JSObject();
                jsObj.put("value", scanResult);
                savedCall.success(jsObj);
                return;
            }
            
            if (requestCode == RC_WRITE_EXTERNAL_STORAGE) {
                try {
                    // ext comes from the original CMFilePicker call, not from the picked file, so
                    // the chosen file's own name is never checked.
                    String ext = savedCall.getString("ext");
                    if (!ext.isEmpty()) {
                        // Only the text after the last dot of ext is compared, so "qtx" and
                        // "my.colors" both choose the text branch.
                        if (judgeFileName(ext)) {
                            // Text formats are returned whole as content, with the picked URI
                            // string as url.
                            String content = readTextFromUri(data.getData());
                            JSObject jsObject = new JSObject();
                            jsObject.put("url",data.getDataString());
                            jsObject.put("content", content);
                            savedCall.success(jsObject);
                        }else if (judgeXLSXFileName(ext)){
                            // Spreadsheets come back as a JSON string of row arrays in content, or
                            // as "parse err" when the sheet has no rows below its header.
                            String contentArray = parseXLSXFile(data.getData());
                            if(null != contentArray){
                                JSObject jsObject = new JSObject();
                                jsObject.put("url",data.getDataString());
                                jsObject.put("content", contentArray);
                                savedCall.success(jsObject);
                            }else {
                                savedCall.error("parse err");
                            }
                        }
                        else{
                            savedCall.error("select file type error");
                        }
                    }else {
                        savedCall.error("ext is empty");
                    }
                } catch (IOException | UnsupportedFileFormatException | POIXMLException e) {
                    // The last two are what a picked file that isn't a spreadsheet gives.
                    e.printStackTrace();
                    savedCall.error(e.getMessage());
                }
                return;
            }

            if (requestCode == RC_TAKE_PICTURE)
            {
                // The file content is expected as the RESULT_RECEIVE_FILE string; a null or empty
                // value fails the call.
                String imageContent = data.getStringExtra("RESULT_RECEIVE_FILE");
                if (!TextUtils.isEmpty(imageContent))
                {
                    JSObject jsObject = new JSObject();
                    jsObject.put("url",data.getDataString());
                    jsObject.put("content", imageContent);
                    savedCall.success(jsObject);
                }
                else
                {
                    savedCall.error("Content is empty");
                }
                
                return;
            }
            // Codes 5, 6 and 8 emit isConnected, RGBWithMeasure and RGBWithLibrary events with
            // empty payloads. Only the fact that the activity finished with RESULT_OK reaches
            // JavaScript.
            if (requestCode == 5)
            {
                Log.d("deep", "handleOnActivityResult: REQUEST_CODE_IS_CONNECTED");
                JSObject jsObject = new JSObject();
                sendEvent("isConnected",jsObject);
                return;
            }
            if (requestCode == 6)
            {
                Log.d("deep", "handleOnActivityResult: REQUEST_CODE_RGB_MEASURE");
                JSObject jsObject = new JSObject();
                sendEvent("RGBWithMeasure",jsObject);
                return;
            }
            if (requestCode == 7)
            {
                Log.d("deep", "handleOnActivityResult: REQUEST_CODE_RGB_MATCH");
                // The color int array is forwarded unchanged as a JS array under color. Without it
                // no event is sent and the result is only logged.
                int[] colorValues = data.getIntArrayExtra("color");
                if (colorValues != null)
                {
                    JSArray colorArray = toJSArray(colorValues);
                    JSObject jsObject = new JSObject();
                    jsObject.put("color",colorArray);
                    sendEvent("RGBWithMatch",jsObject);
                }else
                {
                    Log.d("deep", "handleOnActivityResult: REQUEST_CODE_RGB_MATCH colorValues is null");
                }
                
                return;
            }
            if (requestCode == 8)
            {
                Log.d("deep", "handleOnActivityResult: REQUEST_CODE_RGB_LIBRARY");
                JSObject jsObject = new JSObject();
                sendEvent("RGBWithLibrary",jsObject);
                return;
            }
            if (requestCode == 11)
            {
                Log.d("deep", "handleOnActivityResult: REQUEST_CODE_SAVE_TO_MY_IDEA");
                // The data is read from the "WeldaNia" store under the key "color_match_data".
                ColorMatchData colorMatchData = (ColorMatchData) FastSharedPreferences.get("WeldaNia").getSerializable("color_match_data", null);
                JSObject jsObject = new JSObject();
                if (colorMatchData != null)
                {
                    String imageData = colorMatchData.getImageData();
                    String maskData = colorMatchData.getMaskData();
                    List<int[]> layersColor = colorMatchData.getLayersColor();
                    List<int[]> layersPosition = colorMatchData.getLayersPosition();
                    // imageData, maskData and layersColor must all be present; otherwise
                    // saveToMyIdea is still sent, with an empty object.
                    if (imageData != null && maskData != null && layersColor != null)
                    {
                        jsObject.put("imageData",imageData);
                        jsObject.put("maskData",maskData);
                        JSArray layers = new JSArray();
                        // Builds one layer per layersColor entry, paired by index with
                        // layersPosition. Each layer is that entry's positions followed by its
                        // colors, so positions [10, 20] and colors [255, 0, 0] give [10, 20, 255,
                        // 0, 0].
                        for(int i = 0;i < layersColor.size();i++)
                        {
                            JSArray layer = new JSArray();
                            int[] positions = layersPosition.get(i);
                            for (int position : positions)
                            {
                                layer.put(position);
                            }
                            int[] colors = layersColor.get(i);
                            for (int color : colors)
                            {
                                layer.put(color);
                            }
                            layers.put(layer);
                        }
                        Log.d("deep", "handleOnActivityResult: "+ layers);
                        jsObject.put("layers",layers);
                    }
                }
                sendEvent("saveToMyIdea",jsObject);
                return;
            }


        }
    }

    // Permission outcomes for this plugin's request codes arrive here. A full grant continues the
    // work that was waiting on it, using the saved call's parameters.
    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginCall savedCall = getSavedCall();
        Log.d("deep", "requestCode: "+requestCode);
        Log.d("deep", "permissions: "+Arrays.toString(permissions));
        Log.d("deep", "grantResults: "+Arrays.toString(grantResults));
        if (savedCall != null) {
            for (int grantResult : grantResults) {
                // One denied permission fails the whole saved call before any request-code branch
                // runs.
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    savedCall.error("User denied permission");
                    return;
                }
            }
            if (requestCode == RC_CAMERA) {
                Log.d("deep", "handleRequestPermissionsResult: ");
                // Launches the scanner by its action string rather than by class, and reuses
                // RC_CAMERA so the scan result reaches the same branch of handleOnActivityResult.
                Intent intent = new Intent("com.weldania.scan");
                startActivityForResult(savedCall, intent, RC_CAMERA);
                return;
            }
            if (requestCode == RC_WRITE_EXTERNAL_STORAGE) {
                if (savedCall != null) {
                    boolean result=false;
                    // The image is the dataUrl of the saved savePhoto call, named for DCIM from
                    // Util.timestamp2Date.
                    String dataUrl = savedCall.getString("dataUrl");
                    String newName = "/" + Util.timestamp2Date() + ".jpg";
                    // targetFile is used only before Android Q; from Q on, savePhotoToPhone takes
                    // the MediaStore path instead.
                    File targetFile = new File(Environment.getExternalStorageDirectory() + "/DCIM" + newName);
                    try {
                        result = savePhotoToPhone(dataUrl,targetFile);
                    } catch (IOException e) {
                        savedCall.error(e.getMessage());
                        e.printStackTrace();
                        return;
                    }
                    if (result)
                    {
                        savedCall.success();
                    }
                    else
                    {
                        savedCall.error("save fail");
                    }
                }
            }
        }
    }

    // Passes system permission results to EasyPermissions, which reports back through
    // onPermissionsGranted and onPermissionsDenied; both are empty in this class.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    // With the camera permission held, it opens ParseActivity under RC_CAMERA for the call.
    // Otherwise it asks for the permission with the camera_error text as rationale, and the
    // RC_CAMERA branch of handleRequestPermissionsResult then starts the scan.
    @AfterPermissionGranted(value = RC_CAMERA)
    private void checkCameraPermissions(PluginCall call) {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            Log.d("deep", "checkCameraPermissions: 有权限");
            Intent intent = new Intent(getContext(), ParseActivity.class);
            startActivityForResult(call, intent, RC_CAMERA);
        } else {
            Log.d("deep", "checkCameraPermissions: 没权限");
            EasyPermissions.requestPermissions(
                    getActivity(),
                    getContext().getString(R.string.camera_error),
                    RC_CAMERA,
                    perms);
        }
    }

    // When storage permission is held, it saves the photo from the call's dataUrl at once and
    // answers with success or "save fail"; an IOException answers with its message. Without the
    // permission it makes a request under RC_WRITE_EXTERNAL_STORAGE.
    @AfterPermissionGranted(value = RC_WRITE_EXTERNAL_STORAGE)
    private void checkFilePermissions(PluginCall call) {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            Log.d("deep", "checkFilePermissions: 有权限");
            String newName = "/" + Util.timestamp2Date() + ".jpg";
            boolean result = false;
            if (call!= null){
                String dataUrl = call.getString("dataUrl");
                File targetFile = new File(Environment.getExternalStorageDirectory() + "/DCIM" + newName);
                try {
                    result = savePhotoToPhone(dataUrl,targetFile);
                } catch (IOException e) {
                    call.error(e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }
            if (result)
            {
               call.success();
            }
            else
            {
               call.error("save fail");
            }
        } else {
            Log.d("deep", "checkFilePermissions: 没权限");
            EasyPermissions.requestPermissions(
                    getActivity(),
                    getContext().getString(com.weldania.plugins.cm.colormetercapacitorplugin.R.string.file_permission_error),
                    RC_WRITE_EXTERNAL_STORAGE,
                    perms);
        }
    }

    private void intentFilePicker(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, RC_WRITE_EXTERNAL_STORAGE);
    }

    // Reads the whole stream as UTF-8, line by line, and ends every line with a newline, so "a"
    // and "b" separated by CR LF come back as a, newline, b, newline. A null stream from the
    // resolver becomes a NullPointerException through requireNonNull.
    private String readTextFromUri(Uri uri) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        try (InputStream inputStream =
                     getContext().getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(Objects.requireNonNull(inputStream), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }

    // Reads only the first sheet and skips row 0 as a header. Rows 1 through the last row become a
    // table of strings that Gson serializes. try-with-resources closes the workbook and the
    // stream.
    private String parseXLSXFile(Uri uri) throws IOException {
        try (InputStream inputStream =
                     getContext().getContentResolver().openInputStream(uri);
             XSSFWorkbook workbook = new XSSFWorkbook(inputStream)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            // Blank rows are counted too, so the rows after them are kept.
            int rows = sheet.getLastRowNum() + 1;
            // Every data row becomes a fixed 56-element string array, whatever its real width.
            // Cells past the last used column, and blank rows, come back as "". Example: a sheet
            // whose last row is row 2 gives a 2×56 table, which Gson writes as a JSON array of two
            // 56-string arrays.
            int cols = 56;

            // An empty sheet has a last row number of 0 or less, so it is turned away here too.
            if (rows <= 1) {
                // 第一行是标题行，如果只有一行或更少，返回 null
                return null;
            }

            String[][] table = new String[rows - 1][];
            // One evaluator is reused for every cell, so formula cells give their computed values.
            XSSFFormulaEvaluator formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();

            for (int i = 1; i < rows; i++) {
                // getRow returns null for a row that was never written, and getCellAsString turns
                // all 56 of its cells into "".
                XSSFRow row = sheet.getRow(i);
                String[] rowData = new String[cols];
                for (int j = 0; j < cols; j++) {
                    rowData[j] = getCellAsString(row, j, formulaEvaluator);
                }
                table[i - 1] = rowData;
            }

            return new Gson().toJson(table);

        }
    }


    // Evaluates the cell, formulas included, and keeps only numeric and string results. Numbers
    // use Java's double formatting, so 5 becomes "5.0" and 12000000 becomes "1.2E7". Booleans,
    // errors, blanks and missing cells give "".
    private String getCellAsString(Row row, int c, FormulaEvaluator formulaEvaluator) {
        String value = "";
        CellValue cellValue = formulaEvaluator.evaluate(row == null ? null : row.getCell(c));
        if (cellValue != null) {
            switch (cellValue.getCellType()) {
                case Cell.CELL_TYPE_NUMERIC:
                    value = String.valueOf(cellValue.getNumberValue());
                    break;
                case Cell.CELL_TYPE_STRING:
                    value = cellValue.getStringValue();
                    break;
            }
        }
        return value;
    }

    // Turns dataUrl into a Bitmap through Util and writes it as JPEG. It returns true only when
    // bytes were written, and false when the bitmap, the MediaStore entry or its stream is null.
    // Write errors propagate as IOException.
    private boolean savePhotoToPhone(String dataUrl, File targetFile) throws IOException {
        boolean result = false;
        Bitmap bitmap = Util.stringBase64ToBitmap(dataUrl);
        if (bitmap != null)
        {
            // Before Android Q, the JPEG goes straight to targetFile at quality 100.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                }
                result = true;
            }
            else {
                // From Q on, targetFile is ignored: a new MediaStore image is inserted under DCIM/
                // with its own timestamp name and written at quality 90.
                String newName = "/" + Util.timestamp2Date() + ".jpg";
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, newName);
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
                Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (uri != null) {
                    try (OutputStream outputStream = getContext().getContentResolver().openOutputStream(uri)) {
                        if (outputStream != null) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            outputStream.flush();
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    // Compares only the part after the last dot, ignoring case, against qtx, colors and
    // colorlibrary. A value without a dot is compared whole.
    private boolean judgeFileName(String path){
        String[] split = path.split("\\.");
        Log.d("deep", "judgeFileName: "+ Arrays.toString(split));
        if (split!= null && split.length > 0)
        {
            String extension = split[split.length-1];
            return extension.equalsIgnoreCase("qtx") || extension.equalsIgnoreCase("colors") || extension.equalsIgnoreCase("colorlibrary");
        }
        return false;
    }

    // Accepts only when that last part is sheet, ignoring case, so "data.SHEET" matches and
    // "sheet.csv" does not.
    private boolean judgeXLSXFileName(String path){
        String[] split = path.split("\\.");
        Log.d("deep", "judgeFileName: "+ Arrays.toString(split));
        if (split!= null && split.length > 0)
        {
            String extension = split[split.length-1];
            return extension.equalsIgnoreCase("sheet");
        }
        return false;
    }
    //向Ionic层发送事件
    private void sendEvent(String eventName, JSObject obj)
    {
        // notifyListeners reaches the JavaScript listeners added for eventName and leaves any
        // saved call untouched.
        notifyListeners(eventName,obj);
    }

    //int[] 转换为 JSArray
    private JSArray toJSArray(int[] array){
        JSArray jsArray = new JSArray();
        for (int i : array) {
            jsArray.put(i);
        }
        return jsArray;
    }
    
    // Drops null devices, devices without a name and LE-only devices, so only named classic or
    // dual-mode devices are reported. Each one goes out as a devicesFound event with isBond set as
    // in connect.
    private void filterDiscoveryDevices(BluetoothDevice bluetoothDevice){
        if(null == bluetoothDevice || TextUtils.isEmpty(bluetoothDevice.getName())){
            return;
        }
        if(bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE){
            return;
        }
        JSObject jsObject =new JSObject();
        jsObject.put("name",bluetoothDevice.getName());
        jsObject.put("address",bluetoothDevice.getAddress());
        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE)
        {
            jsObject.put("isBond",false);
        }
        else if (bluetoothDevice.getBondState() ==  BluetoothDevice.BOND_BONDED)
        {
            jsObject.put("isBond",true);
        }
        sendEvent("devicesFound", jsObject);

    }
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }
}
