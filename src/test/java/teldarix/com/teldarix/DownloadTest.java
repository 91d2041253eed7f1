/*
 * Drives the download flow end to end. Each test opens the app against the stub service, clicks
 * Download on row 0, and plays the download service's answer through AppHarness.finishDownload.
 * Row 0 is the newest issue, id 3. Checks cover the download request, the stored status letter,
 * the unpacked page folder, the toasts and which buttons the row shows. The row shows Download for
 * N, Downloading for R and Read for S.
 */
package teldarix.com.teldarix;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import teldarix.com.teldarix.entities.entMagazine;
import teldarix.com.teldarix.view.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS.md 3 and 4: downloading an issue from its row, and finishing the download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.startService();
        // Each test starts from a fetched list in which issue 3 is stored with status N.
        activity = MainActivityTest.openAndFetch();
    }

    @After
    public void tearDown() {
        AppHarness.stopService();
    }

    /**
     * Reads the row back from the database on every call, so each assertion sees what the app
     * stored at that moment.
     */
    private entMagazine stored(int id) {
        return new entMagazine().getMagazineFromDatabase(activity, id);
    }

    private void clickDownloadOnNewestRow() {
        // The list is newest first, so row 0 is issue 3.
        AppHarness.row(activity, 0).findViewById(R.id.btn_download).performClick();
    }

    @Test
    public void aDownloadedIssueIsUnpackedAndThenShowsRead() throws Exception {
        clickDownloadOnNewestRow();

        assertTrue(ShadowToast.showedToast("Download started"));
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // Exactly one request: the click enqueued once and nothing else queued a download.
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse("http://localhost:8765/issue3.zip"), shadowOf(request).getUri());
        File folder = new File(Environment.getExternalStorageDirectory(), "Teldarix");
        // The archive is saved in the app's folder on external storage, under the file name it has
        // on the service.
        assertEquals(Uri.fromFile(new File(folder, "issue3.zip")), shadowOf(request).getDestination());
        assertEquals("R", stored(3).getDOWNLOAD_STATUS());
        // The stored download id is the one enqueue returned, 0 for the first request, which
        // finishDownload then looks up.
        assertEquals("0", stored(3).getDOWNLOAD_ID());
        // The row switches to Downloading at once, before any broadcast.
        assertEquals("Downloading", AppHarness.buttons(AppHarness.row(activity, 0)));

        // Copies issue3.zip from the service into the destination, marks it successful, and waits
        // for the receiver to finish.
        AppHarness.finishDownload(activity, 0, DownloadManager.STATUS_SUCCESSFUL);

        // issue3.zip has no folder entries, so unpacking makes the page folder itself.
        assertArrayEquals(new String[]{"101.pbz", "102.pbz", "103.pbz", "104.pbz", "105.pbz"},
                new TreeSet<>(Arrays.asList(new File(folder, "issue3").list())).toArray());
        assertEquals("S", stored(3).getDOWNLOAD_STATUS());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_magazine_download_complete)));
        assertEquals("Read", AppHarness.buttons(AppHarness.row(activity, 0)));
        // Row 1 is untouched, so one issue's status does not show on another row.
        assertEquals("Download", AppHarness.buttons(AppHarness.row(activity, 1)));

        // The status is stored with the unpacking, so a later broadcast does not unpack it again.
        AppHarness.finishDownload(activity, 0, DownloadManager.STATUS_SUCCESSFUL);
        // finishDownload cleared ShadowLog, so these are only the logs of the second broadcast,
        // and none of them starts an unzip.
        assertTrue(ShadowLog.getLogsForTag("Teldarix").stream().noneMatch(item -> item.msg.equals("Before unzip")));
    }

    @Test
    public void anArchiveThatDoesNotUnpackGoesBackToDownload() throws Exception {
        clickDownloadOnNewestRow();
        // The real archive from the service's data folder, cut to half its bytes below.
        byte[] zip = Files.readAllBytes(new File("stubs/server/data/issue3.zip").toPath());
        File folder = new File(Environment.getExternalStorageDirectory(), "Teldarix");
        // Written to the destination before finishing, so finishDownload keeps this truncated file
        // instead of fetching the full one. Unpacking it then fails.
        Files.write(new File(folder, "issue3.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));

        AppHarness.finishDownload(activity, 0, DownloadManager.STATUS_SUCCESSFUL);

        // A failed unpack resets the status to N, so the row offers Download again.
        assertEquals("N", stored(3).getDOWNLOAD_STATUS());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.err_downloading_magazine)));
        assertEquals("Download", AppHarness.buttons(AppHarness.row(activity, 0)));
    }

    @Test
    public void aFailedDownloadGoesBackToDownload() throws Exception {
        clickDownloadOnNewestRow();

        // No file is copied for a failed status. The receiver only sees STATUS_FAILED.
        AppHarness.finishDownload(activity, 0, DownloadManager.STATUS_FAILED);

        assertEquals("N", stored(3).getDOWNLOAD_STATUS());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.err_downloading_magazine)));
        assertEquals("Download", AppHarness.buttons(AppHarness.row(activity, 0)));
    }

    @Test
    public void storageThatIsNotWritableStoresNothing() {
        // Storage is made unwritable after the list was fetched, so only the click meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        clickDownloadOnNewestRow();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.err_external_storage_not_writable)));
        // No request, status left at N and Download still visible: nothing is recorded when
        // storage cannot be written.
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals("N", stored(3).getDOWNLOAD_STATUS());
        assertEquals(View.VISIBLE, AppHarness.row(activity, 0).findViewById(R.id.btn_download).getVisibility());
    }
}
