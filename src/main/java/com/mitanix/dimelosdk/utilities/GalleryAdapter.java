/*
 * Shows device images from a MediaStore cursor in a RecyclerView and tracks one selected item.
 * bindViewHolder reads each row as a content URI on Q and later, or as a file path before that. It
 * loads the image with Glide and wires a click to toggleSelection. selectedPosition and
 * selectedItem hold the selection. The listener hears each deselection through onItemToggled and
 * the selected row through onItemSelected whenever that row is bound.
 */
package com.mitanix.dimelosdk.utilities;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obbera.dsi.orangemobile.R;
import app.resources.IdResources;
import app.resources.StringResources;
import app.utils.SdkLog;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

public class GalleryAdapter extends CursorAdapter<GalleryAdapter.GalleryViewHolder>
{

    public class GalleryViewHolder extends RecyclerView.ViewHolder
    {
        public final ImageView image;
        public final View imageClickableFrame;

        public GalleryViewHolder(final View itemView)
        {
            super(itemView);
            image = itemView.findViewById(IdResources.image);

            imageClickableFrame = itemView.findViewById(IdResources.image_clickable_frame);
        }
    }

    /**
     * onItemToggled receives the item being deselected and whether a different position is being
     * selected at the same time.
     */
    public interface OnImageSelectedListener {
        void onItemSelected(Object data);
        void onItemToggled(Object unselectedData, boolean isSelectingAnotherPicture);
    }

    private final OnImageSelectedListener listener;
    private int selectedPosition;
    private Object selectedItem;

    public GalleryAdapter(Cursor cursor, OnImageSelectedListener listener) {
        super(cursor);
        this.listener = listener;
        selectedPosition = RecyclerView.NO_POSITION;
        selectedItem = null;
    }

    /**
     * A string resource named exactly by key in the app package wins over fallbackId, and using it
     * logs a deprecation warning.
     */
    private String getLocalizedString(Context context, String key, int fallbackId) {
        int localizedStringId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (localizedStringId != 0) {
            SdkLog.warn(key + " key is deprecated, please use rc_" + key);
            return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
        } else {
            return context.getString(fallbackId);
        }
    }

    /**
     * Example: with position 3 selected, tapping 5 refreshes 3, reports onItemToggled(item3,
     * true), then selects 5 and refreshes it. Tapping 3 again instead reports onItemToggled(item3,
     * false) and leaves nothing selected.
     */
    void toggleSelection(int position, Object data) {
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
            if (selectedItem != null) {
                listener.onItemToggled(selectedItem, selectedPosition != position);
            }
        }
        if (selectedPosition == position) {
            selectedPosition = RecyclerView.NO_POSITION;
            selectedItem = null;
        } else {
            selectedPosition = position;
            selectedItem = data;
            notifyItemChanged(selectedPosition);
        }
    }

    @Override
    @SuppressLint("RecyclerView")
    public void bindViewHolder(final GalleryViewHolder viewHolder, final int position, final Cursor cursor) {
        final String filePath;
        final Object data;
        Uri uri = null;
        // On Q and later the row id becomes an image content URI, and that URI is what gets
        // selected and loaded. Earlier versions use the DATA column path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            data = uri;
            filePath = ScreenUtils.getFilePath(viewHolder.image.getContext(), uri);
        } else {
            filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
            data = null;
        }
        if (listener != null) {
            final Uri finalUri = uri;
            viewHolder.imageClickableFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(position, finalUri != null ? finalUri : filePath);
                }
            });
            if (selectedPosition == position) {
                viewHolder.itemView.setSelected(true);
                // Runs on every bind of the selected row, so onItemSelected can fire again for the
                // same item, for example when it scrolls back into view.
                listener.onItemSelected(data != null ? data : filePath);
            }
            else {
                viewHolder.itemView.setSelected(false);
            }
        }
        viewHolder.image.setContentDescription(getLocalizedString(viewHolder.image.getContext(), "row_gallery_img", StringResources.rc_row_gallery_img));

        // Glide sizes the image to the view.
        DrawableRequestBuilder<Object> builder = Glide.with(viewHolder.image.getContext()).load(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "file://" + filePath : data);
        builder.centerCrop();
        builder.placeholder(R.drawable.gallery_placeholder);
        builder.into(viewHolder.image);
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_gallery_linear, parent, false);
        return new GalleryViewHolder(view);
    }

    public void clearSelection() {
        // Passing the current position makes toggleSelection treat it as a second tap, which
        // deselects it. With nothing selected, position and selectedPosition are both NO_POSITION
        // and nothing changes.
        toggleSelection(selectedPosition, null);
    }
}
