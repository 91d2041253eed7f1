/*
 * Single callback that AllFragment implements by reloading its magazine list.
 */
package teldarix.com.teldarix.interfaces;

public interface DownloadFinishListener {
    void onDownloadFinish();
}
