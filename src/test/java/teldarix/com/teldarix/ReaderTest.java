/*
 * Exercises the two page viewers on issue 3. setUp fetches the list, then downloads and unpacks
 * the issue so its five page files are on storage. Each test opens DisplayActivity through the
 * Read button, or ReadActivity with an ID extra. The tests check that the large pager, the
 * thumbnail strip or grid, and the counter or title stay in step, and that taps hide and show the
 * overlays. They also check that each ReadActivity drives only its own pager.
 */
package teldarix.com.teldarix;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import teldarix.com.teldarix.view.DisplayActivity;
import teldarix.com.teldarix.view.MainActivity;
import teldarix.com.teldarix.view.ReadActivity;
import teldarix.com.teldarix.view.TouchImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** JOBS.md 5 and 6: the two reader screens on an issue downloaded and unpacked from the service. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHarness.startService();
        main = MainActivityTest.openAndFetch();
        AppHarness.row(main, 0).findViewById(R.id.btn_download).performClick();
        // After this, row 0 shows Read and the five .pbz pages are in the issue3 folder on
        // external storage.
        AppHarness.finishDownload(main, 0, DownloadManager.STATUS_SUCCESSFUL);
    }

    @After
    public void tearDown() {
        AppHarness.stopService();
    }

    private DisplayActivity openDisplay() {
        // Robolectric records started activities without launching them, so the intent is checked
        // and the activity is built from it by hand.
        AppHarness.row(main, 0).findViewById(R.id.btn_read).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), started.getComponent().getClassName());
        // The ID extra carries the magazine id, 3 for the newest issue.
        assertEquals(3, started.getIntExtra("ID", 0));
        return Robolectric.buildActivity(DisplayActivity.class, started).setup().get();
    }

    private ReadActivity openRead() {
        // Built straight from an intent carrying ID 3.
        return Robolectric.buildActivity(ReadActivity.class, new Intent(main, ReadActivity.class).putExtra("ID", 3)).setup().get();
    }

    private static ViewPager pagerOf(ReadActivity read) {
        // The pager is the first child of layLargePages, so this cast depends on that layout
        // order.
        return (ViewPager) ((ViewGroup) read.findViewById(R.id.layLargePages)).getChildAt(0);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, which a gesture detector takes as one
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advancing the clock a second lets a confirmed single tap, which waits out the double-tap
        // timeout, fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void awaitImage(final ViewGroup parent, final int id) throws Exception {
        AppHarness.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the first child row has its drawable, which marks thumbnails as
                // arriving.
                return parent.getChildCount() > 0 && ((ImageView) parent.getChildAt(0).findViewById(id)).getDrawable() != null;
            }
        });
    }

    @Test
    public void theDisplayScreenShowsThePagesAThumbnailStripAndACounter() throws Exception {
        DisplayActivity display = openDisplay();
        TextView counter = (TextView) display.findViewById(R.id.tv_pagenumber);
        ViewPager pager = (ViewPager) display.findViewById(R.id.view_pager);
        HorizontalListView strip = (HorizontalListView) display.findViewById(R.id.hlvCustomListWithDividerAndFadingEdge);

        // Five pages, matching the five .pbz files in the archive.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, strip.getAdapter().getCount());
        // The counter is 1-based: item 0 shows as 1 of 5.
        assertEquals("1 of 5", counter.getText().toString());
        awaitImage(strip, R.id.iv_thumb);

        // Clicking strip position 2 moves the pager to item 2 and the counter to 3 of 5.
        strip.performItemClick(strip.getChildAt(0), 2, 2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3 of 5", counter.getText().toString());
        // Moving the pager updates the counter and selects the matching strip item, so the link
        // works both ways.
        pager.setCurrentItem(4);
        assertEquals("5 of 5", counter.getText().toString());
        assertEquals(4, strip.getSelectedItemPosition());

        // Child 0 is one of the pages the pager has created; any page serves for the tap.
        TouchImageView page = (TouchImageView) pager.getChildAt(0).findViewById(R.id.imageView);
        assertNotNull(page.getDrawable());
        // One tap hides both the strip and the page title, and a second tap shows them again.
        tap(page);
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(View.GONE, display.findViewById(R.id.pagetitle).getVisibility());
        tap(page);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(View.VISIBLE, display.findViewById(R.id.pagetitle).getVisibility());
    }

    @Test
    public void theDisplayScreenWithoutAPageFolderShowsNoPages() {
        // Removing the unpacked folder leaves issue 3 stored as S but with no pages on storage.
        File pages = new File(Environment.getExternalStorageDirectory(), "Teldarix/issue3");
        for (File page : pages.listFiles()) {
            page.delete();
        }
        // File.delete removes only an empty folder, so the pages go first.
        pages.delete();

        DisplayActivity display = openDisplay();

        assertEquals(0, ((ViewPager) display.findViewById(R.id.view_pager)).getAdapter().getCount());
        // With no pages, the counter is left empty rather than reading 1 of 0.
        assertEquals("", ((TextView) display.findViewById(R.id.tv_pagenumber)).getText().toString());
    }

    @Test
    public void theReadScreenShowsThePagesAndAThumbnailGridOnDemand() throws Exception {
        ReadActivity read = openRead();
        TextView title = (TextView) read.findViewById(R.id.tvTitle);
        ViewPager pager = pagerOf(read);
        GridView grid = (GridView) read.findViewById(R.id.grdSmallPages);

        // The title is the issue name, then the 1-based page number and the total.
        assertEquals("issue3: 1/5", title.getText().toString());
        // The title uses a typeface other than a plain TextView's default.
        assertNotEquals(new TextView(read).getTypeface(), title.getTypeface());
        assertEquals(5, pager.getAdapter().getCount());
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        // The grid starts collapsed at height 0, and the button opens it.
        assertEquals(0, grid.getLayoutParams().height);

        read.findViewById(R.id.btnShowHideSmallImages).performClick();
        assertNotEquals(0, grid.getLayoutParams().height);
        awaitImage(grid, R.id.ivPageThumbnail);
        // Once laid out, the grid's width equals the width in its layout params.
        assertEquals(grid.getLayoutParams().width, grid.getWidth());
        assertEquals(5, grid.getAdapter().getCount());

        // Picking thumbnail 3 moves the pager to item 3 and collapses the grid again.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(0, grid.getLayoutParams().height);
        // Paging by itself updates the title to 2/5.
        pager.setCurrentItem(1);
        assertEquals("issue3: 2/5", title.getText().toString());

        read.findViewById(R.id.btnShowHideSmallImages).performClick();
        // Two clicks open and then close the grid, so the button toggles it back to height 0.
        read.findViewById(R.id.btnShowHideSmallImages).performClick();
        assertEquals(0, grid.getLayoutParams().height);
    }

    @Test
    public void aReadScreenKeepsItsOwnPagerWhenAnotherOpens() {
        ReadActivity first = openRead();
        // A second ReadActivity for the same issue is created while the first is still alive.
        openRead();

        ((GridView) first.findViewById(R.id.grdSmallPages)).performItemClick(null, 3, 3);

        // The first activity's own pager moved, so the second launch did not take it over.
        assertEquals(3, pagerOf(first).getCurrentItem());
    }
}
