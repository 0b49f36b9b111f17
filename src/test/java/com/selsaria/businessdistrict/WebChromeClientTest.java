/*
 * Tests the WebChromeClient that WebViewActivity puts on its WebView by calling its callbacks
 * directly. It covers JavaScript alert and confirm shown as DialogX message dialogs, console
 * messages logged under a "console.log" tag, geolocation and camera prompts, and the file chooser
 * with its image/video filter and mp4 compression. Each test gets a fresh activity in open() and
 * reads the client from the Robolectric shadow of that activity's WebView. The fields chosen and
 * answers build up over a test, so each assertion on them depends on how many choose calls came
 * before it.
 */
package com.selsaria.businessdistrict;

import static com.selsaria.businessdistrict.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.selsaria.businessdistrict.permission.PictureSelectorGlideEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebChromeClientTest {
    WebViewActivity activity;
    WebView webView;
    WebChromeClient client;
    /**
     * Last array the page's file callback received; it stays null when the chooser answers with
     * nothing.
     */
    Uri[] chosen;
    /**
     * Counts file callback calls across one test, so each choose adds one expected answer: the pdf
     * case expects 1 and the denied image case 2.
     */
    int answers;

    @Before
    public void open() {
        // Uses WebViewActivityTest's helper, which builds the activity with a "url" extra and runs
        // it through setup().
        activity = WebViewActivityTest.open("https://shop.example/a");
        webView = webView(activity.bdAgentWeb);
        client = shadowOf(webView).getWebChromeClient();
    }

    /**
     * The JsResult's receiver stores getResult() in answer[0], so a confirmed result leaves true
     * there and an unfinished one leaves null.
     */
    static JsResult result(Boolean[] answer) {
        return new JsResult(r -> answer[0] = r.getResult());
    }

    /** Presses the last message dialog's OK or cancel button (DialogX drops a second press within its debounce time). */
    static void click(boolean ok) {
        // The listener is called straight away with a null View, so no real button press or
        // laid-out dialog is needed.
        MessageDialog dialog = lastMessageDialog();
        (ok ? dialog.getOkButtonClickListener() : dialog.getCancelButtonClickListener()).onClick(dialog, null);
    }

    @Test
    public void alertConfirmAndConsoleReachThePage() {
        // A one-slot array serves as a box the lambda can write to; a null left in it makes the
        // assertEquals(true, ...) below fail.
        Boolean[] answer = new Boolean[1];
        // True tells the WebView that the client shows the dialog itself and will finish the
        // JsResult.
        assertTrue(client.onJsAlert(webView, "https://shop.example/a", "已保存", result(answer)));
        settle();
        assertEquals("已保存", lastMessageDialog().getMessage().toString());
        click(true);
        settle();
        assertEquals(true, answer[0]);

        // This reuses the same answer box, but the cancel is checked through the shadow's
        // wasCancelled rather than through answer[0].
        JsResult confirm = result(answer);
        assertTrue(client.onJsConfirm(webView, "https://shop.example/a", "删除吗？", confirm));
        settle();
        // The cancel button has to end in JsResult.cancel() for the page's confirm() to get false.
        click(false);
        assertTrue(shadowOf(confirm).wasCancelled());

        // Only entry 0 under the tag is read, so this assumes nothing else logged under
        // "console.log" earlier in this test.
        client.onConsoleMessage(new ConsoleMessage("hello", "a.js", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals("hello", ShadowLog.getLogsForTag("console.log").get(0).msg);
    }

    @Test
    public void geolocationAsksForTheLocationPermission() {
        Boolean[] allowed = new Boolean[1];
        // The GeolocationPermissions.Callback lambda keeps only the allow flag; origin and retain
        // go unchecked.
        client.onGeolocationPermissionsShowPrompt("https://shop.example", (origin, allow, retain) -> allowed[0] = allow);
        settle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // On a denied answer, invoke(..., false) must reach the page's callback.
        answerPermissions(activity, false);
        assertEquals(false, allowed[0]);

        // A second prompt is needed because the first was refused, so the permission is requested
        // again and this time granted.
        client.onGeolocationPermissionsShowPrompt("https://shop.example", (origin, allow, retain) -> allowed[0] = allow);
        settle();
        answerPermissions(activity, true);
        assertEquals(true, allowed[0]);
    }

    @Test
    public void cameraRequestOfAPageIsAllowedOrDenied() {
        String[] answer = new String[1];
        // This PermissionRequest records which of grant or deny the client called; the same object
        // is reused for both rounds.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://shop.example"); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "grant"; }
            public void deny() { answer[0] = "deny"; }
        };
        client.onPermissionRequest(request);
        settle();
        // Cancel on the dialog maps to deny(); OK later maps to grant() and overwrites the
        // recorded answer.
        click(false);
        settle();
        assertEquals("deny", answer[0]);
        client.onPermissionRequest(request);
        settle();
        click(true);
        assertEquals("grant", answer[0]);
    }

    boolean choose(String acceptType) {
        // PictureSelector ignores a second call within 800 ms of wall time
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        // The callback records the URIs and bumps answers. The params ask for a single file of one
        // accept type, without capture.
        return client.onShowFileChooser(webView, uris -> { chosen = uris; answers++; }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{acceptType}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    /**
     * Only the real path is set, and the chosen Uri is compared against Uri.fromFile of that path.
     */
    static LocalMedia media(String path) {
        LocalMedia media = new LocalMedia();
        media.setRealPath(path);
        return media;
    }

    @Test
    public void fileChooserTakesOnlyImagesAndVideosAfterThePermission() {
        // An unsupported type is still handled (true). The callback is answered once, and a toast
        // names the type.
        assertTrue(choose("application/pdf"));
        assertEquals("不支持(application/pdf)文件类型", ShadowToast.getTextOfLatestToast());
        assertEquals(1, answers);

        choose("image/*");
        settle();
        // When storage permission is refused, no picker is started and the callback gets null,
        // making answers 2 and chosen null.
        answerPermissions(activity, false);
        assertEquals("文件授权失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, answers);
        assertNull(chosen);

        choose("image/*");
        settle();
        // Once permission is granted, PictureSelectorActivity is started with the app's Glide
        // engine.
        answerPermissions(activity, true);
        assertEquals(PictureSelectorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PictureSelectionConfig.imageEngine instanceof PictureSelectorGlideEngine);
        // No real picker runs, so the pick is delivered through PictureSelectionConfig's static
        // listener.
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media("/sdcard/DCIM/a.png")));
        assertArrayEquals(new Uri[]{Uri.fromFile(new File("/sdcard/DCIM/a.png"))}, chosen);
    }

    @Test
    public void pickedMp4IsCompressedBeforeThePageGetsIt() throws Exception {
        // ffmpeg writes a 1 s, 64x64, 10 fps test pattern into the cache dir; exit code 0 shows
        // the tool exists and succeeded.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=64x64:rate=10", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // Camera and audio are granted up front, so unlike the image case this flow needs no
        // answerPermissions call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        choose("video/*");
        settle();
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media(video.getPath())));
        // Compression finishes asynchronously, so the test polls until the callback has set
        // chosen.
        waitFor(() -> chosen != null);
        File compressed = new File(chosen[0].getPath());
        // The page gets a new compressed file, not the picked one.
        assertNotEquals(video, compressed);
        assertTrue(compressed.getName().endsWith(".mp4") && compressed.length() > 0);

        // a file that ffmpeg can't read: the page's input is answered with nothing
        File broken = new File(video.getParent(), "broken.mp4");
        // Three bytes that are not a valid mp4 make the compression fail.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        choose("video/*");
        settle();
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media(broken.getPath())));
        // answers reaches 2 because the first video counted 1; chosen was non-null before, so the
        // null shows the second answer replaced it.
        waitFor(() -> answers == 2);
        assertNull(chosen);
    }
}
