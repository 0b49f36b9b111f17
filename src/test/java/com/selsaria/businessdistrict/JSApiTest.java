/*
 * Exercises, under Robolectric with native graphics, the UserApp bridge that a WebViewActivity
 * page receives. It covers scanning, saving images, sharing files and text, the page key-value
 * store, cache clearing, navigation, the WX calls and the per-URL version cache. Each test starts
 * from open(), which grants camera and microphone, installs MediaProvider as the media store,
 * opens a page and takes the bridge object from its WebView. Background work is run to completion
 * with settle() or waitFor() before toasts, evaluated script, started intents and saved bytes are
 * checked.
 */
package com.selsaria.businessdistrict;

import static com.selsaria.businessdistrict.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.MNScanManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selsaria.businessdistrict.webUtils.BDVersionCache;
import com.selsaria.businessdistrict.webUtils.BDWebUtils;
import com.selsaria.businessdistrict.webUtils.JSApi;
import com.selsaria.businessdistrict.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JSApiTest {
    WebViewActivity activity;
    WebView webView;
    JSApi userApp;
    MediaProvider media;

    @Before
    public void open() {
        // Granting these up front lets the features that check them go ahead in these tests
        // without waiting for a permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // MediaStore's authority is "media", so registering here makes every media-store insert
        // and file write land in this provider's rows and cache files.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = WebViewActivityTest.open("https://shop.example/a");
        webView = webView(activity.bdAgentWeb);
        userApp = (JSApi) shadowOf(webView).getJavascriptInterface("UserApp");
    }

    /** A PNG picture of a QR code holding text, or a blank one when text is empty. */
    static byte[] png(String text) throws Exception {
        // The canvas is 200 by 200 RGB. An empty BitMatrix of the same size has no set modules,
        // which gives an all-white picture with nothing to decode.
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        BitMatrix matrix = text.isEmpty() ? new BitMatrix(200) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Intent chooser(android.app.Activity activity) {
        // Each call consumes the next started activity, fails unless it is a chooser, and returns
        // the intent the chooser wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void scanCodeCallsThePageWithTheText() throws Exception {
        File image = new File(activity.getCacheDir(), "camera.png");
        Files.write(image.toPath(), png("https://shop.example/item/7"));
        // The path is handed to the scanner through the property named by
        // MNScanManager.IMAGE_PROPERTY, so the scan decodes this known picture.
        System.setProperty(MNScanManager.IMAGE_PROPERTY, image.getPath());
        userApp.scanCode("onScan");
        settle();
        // The scanned text arrives quoted, with each slash written as \/, as the argument of the
        // function named in scanCode.
        assertEquals("onScan(\"https:\\/\\/shop.example\\/item\\/7\")", shadowOf(webView).getLastEvaluatedJavascript());

        // A blank picture holds no code, so the page gets no call and a failure toast is raised
        // instead.
        Files.write(image.toPath(), png(""));
        userApp.scanCode("onScan");
        settle();
        assertEquals("扫码失败(no QR code)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadImgSavesByType() throws Exception {
        HttpServer server = server(png(""));
        // In "url" mode the picture lands as a file in the public Downloads directory and a
        // media-scanner broadcast is sent; both are checked once the done toast appears.
        userApp.downloadImg(address(server, "/a.png"), "url");
        waitFor(() -> "图片下载完成".equals(ShadowToast.getTextOfLatestToast()));
        server.stop(0);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(png(""), Files.readAllBytes(saved[0].toPath()));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // In "base64" mode the bytes go through the media store and are re-encoded. A PNG comes
        // out as JPEG, shown by the mime type, the .jpg name and the FF D8 start every JPEG has.
        userApp.downloadImg(Base64.getEncoder().encodeToString(png("")), "base64");
        settle();
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("image/jpeg", media.rows.get(0).getAsString("mime_type"));
        assertTrue(media.rows.get(0).getAsString("_display_name").endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(media.file(0).toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Bytes that are not a picture raise an error toast and add no row, so the count stays 1.
        userApp.downloadImg(Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}), "base64");
        settle();
        assertEquals("图片数据错误", ShadowToast.getTextOfLatestToast());
        assertEquals(1, media.rows.size());

        // An unknown type, a null address and a null type each get their own toast. The null-type
        // case is checked without settle(), so its toast must come from the call itself.
        userApp.downloadImg("data", "gif");
        settle();
        assertEquals("保存数据类型不支持", ShadowToast.getTextOfLatestToast());
        userApp.downloadImg(null, "url");
        settle();
        assertEquals("图片地址不存在", ShadowToast.getTextOfLatestToast());
        userApp.downloadImg("data", null);
        assertEquals("保存数据类型未设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareHtmlFileDownloadsOrSavesThenShares() throws Exception {
        byte[] pdf = "%PDF-1.4 report".getBytes("UTF-8");
        // The server sends a PDF with a content type and a download file name; on this API level
        // the file goes through the media store under the header's name.
        HttpServer server = server(pdf, "Content-Type", "application/pdf", "Content-Disposition", "attachment; filename=\"report.pdf\"");
        userApp.shareHtmlFile(address(server, "/file"), null, "url");
        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        server.stop(0);
        assertEquals("report.pdf", media.rows.get(0).getAsString("_display_name"));
        assertArrayEquals(pdf, Files.readAllBytes(media.file(0).toPath()));
        // The share goes out as a chooser holding a stream URI with the catch-all type.
        Intent send = chooser(activity);
        assertEquals("*/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // In "base64" mode the given name and a PNG type are used, and the first byte 0x89 shows
        // the bytes are stored as sent, unlike downloadImg.
        userApp.shareHtmlFile(Base64.getEncoder().encodeToString(png("")), "pic.png", "base64");
        settle();
        assertEquals("pic.png", media.rows.get(1).getAsString("_display_name"));
        assertEquals("image/png", chooser(activity).getType());
        assertEquals((byte) 0x89, Files.readAllBytes(media.file(1).toPath())[0]);
        // Undecodable picture bytes raise an error toast and store nothing, so the count stays 2.
        userApp.shareHtmlFile(Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}), "bad.png", "base64");
        settle();
        assertEquals("图片数据错误", ShadowToast.getTextOfLatestToast());
        assertEquals(2, media.rows.size());

        // Only "url" and "base64" are accepted modes; any other value and a null mode each raise a
        // different toast.
        userApp.shareHtmlFile("x", null, "zip");
        settle();
        assertEquals("文件格式错误", ShadowToast.getTextOfLatestToast());
        userApp.shareHtmlFile("x", null, null);
        settle();
        assertEquals("文件格式未定义", ShadowToast.getTextOfLatestToast());
        userApp.shareHtmlFile(null, null, "url");
        settle();
        assertEquals("文件地址不存在", ShadowToast.getTextOfLatestToast());

        // Text needs no download, so the chooser is already started when the call returns.
        userApp.shareHtmlText("看看这家店");
        assertEquals("看看这家店", chooser(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareHtmlFileBeforeAndroid10NamesTheDownloadAfterTheHeader() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 28, below Android 10; the saved level is put back in finally so
        // later tests see the real one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Storage access must be granted here, because below API 33 the app also asks for it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // as on a device, Downloads lies in the external storage that the file provider serves
            ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
            byte[] pdf = "%PDF-1.4 report".getBytes("UTF-8");
            HttpServer server = server(pdf, "Content-Disposition", "attachment; filename=\"report.pdf\"");
            userApp.shareHtmlFile(address(server, "/file"), null, "url");
            // This path raises its own done toast and writes the file straight into Downloads
            // under the header's name.
            waitFor(() -> "文件下载完成".equals(ShadowToast.getTextOfLatestToast()));
            server.stop(0);
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
            assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
            assertEquals("*/*", chooser(activity).getType());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pageStoreKeepsValuesButNotTheSystemKey() {
        assertTrue(userApp.setValue("city", "杭州"));
        assertEquals("杭州", userApp.getValue("city"));
        BDWebUtils.openCount(activity);
        // OPEN_COUNT is reserved: setting it returns false and the value stays "1", as written by
        // the single openCount call above.
        assertFalse(userApp.setValue(BDWebUtils.OPEN_COUNT, "99"));
        assertEquals("1", userApp.getValue(BDWebUtils.OPEN_COUNT));
    }

    @Test
    public void clearCacheRefreshMainAndLeaveThePage() throws Exception {
        // A file placed where the WebView keeps its HTTP cache must be deleted by clearCache,
        // besides the three WebView clear calls.
        File cache = new File(activity.getCacheDir(), "WebView/Default/HTTP Cache/data_0");
        cache.getParentFile().mkdirs();
        cache.createNewFile();
        userApp.clearCache();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(shadowOf(webView).wasClearFormDataCalled());
        assertFalse(cache.exists());
        assertEquals("已清理缓存", ShadowToast.getTextOfLatestToast());

        // refreshMainView reloads MainActivity's WebView rather than the calling page's, and
        // backUrl finishes the calling page.
        MainActivity main = startMain(true);
        userApp.refreshMainView();
        assertEquals(1, shadowOf(webView(main.bdAgentWeb)).getReloadInvocations());

        userApp.backUrl();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void weChatIsMissingAndItsAnswersToast() {
        // With no WX app available both WX calls only toast a failure; the toast record is reset
        // in between so the second check cannot pass on the first toast.
        userApp.WXLogin("onLogin");
        assertEquals("微信启动失败", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        userApp.WXMiniProgram("pages/index", "release");
        assertEquals("微信启动失败", ShadowToast.getTextOfLatestToast());

        // The entry activity finishes as soon as it is created, yet onResp still turns a denied,
        // cancelled or accepted reply into its toast; the accepted reply carries no code here.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        assertTrue(entry.isFinishing());
        String[] toasts = {"授权失败", "取消授权", "同意授权，code错误"};
        int[] codes = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_OK};
        for (int i = 0; i < codes.length; i++) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = codes[i];
            entry.onResp(resp);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void versionCacheKeepsAVersionPerUrl() {
        BDVersionCache cache = new BDVersionCache();
        // init must come before any other call. Versions are stored per URL, a removed URL falls
        // back to the given default, and clearVersion drops every URL.
        cache.init(activity);
        cache.setUrlVersion("https://shop.example/a", "3");
        cache.setUrlVersion("https://shop.example/b", "4");
        assertEquals("3", cache.getUrlVersion("https://shop.example/a", "0"));
        cache.removeUrlVersion("https://shop.example/a");
        assertEquals("0", cache.getUrlVersion("https://shop.example/a", "0"));
        cache.clearVersion();
        assertEquals("0", cache.getUrlVersion("https://shop.example/b", "0"));
    }
}
