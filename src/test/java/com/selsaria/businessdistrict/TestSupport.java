/*
 * Shared helpers for the Robolectric tests: waitFor and settle drive the main looper, startMain
 * launches MainActivity with a chosen protocol state and update-check target, and server answers
 * every request with one fixed body. Alongside these sit simulated permission answers, a lookup of
 * the newest MessageDialog, and MediaProvider, which keeps each media-store insert as a row and
 * its bytes in a cache file. The requests counter is static and reset by each server() call, so it
 * only tracks the latest server.
 */
package com.selsaria.businessdistrict;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;
import com.selsaria.businessdistrict.updateApp.VersionCheck;
import com.selsaria.businessdistrict.webUtils.BDAgentWeb;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helpers: waiting on the app's threads, a local server, permission answers, a media store. */
public class TestSupport {

    /** Runs the main looper until the condition holds (the app works on threads of its own). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling the main looper before each check so work the
        // app posts from its threads runs; on timeout an AssertionError fails the test.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    public static MainActivity startMain(boolean protocolAgreed) {
        return startMain(protocolAgreed, true);
    }

    /** Launches MainActivity; noVersionServer points the update check at a closed local port. */
    public static MainActivity startMain(boolean protocolAgreed, boolean noVersionServer) {
        // Nothing answers on that port, so the update check's connection fails, build() only logs
        // it and no update dialog appears.
        if (noVersionServer) VersionCheck.VERSION_URL = "http://127.0.0.1:9/version";
        if (protocolAgreed) {
            // This preference value marks the protocol as agreed; commit() writes it at once,
            // before the activity reads it on create.
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("first_install", 0)
                    .edit().putString("install_status", "已安装").commit();
        }
        return org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static WebView webView(BDAgentWeb bdAgentWeb) {
        return bdAgentWeb.getAgentWeb().getWebCreator().getWebView();
    }

    /** Answers the activity's last permission request as the system does when the user answers. */
    public static void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer, all granted or all denied.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Consumes the permission-request intent the activity started and checks it is one, so a
        // missing request fails here.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is the path by which the system hands the user's answer
        // back to the activity.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        settle();
    }

    /** Runs the main looper for a second, so dialogs finish their animations. */
    public static void settle() {
        // idleFor moves the looper clock forward one second and runs everything due in that time,
        // delayed tasks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static MessageDialog lastMessageDialog() {
        List<BaseDialog> dialogs = BaseDialog.getRunningDialogList();
        // The running list is scanned from its end, so the newest MessageDialog is returned, or
        // null when none is open.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof MessageDialog) return (MessageDialog) dialogs.get(i);
        }
        return null;
    }

    /** Serves body at every path of a local server; headers are name, value pairs. */
    public static final AtomicInteger requests = new AtomicInteger();

    /**
     * Port 0 lets the system pick a free port; address() reads it back. headers must hold an even
     * number of entries, read as name, value pairs.
     */
    public static HttpServer server(byte[] body, String... headers) throws Exception {
        requests.set(0);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Headers are added before sendResponseHeaders, which sends them.
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // The count rises only after the body is written and closed, so a count of 1 means one
            // full response went out.
            requests.incrementAndGet();
        });
        server.start();
        return server;
    }

    public static String address(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Stands in for Android's media store, which Robolectric lacks: keeps each inserted row and its bytes. */
    public static class MediaProvider extends ContentProvider {
        public final List<ContentValues> rows = new ArrayList<>();

        public File file(int row) {
            return new File(getContext().getCacheDir(), "media" + row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned URI ends in the row's index, e.g. the first insert gives .../0, which
            // openFile and getType parse back.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size() - 1));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Write modes create the file, so a row gets its bytes on the first write through the
            // URI.
            return ParcelFileDescriptor.open(file(Integer.parseInt(uri.getLastPathSegment())),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Reports the mime_type stored at insert, so the share intent can take its type from
            // the row.
            return rows.get(Integer.parseInt(uri.getLastPathSegment())).getAsString("mime_type");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
