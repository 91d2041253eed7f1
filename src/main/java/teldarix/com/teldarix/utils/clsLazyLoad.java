/*
 * Loads thumbnails for list rows. DisplayImage queues a task on a three-thread pool. The task
 * resolves the url to a local file with getFile, decodes it near THUMB_SIZE with BitmapWorker, and
 * posts the result back to the activity's UI thread. The cache folder and the keep flag are fixed
 * at construction and shared by every task. A view is only updated after its tag check.
 */
package teldarix.com.teldarix.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image from an http URL or a local file path in an ImageView. Decoding, and fetching,
 * run off the UI thread; the bitmap is set only if the view's tag still equals the url, since
 * callers tag recycled views with the url they bind.
 */
public class clsLazyLoad {

    /**
     * Passed to BitmapWorker as the required width and height, so a thumbnail keeps at least 200
     * pixels on each side unless the source image is smaller.
     */
    private static final int THUMB_SIZE = 200;

    private final File CACHE_DIR;
    private final boolean KEEP_FETCHED_FILES;
    /**
     * At most three images are fetched or decoded at once. Further calls wait in the pool's queue.
     */
    private final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /**
     * @param keepFetchedFiles : boolean : true keeps fetched files in the app's cache folder, so
     *                         each URL is fetched once
     */
    public clsLazyLoad(Context context, boolean keepFetchedFiles) {
        CACHE_DIR = context.getCacheDir();
        KEEP_FETCHED_FILES = keepFetchedFiles;
    }

    public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread, so the network fetch and the decode stay off the UI
                // thread. A null bitmap, from a failed fetch or an undecodable file, is carried
                // through and ignored on the UI side.
                final Bitmap _bitmap = BitmapWorker.decodeSampledBitmapFromPath(getFile(url).getAbsolutePath(), THUMB_SIZE, THUMB_SIZE);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(_bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * A local path is its own file. An http URL is fetched into the cache folder, unless it is
     * there already and fetched files are kept; a failed fetch leaves no file.
     */
    private File getFile(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return new File(url);
        }
        // The cache file is named by the url's hash code, so the same url always maps to the same
        // file name.
        File _file = new File(CACHE_DIR, String.valueOf(url.hashCode()));
        // With keepFetchedFiles false, every call fetches again and overwrites the file.
        if (KEEP_FETCHED_FILES && _file.exists()) {
            return _file;
        }
        try {
            InputStream _in = new URL(url).openStream();
            OutputStream _out = new FileOutputStream(_file);
            byte[] _buffer = new byte[4096];
            int _count;
            while ((_count = _in.read(_buffer)) != -1) {
                _out.write(_buffer, 0, _count);
            }
            _out.close();
            _in.close();
        } catch (Exception e) {
            // Deleting the partial file makes the returned path undecodable, so BitmapWorker
            // returns null and the view is left unchanged.
            _file.delete();
        }
        return _file;
    }
}
