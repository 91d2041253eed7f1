package teldarix.com.teldarix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import teldarix.com.teldarix.network.clsGeneralUtil;
import teldarix.com.teldarix.utils.TeldaRixUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS.md 8: the zip folder name, and the connection, storage and density checks. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theZipFolderNameIsTheLastSegmentWithoutItsExtension() {
        assertEquals("issue5", TeldaRixUtils.getZipFolderName("http://localhost:8765/a/issue5.zip"));
        assertEquals("issue5", TeldaRixUtils.getZipFolderName("issue5.zip"));
    }

    @Test
    public void aConnectingNetworkCountsAndNoNetworkDoesNot() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(clsGeneralUtil.checkInternetConnection(context));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(clsGeneralUtil.checkInternetConnection(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(clsGeneralUtil.checkInternetConnection(context));
    }

    @Test
    public void onlyAMountedStorageIsWritableAndAReadOnlyOneIsReadable() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(clsGeneralUtil.isExternalStorageWritable());
        assertTrue(clsGeneralUtil.isExternalStorageReadable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(clsGeneralUtil.isExternalStorageWritable());
        assertTrue(clsGeneralUtil.isExternalStorageReadable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(clsGeneralUtil.isExternalStorageReadable());
    }

    @Test
    public void aZeroDensityCountsAsOne() {
        context.getResources().getDisplayMetrics().density = 0;
        assertEquals(1f, clsGeneralUtil.getScreenDensity(context), 0f);
        context.getResources().getDisplayMetrics().density = 2f;
        assertEquals(2f, clsGeneralUtil.getScreenDensity(context), 0f);
    }
}
