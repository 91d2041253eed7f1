/*
 * Callback taking a magazine id; AllFragment's implementation starts that download.
 */
package teldarix.com.teldarix.interfaces;

public interface OnDownloadRequestListener {
    void downloadMagazine(int id);
}
