/*
 * Calls entMagazine's database methods directly on the application context, after each setUp
 * stores the three issues fetched from the stub service. The tests pin down the D filter, the
 * status letters that are accepted in either case, the rejection of other letters with a toast and
 * a zero count, and what an unknown id returns.
 */
package teldarix.com.teldarix;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import teldarix.com.teldarix.entities.entMagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** JOBS.md 7: the stored-magazine calls, on the issues of the service. */
@RunWith(RobolectricTestRunner.class)
public class EntMagazineTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private entMagazine magazine;

    @Before
    public void setUp() throws Exception {
        AppHarness.startService();
        // saveMagazinesToDatabase returns how many issues it stored. The service offers three, and
        // each Robolectric test starts with a fresh database.
        assertEquals(3, entMagazine.saveMagazinesToDatabase(context, new entMagazine().getAllMagazinesFromInternetServer(context)));
        // Issue 2 as first stored, so its cover and content can be passed back unchanged later.
        magazine = new entMagazine().getMagazineFromDatabase(context, 2);
    }

    @After
    public void tearDown() {
        AppHarness.stopService();
    }

    @Test
    public void theDownloadedFilterKeepsOnlyStatusS() {
        assertEquals(1, new entMagazine().updateDownloadStatusForMagazine(context, 2, "R", 7));
        // R is not counted by the D filter; only S is.
        assertEquals(0, entMagazine.getAllMagazinesFromDatabase(context, "D").size());
        assertEquals(1, new entMagazine().updateDownloadStatusForMagazine(context, 2, "S", 0));

        List<entMagazine> downloaded = entMagazine.getAllMagazinesFromDatabase(context, "D");
        assertEquals(1, downloaded.size());
        assertEquals("issue2", downloaded.get(0).getNAME());
        // A lower-case d is not the downloaded filter: all three rows come back, so the filter
        // letter is case-sensitive.
        assertEquals(3, entMagazine.getAllMagazinesFromDatabase(context, "d").size());
        // The count covers every row whatever its status.
        assertEquals(3, new entMagazine().getMagazineCountsFromDatabase(context));
    }

    @Test
    public void statusUpdatesTakeNRSInAnyCaseAndRejectOthers() {
        // The lower-case r is stored as R, and the download id 42 is stored as the string "42".
        assertEquals(1, new entMagazine().updateDownloadStatusForMagazine(context, 2, "r", 42));
        entMagazine stored = new entMagazine().getMagazineFromDatabase(context, 2);
        assertEquals("R", stored.getDOWNLOAD_STATUS());
        assertEquals("42", stored.getDOWNLOAD_ID());
        // A status update leaves the other columns, such as the title, as they were.
        assertEquals("Teldarix November", stored.getTitle());

        // The full update also accepts a lower-case letter: s is stored as S, as the last
        // assertion shows.
        assertEquals(1, new entMagazine().updateMagazineInDatabase(context, 2, "issue2", "New title", "d", "2026-11-02",
                magazine.getCOVER(), magazine.getCONTENT(), 4, "0", "s", "2 KB"));
        assertEquals("New title", new entMagazine().getMagazineFromDatabase(context, 2).getTitle());

        String error = context.getString(R.string.err_invalid_download_status_to_upload);
        // X is rejected: zero rows change and the error toast is shown.
        assertEquals(0, new entMagazine().updateDownloadStatusForMagazine(context, 2, "X", 1));
        assertTrue(ShadowToast.showedToast(error));
        // Reset so that the next toast check cannot be met by the toast just shown.
        ShadowToast.reset();
        assertEquals(0, new entMagazine().updateMagazineInDatabase(context, 2, "issue2", "t", "d", "x", "c", "c", 4, "0", "Q", "1"));
        assertTrue(ShadowToast.showedToast(error));
        // Neither rejected call changed the row. It still holds the S from the full update.
        assertEquals("S", new entMagazine().getMagazineFromDatabase(context, 2).getDOWNLOAD_STATUS());
    }

    @Test
    public void anUnknownIdGivesNothing() {
        // An id with no row gives null, and both updates report zero rows.
        assertNull(new entMagazine().getMagazineFromDatabase(context, 99));
        assertEquals(0, new entMagazine().updateDownloadStatusForMagazine(context, 99, "S", 0));
        assertEquals(0, new entMagazine().updateMagazineInDatabase(context, 99, "n", "t", "d", "x", "c", "c", 1, "0", "N", "1"));
    }
}
