/*
 * Sets the main layout and puts one AllFragment into its container on first creation. It forwards
 * every permission result it receives to all fragments the support fragment manager holds, so the
 * fragment that asked can act on the answer.
 */
package teldarix.com.teldarix.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import teldarix.com.teldarix.R;
import teldarix.com.teldarix.fragment.AllFragment;

/**
 * The launcher activity. It hosts AllFragment and hands it the answer to the storage permission
 * request, which AllFragment makes through the activity.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A re-created activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // The fragment is built with newInstance(1) and added only on a fresh start.
            getSupportFragmentManager().beginTransaction().add(R.id.container, AllFragment.newInstance(1)).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // ActivityCompat.requestPermissions(activity, ...) answers the activity alone.
        for (Fragment _fragment : getSupportFragmentManager().getFragments()) {
            // Every fragment receives each result whatever its requestCode, so a fragment has to
            // check the code itself before acting on it.
            _fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
