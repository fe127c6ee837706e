/*
 * Stand-in for the support library's RecyclerView: a framework ListView inside, whose adapter
 * hands on to the RecyclerView.Adapter.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * A vertical list of the rows an {@link Adapter} makes.
 */
public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    /**
     * The list that lays out and scrolls the rows.
     */
    final ListView listView;

    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView);
    }

    /**
     * The list sizes itself the same way either way, so nothing is kept.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        // Only gives the manager a link back to this view and keeps no layout manager, unlike the
        // support library, which stores it and lays out rows through it.
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter != null ? adapter.listAdapter : null);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Makes the rows: creates a holder per row view and binds it to a position.
     */
    public abstract static class Adapter<VH extends ViewHolder> {

        /**
         * The holder of each row view made so far.
         */
        private final Map<View, VH> holders = new HashMap<View, VH>();

        final BaseAdapter listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return Adapter.this.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int viewType = getItemViewType(position);
                VH holder = convertView != null ? holders.get(convertView) : null;
                if (holder == null || holder.itemViewType != viewType) {
                    holder = onCreateViewHolder(parent, viewType);
                    holder.itemViewType = viewType;
                    holders.put(holder.itemView, holder);
                }
                holder.position = position;
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return -1;
        }

        /**
         * Rebuilds the visible rows.
         */
        public final void notifyDataSetChanged() {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds one row view and the position it shows.
     */
    public abstract static class ViewHolder {

        public final View itemView;

        int position = NO_POSITION;

        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * @return The position this row was last bound to.
         */
        public final int getAdapterPosition() {
            // Gives the last bound position even right after notifyDataSetChanged, when the
            // support library returns NO_POSITION until the next layout.
            return position;
        }
    }

    /**
     * Positions the rows of the RecyclerView it is set on.
     */
    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }
}
