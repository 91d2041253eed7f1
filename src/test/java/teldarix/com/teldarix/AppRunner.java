/*
 * A single Robolectric test used as a runnable demo. It starts the stub service, opens the app
 * with storage allowed, and waits until the visible rows show thumbnails. It then prints each
 * issue's title, date, size and buttons, and renders the whole window into a PNG. Native graphics
 * mode is set so that drawing on a Canvas produces real pixels.
 */
package teldarix.com.teldarix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import teldarix.com.teldarix.view.MainActivity;

/**
 * The start: runs the app's launcher activity under Robolectric against the magazine service in
 * stubs/, allows storage when asked, prints the rows and saves target/main-screen.png.
 * mvn test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        AppHarness.startService();
        final MainActivity activity = AppHarness.openApp(true);
        final ListView list = AppHarness.magazineList(activity);
        final View screen = activity.getWindow().getDecorView();
        AppHarness.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Measuring and laying out the window at 480x800 on each poll makes the list
                // create child rows for what fits on that screen.
                screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, 480, 800);
                for (int i = 0; i < list.getChildCount(); i++) {
                    // Any visible row still waiting for its thumbnail keeps the wait going.
                    if (((ImageView) list.getChildAt(i).findViewById(R.id.iv_thumb)).getDrawable() == null) {
                        return false;
                    }
                }
                // An empty list would pass the loop above trivially, so at least one child row is
                // required.
                return list.getChildCount() > 0;
            }
        });
        // getCount covers every issue, including rows off screen, which AppHarness.row builds
        // fresh.
        for (int i = 0; i < list.getCount(); i++) {
            View row = AppHarness.row(activity, i);
            System.out.println(AppHarness.text(row, R.id.tv_title) + " | " + AppHarness.text(row, R.id.tv_date)
                    + " | " + AppHarness.text(row, R.id.tv_size) + " | " + AppHarness.buttons(row));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Draws the laid-out window into a bitmap of the same 480x800 size.
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist, as it does after
        // the Maven build compiles.
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen saved to target/main-screen.png");
        AppHarness.stopService();
    }
}
