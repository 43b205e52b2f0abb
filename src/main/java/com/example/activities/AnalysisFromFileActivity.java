/*
 * Loads a data file passed in the intent under KEY_FILE into new analysis and test-parameter
 * models, and refreshes the value views when the curve's position changes.
 */
package com.example.activities;

import android.os.Bundle;

import com.example.domain.AnalysisMode;
import com.example.domain.TestParamModle;
import com.example.util.FileHelper;
import callback.Action;

import java.io.File;

/**
 * 从文件加载数据进行分析
 */
@Deprecated
public class AnalysisFromFileActivity extends AnalysisActivity
{

    private File dataFile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initData();
    }

    @Override
    protected void initData()
    {

        //取得文件
        dataFile = (File) getIntent().getSerializableExtra("KEY_FILE");

        //创建数据模型
        analysisMode = new AnalysisMode();
        mTestParamModle = new TestParamModle();

        //从文件加载
        FileHelper.loadDataAsync(dataFile, analysisMode, mTestParamModle, handler);

        //设置拖动完成监听
        curveView.setmOnCurrentPostionChangListener(new Action()
        {
            @Override
            public void perform()
            {
                updateValueViews();
            }
        });
    }
}
