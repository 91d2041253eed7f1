/*
 * Decodes an image file into a bitmap that is scaled down by a power-of-two sample size, so a
 * large picture is loaded near the size it will be shown at. The bounds-only pass must run first,
 * because the sample size is worked out from it.
 */
package teldarix.com.teldarix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapWorker {

    /**
     * Reads the image size first, then decodes it sampled down by the largest power of two that
     * keeps it at least reqWidth x reqHeight. Returns null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options _options = new BitmapFactory.Options();
        _options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, _options);
        // A bounds-only decode leaves outWidth and outHeight non-positive when the file is missing
        // or is not an image, so no pixel decode is attempted.
        if (_options.outWidth <= 0 || _options.outHeight <= 0) {
            return null;
        }
        int _sampleSize = 1;
        // Example: a 1000x800 image with 200x200 requested. 500x400 passes, then 250x200 passes,
        // then 125x100 fails, so the sample size stops at 4 and the bitmap comes out about
        // 250x200.
        while (_options.outWidth / (_sampleSize * 2) >= reqWidth && _options.outHeight / (_sampleSize * 2) >= reqHeight) {
            _sampleSize *= 2;
        }
        _options.inJustDecodeBounds = false;
        _options.inSampleSize = _sampleSize;
        return BitmapFactory.decodeFile(path, _options);
    }
}
