/*
 * Shared base for list adapters: it keeps the very list reference it was given and reports that
 * list's size as the row count. Each position is also its own row id, and building the row views
 * is left to subclasses.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters: holds the caller's list itself, so changes made to it show after
 * notifyDataSetChanged.
 */
public abstract class BaseItemAdapter<T> extends BaseAdapter {

    protected LayoutInflater inflater;
    protected List<T> items;

    public BaseItemAdapter(Context context, List<T> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
