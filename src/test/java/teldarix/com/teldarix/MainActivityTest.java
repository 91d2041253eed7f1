/*
 * Opens MainActivity under Robolectric with the stub service running and checks the first screen.
 * It covers the issues fetched and stored, the storage permission paths (allow, refuse, rationale
 * first), a second fetch that keeps stored statuses, and fetch failures without the service or a
 * network. openAndFetch is the common starting point of DownloadTest and ReaderTest too.
 */
package teldarix.com.teldarix;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import teldarix.com.teldarix.entities.entMagazine;
import teldarix.com.teldarix.view.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS.md 1 and 2: opening the app, and the issue list fetched from the service. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.startService();
    }

    @After
    public void tearDown() {
        AppHarness.stopService();
    }

    /** Opens the app, allowing storage, and waits until FetchMagazines has ended. */
    static MainActivity openAndFetch() throws Exception {
        final MainActivity activity = AppHarness.openApp(true);
        AppHarness.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress bar turning GONE marks the end of the fetch, whether it succeeded
                // or failed, as the service-down test relies on.
                return activity.findViewById(R.id.progressbar).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    @Test
    public void openingTheAppListsTheIssuesOfTheServiceNewestFirst() throws Exception {
        MainActivity activity = openAndFetch();

        assertEquals(3, AppHarness.magazineList(activity).getCount());
        // Filter A returns every stored issue, and a fresh fetch stores each one with status N.
        for (entMagazine magazine : entMagazine.getAllMagazinesFromDatabase(activity, "A")) {
            assertEquals("N", magazine.getDOWNLOAD_STATUS());
        }
        final View row = AppHarness.row(activity, 0);
        assertEquals("Teldarix December", AppHarness.text(row, R.id.tv_title));
        // The two-line description is compared with the platform line separator between its lines.
        assertEquals("Holiday issue" + System.getProperty("line.separator") + "Gifts and recipes", AppHarness.text(row, R.id.tv_description));
        // tv_date holds the issue name here.
        assertEquals("issue3", AppHarness.text(row, R.id.tv_date));
        assertEquals("Size: 2 KB", AppHarness.text(row, R.id.tv_size));
        assertEquals("Download", AppHarness.buttons(row));
        assertEquals("Teldarix October", AppHarness.text(AppHarness.row(activity, 2), R.id.tv_title));
        // The thumbnail loads on a pool thread, so the test waits for the drawable instead of
        // checking it at once.
        AppHarness.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) row.findViewById(R.id.iv_thumb)).getDrawable() != null;
            }
        });
        // By the end of launch and fetch, a .nomedia file exists in the app's storage folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Teldarix/.nomedia").exists());
    }

    @Test
    public void refusingStorageFinishesTheApp() throws Exception {
        // The permission request is answered with PERMISSION_DENIED.
        Activity activity = AppHarness.openApp(false);

        assertTrue(activity.isFinishing());
        // No fetch took place, so the list is empty.
        assertEquals(0, AppHarness.magazineList(activity).getCount());
    }

    @Test
    public void theRationaleDialogAsksBeforeTheRequest() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the rationale flag set, the app shows its dialog first and asks for the permission
        // only after the positive button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        assertEquals("Allow External Storage", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No request yet: the dialog stands between launch and the request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the request is made.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aSecondFetchInsertsNothingAndKeepsTheStoredStatus() throws Exception {
        MainActivity first = openAndFetch();
        // Issue 1 is marked S between the two launches.
        new entMagazine().updateDownloadStatusForMagazine(first, 1, "S", 0);

        // A second activity fetches the same three issues again.
        openAndFetch();

        List<entMagazine> stored = entMagazine.getAllMagazinesFromDatabase(first, "A");
        assertEquals(3, stored.size());
        // get(0) is issue 1, the only one marked S, so filter A returns rows oldest id first,
        // unlike the newest-first list.
        assertEquals("S", stored.get(0).getDOWNLOAD_STATUS());
    }

    @Test
    public void withTheServiceDownOrNoConnectionTheListStaysAsItWas() throws Exception {
        openAndFetch();
        // The service is stopped before the second launch, so its fetch cannot connect.
        AppHarness.stopService();

        MainActivity activity = openAndFetch();
        // The three issues stored by the first launch are still listed after the failed fetch.
        assertEquals(3, AppHarness.magazineList(activity).getCount());
        try {
            // A failed fetch is reported by throwing an Exception whose message is the user-facing
            // string resource.
            new entMagazine().getAllMagazinesFromInternetServer(activity);
            throw new AssertionError("no exception");
        } catch (Exception e) {
            assertEquals(activity.getString(R.string.err_connecting_server), e.getMessage());
        }

        AppHarness.startService();
        // The service is back, but with no active network the connection check fails first, with
        // the no-connection message rather than the server one.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        try {
            new entMagazine().getAllMagazinesFromInternetServer(activity);
            throw new AssertionError("no exception");
        } catch (Exception e) {
            assertEquals(activity.getString(R.string.err_no_internet_connection), e.getMessage());
        }
    }
}
