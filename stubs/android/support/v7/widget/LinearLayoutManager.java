/*
 * Stand-in for the support library's LinearLayoutManager: hands on to the framework ListView
 * inside the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * Scrolls the vertical list and tells which row is fully in view.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Brings the row at position to the top of the list.
     */
    public void scrollToPosition(int position) {
        recyclerView.listView.setSelection(position);
    }

    /**
     * @return The position of the first row shown whole, or RecyclerView.NO_POSITION if none is.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        ListView listView = recyclerView.listView;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            // Rows are measured against 0 and the full list height, ignoring the padding that the
            // support library's check leaves out.
            if (child.getTop() >= 0 && child.getBottom() <= listView.getHeight()) {
                return listView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
