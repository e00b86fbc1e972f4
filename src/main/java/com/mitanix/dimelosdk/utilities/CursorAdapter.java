/*
 * Wraps a cursor so a RecyclerView can show its rows, and leaves the binding of each row to the
 * subclass. Every bind and count reads the one current cursor. swapCursor replaces that cursor and
 * refreshes the whole list.
 */
package com.mitanix.dimelosdk.utilities;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor. A null cursor shows no rows.
 */
public abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    public CursorAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Called only after the cursor has been moved to the position, so the implementation reads the
     * current row and does not move the cursor itself.
     */
    public abstract void bindViewHolder(VH viewHolder, int position, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // When moveToPosition fails, nothing is bound and the holder keeps whatever it showed
        // before.
        if (cursor != null && cursor.moveToPosition(position)) {
            bindViewHolder(viewHolder, position, cursor);
        }
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so a cursor closed by its owner yields no rows to bind.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /**
     * Shows the new cursor's rows. The old cursor is not closed; its loader owns it.
     */
    public void swapCursor(Cursor newCursor) {
        // Swapping in the same cursor triggers no refresh; a null cursor empties the list.
        if (newCursor == cursor) {
            return;
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }
}
