/*
 * Derives the name of a magazine's unpacked folder from the last path segment of its URL.
 */
package teldarix.com.teldarix.utils;

public class TeldaRixUtils {

    public static final String getZipFolderName(String _url) {
        String _title = "";
        String[] _slashArray = _url.split("/");
        if (_slashArray.length > 0) {
            _title = _slashArray[_slashArray.length - 1];
            // Drops the last four characters, such as ".zip": "a/b/issue5.zip" becomes "issue5". A
            // last segment shorter than four characters throws StringIndexOutOfBoundsException.
            _title = _title.substring(0, _title.length() - 4);
        }
        return _title;
    }

}
