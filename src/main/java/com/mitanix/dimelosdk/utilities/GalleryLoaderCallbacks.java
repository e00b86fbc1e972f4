/*
 * Loads the device's images through a LoaderManager and feeds them to a GalleryAdapter. The
 * constructor and reload first call PermissionHelper and start or restart the loader only when it
 * returns true. onCreateLoader builds a CursorLoader over external images, newest first.
 * onLoadFinished creates the adapter once, hands it to the AdapterCallback and swaps in each new
 * cursor.
 */
package com.mitanix.dimelosdk.utilities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.mitanix.dimelosdk.main.PermissionHelper;

public class GalleryLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    public interface AdapterCallback {
        void onAdapterCreated(CursorAdapter adapter);
    }

    private final Fragment fragment;
    private final GalleryLoaderCallbacks.AdapterCallback callback;
    private CursorAdapter adapter;
    /**
     * Read only when the adapter is first created, so setSelectionListener must run before the
     * first load finishes to take effect.
     */
    private GalleryAdapter.OnImageSelectedListener selectionListener;

    public GalleryLoaderCallbacks(Fragment fragment, AdapterCallback callback) {
        this.fragment = fragment;
        this.callback = callback;
        checkPermissionAndLoad();
    }

    private Loader<Cursor> createCursorLoader() {
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA};
        final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

        Uri queryUri = MediaStore.Files.getContentUri("external");

        // Without an attached view there is no context to query with, and null is returned as the
        // loader.
        if (fragment.getView() != null && fragment.getView().getContext() != null) {
            return new CursorLoader(fragment.getView().getContext(),
                    queryUri,
                    projection,
                    selection,
                    null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
        }
        return null;

    }

    private void initLoader() {
        LoaderManager loaderManager = fragment.getLoaderManager();
        final int loaderId = 247;

        Loader<Cursor> loader = loaderManager.getLoader(loaderId);
        // A live loader is restarted so reload queries the store again; initLoader alone would
        // reuse the previous results.
        if (loader != null && !loader.isReset()) {
            loaderManager.restartLoader(loaderId, null, this);
        } else {
            loaderManager.initLoader(loaderId, null, this);
        }
    }

    private void checkPermissionAndLoad() {
        if (PermissionHelper.requestPermission(fragment, PermissionHelper.PermissionType.WRITE_EXTERNAL_STORAGE))
            initLoader();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 247) {
            return createCursorLoader();
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is kept across loads, so the callback receives the same instance each time.
        if (adapter == null ) {
            adapter = new GalleryAdapter(cursor, selectionListener);
        }

        callback.onAdapterCreated(adapter);
        adapter.swapCursor(cursor);
    }

    public void setSelectionListener(GalleryAdapter.OnImageSelectedListener listener) {
        selectionListener = listener;
    }

    public void clearSelection() {
        if ( adapter instanceof GalleryAdapter) {
            ((GalleryAdapter)adapter).clearSelection();
        }
    }

    public void reload() {
        checkPermissionAndLoad();
    }
}
