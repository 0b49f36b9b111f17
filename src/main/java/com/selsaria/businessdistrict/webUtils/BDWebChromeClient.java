/*
 * Supplies the WebChromeClient used by BDAgentWeb. Page titles go to an optional TextView,
 * JavaScript alert and confirm become DialogX dialogs, and location and other web permission
 * prompts are answered through runtime permissions or a user dialog. File inputs open a
 * single-item image or video picker. createWebChromeClient() must run before this object is handed
 * to BDAgentWeb, since it fills the public webChromeClient field. A file request flows from
 * onShowFileChooser through openFileActivity and openPictureSelector to addUri, with MP4 videos
 * detouring through compressVideoInBackground; mFilePathCallback, uris and index carry that one
 * request across the asynchronous steps.
 */
package com.selsaria.businessdistrict.webUtils;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.selsaria.businessdistrict.Tools.BDRxFFmpegSubscriber;
import com.selsaria.businessdistrict.Tools.BDVideo;
import com.selsaria.businessdistrict.permission.Permission;
import com.selsaria.businessdistrict.permission.PictureSelectorGlideEngine;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;

public class BDWebChromeClient {
    /**
     * Null until createWebChromeClient() runs; BDAgentWeb passes this field to AgentWeb.
     */
    public WebChromeClient webChromeClient;

    private AppCompatActivity activity;
    /**
     * Callback of the file request in progress; each new onShowFileChooser call replaces it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private TextView titleView;

    private BDAgentWeb bdAgentWeb;

    /**
     * URIs picked for the current request, sized to the picker result; index counts how many have
     * been filled, and addUri delivers the array once it is full.
     */
    Uri[] uris;
    int index = 0;

    public BDWebChromeClient(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setBdAgentWeb(BDAgentWeb bdAgentWeb) {
        this.bdAgentWeb = bdAgentWeb;
    }

    /**
     * 创建WebChromeClient
     *
     * @return WebChromeClient对象
     */
    public WebChromeClient createWebChromeClient() {
        webChromeClient = new WebChromeClient() {

            /**
             * 获取WebView的标题
             *
             * @param webView WebView
             * @param title WebView标题
             */
            public void onReceivedTitle(WebView webView, String title) {
                // Titles are dropped until setTitleView() has been called.
                if (titleView != null)
                    titleView.setText(title);
            }

            /**
             * WebView加载进度变化
             *
             * @param webView WebView
             * @param newProgress 进度
             */
            public void onProgressChanged(WebView webView, int newProgress) {
            }

            public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
                // Returning true tells the WebView that the app shows its own dialog; the script
                // stays paused until result.confirm() is called, and setCancelable(false) leaves
                // the button as the only way to close the dialog.
                MessageDialog.show("提示", message, "确定").setOkButton(new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog baseDialog, View v) {
                        result.confirm();
                        return false;
                    }
                }).setCancelable(false);

                return true;
            }

            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("console.log", consoleMessage.message());

