package app.utils;

import android.net.Uri;

/**
 * Receives the content URI of a file once it is downloaded.
 */
public interface UriCallback {
    void onFileDownloaded(Uri uri);
}
