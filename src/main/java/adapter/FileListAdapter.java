/*
 * Lists files by name with ".ptd" removed and highlights the row chosen through select. Selection
 * is a parallel Boolean list passed in through setSelected. That list must be set before the list
 * draws and must hold one entry per file, because getView and select both index it by position.
 * select clears every flag, sets one, then calls notifyDataSetChanged to redraw.
 */
package adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.lowstraintestingdemo.R;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseItemAdapter<File> {
    // adapter中维护的当前列表中被单击状态的list，以通过改变颜色来指示用户选择
    private List<Boolean> selected;

    public FileListAdapter(Context context, List<File> items) {
        super(context, items);
    }

    private void clearSelection() {
        for (int i = 0; i < selected.size(); i++) {
            selected.set(i, false);
        }
    }

    public void select(int position) {
        // 首先需要清空全部已经选择的项，因为选择了一个就不能选择另一个
        clearSelection();
        // 将这个选择的状态置为true
        selected.set(position, true);

        // 重新渲染列表
        notifyDataSetChanged();
    }

    public void setSelected(List<Boolean> selected) {
        this.selected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_construct_site_list, parent, false);
            holder = new FileViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text_name);
            holder.text.setGravity(Gravity.CENTER);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        String content = items.get(position).getName();
        // replace removes every ".ptd" in the name, not only a trailing one, so "A-1.ptd" shows as
        // "A-1".
        if (content.contains(".ptd")) {
            content = content.replace(".ptd", "");
        }
        holder.text.setText(content);
        holder.text.setGravity(Gravity.RIGHT);
        holder.text.setGravity(Gravity.CENTER_HORIZONTAL);
        // The background is set on every bind because a reused row still carries the previous
        // row's colour.
        if (selected.get(position)) {
            holder.text.setBackgroundResource(R.color.topbar_3);
        } else {
            holder.text.setBackgroundResource(R.color.white);
        }

        return convertView;
    }

    class FileViewHolder {
        TextView text;
    }
}
