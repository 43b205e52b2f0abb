package adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自定义一个类似Android原生 SpinnerAdapter 的适配器
 * */
public interface DataAdapter {

    /**
     * Register an observer that is called when changes happen to the data used
     * by this adapter.
     *
     * @param observer the object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this
     * adapter via {@link #registerDataSetObserver}.
     *
     * @param observer the object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * @return Number of items.
     */
    int getCount();

    /**
     * Get a View that displays the data at the specified position in the data
     * set.
     *
     * @param position    The position of the item within the data set of this
     *                    adapter whose view we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached
     *                    to
     * @return A View corresponding to the data at the specified position.
     */
    View getView(int position, View convertView, ViewGroup parent);

    /**
     * Get a drop down View.
     *
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached
     *                    to
     * @return The drop down View.
     */
    View getDropDownView(View convertView, ViewGroup parent);
}
