/*
 * Saves an image, given either as a web address or as base64 text, into shared device storage; all
 * work starts from the constructor once the permission request answers true. For url data, a
 * background thread streams the bytes into the public Downloads folder under a wait dialog and
 * asks the media scanner to index the file. It then returns to the UI thread to close the dialog
 * and toast the result. For base64 data, the text is decoded to a Bitmap and written as JPEG on
 * the calling thread: through MediaStore into Pictures on Android 10 and later, or as a file in
 * Downloads before that.
 */
package com.selsaria.businessdistrict.Tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialogx.dialogs.WaitDialog;
import com.selsaria.businessdistrict.permission.Permission;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImg {
    String TAG = "DownloadImg";

    /**
     * Set by the constructor before permission is asked; saveBitmapToFile toasts through it, so it
     * must hold the activity before any save runs.
     */
    AppCompatActivity activity;


    /**
     * 构造函数很简单就是下载图片（系统级别）
     * @param imgData 图片地址或base64数据
     * @param activity 活动
     * @param type 数据类型（url / base64）
     */
    public DownloadImg(String imgData, AppCompatActivity activity, String type) {
        // A null type stops before permission is requested, so nothing is saved and the activity
        // field stays unset.
        if (type == null) {
            Toast.makeText(activity, "保存数据类型未设置", Toast.LENGTH_SHORT).show();
            return;
        }

        // 成员变量赋值
        this.activity = activity;

        // 申请写权限
        Permission.toPermission(activity, new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                // 空实现
            }

            // Receives the permission outcome: true leads to the save for the chosen type, false
            // only shows a failure toast.
            @Override
            public void onNext(Boolean aBoolean) {
                // 允许，下载图片
                if (aBoolean) {
                    // 获取写权限后，检测下载地址是否存在而后调用下载
                    long timeMillis = System.currentTimeMillis();
                    // The name is built from the current time in milliseconds, for example
                    // "TDM_1700000000000.jpg"; the base64 path writes JPEG data under it.
                    String fileName = "TDM_" + timeMillis + ".jpg";

                    // Checked only after permission is granted, so a null image still triggers the
                    // permission request first.
                    if (imgData != null) {

                        // equals is case sensitive, so "URL" or "Base64" fall through to the
                        // unsupported-type toast.
                        if (type.equals("url")) { // url
                            // Returns at once; the download finishes later on its own thread and
                            // reports by toast.
                            download(imgData, fileName, activity);
                        }
                        else if (type.equals("base64")) { // base64
                            // 将base64转成bitmap
                            Bitmap bitmap = base64ToBitmap(imgData);

                            // 保存到本地
                            boolean flag = saveBitmapToFile(bitmap, activity.getContentResolver(), fileName);
                            // Failures are already toasted inside saveBitmapToFile, so only
                            // success needs a message here.
                            if (flag) {
                                Toast.makeText(activity, "图片保存成功", Toast.LENGTH_SHORT).show();
                            }

                        }
                        else {
                            Toast.makeText(activity, "保存数据类型不支持", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(activity, "图片地址不存在", Toast.LENGTH_SHORT).show();
                    }
                }
                // 拒绝，提示
                else {
                    Toast.makeText(activity, "下载文件失败", Toast.LENGTH_SHORT).show();
                }
            }

            // An error from the permission stream produces neither a save nor a toast.
            @Override
            public void onError(Throwable e) {
                // 空实现
            }

            @Override
            public void onComplete() {
                // 空实现
            }

        });

    }


    // base64转bitmap
    private Bitmap base64ToBitmap(String base64String) {
        // Bad input ends as null either way: malformed base64 makes decode throw into the catch,
        // and undecodable image bytes make decodeByteArray return null.
        try {
            byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 保存bitmap到本地
    @SuppressLint("Recycle")
    private boolean saveBitmapToFile(Bitmap bitmap, ContentResolver contentResolver, String fileName) {
        // A null bitmap means base64ToBitmap failed, which is how bad input becomes the data-error
        // toast.
        if (bitmap == null) {
            Toast.makeText(activity, "图片数据错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Q is API 29; from there MediaStore creates the entry without a file path, and below it a
        // file is written directly into public Downloads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+（包括Android 11）使用MediaStore API
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // Places the entry under the Pictures folder, as Pictures/<fileName>.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // The insert creates the row and returns its content Uri; a null Uri skips writing and
            // the method reaches return false without a toast.
            Uri uri = contentResolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), contentValues);

            if (uri != null) {
                try {
                    OutputStream outputStream = contentResolver.openOutputStream(uri);
                    if (outputStream != null) {
                        // Quality 100 is the highest JPEG setting; the compress result is not
                        // checked, so true follows once the stream closes.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.close();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "图片资源1保存失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            // 在Android 9及以下使用传统方式
            FileOutputStream fileOutputStream = null;
            try {
                // Unlike the MediaStore branch, the file lands in Downloads, not Pictures.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName);
                fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                // The finally block still runs after this return, so the stream is closed on
                // success too.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(activity, "图片资源2保存失败", Toast.LENGTH_SHORT).show();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Toast.makeText(activity, "图片资源2关闭失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached when the MediaStore insert gives no Uri, the output stream is null, or a write
        // throws.
        return false;
    }

    // 下载图片
    private void download(final String imgUrl, final String name, final Activity activity) {

        /**
         * 写到下载目录下，下载期间显示等待框
         * */
        WaitDialog.show("下载中");


        // The network read runs off the main thread; the dialog shown just before stays up until
        // ToastShow dismisses it, on success or failure.
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    Log.i(TAG, "start download");

                    // Saves into public Downloads under the time-stamped name built in the
                    // constructor.
                    String filePath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + name;
                    URL url = new URL(imgUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    InputStream is = conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(filePath);
                    // Copies in 1024-byte chunks; read returns -1 only at end of stream, and each
                    // write uses the real count, so a final 300-byte chunk is written as 300
                    // bytes.
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    while ((length = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                    conn.disconnect();

                    // 通知系统更新相册
                    noticeAlbum(activity, new File(filePath));

                    Log.i(TAG, "download finish");

                    // 显示写入完成
                    ToastShow("图片下载完成", activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including an HTTP error status that makes getInputStream throw,
                    // lands here and still closes the dialog through ToastShow.
                    ToastShow("图片下载失败!", activity);
                }

            }
        }.start();
    }

    /**
     * 关闭等待框并提示结果
     */
    private void ToastShow(String message, Activity activity) {
        // Dialogs and toasts must be touched on the UI thread, so the worker thread posts this
        // back through the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WaitDialog.dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 通知系统更新相册
     */
    private void noticeAlbum(Activity activity, File file) {
        // The scan broadcast asks the system to index the new file so gallery apps can list it.
        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scannerIntent.setData(Uri.fromFile(file));
        activity.sendBroadcast(scannerIntent);
    }

}
