/*
 * Shows each string in the inherited item list as one row built from the spinner_item_area layout.
 * Rows that come back for reuse keep their TextView in a view holder stored as the view's tag.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.lowstraintestingdemo.R;

import java.util.List;

public class AreaSpinnerAdapter extends BaseItemAdapter<String> {
    public AreaSpinnerAdapter(Context context, List<String> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated against parent without attaching it. Its TextView is cached in the
        // tag so reused rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_area, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text_area);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(items.get(position));

        return convertView;
    }

    class ViewHolder {
        TextView text;
    }
}
