/*
 * Lets the user confirm a date or date-time plus a long-term flag, and reports the formatted text
 * to a DateSelectionListener. The selected parts are kept as text fields. The confirm button picks
 * the date-only or date-time format from dateOnly, calls the listener, then closes the dialog.
 */
package com.example.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.example.lowstraintestingdemo.R;

import java.util.ArrayList;
import java.util.List;

public class DateChooseWheelViewDialog extends Activity  implements View.OnClickListener{
	
    private DateSelectionListener listener ;
    private List<String> yearList = new ArrayList<String>();
    private List<String> monthList = new ArrayList<String>();
    private List<String> dayList = new ArrayList<String>();
    private List<String> hourList = new ArrayList<String>();
    private List<String> minuteList = new ArrayList<String>();

    private String yearText;
    private String monthText;
    private String dayText;
    private String hourText;
    private String minuteText;
    private boolean longTermChecked = false;
    private boolean dateOnly = false;

    private Dialog dialog;
    private TextView longTermView;
    private Context context;

    public interface DateSelectionListener{
    public void onDateSelected(String dateTime, boolean longTerm) ;
    }

    public DateChooseWheelViewDialog() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_choose_wheel_view_dialog);
        longTermView = (TextView) findViewById(R.id.long_term_tv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.date_choose_wheel_view_dialog, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the year and month-day text into a dash-separated date, e.g. "2020年" and "5月6日" give
     * "2020-5-6".
     */
    private String formatDate(String year, String monthDay){
        return year.replace("年", "-") + monthDay.replace("月", "-").replace("日", "");
    }

    /**
     * Like formatDate, but the day marker becomes a space before the time, e.g. "2020年", "5月6日",
     * "08", "30", "00" give "2020-5-6 08:30:00".
     */
    private String formatDateTime(String year, String monthDay, String hour, String min, String sec){
        return year.replace("年", "-")+ monthDay.replace("月", "-").replace("日", " ")+hour+":"+min+":"+sec;
    }

    /**
     * Returns without doing anything off the main thread. The dialog is dismissed only while it is
     * showing and the owning context is not finishing; context must be an Activity for the cast to
     * succeed.
     */
    private void dismissDialog(){
        if(Looper.myLooper() != Looper.getMainLooper()){
            return;
        }
        if (dialog !=null && dialog.isShowing()) {
            if (context != null && !((Activity) context).isFinishing()) {
                dialog.dismiss();
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.date_choose_close_btn:
                dismissDialog();
                break;
            case R.id.long_term_tv:
                // Each tap flips the long-term flag and swaps the checkbox background to match.
                if (longTermChecked == false){
                    longTermView.setBackgroundResource(R.drawable.gouxuanok);
                    longTermChecked=true;
                }else {
                    longTermView.setBackgroundResource(R.drawable.gouxuanno);
                    longTermChecked = false;
                }
                break;

            case R.id.sure_btn:
                String dateS;
                // The flag sent to the listener is the long-term state at the moment of
                // confirming.
                if(dateOnly){
                    dateS = formatDate(yearText,monthText);
                    listener.onDateSelected(dateS,longTermChecked);
                }else{
                    dateS = formatDateTime(yearText,monthText,dayText,hourText,minuteText);
                    listener.onDateSelected(dateS, longTermChecked);
                }


                dismissDialog();
                break;
            default:
                break;
        }
    }
}
