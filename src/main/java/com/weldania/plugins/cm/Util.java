package com.weldania.plugins.cm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    // The current time to the second, e.g. "20240131_235959", usable in a file name.
    public static String timestamp2Date() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    // Decodes the base64 after the data URL's comma ("data:image/png;base64,...."). Returns null
    // when the bytes are not an image or not base64.
    public static Bitmap stringBase64ToBitmap(String dataUrl) {
        try {
            byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
