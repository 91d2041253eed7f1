/*
 * Shows the magazines stored in the local database as a list, refreshes that store from the server
 * in the background, and lets the user start a download from a list row. onViewCreated builds the
 * adapter over magazineList, registers a broadcast receiver and fills the list from the database.
 * If external storage is mounted and write permission is held, it then runs FetchMagazines;
 * otherwise it asks for the permission. The download listener, the receiver, onDownloadFinish and
 * a successful FetchMagazines all refresh the same way: refill magazineList from the database,
 * then notify the adapter.
 */
package teldarix.com.teldarix.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import teldarix.com.teldarix.R;
import teldarix.com.teldarix.adapter.MagazineListAdapter;
import teldarix.com.teldarix.entities.entMagazine;
import teldarix.com.teldarix.interfaces.DownloadFinishListener;
import teldarix.com.teldarix.interfaces.OnDownloadRequestListener;
import teldarix.com.teldarix.network.clsGeneralUtil;

public class AllFragment extends Fragment implements DownloadFinishListener {


    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private static final String TAG = AllFragment.class.getSimpleName();


    private ProgressBar mProgressbar = null;

    private ListView                mLvMagazines          = null;
    /**
     * Single list instance shared with the adapter; refreshes clear and refill it rather than
     * replacing it, since the adapter was given this exact reference.
     */
    private ArrayList<entMagazine>  magazineList          = null;
    private MagazineListAdapter     mMagazineListAdapter  = null;

    private DownloadManager         mDownloadManager        = null;

    private long                    enqueue = 0;

    /**
     * Filter value passed to entMagazine.getAllMagazinesFromDatabase on every load.
     */
    private String                  MODE = "A";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static AllFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        AllFragment fragment = new AllFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * newInstance is the path that also sets arguments.
     */
    public AllFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Passes false so the view is not attached here; the framework adds the returned view to
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_container, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDownloadManager            = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        mProgressbar                = (ProgressBar)     getView().findViewById(R.id.progressbar);
        mLvMagazines                = (ListView)        getView().findViewById(R.id.listview_magazines);

        magazineList = new ArrayList<>();

        // The adapter receives mOnDownloadRequestListener, so a download request from a row
        // reaches that listener's downloadMagazine.
        mMagazineListAdapter = new MagazineListAdapter(getActivity(), R.layout.list_item_magazine, magazineList, mOnDownloadRequestListener);
        mLvMagazines.setAdapter(mMagazineListAdapter);


        // Listens for the custom broadcast action named in resources; each delivery reloads the
        // list, and the receiver stays registered until onDestroy.
        final IntentFilter _filter = new IntentFilter(getString(R.string.custom_broadcast_name));
        // Registered only after magazineList and the adapter exist, because the receiver uses both
        // as soon as a broadcast arrives.
        getActivity().registerReceiver(recCustomBroadcastReceiver, _filter);


        // Shows the database contents at once, before any server fetch finishes.
        loadMagazinesFromDatabase();
        mMagazineListAdapter.notifyDataSetChanged();

        //If external storage is mounted and writing is permitted, add a .nomedia file
        //so that the downloads are not picked up by media scanners, then fetch the magazines
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                addNoMedia();
                new FetchMagazines().execute();
            } else {
                // Without permission no fetch happens here and the list keeps the database
                // contents; onRequestPermissionsResult starts the fetch if a grant arrives there
                // for code 101.
                requestPermission(getActivity());
            }

        }

    }

    /**
     * Creates the app folder on external storage, with any missing parents, and an empty .nomedia
     * file in it; each step is skipped when already present, and a failed file creation only
     * prints a stack trace.
     */
    private void addNoMedia() {
        final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getActivity().getString(R.string.teldarix_folder_name));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File f = new File(dir, ".nomedia");
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE with request code 101, the code onRequestPermissionsResult
     * checks. context must be an Activity, since it is cast to one. When a rationale should be
     * shown, a dialog comes first and the request is made only from its positive button;
     * dismissing the dialog makes no request.
     */
    private static void requestPermission(final Context context) {
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            new AlertDialog.Builder(context)
                    .setMessage("Allow External Storage")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);

                        }
                    })
                    .show();

        } else {
            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Toast.makeText(getActivity(), "onRequestPermissionsResult", Toast.LENGTH_LONG).show();

        Log.i(TAG, "onRequestPermissionsResult()");

        // Only code 101 is handled; any other code gets just the toast and log above.
        switch (requestCode) {
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Same steps as the granted branch in onViewCreated: add .nomedia, then fetch.
                    Toast.makeText(getActivity(), "granted", Toast.LENGTH_LONG).show();
                    Log.i(TAG, "permission granted");
                    addNoMedia();
                    new FetchMagazines().execute();

                } else {
                    Toast.makeText(getActivity(), "noy grat\nted", Toast.LENGTH_LONG).show();
                    Log.i(TAG, "permission not granted");
                    // A denial, or a cancelled request with empty arrays, closes the host
                    // activity.
                    getActivity().finish();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onViewCreated on the same activity.
        getActivity().unregisterReceiver(recCustomBroadcastReceiver);
    }

    /**
     * Replaces the contents of magazineList in place with the database rows for MODE in reverse
     * order: rows returned as [m1, m2, m3] are shown as m3, m2, m1. Callers must call
     * notifyDataSetChanged afterwards for the list view to update.
     */
    public void loadMagazinesFromDatabase() {
        magazineList.clear();
        List<entMagazine> _magsFromDB = entMagazine.getAllMagazinesFromDatabase(getActivity(), MODE);
        Collections.reverse(_magsFromDB);
        magazineList.addAll(_magsFromDB);
    }

    /**
     * downloadMagazine records the new status before it returns, so the reload straight after
     * already shows it. It returns false without starting a download for an unknown id or
     * unwritable storage, and then no "Download started" toast is shown.
     */
    OnDownloadRequestListener mOnDownloadRequestListener = new OnDownloadRequestListener() {
        @Override
        public void downloadMagazine(int id) {
            if (clsGeneralUtil.downloadMagazine(getActivity(), id)) {
                Toast.makeText(getActivity(), "Download started", Toast.LENGTH_SHORT).show();
            }
            // Reloads whether or not a download started, so the rows match the database either
            // way.
            loadMagazinesFromDatabase();
            mMagazineListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDownloadFinish() {
        loadMagazinesFromDatabase();
        mMagazineListAdapter.notifyDataSetChanged();
    }

    BroadcastReceiver recCustomBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMagazinesFromDatabase();
            mMagazineListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Runs the server fetch and database save off the main thread; the steps before and after run
     * on the main thread and show, then hide, the progress bar.
     */
    class FetchMagazines extends AsyncTask<Void, Void, Void> {
        /**
         * Holds any failure from doInBackground so onPostExecute, on the main thread, can skip the
         * reload.
         */
        private Exception EXCEPTION     = null;
        List<entMagazine> listFromInternet = null;

        private int insertCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                listFromInternet = new entMagazine().getAllMagazinesFromInternetServer(getActivity());
                // If the fetch throws, the save is skipped and insertCount stays 0.
                insertCount = entMagazine.saveMagazinesToDatabase(getActivity(), listFromInternet);
            } catch (Exception ex) {
                EXCEPTION = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressbar.setVisibility(View.GONE);
            // Reloads only when there was no failure and the count is positive; a fetch that saves
            // 0 rows leaves the list as first loaded. The progress bar is hidden whether or not
            // the reload runs.
            if(EXCEPTION == null && insertCount > 0) {
                loadMagazinesFromDatabase();
                mMagazineListAdapter.notifyDataSetChanged();
            }
        }
    }
}
