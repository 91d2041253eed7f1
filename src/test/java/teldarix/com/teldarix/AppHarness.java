/*
 * Test helpers shared by the test classes. startService and stopService run one stub HTTP server
 * over stubs/server/data. openApp launches MainActivity under Robolectric and answers its storage
 * permission request. runUntil pumps the main looper while background work finishes, and
 * finishDownload plays the system download service. The row helpers read what the magazine list
 * shows. The server is static, so every test class stops it in its teardown before the next one
 * binds the port.
 */
package teldarix.com.teldarix;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.MagazineService;
import teldarix.com.teldarix.view.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device's and the user's part around the app, against the service in stubs/. */
public class AppHarness {

    /**
     * One server for the whole JVM. Null means stopped.
     */
    private static HttpServer service;

    public static void startService() throws Exception {
        // Calling it again while the server runs does nothing, so the port is never bound twice.
        // After stopService, it creates a fresh server.
        if (service == null) {
            service = MagazineService.start(MagazineService.PORT, new File("stubs/server/data"));
        }
    }

    public static void stopService() {
        if (service != null) {
            // A delay of 0 stops at once without waiting for open exchanges. Nulling the field
            // lets startService create a new server.
            service.stop(0);
            service = null;
        }
    }

    /** Storage mounted, the launcher activity started, the permission request answered. */
    public static MainActivity openApp(boolean allow) throws Exception {
        // Mounted storage is set before the activity is built, so code that runs during setup sees
        // external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs create, start and resume. The request is null when nothing was asked during
        // them, for example when the rationale dialog is shown instead, and then nothing is
        // answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            if (allow) {
                // Granting on the shadow application first makes later permission checks agree
                // with the answer delivered below.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            // The shadow only records the request, so the result is delivered here by hand. One
            // result entry is sent, for the one storage permission.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        return activity;
    }

    /** Runs the main looper and the background tasks until done answers true, at most 15 s. */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        // The deadline is 15 seconds. done is checked before each idle, so a condition that is
        // already true returns without running the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("did not settle");
            }
            // The sleep gives executor threads time to work. idle then runs what they posted to
            // the main looper, such as runOnUiThread callbacks.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Plays the system download service for request id: fetches its URI into its destination when
     * it succeeds and the destination is not there yet, sets its status and sends
     * DOWNLOAD_COMPLETE; then waits for recDownloadComplete.
     */
    public static void finishDownload(Activity activity, long id, int status) throws Exception {
        // id is the id enqueue gave the app. The first request in a fresh download manager has id
        // 0, which the tests rely on.
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(id);
        File destination = new File(shadowOf(request).getDestination().getPath());
        // An existing destination is kept, so a test can place its own file there, such as a
        // truncated archive, before finishing the download.
        if (status == DownloadManager.STATUS_SUCCESSFUL && !destination.exists()) {
            InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
            // Files.copy fails if the target exists, which the check above rules out.
            Files.copy(in, destination.toPath());
            in.close();
        }
        shadowOf(request).setStatus(status);
        // Cleared before the broadcast, so only a log line from this broadcast's receiver can end
        // the wait, not one left from an earlier download.
        ShadowLog.clear();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Teldarix")) {
                    // The message must match exactly, trailing space included. If the receiver
                    // never logs it, runUntil fails after 15 s.
                    if (item.msg.equals("receiver task completed ")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public static ListView magazineList(Activity activity) {
        return (ListView) activity.findViewById(R.id.listview_magazines);
    }

    /** The row of the list for position, laid out as the list shows it. */
    public static View row(Activity activity, int position) {
        ListView list = magazineList(activity);
        // getView with no convertView inflates a fresh row for any position, even one off screen,
        // so tests read rows without scrolling. It is not the view the list itself is showing.
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The words of the buttons that show on a row. */
    public static String buttons(View row) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.btn_download, R.id.btn_downloading, R.id.btn_read}) {
            // Only visible buttons count. Their words are joined with commas in the order
            // download, downloading, read, so a row that shows one button gives a single word such
            // as "Read".
            if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(shown.length() > 0 ? "," : "").append(text(row, id));
            }
        }
        return shown.toString();
    }
}
