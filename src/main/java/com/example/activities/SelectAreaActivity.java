/*
 * First-run chooser for a province and city, filled from RegionCatalog. On later entries the
 * stored first-run flag sends the user straight to MainActivity. Otherwise the province spinner
 * drives the city spinner by refilling the same list object behind the city adapter. Confirm
 * stores both names in the shared SHARE_PREFERENCE_UPLOAD file, clears the first-run flag and
 * opens MainActivity.
 */
package com.example.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import adapter.AreaSpinnerAdapter;
import app.region.data.RegionCatalog;

import com.example.lowstraintestingdemo.R;

import java.util.ArrayList;
import java.util.List;

public class SelectAreaActivity extends BaseLocationActivity implements View.OnClickListener {

    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private Button confirmButton;
    private String currentProvince;
    private String currentCity;

    private RegionCatalog areaData;
    private List<String> provinceList;
    private List<String> cityList;
    private AreaSpinnerAdapter provinceAdapter;
    private AreaSpinnerAdapter cityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_area);
        bindViews();
        initAreaSelection();
    }

    //不是第一次进入就直接跳到主页，否则初始化省、市选择
    private void initAreaSelection() {
        // Returns before the catalog is read, so repeat visits never build the spinners.
        if (!isFirstIntoArea()) {
            goToMain();
            return;
        }

        areaData = RegionCatalog.getInstance();

        provinceList = new ArrayList<>();
        cityList = new ArrayList<>();

        // Seeds the city list with the first province's cities so both spinners have content
        // before any selection; this needs at least one province and a non-null city list for it,
        // or get(0) or addAll throws.
        provinceList.addAll(areaData.getProvinces());
        cityList.addAll(areaData.getCitiesByProvince().get(provinceList.get(0)));

        // The adapters keep these list instances, so any later clear and addAll on cityList must
        // be followed by notifyDataSetChanged before the spinner shows the new cities.
        provinceAdapter = new AreaSpinnerAdapter(this, provinceList);
        cityAdapter = new AreaSpinnerAdapter(this, cityList);

        provinceSpinner.setAdapter(provinceAdapter);
        citySpinner.setAdapter(cityAdapter);

        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Refills cityList in place instead of replacing it, keeping the adapter's
                // reference valid. The city then resets to the first entry, which needs a
                // non-empty list: a province with cities [X, Y, Z] selects X even if index 2 was
                // picked before, and setSelection(0) keeps the spinner in line with currentCity.
                currentProvince = provinceList.get(position);
                cityList.clear();
                cityList.addAll(areaData.getCitiesByProvince().get(currentProvince));
                cityAdapter.notifyDataSetChanged();

                currentCity = cityList.get(0);
                citySpinner.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // currentProvince and currentCity change only through these listeners, and confirm
                // stores whatever they hold at that moment.
                currentCity = cityList.get(position);

                logDebug("mCities = " + cityList.toString());
                logDebug("position = " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void bindViews() {
        provinceSpinner = (Spinner) findViewById(R.id.spinner_province);
        citySpinner = (Spinner) findViewById(R.id.spinner_city);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
    }

    /**
     * A missing key counts as the first entry, so a fresh install shows the chooser.
     */
    private boolean isFirstIntoArea() {
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        return sp.getBoolean("KEY_IS_FIRST_INTO_SELECT_AREA", true);
    }

    private void setFirstIntoAreaFlag(boolean isFirstIntoArea) {
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("KEY_IS_FIRST_INTO_SELECT_AREA", isFirstIntoArea);
        editor.commit();
    }

    /**
     * Province and city go into the same file as the upload-choice keys that
     * SelectNeedUploadActivity writes.
     */
    private void saveSelectedArea() {
        SharedPreferences sp = getSharedPreferences("SHARE_PREFERENCE_UPLOAD", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("KEY_AREA_PROVINCE", currentProvince);
        editor.putString("KEY_AREA_CITY", currentCity);
        editor.commit();

    }

    /**
     * finish() removes this chooser from the back stack, so pressing back on the home screen does
     * not return here.
     */
    private void goToMain() {
        Intent intent = new Intent(SelectAreaActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                logDebug("mCurrentProvince = " + currentProvince + ", mCurrentCity = " + currentCity);
                saveSelectedArea();
                setFirstIntoAreaFlag(false);   //确认保存省、市后，才将是否第一次进入选择地址的页面保存为false
                goToMain();
                break;

            default:
                break;
        }
    }

}
