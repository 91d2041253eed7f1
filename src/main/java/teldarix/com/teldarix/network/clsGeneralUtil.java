/*
 * Static helpers for view fonts, connectivity, storage state and screen density, plus an HTTP POST
 * to the app's server and the start of a magazine download. downloadMagazine reads the magazine
 * from the database and removes any earlier zip at its destination path. It then enqueues the file
 * with the system DownloadManager and writes the returned download id back to the database.
 * getJSONContentFromInternetService is the only instance method and can first check the network
 * through checkInternetConnection; isExternalStorageWritable gates downloadMagazine.
 */
package teldarix.com.teldarix.network;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import teldarix.com.teldarix.R;
import teldarix.com.teldarix.entities.entMagazine;
import teldarix.com.teldarix.utils.TeldaRixUtils;

public class clsGeneralUtil {
    /**
     * Walks the view tree depth first and sets a typeface loaded from the app's assets on each
     * TextView leaf; Button and EditText are TextView subclasses, so they match the TextView
     * branch. Each recursive call has its own try, so a failure on one view is ignored there and
     * its siblings are still processed. A new Typeface is created for every view.
     */
    public static void changeFonts(Context context, View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    changeFonts(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "MuseoSansRounded-500.otf"));
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "MuseoSansRounded-500.otf"));
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "MuseoSansRounded-500.otf"));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when there is an active network that is connected or still connecting; no
     * active network gives false.
     */
    public static boolean checkInternetConnection(Context context) {

        boolean _isConnected = false;
        ConnectivityManager _connManager = null;
        NetworkInfo _activeNetwork = null;

        _connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _activeNetwork = _connManager.getActiveNetworkInfo();
        if(_activeNetwork != null) {
            _isConnected = _activeNetwork.isConnectedOrConnecting();
        }
        return _isConnected;

    }

    /**
     * Posts the form-encoded parameters to the server path from resources, with no body when
     * parameters is null, and returns the whole response body as a string. With
     * checkInternetConnectivity true and no network it throws before any request. Any failure
     * during the request is rethrown as a generic server-error message, without the original
     * cause.
     */
    public String getJSONContentFromInternetService(Context context, List<NameValuePair> parameters, Boolean checkInternetConnectivity) throws Exception {
        if(checkInternetConnectivity && !checkInternetConnection(context)) {
            throw new Exception(context.getResources().getString(R.string.err_no_internet_connection));
        }
        HttpClient _httpClient = new DefaultHttpClient();
        try {
            HttpPost _httpPost = new HttpPost(context.getResources().getString(R.string.server_service_path));
            if(parameters != null) {
                _httpPost.setEntity(new UrlEncodedFormEntity(parameters));
            }
            HttpResponse _httpResponse = _httpClient.execute(_httpPost);
            HttpEntity _httpEntity = _httpResponse.getEntity();
            return EntityUtils.toString(_httpEntity);
        } catch (Exception e) {
            throw new Exception(context.getResources().getString(R.string.err_connecting_server));
        } finally {
            // Runs on success and failure alike, so each call's client closes its connections; a
            // new client is built for every call.
            _httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Does nothing for an unknown id. When storage is not writable, it only shows a toast. Returns
     * true only when the download is enqueued.
     */
    public static boolean downloadMagazine(Context context, int id) {
        entMagazine _magazine = new entMagazine().getMagazineFromDatabase(context, id);
        if(_magazine != null) {
            if(!isExternalStorageWritable()) {
                Toast.makeText(context, context.getString(R.string.err_external_storage_not_writable), Toast.LENGTH_LONG).show();
                } else {
                /*delete if file already exists*/
                final String _existingFileName = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.teldarix_folder_name) + "/" + TeldaRixUtils.getZipFolderName(_magazine.getCONTENT()) + ".zip";
                // An earlier zip at this path is removed so the new download writes to an empty
                // destination.
                final File _existingFile = new File(_existingFileName);
                if (_existingFile.exists()) {
                    _existingFile.delete();
                }

                File _file = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.teldarix_folder_name));
                if (!_file.exists()) {
                    _file.mkdir();
                }

                // The CONTENT field is both the download URL and the source of the zip file name
                // built above.
                final String _url = _magazine.getCONTENT();
                DownloadManager.Request _request = new DownloadManager.Request(Uri.parse(_url));
                _request.setTitle(_magazine.getNAME());
                _request.setDescription(context.getString(R.string.teldarix_download_description));

                final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.teldarix_folder_name));
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Saves into the teldarix folder on external storage, at the same path cleared
                // above, where recDownloadComplete unpacks it.
                _request.setDestinationUri(Uri.fromFile(_existingFile));
                final DownloadManager _manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue only queues the transfer and returns its id at once; the file arrives
                // later.
                final long _downloadId = _manager.enqueue(_request);

                // Stores status R and the download id on the magazine's row, so the database entry
                // can later be matched to this DownloadManager entry.
                _magazine.updateDownloadStatusForMagazine(context, _magazine.getID(), "R", _downloadId);
                return true;
            }
        }
        return false;
    }

    /**
     * Writable means mounted read-write; MEDIA_MOUNTED_READ_ONLY gives false here but true in
     * isExternalStorageReadable.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * A density of 0 is replaced by 1, so the result is never zero; a density of 1.5 comes back as
     * 1.5.
     */
    public static float getScreenDensity(Context context) {
        DisplayMetrics _displayMetrics = context.getResources().getDisplayMetrics();
        float _density = _displayMetrics.density;
        if(_density == 0) {
            _density = 1;
        }
        return _density;
    }
}
