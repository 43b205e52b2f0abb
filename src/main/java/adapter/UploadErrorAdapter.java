/*
 * Lists upload failures, putting each UploadFailureBean's pile number and upload error message
 * into the two TextViews of an item_upload_error row. Reused rows get both views from the holder
 * kept in the tag.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.domain.chang_chun.UploadFailureBean;
import com.example.lowstraintestingdemo.R;

import java.util.List;

public class UploadErrorAdapter extends BaseItemAdapter<UploadFailureBean> {
    public UploadErrorAdapter(Context context, List<UploadFailureBean> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ErrorHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_upload_error, parent, false);
            holder = new ErrorHolder();
            holder.pileNumText = (TextView) convertView.findViewById(R.id.text_pile_num);
            holder.errDescText = (TextView) convertView.findViewById(R.id.text_err_desc);
            convertView.setTag(holder);
        } else {
            holder = (ErrorHolder) convertView.getTag();
        }

        // Both texts are rebound on each call so a reused row never shows the previous entry's
        // values.
        holder.pileNumText.setText(items.get(position).getPileNum());
        holder.errDescText.setText(items.get(position).getUploadErrMsg());

        return convertView;
    }

    class ErrorHolder {
        TextView pileNumText;
        TextView errDescText;
    }
}
