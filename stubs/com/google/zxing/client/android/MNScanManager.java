/*
 * Stand-in for the MN QR scanner (com.google.zxing.client.android.MNScanManager), which no
 * registry serves here. The camera is a device: its stand-in is the image file named by the
 * system property "mnscan.image", whose QR code is decoded with ZXing core.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.other.MNScanCallback;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class MNScanManager {
    public static final String IMAGE_PROPERTY = "mnscan.image";

    public static void startScan(Activity activity, MNScanCallback callback) {
        String path = System.getProperty(IMAGE_PROPERTY);
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        // No scan screen opens, unlike the MN scanner, which starts a camera activity. Here the
        // callback runs before startScan returns.
        if (bitmap == null) {
            callback.onActivityResult(1, new Intent().putExtra("INTENT_KEY_RESULT_ERROR", "no camera image"));
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
            callback.onActivityResult(0, new Intent().putExtra("INTENT_KEY_RESULT_SUCCESS", text));
        } catch (Exception e) {
            callback.onActivityResult(1, new Intent().putExtra("INTENT_KEY_RESULT_ERROR",
                    e instanceof NotFoundException ? "no QR code" : String.valueOf(e)));
        }
    }
}
