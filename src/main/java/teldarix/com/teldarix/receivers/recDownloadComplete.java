/*
 * On each broadcast, starts a background task that loads the magazines selected with "A" and, for
 * each one whose DOWNLOAD_STATUS is "R", asks the DownloadManager for the status of its stored
 * download id. A failed download, or a successful one whose zip does not unpack into the app's
 * folder on external storage, is reported to the handler as failed, and an unpacked one as
 * successful. The handler writes "S" or "N" back through the magazine entity, queues a toast, and
 * sends the app's custom broadcast so that listeners can reload the list. onReceive sets the
 * receiver's context field before the task starts, and the handler uses that context for all of
 * this.
 */
package teldarix.com.teldarix.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import teldarix.com.teldarix.R;
import teldarix.com.teldarix.entities.entMagazine;
import teldarix.com.teldarix.utils.TeldaRixUtils;

public class recDownloadComplete extends BroadcastReceiver {

    /**
     * Set again on every onReceive, so the handler's toasts, database writes and broadcasts use
     * the context of the latest broadcast.
     */
    private Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // onReceive runs on the main thread, so the DownloadManager queries and the unzipping are
        // done in the task instead.
        new AsyncExtract(context, intent).execute();

    }

    /**
     * Takes no parameters and returns no result; the context and intent it needs come in through
     * the constructor.
     */
    private class AsyncExtract extends AsyncTask<Void, Void, Void> {

        private Context context = null;
        private Intent intent = null;

        public AsyncExtract(Context context, Intent intent) {
            this.context  = context;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... mVoid) {

            // Every magazine in this list is checked, not just the download named in the intent,
            // so one broadcast can settle several pending downloads.
            List<entMagazine> _magazines = entMagazine.getAllMagazinesFromDatabase(context, "A");

            for(int _i = 0; _i < _magazines.size(); _i++) {
                entMagazine _magazine = _magazines.get(_i);
                if (_magazine.getDOWNLOAD_STATUS().equals("R")) {
                    DownloadManager.Query _query = new DownloadManager.Query();
                    // DOWNLOAD_ID is kept as a string and parsed here; a value that is not a
                    // number throws NumberFormatException and ends the task.
                    _query.setFilterById(Long.valueOf(_magazine.getDOWNLOAD_ID()));
                    DownloadManager _manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor _cursor = _manager.query(_query);

                    // An id the DownloadManager no longer knows gives an empty cursor, and the
                    // magazine stays "R". Statuses other than failed or successful, such as
                    // pending or running, also leave it unchanged for a later broadcast.
                    if (_cursor.getCount() != 0) {
                        _cursor.moveToFirst();
                        int _downloadStatus = _cursor.getInt(_cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (_downloadStatus == DownloadManager.STATUS_FAILED) {
                            // A failed download goes to the handler at once, which stores "N".
                            Message msg = new Message();
                            msg.arg1 = 3;
                            msg.arg2 = _downloadStatus;
                            msg.obj = _magazine;
                            mHandler.sendMessage(msg);
                        }
                        if (_downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            // The zip is expected directly in this folder under the external
                            // storage root, and its entries are unpacked next to it.
                            File _file = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.teldarix_folder_name));


                            String _path = _file.getAbsolutePath();
                            // For example, a CONTENT value ending in "/issue5.zip" gives
                            // "issue5.zip".
                            String _zipFileName = TeldaRixUtils.getZipFolderName(_magazine.getCONTENT()) + ".zip";

                            Log.i(context.getString(R.string.app_name), "Before unzip");

                            Message msg = new Message();
                            msg.arg1 = 3;
                            msg.obj = _magazine;
                            // unpackZip runs on this background thread, and its outcome is handled
                            // here at once, so the next broadcast's task, which runs after this one,
                            // no longer finds the magazine "R". An archive that does not unpack
                            // counts as a failed download.
                            msg.arg2 = unpackZip(_path, _zipFileName) ? _downloadStatus : DownloadManager.STATUS_FAILED;
                            mHandler.dispatchMessage(msg);
                            Log.i(context.getString(R.string.app_name), "After unzip, send normal");
                        }
                    }
                    _cursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(context.getString(R.string.app_name), "receiver task completed ");

        }
    }






    /**
     * Created without a Looper argument, so messages sent to it run on the thread that built the
     * receiver; an unpacked download's status is dispatched on the task's thread.
     * arg1 selects the action: 0 is the success toast, 1 the failure toast, 3 a status update; any
     * other value is ignored.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Intent _intentBroadcast = null;

            // Case 3 can come straight from the task thread through dispatchMessage; cases 0 and 1
            // arrive through the message queue.
            switch(msg.arg1)
            {
                case 0:
                    Toast.makeText(context, context.getString(R.string.msg_magazine_download_complete), Toast.LENGTH_LONG).show();
                    break;

                case 1:
                    Toast.makeText(context, context.getString(R.string.err_downloading_magazine), Toast.LENGTH_LONG).show();
                    break;

                case 3:
                    int _downloadStatus = msg.arg2;
                    if(msg.obj != null) {
                        entMagazine _magazine = (entMagazine) msg.obj;
                        if (_downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            // The status is stored before the toast is queued, so the database
                            // already says "S" when the broadcast below goes out.
                            _magazine.updateDownloadStatusForMagazine(context, _magazine.getID(), "S", 0);
                            Message message = new Message();
                            message.arg1 = 0;
                            message.arg2 = _downloadStatus;
                            message.obj = _magazine;
                            // Queued with sendMessage rather than dispatched, so the toast is
                            // shown on the handler's own looper thread, not on the task's thread.
                            mHandler.sendMessage(message);
                        } else if (_downloadStatus == DownloadManager.STATUS_FAILED) {

                            _magazine.updateDownloadStatusForMagazine(context, _magazine.getID(), "N", 0);
                            Message message = new Message();
                            message.arg1 = 1;
                            mHandler.sendMessage(message);
                            Log.i(context.getString(R.string.app_name), "DOWNLOAD FAIL REASON: ");
                        }

                        // Notify listeners that the magazine list changed
                        _intentBroadcast = new Intent();
                        _intentBroadcast.setAction(context.getString(R.string.custom_broadcast_name));
                        // Sent whenever obj is non-null, whatever status arg2 holds.
                        context.sendBroadcast(_intentBroadcast);
                    }
                    break;

                default:

                    break;

            }
        }
    };



    private boolean extractZip(String _zipFilePath, String zipFileName) {
        boolean bRes = false;
        try {
            String filePath = _zipFilePath + "/" + zipFileName;
            final int BUFFER = 2048;
            String extractDir = _zipFilePath;
            String extractDirCanonical = new File(extractDir).getCanonicalPath() + File.separator;
            InputStream inputStream = new FileInputStream(filePath);
            ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {

                File file = new File(extractDir, entry.getName());
                // Skip entries that would land outside the extraction folder
                if (!file.getCanonicalPath().startsWith(extractDirCanonical)) {
                    continue;
                }
                if(file.exists() || entry.getName().contains("__MACOSX")){
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!file.exists())
                        file.mkdirs();
                } else {
                    int size;
                    byte[] buffer = new byte[BUFFER];

                    file.getParentFile().mkdirs();
                    FileOutputStream fileOutputStream = new FileOutputStream(
                            file);
                    BufferedOutputStream bufferOutStream = new BufferedOutputStream(
                            fileOutputStream, BUFFER);

                    while ((size = zipStream.read(buffer, 0, BUFFER)) != -1) {
                        bufferOutStream.write(buffer, 0, size);
                    }

                    bufferOutStream.flush();
                    bufferOutStream.close();

                }
            }
            zipStream.close();
            bRes = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRes;
    }


    private boolean unpackZip(String _zipFilePath, String zipFileName) {
        boolean bRes = false;
        InputStream is;
        ZipInputStream zis = null;
        try {
            String filePath = _zipFilePath + "/" + zipFileName;
            String parentFolder = _zipFilePath;
            // A separator is added so that a sibling folder whose name starts with the same text
            // fails the prefix test. For example, "/x/teldarix" becomes "/x/teldarix/", and an
            // entry "../a.jpg" resolves to "/x/a.jpg", which is skipped.
            String parentCanonical = new File(parentFolder).getCanonicalPath() + File.separator;

            is = new FileInputStream(filePath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            // One 1024-byte buffer serves every entry.
            byte[] buffer = new byte[1024];
            int count;

            // Entries are handled in stream order. FileOutputStream truncates, so a file left by
            // an earlier unpack is overwritten.
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // Skip entries that would land outside the target folder
                if (!new File(parentFolder + "/" + filename).getCanonicalPath().startsWith(parentCanonical)) {
                    zis.closeEntry();
                    continue;
                }
                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(parentFolder + "/" + filename);
                    fmd.mkdirs();
                    continue;
                }

                // Archives need not hold an entry for each folder, so the file's folder is made here.
                new File(parentFolder + "/" + filename).getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(parentFolder + "/" + filename);

                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    // The output file is closed even when a read fails; the IOException then
                    // reaches the outer catch and the method returns false, leaving files already
                    // written in place.
                    fout.close();
                }
                zis.closeEntry();
            }

            // Reached only after every entry has been handled. Any IOException keeps this false,
            // and the task then reports the magazine as failed.
            bRes = true;
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the ZipInputStream also closes the buffered and file streams under it.
                if (zis != null) zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bRes;
    }


}
