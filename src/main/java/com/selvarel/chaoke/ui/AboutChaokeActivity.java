/*
 * Shows a fixed about screen. onCreate sets the layout, then init looks up the title and tv3 text
 * views and makes the back image finish the activity, then setType applies the two typefaces from
 * TypefaceUtil. init has to run before setType, because setType uses the views that init assigns.
 */
package com.selvarel.chaoke.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

/**
 * 关于超科界面 类
 */
public class AboutChaokeActivity extends Activity {

    private TextView titleview,tv1,tv2,tv3;												//标题
    private ImageView return_back;												//返回按钮
    private TypefaceUtil util = new TypefaceUtil(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_chaoke);
        init();
        setType();
    }

    /**
     * 设置字体
     */
    private void setType() {
        titleview.setTypeface(util.getmFaceKunlun());
        tv3.setTypeface(util.getFaceZhang());
    }

    private void init() {

        titleview = (TextView) findViewById(R.id.titleview);
        tv3 = (TextView) findViewById(R.id.tv3);

        return_back = (ImageView) findViewById(R.id.return_btn);
        return_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this activity returns the user to whatever screen started it.
                finish();
            }
        });
    }
}
