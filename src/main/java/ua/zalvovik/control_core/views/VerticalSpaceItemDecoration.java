/*
 * Sets a fixed pixel gap under each RecyclerView row except the last, so there are gaps between
 * rows but none after the final one.
 */
package ua.zalvovik.control_core.views;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds a fixed vertical gap (in px) below every item of a RecyclerView except the last one.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpaceHeight;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        this.verticalSpaceHeight = verticalSpaceHeight;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // A view being removed reports NO_POSITION and gets no gap. With n items, positions 0 to
        // n-2 get the space.
        if (position != RecyclerView.NO_POSITION && adapter != null && position < adapter.getItemCount() - 1) {
            outRect.bottom = verticalSpaceHeight;
        }
    }
}
