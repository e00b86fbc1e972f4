/*
 * Downloads one file, saves it under the activity's app-specific external files directory and
 * reports a content URI for it. doInBackground takes the URL and file name, builds a BinaryRequest
 * and hands it to a new Volley queue. The request's listener writes the bytes and calls the
 * UriCallback. The outcome therefore arrives later in that listener, and the task's own true
 * result says nothing about the download. Errors are only logged, and the callback is not called
 * on failure.
 */
package com.mitanix.dimelosdk.utilities;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import app.utils.SdkLog;
import app.utils.UriCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDownloadTask extends AsyncTask<String, Void, Boolean>
{
    private FragmentActivity activity;
    private final UriCallback callback;
    private RequestQueue queue;

    public FileDownloadTask(FragmentActivity activity, UriCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        // Callers must pass at least two strings, URL first and file name second; fewer throws
        // ArrayIndexOutOfBoundsException.
        String url = params[0];
        final String fileName = params[1];

        BinaryRequest request = new BinaryRequest(Request.Method.GET, url, new Response.Listener<byte[]>()
        {
            @Override
            public void onResponse(byte[] response)
            {
                // The queue exists only for this request, so it is stopped as soon as any answer
                // arrives, in both listeners.
                queue.stop();
                if (response != null)
                {
                    try
                    {
                        File baseDir = activity.getExternalFilesDir(null);
                        File downloadFile = new File(baseDir.getAbsolutePath(), fileName);
                        String basePath = baseDir.getCanonicalPath() + File.separator;
                        // Canonical paths resolve ".." and links, so a name such as "../x" that
                        // would land outside baseDir is rejected. The trailing separator keeps a
                        // sibling directory that shares the prefix from passing.
                        if (!downloadFile.getCanonicalPath().startsWith(basePath))
                        {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        try (FileOutputStream fos = new FileOutputStream(downloadFile))
                        {
                            fos.write(response);
                        }
                        // The authority must match the provider declared as the package name +
                        // ".mitanix.fileprovider".
                        Uri uri = FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName() + ".mitanix.fileprovider",
                                downloadFile);

                        callback.onFileDownloaded(uri);
                    }
                    catch (Exception e)
                    {
                        SdkLog.debugTagged("Error", e.getLocalizedMessage());
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                queue.stop();
                SdkLog.debugTagged("Error", error.getLocalizedMessage());
            }
        }, null);

        // Each task creates its own request queue, stopped once its one request is answered.
        queue = Volley.newRequestQueue(activity.getApplicationContext(), (new HurlStack()));
        queue.add(request);
        return true;
    }
}
