/*
 * Test screen that loads two bundled font files from assets and shows a sample line in each,
 * beside a line in the system default font.
 */
package com.selvarel.chaoke.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.selvarel.chaoke.services.BluetoothLeManyService;
import com.selvarel.trainingbox.ui.R;

public class MainActivity extends Activity {

	public static final String TAG = "MainActivity";
	boolean isbleopen = true;
	BluetoothLeManyService mBluetoothLeService;

	private Typeface mFace;
	private Typeface zhsFace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The paths are relative to the app's assets folder.
		mFace = Typeface.createFromAsset(getAssets(), "fonts/kunlun_bak.ttf");
		zhsFace = Typeface.createFromAsset(getAssets(), "fonts/zhs.ttf");

		TextView tv_SystemDefault = ((TextView) findViewById(R.id.tv_id));
		tv_SystemDefault.setText("系统默认字体");

		TextView tv_kl = (TextView) findViewById(R.id.textView1);
		TextView tv_zhs = (TextView) findViewById(R.id.textView2);

		tv_kl.setTypeface(mFace);
		tv_kl.setText("昆仑细圆_bak_999");
		tv_zhs.setTypeface(zhsFace);
		tv_zhs.setText("张海山锐线体简");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the options menu show, though nothing is added to it.
		return true;
	}

}
