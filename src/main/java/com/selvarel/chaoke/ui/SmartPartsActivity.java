/*
 * Shows three accessory buttons (dumbbell, body-fat scale, skipping rope) and keeps their icons in
 * step with stored bindings. On each resume it reads the signed-in email from the "chaoke"
 * preferences and asks BindingDeviceDao whether each device name is bound, adding a check mark if
 * so. A tap opens BindingScanActivity with a two-element device-type array. A long press deletes
 * that device name's binding and, on success, swaps in an add icon. mServiceConnection keeps the
 * Bluetooth service reference it is handed.
 */
package com.selvarel.chaoke.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvarel.chaoke.db.BindingDeviceDao;
import com.selvarel.chaoke.services.BluetoothLeManyService;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

/**
 * 智能配件
 * 
 */
public class SmartPartsActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener {
	BluetoothLeManyService mBluetoothLeService;

	private Button but_dumbbell, but_electronics, but_ropeskipp;
	private TextView tvtitle;
	private ImageView iv_return;
	/**
	 * Constructed with the activity instance before onCreate runs; init takes getmFaceKunlun from
	 * it for the three buttons and the title.
	 */
	private TypefaceUtil tfutil = new TypefaceUtil(this);
	private SharedPreferences share = null;

	// 服务连接处理
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is cast to the service's LocalBinder to reach the service object in this
			// process.
			mBluetoothLeService = ((BluetoothLeManyService.LocalBinder) service)
					.getService();

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService.close();
			mBluetoothLeService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_parts);
		// Must run before the next line, because tvtitle is only assigned inside init.
		init();
		tvtitle.setText(getResources().getString(R.string.device));

	}

	private void init() {
		// Same preferences file that UserLoginActivity fills with email, uid and auth_token after
		// a successful login.
		share = super.getSharedPreferences("chaoke", Context.MODE_PRIVATE);

		but_dumbbell = (Button) findViewById(R.id.but_dumbbell);
		but_dumbbell.setOnClickListener(this);
		but_dumbbell.setOnLongClickListener(this);
		but_electronics = (Button) findViewById(R.id.but_electronics);
		but_electronics.setOnClickListener(this);
		but_electronics.setOnLongClickListener(this);
		but_ropeskipp = (Button) findViewById(R.id.but_ropeskipp);
		but_ropeskipp.setOnClickListener(this);
		but_ropeskipp.setOnLongClickListener(this);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		iv_return.setOnClickListener(this);
		tvtitle = (TextView) findViewById(R.id.titleview);

		but_dumbbell.setTypeface(tfutil.getmFaceKunlun());
		but_electronics.setTypeface(tfutil.getmFaceKunlun());
		but_ropeskipp.setTypeface(tfutil.getmFaceKunlun());
		tvtitle.setTypeface(tfutil.getmFaceKunlun());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no stored email this becomes "", and that empty string is what gets passed to
		// existsByDeviceName.
		String email = share.getString("email", "");
		BindingDeviceDao bddao = new BindingDeviceDao(this);
	
		Drawable img_gou = getResources().getDrawable(R.drawable.binding_gou);
		
        // setCompoundDrawables draws using the drawable's own bounds, so without this the icon
        // would have zero size.
        img_gou.setBounds(0, 0, img_gou.getMinimumWidth(), img_gou.getMinimumHeight());
		
		// The check mark is applied when existsByDeviceName returns true for that device name and
		// email. One Drawable instance is shared by all three buttons.
		if (bddao.existsByDeviceName("scales",email)) {

			but_electronics.setCompoundDrawables(null,  null,img_gou,  null);

		}

		if (bddao.existsByDeviceName("ropeskip",email)) {
			but_ropeskipp.setCompoundDrawables(null,  null,img_gou,  null);

		}

		if (bddao.existsByDeviceName("dumbbell",email)) {
			but_dumbbell.setCompoundDrawables(null,  null,img_gou,  null);
		}
	}

	@Override
	public void onClick(View v) {
		// Stays null for the return icon, so the check before startActivity only launches a scan
		// for the three device buttons.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.but_ropeskipp:// 跳绳
			intent = new Intent(this, BindingScanActivity.class);
			// Element 0 is the same device name that onResume checks and onLongClick deletes;
			// element 1 is a code that travels alongside it.
			String[] ropeskipp = new String[] { "ropeskip", "01" };
			intent.putExtra("devicetype", ropeskipp);

			break;

		case R.id.but_electronics:// 智能体脂称
			intent = new Intent(this, BindingScanActivity.class);
			String[] scales = new String[] { "scales", "07" };
			intent.putExtra("devicetype", scales);

			break;
		case R.id.but_dumbbell:// 哑铃
			intent = new Intent(this, BindingScanActivity.class);
			String[] dumbbell = new String[] { "dumbbell", "32" };
			intent.putExtra("devicetype", dumbbell);

			break;
		}
		if(intent!=null){
		
		startActivity(intent);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The add icon is loaded and sized on every long press, even when the delete fails.
		BindingDeviceDao bddao = new BindingDeviceDao(this);
		boolean flag;
		Drawable img_parts_add = getResources().getDrawable(R.drawable.parts_add);
        img_parts_add.setBounds(0, 0, img_parts_add.getMinimumWidth(), img_parts_add.getMinimumHeight());
		switch (v.getId()) {
		case R.id.but_ropeskipp:// 跳绳
			
			// Deletes by device name alone, not by email, whereas onResume checks by name and
			// email.
			flag =bddao.deleteByDeviceName("ropeskip");
			if(flag){
				but_ropeskipp.setCompoundDrawables(null,  null,img_parts_add,  null);
			}
			break;

		case R.id.but_electronics:// 智能体脂称
			flag =bddao.deleteByDeviceName("scales");
			if(flag){
				but_electronics.setCompoundDrawables(null,  null,img_parts_add,  null);
			}
			break;
		case R.id.but_dumbbell:// 哑铃
			flag =bddao.deleteByDeviceName("dumbbell");
			if(flag){
				but_dumbbell.setCompoundDrawables(null,  null,img_parts_add,  null);
			}
			break;
		}
		// Returning true consumes the long press, so the same gesture does not also fire onClick
		// and open the scan screen.
		return true;
	}
}
