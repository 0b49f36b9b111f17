/*
 * Saves a file given either as a download address or as base64 image data into shared storage,
 * then opens the system share chooser for it. The constructor does all the work: it asks for
 * permission through Permission.toPermission and, once permission is granted, picks a path by
 * fileType and Android version. On Android 10 (Q) and later, data goes into MediaStore (Downloads
 * for downloads, Pictures for images) and is shared by content URI. Earlier versions write into
 * the public Downloads folder through resolveInDownloads and share through a FileProvider URI.
 * Each download runs on its own new thread and reports progress and results through WaitDialog and
 * toasts posted to the UI thread.
 */
package com.selsaria.businessdistrict.Tools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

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
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An instance is only useful for its constructor, which starts the whole permission, save and
 * share flow; the class keeps no other state between calls.
 */
public class ShareHtmlFile {
    /**
     * Value of fileType that makes fileUrl be treated as an address to download.
     */
    public static final String URL_TYPE="url";
    /**
     * Value of fileType that makes fileUrl carry the base64-encoded image bytes themselves rather
     * than an address.
     */
    public static final String BASE64_TYPE="base64";
    final String TAG = "ShareHtmlFileWX";
    /**
     * Set only when the constructor gets a non-null activity; the toasts in saveBitmapToFile and
     * saveToMediaStore read it through this field.
     */
    AppCompatActivity activity;
    /**
     * A null activity makes the constructor do nothing. The checks in onNext run in order: missing
     * URL, missing type, then the type value. The comparisons are case-sensitive, so for example
     * "URL" falls through to the format-error toast.
     */
    public ShareHtmlFile(String fileUrl, AppCompatActivity activity, String fileName, String fileType) {
        try {
            Log.i(TAG,"toPermission");
            if(activity!=null) {
                this.activity = activity;
                Permission.toPermission(this.activity,new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // A false result means permission was not granted, which ends in the
                        // download-failed toast without any saving.
                        if(aBoolean){
                            if(fileUrl==null){
                                Toast.makeText(activity,"文件地址不存在",Toast.LENGTH_SHORT).show();
                            }else if(fileType==null){
                                ToastShow("文件格式未定义",activity);
                            }else if(fileType.equals(URL_TYPE)){
                                Log.i(TAG,"下载文件->"+fileUrl);
                                // Android 10 (Q) and later save through MediaStore in
                                // downloadUrl2; older versions write a File into the public
                                // Downloads folder in downloadUrl.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    downloadUrl2(fileUrl, fileName,activity);
                                } else {
                                    downloadUrl(fileUrl, fileName,activity);
                                }
                            }else if(fileType.equals(BASE64_TYPE)){
                                // Here fileUrl holds the base64 payload itself, not an address.
                                Bitmap bitmap = base64ToBitmap(fileUrl);
                                ContentResolver resolver = activity.getContentResolver();
                                // base64ToBitmap returns null when decoding fails; saveBitmapToFile
                                // then saves nothing.
                                saveBitmapToFile(bitmap, resolver, fileName);
                            }else{
                                ToastShow("文件格式错误",activity);
                            }
                        }else{
                            Toast.makeText(activity,"下载文件失败",Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, which is caught here.
     * BitmapFactory returns null when the bytes are not a decodable image. Both failures therefore
     * give null.
     */
    private Bitmap base64ToBitmap(String base64String) {
        try {
            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存图片到本地
     *
     * @param bitmap
     * @param resolver
     * @param fileName
     */
    private boolean saveBitmapToFile(Bitmap bitmap, ContentResolver resolver, String fileName) {
        // Input that base64ToBitmap rejected ends here with a toast.
        if (bitmap == null) {
            Toast.makeText(activity,"图片数据错误",Toast.LENGTH_SHORT).show();
            return false;
        }
        // On Q and later the image becomes a new MediaStore image row under Pictures. Older
        // versions write a PNG file into the public Downloads folder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            // insert returns null when the row cannot be created. That case, and a null output
            // stream, fall through to return false with no toast.
            Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values);

            if (uri != null) {
                try {
                    OutputStream outputStream = resolver.openOutputStream(uri);
                    if (outputStream != null) {
                        // 保存图片以供分享
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        // The stream is closed before the chooser starts, so a receiver reads
                        // every byte.
                        outputStream.close();
                        // shareImage(Uri) adds a read grant so the chosen app can open this
                        // content URI.
                        shareImage(activity, uri);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity,"图片资源1分享失败",Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            FileOutputStream outputStream = null;
            try {
                // Throws IOException when fileName would point outside Downloads; that ends in the
                // catch below with the share-failed toast.
                File imagePath = resolveInDownloads(fileName);
                outputStream = new FileOutputStream(imagePath);

                // 保存图片以供分享
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                //分享文件
                shareImage(activity, imagePath);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(activity,"图片资源2分享失败",Toast.LENGTH_SHORT).show();
            } finally {
                // Runs in finally, so the stream is released on success and on an IOException
                // alike.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Toast.makeText(activity,"图片资源2关闭失败",Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached when the MediaStore insert or openOutputStream returned null, or after a caught
        // exception on either path.
        return false;
    }

    //下载文件到下载目录并分享
    private void downloadUrl(String fileUrl, String fileName,Activity activity) {
        // Runs the whole download off the UI thread. UI feedback goes through progress and
        // ToastShow, which post their work to the UI thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    long time = System.currentTimeMillis();
                    String name = "未知文件" + time;
                    // 创建一个Url对象
                    URL url = new URL(fileUrl);

                    // 打开一个HttpURLConnection连接
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    // The name is the header's filename value; resolveInDownloads rejects path
                    // escapes.
                    name = dispositionFileName(urlConnection.getHeaderField("Content-Disposition"));
                    // A non-null caller fileName is used first. The Content-Disposition name is
                    // used only when fileName is null, and the timestamped fallback only when both
                    // are missing. For example, with fileName null and the header attachment;
                    // filename="a.pdf", the file is saved as a.pdf.
                    if(name==null||fileName!=null){
                        if(fileName!=null){
                            name = fileName;
                        }else{
                            name = "未知文件" + time;
                        }
                    }

                    // Every chosen name goes through the Downloads containment check; a rejected
                    // name throws and ends in the failure toast.
                    String filePath = resolveInDownloads(name).getAbsolutePath();
                    // This is -1 when the server sends no length.
                    int fileLength = urlConnection.getContentLength();
                    // 获取一个输入流
                    InputStream is = urlConnection.getInputStream();
                    FileOutputStream fos = new FileOutputStream(new File(filePath));
                    byte[] buffer = new byte[1024];
                    int totalReadLength = 0;
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                        // With an unknown length of -1 the percentage comes out negative, and the
                        // range check below drops it, so no progress is shown. The long cast keeps
                        // totalReadLength * 100 from overflowing int. For example, 1024 of 2048
                        // bytes gives 50.
                        if (fileLength != 0) {
                            totalReadLength += length;
                            int progress = (int) ((long) totalReadLength * 100 / fileLength);
                            if (progress >= 0 && progress <= 100) {
                                progress("已下载(" + progress + ")%",activity);
                            }
                        }
                    }
                    fos.flush();
                    fos.close();


                    is.close();

                    urlConnection.disconnect();

                    String mimeType = getMimeType(filePath);
                    if (mimeType != null && mimeType.startsWith("image/")) {
                        shareImage(activity, new File(filePath));
                    } else {
                        share(activity, new File(filePath));
                    }
                    // Posted after the chooser has been started; ToastShow also dismisses the
                    // progress dialog.
                    ToastShow("文件下载完成",activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "download fail");
                    ToastShow("文件下载失败!",activity);
                }
            }
        }.start();
    }



    /**
     * The Q-and-later counterpart of downloadUrl: it streams the response straight into a
     * MediaStore Downloads entry instead of a File, then shares that entry by content URI.
     */
    public void downloadUrl2(String fileUrl, String fileName,Activity activity) {
        new Thread(){
            public void run() {
                super.run();
        try {
            long time = System.currentTimeMillis();
            String name = "未知文件" + time;

            // 创建一个Url对象
            URL url = new URL(fileUrl);
            // 打开一个HttpURLConnection连接
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // 获取一个输入流
                InputStream inputStream = urlConnection.getInputStream();
                // getInputStream has already sent the request, so this reads a header of that
                // response. Name precedence is the same as in downloadUrl.
                name = dispositionFileName(urlConnection.getHeaderField("Content-Disposition"));
                if (name == null || fileName != null) {
                    if (fileName != null) {
                        name = fileName;
                    } else {
                        name = "未知文件" + time;
                    }
                }
                // This is -1 when the server sends no length; saveToMediaStore then skips
                // progress.
                int fileLength = urlConnection.getContentLength();
                // 获取文件的MIME类型
                String mimeType = getMimeTypeFromUrl(fileUrl);
                // getMimeTypeFromUrl opens a separate connection to fileUrl, so the type comes
                // from that second request's Content-Type header. A null type falls back to the
                // generic binary type.
                if (mimeType == null) {
                    mimeType = "application/octet-stream"; // 设置默认的MIME类型
                }

                // 将下载的文件保存到MediaStore
                Uri fileUri = saveToMediaStore(activity, inputStream, name, mimeType, fileLength);

                // A null URI means the insert, the stream open or a write failed inside
                // saveToMediaStore.
                if (fileUri != null) {
                    ToastShow("下载完成",activity);
                    // 分享图片
                    if (mimeType.startsWith("image/")) {
                        shareImage(activity, fileUri);
                    } else {
                        //其它文件分享
                        share(activity, fileUri);
                    }


                } else {
                    ToastShow("下载失败！",activity);
                    Log.e(TAG, "Failed to save file to MediaStore");
                }


                // saveToMediaStore reads this stream to its end but leaves closing it to this
                // caller.
                inputStream.close();
                urlConnection.disconnect();
            }catch(Exception e){
                e.printStackTrace();
                ToastShow("下载错误！",activity);
                Log.e(TAG, "download fail");
            }
        }
        }.start();
    }

    /**
     * Creates a Downloads entry in MediaStore.Files and copies inputStream into it chunk by chunk,
     * returning the content URI, or null on failure. It reads a network stream, so it is called
     * from the download thread.
     */
    private Uri saveToMediaStore(Activity activity, InputStream inputStream, String fileName, String mimeType, int fileLength) throws IOException {
        Log.e("文件大小",""+fileLength);
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

        // The volume name external_primary puts the row on the primary shared storage volume.
        Uri uri = resolver.insert(MediaStore.Files.getContentUri("external_primary"), values);
        if(uri==null){
           Toast.makeText(this.activity,"文件插入失败",Toast.LENGTH_SHORT).show();
           return null;
        }
        try (OutputStream outputStream = resolver.openOutputStream(uri);
             ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w")) {
            // openOutputStream can return null; the entry then stays empty and the caller gets
            // null.
            if (outputStream == null) {
                Toast.makeText(this.activity,"文件无法打开输出流",Toast.LENGTH_SHORT).show();
                return null;
            }
            byte[] buffer = new byte[1024];
            int totalReadLength=0;
            int readLength;
            while ((readLength = inputStream.read(buffer)) != -1) {
                try {
                    // 写入文件
                    outputStream.write(buffer, 0, readLength);
                    // getContentLength returns -1 when the length is unknown; no progress then.
                    if (fileLength > 0) {
                        totalReadLength += readLength;
                        // For example, 512 of 2048 bytes gives 25. The long cast keeps the product
                        // from overflowing int.
                        int progress = (int) ((long) totalReadLength * 100 / fileLength);
                        progress("已下载("+progress+"%)", this.activity);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this.activity,"文件写入异常",Toast.LENGTH_SHORT).show();
                    // A write error stops the copy; the caller sees null and shows its failure
                    // toast.
                    return null;
                }
            }
            if (uri != null) {
                MediaScannerConnection.scanFile(activity, new String[]{uri.getPath()},
                        null, null);
            }
            // Returning lets try-with-resources close the output stream and the descriptor first,
            // so the entry is fully written before the caller shares it.
            return uri;
        }
    }
    // 分享图片
    private void shareImage(Activity activity, File imageFile) {
        // Wraps the File in a FileProvider URI under the authority packageName + ".provider".
        // getUriForFile throws IllegalArgumentException when that provider's configured paths do
        // not cover the file.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The type comes from getMimeType and is null when that lookup throws.
        shareIntent.setType(getMimeType(imageFile.getAbsolutePath()));
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", imageFile));
        activity.startActivity(Intent.createChooser(shareIntent, "分享到"));
    }
    // 分享图片
    private void shareImage(Activity activity, Uri imageUri) {
        // Used for MediaStore URIs. The type comes from the ContentResolver, and the read grant
        // lets the receiving app open the URI.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getMimeTypeFromUri(activity, imageUri));
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(shareIntent, "分享到"));
    }
    //分享文件
    private void share(Activity activity, File file){
        // 创建分享文件的 Intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The wildcard type lets any app that accepts a stream appear in the chooser.
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file));
        activity.startActivity(Intent.createChooser(shareIntent, "分享到"));
    }
    //分享文件
    private void share(Activity activity, Uri uri) {
        // 创建分享文件的 Intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Works like share(File), but passes the MediaStore URI directly, with a read grant.
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(shareIntent, "分享到"));
    }

    /**
     * Called from the download threads. The toast is posted to the UI thread and first dismisses
     * any WaitDialog left by progress, so each final message also closes the progress display. A
     * null activity drops the message.
     */
    private void ToastShow(final String content, final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    WaitDialog.dismiss();
                    Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();

                }
            });
        }

    }
    /**
     * Posts WaitDialog.show with the given text to the UI thread, once per copied chunk. ToastShow
     * holds the only dismissal in this class.
     */
    private void progress(String msg,Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    WaitDialog.show(msg);

                }
            });
        }
    }


    // 在下载目录中定位文件，文件名不得指向目录之外
    private File resolveInDownloads(String name) throws IOException {
        // For example, the name ../x resolves outside the folder and throws, while sub/x stays
        // inside and passes.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir.getAbsolutePath() + "/" + name);
        // The trailing separator stops a sibling folder, whose name only starts with the same
        // text, from passing the prefix check.
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    // Content-Disposition 中的文件名（attachment; filename="a.pdf"），没有时为null
    private static String dispositionFileName(String disposition) {
        if (disposition == null) return null;
        // Matches the plain filename parameter, quoted or not, up to a quote or semicolon.
        // filename*= does not match, because of the asterisk before the equals sign. For example,
        // attachment; filename="a.pdf" gives a.pdf.
        Matcher matcher = Pattern.compile("filename=\"?([^\";]+)\"?").matcher(disposition);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**
     * Guesses the type by opening a file: URL connection for the path; returns null on
     * IOException.
     */
    private  String getMimeType(String filePath) {
        File file = new File(filePath);
        URI uri = file.toURI();
        try {
            return uri.toURL().openConnection().getContentType();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    // 获取文件的MIME类型
    private String getMimeTypeFromUrl(String urlString) {
        // getContentType connects this fresh connection, so the lookup sends its own request to
        // urlString. A malformed URL or another IOException gives null.
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            return urlConnection.getContentType();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    // 获取文件的MIME类型
    private String getMimeTypeFromUri(Activity activity, Uri uri) {
        // Returns null when the resolver knows no type for the URI.
        return activity.getContentResolver().getType(uri);
    }
}
