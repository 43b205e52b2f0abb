/*
 * Runs the parent list's click handling and then finishes, so any click closes this screen.
 */
package com.example.activities;

import android.os.Bundle;
import android.view.View;

/**
 * 历史数据选择
 */
@Deprecated
public class FileListActivityDialog extends FileListActivity
{
    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void initData() {super.initData();}
}