                // Logs only the message text, then keeps the default handling.
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {

                // Asks for the fine-location runtime permission each time a page requests
                // geolocation.
                RxPermissions rxPermissions = new RxPermissions(activity);
                rxPermissions
                        .request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Boolean aBoolean) {
                                // If granted, the origin is allowed without retaining the
                                // decision; if refused, it is denied and the denial is retained.
                                if (aBoolean) {
                                    callback.invoke(origin, true, false);
                                } else {
                                    callback.invoke(origin, false, true);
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

            @Override
            public void onPermissionRequest(final PermissionRequest request) {

                // Posted to the UI thread, where the dialog is built.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // PermissionRequest exists from API 21 onward; on lower versions
                            // nothing is shown.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                String message = request.getOrigin() + " 请求使用: " + TextUtils.join(", ", request.getResources());
                                MessageDialog.show("提示", message, "允许", "拒绝").setOkButton(new OnDialogButtonClickListener<MessageDialog>() {
                                    @Override
                                    public boolean onClick(MessageDialog baseDialog, View v) {
                                        try {
                                            // Grants every resource in the request at once; there
                                            // is no partial grant.
                                            request.grant(request.getResources());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return false;
                                    }
                                }).setCancelButton(new OnDialogButtonClickListener<MessageDialog>() {
                                    @Override
                                    public boolean onClick(MessageDialog baseDialog, View v) {
                                        try {
                                            request.deny();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return false;
                                    }
                                }).setCancelable(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
                // Same pattern as onJsAlert, but the cancel button calls result.cancel(), so the
                // page's confirm() returns false.
                MessageDialog.show("提示", message, "确定", "取消").setOkButton(new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog baseDialog, View v) {
                        result.confirm();
                        return false;
                    }
                }).setCancelButton(new OnDialogButtonClickListener<MessageDialog>() {
                    @Override
                    public boolean onClick(MessageDialog baseDialog, View v) {
                        result.cancel();
                        return false;
                    }
                }).setCancelable(false);

                return true;
            }

            /**
             * 加载文件相关
             *
             * 当WebView中需要打开或打开本地文件，打开对应Activity操作
             *
             * @param webView WebView
             * @param filePathCallback 正在打开文件的回调接口
             * @param fileChooserParams 文件打开选项
             * @return 是否完成文件打开操作
             */
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Kept in a field so that the picker and compression callbacks, which run later,
                // can answer the page.
                mFilePathCallback = filePathCallback;
                String fileType;
                if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length == 1 && fileChooserParams.getAcceptTypes()[0] != null) {
                    fileType = fileChooserParams.getAcceptTypes()[0];
                } else {
                    fileType = "*/*";
                }
                openFileActivity(fileType, mFilePathCallback);
                // Returning true means the app now owns filePathCallback and must answer it.
                return true;
            }

        };
        return webChromeClient;
    }

    /**
     * 设置标题显示View
     */
    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    /**
     * 打开File Activity
     *
     * 打开文件选择窗口
     *
     * @param acceptType 文件类型
     * @param filePathCallback 文件打开对应的回调接口，如果在回调中不进行处理文件选择的对话框一直会处于可选取状态
     */
    private void openFileActivity(String acceptType, ValueCallback<Uri[]> filePathCallback) {
        // 只支持图片和视频
        if (acceptType != null && (acceptType.equals("image/*") || acceptType.equals("video/*"))) {

            // Permission.toPermission reports a boolean through onNext: true opens the picker,
            // while false shows a toast and answers null.
            Permission.toPermission(activity, new Observer<Boolean>() {

                @Override
                public void onSubscribe(Disposable d) {
                }

                // 请求权限完成
                @Override
                public void onNext(Boolean aBoolean) {
                    if (aBoolean) {
                        openPictureSelector(acceptType);
                    } else {
                        Toast.makeText(activity, "文件授权失败", Toast.LENGTH_SHORT).show();
                        filePathCallback.onReceiveValue(null);
                    }
                }

                // 请求权限失败
                @Override
                public void onError(Throwable throwable) {
                }

                // 请求权限完成
                @Override
                public void onComplete() {
                }
            });

        } else {
            Toast.makeText(activity, "不支持(" + acceptType + ")文件类型", Toast.LENGTH_SHORT).show();
            filePathCallback.onReceiveValue(null);
        }
    }

    private void openPictureSelector(String acceptType) {
        if (acceptType == null)
            return;

        int selectorMode;

        if (acceptType.equals("image/*"))
            selectorMode = PictureMimeType.ofImage();
        else if (acceptType.equals("video/*"))
            selectorMode = PictureMimeType.ofVideo();
        else
            selectorMode = PictureMimeType.ofAll();

        // With single selection and both maximum and minimum set to 1, the result normally holds
        // one item; a camera button allows capture, and video length is limited to 1 through 18000
        // seconds (60 * 60 * 5, five hours).
        PictureSelector.create(activity)
                .openGallery(selectorMode)//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .maxSelectNum(1)// 最大图片选择数量
                .minSelectNum(1)// 最小选择数量
                .imageEngine(PictureSelectorGlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                .imageSpanCount(3)// 每行显示个数
                .isCamera(true)// 是否显示拍照按钮
                .isZoomAnim(true)// 图片列表点击缩放效果
                .isEnableCrop(false)// 是否裁剪
                .isCompress(true)// 是否压缩
                .minimumCompressSize(100)// 小于多少kb的图片不压缩
                .selectionMode(PictureConfig.SINGLE)// 单选
                .videoMaxSecond(60 * 60 * 5)// 录制视频秒数 多少秒以内,单位为s
                .videoMinSecond(1)// 录制视频秒数 多少秒以上,单位为s
                .videoQuality(1)
                .forResult(8888, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {

                        try {

                            if (result == null || result.size() <= 0)
                                return;

                            // Sized to the result, with index reset, so addUri can tell when every
                            // item is filled; one pick gives length 1 and delivery on the first
                            // addUri call.
                            uris = new Uri[result.size()];
                            index = 0;

                            for (int i = 0; i < result.size(); i++) {
                                String path;
                                // From Android 10 (Q) the path comes from getAndroidQToPath(), and
                                // below that from getPath(); either falls back to getRealPath()
                                // when null.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                    path = result.get(i).getAndroidQToPath();
                                else
                                    path = result.get(i).getPath();

                                if (path == null)
                                    path = result.get(i).getRealPath();

                                // 只选一个文件：没有可用路径时结束这次选择
                                if (path == null || path.length() <= 0) {
                                    mFilePathCallback.onReceiveValue(null);
                                    return;
                                }

                                Log.e("视频文件路径", path);

                                // The path is lowercased, so the check ignores case: "Clip.MP4" is
                                // compressed first and added when compression finishes, while
                                // "a.jpg" or "b.mov" is added directly.
                                if (path.toLowerCase().matches(".*\\.mp4$")) {//压缩MP4视频
                                    // The compressed copy is written into the app's cache
                                    // directory.
                                    compressVideoInBackground(path, activity.getCacheDir().getPath());
                                } else {
                                    addUri(path);
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                            Toast.makeText(activity, "文件处理错误", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the picker answers null, so the page can open the chooser
                        // again.
                        if (mFilePathCallback != null)
                            mFilePathCallback.onReceiveValue(null);
                    }
                });
    }

    private void addUri(String path) {
        // uris is created only in onResult, so this catches a call made before any pick.
        if (uris == null) {
            Toast.makeText(activity, "文件处理初始化失败", Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(path);

        uris[index] = Uri.fromFile(file);

        // Delivers only when index reaches the array length, so a result with several items would
        // wait for its last compression; with one item, the first call delivers.
        if (++index == uris.length && mFilePathCallback != null && uris.length > 0)
            mFilePathCallback.onReceiveValue(uris);

    }

    /**
     * 在后台线程中压缩视频。
     *
     * @param sourcePath 源视频文件路径。
     * @param cacheDir   缓存目录路径，用于保存压缩后的视频。
     */
    private void compressVideoInBackground(String sourcePath, String cacheDir) {
        // Runs the compression call off the UI thread; the subscriber's finish and error callbacks
        // return to the UI thread with runOnUiThread before touching the dialog or the page
        // callback.
        new Thread(() -> {
            try {

                // Named by the current time in milliseconds, as <cacheDir>/<millis>.mp4, so each
                // compression writes a new file.
                String compressPath = cacheDir + "/" + System.currentTimeMillis() + ".mp4";
                BDRxFFmpegSubscriber subscriber = new BDRxFFmpegSubscriber(activity) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // 在UI线程中执行后续操作，例如更新UI。
                        activity.runOnUiThread(() -> {
                            WaitDialog.dismiss();

                            // Hands the compressed file, not the original, to the page.
                            addUri(compressPath);

                            // Disposes the subscriber once the compressed file has been handed on.
                            dispose();
                        });
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        // Replaces the wait dialog text with the current percentage on each
                        // progress tick.
                        super.onProgress(progress, progressTime);
                        // 显示压缩进度。
                        WaitDialog.show("视频压缩" + progress + "%");
                    }

                    @Override
                    public void onError(String message) {
                        super.onError(message);
                        // 压缩失败，结束这次选择
                        activity.runOnUiThread(() -> {
                            WaitDialog.dismiss();
                            // Answers null so the page's file input is released after a failed
                            // compression.
                            mFilePathCallback.onReceiveValue(null);
                        });
                    }
                };

                Log.e("压缩视频输出文件地址", compressPath);
                BDVideo.compress(subscriber, sourcePath, compressPath);


            } catch (Exception e) {
                // 在UI线程中显示错误提示。
                activity.runOnUiThread(() -> {
                    // An exception while setting up or starting compression only dismisses the
                    // dialog and shows a toast.
                    WaitDialog.dismiss();
                    Toast.makeText(activity, "视频压缩失败", Toast.LENGTH_SHORT).show();
                });

                e.printStackTrace();
            }
        }).start();
    }
}
