/*
 * Adapts a list of strings for a spinner. getItem returns the string and getItemId returns its
 * position. getView inflates spin_item for a new row and caches its TextView in the tag, so reused
 * rows only have their text rebound.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.lowstraintestingdemo.R;

import java.util.List;

/**
 * Spinner 对应的 Adapter
 * */
public class SpinnerTextAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<String> items;

    public SpinnerTextAdapter(Context context, List<String> items) {
        this.items = items;
        // The inflater is fetched once from the context's system service and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the slot and not the item if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpinItemHolder viewHolder;
        View view = convertView;
        if (view == null) {
            viewHolder = new SpinItemHolder();
            view = inflater.inflate(R.layout.spin_item, null);
            viewHolder.text = (TextView) view.findViewById(R.id.txt_dataset);
            view.setTag(viewHolder);
        } else {
            viewHolder = (SpinItemHolder) view.getTag();
        }

        String item = items.get(position);
        viewHolder.text.setText(item);
        return view;
    }

    public class SpinItemHolder {
        private TextView text;
    }
}
