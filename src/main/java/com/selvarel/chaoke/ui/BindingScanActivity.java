/*
 * Runs a timed Bluetooth LE scan, keeps each matching device once, and stores a BindingDevice for
 * the one the user taps. scanLeDevice starts or stops the scan and its ten-second stop timer
 * together. The scan callback filters records with isWantedKind and adds results on the UI thread,
 * and showState maps the found list and mScanning to the three panels. devices and scanRecords
 * always change together, keyed by address, so a tapped row can find its advertising record.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.bean.BindingDevice;
import com.selvarel.chaoke.bean.ExpandsBluetoothDevice;
import com.selvarel.chaoke.db.BindingDeviceDao;
import com.selvarel.chaoke.utils.ByteDataConvert;
import com.selvarel.chaoke.utils.ScannerServiceParser;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for one kind of device and binds the chosen one. The "devicetype" extra is
 * {device name, type code}, e.g. {"scales", "07"}. A device is of that kind when byte 10 of
 * its advertising record is the code, or, for the rope (code 1), when it advertises the name
 * "jump rope" (the rule BluetoothLeManyService connects by). Bytes 11 and 12-17 are its
 * company code and device id.
 */
@SuppressLint("NewApi")
public class BindingScanActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Scan length in milliseconds; stopScan ends the scan this long after each start.
	 */
	private static final long SCAN_PERIOD = 10000;

	private String[] devicetype;
	/**
	 * Parsed from the type code text, e.g. "07" gives 7, then compared with the signed record
	 * byte.
	 */
	private int devicecode;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning = false;
	private Handler mHandler = new Handler();
	private TypefaceUtil tfutil = new TypefaceUtil(this);
	private SharedPreferences share = null;

	private View layout_scaning, layout_not_found;
	private ListView layout_list;
	private TextView tvtitle, tv_hint;
	private Button butt_rescan;
	private ImageView iv_return;

	private List<ExpandsBluetoothDevice> devices = new ArrayList<ExpandsBluetoothDevice>();
	/**
	 * The first advertising record seen for each address; also the duplicate filter for the scan
	 * callback.
	 */
	private Map<String, byte[]> scanRecords = new HashMap<String, byte[]>();
	private DeviceAdapter adapter = new DeviceAdapter();

	private Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_scan);
		share = super.getSharedPreferences("chaoke", Context.MODE_PRIVATE);
		devicetype = getIntent().getStringArrayExtra("devicetype");
		devicecode = Integer.parseInt(devicetype[1]);

		layout_scaning = findViewById(R.id.layout_scaning);
		layout_not_found = findViewById(R.id.layout_not_found);
		layout_list = (ListView) findViewById(R.id.layout_list);
		tvtitle = (TextView) findViewById(R.id.titleview);
		tv_hint = (TextView) findViewById(R.id.tv_hint);
		butt_rescan = (Button) findViewById(R.id.butt_rescan);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		layout_list.setAdapter(adapter);
		layout_list.setOnItemClickListener(this);
		butt_rescan.setOnClickListener(this);
		iv_return.setOnClickListener(this);
		tvtitle.setTypeface(tfutil.getmFaceKunlun());
		tv_hint.setTypeface(tfutil.getmFaceKunlun());

		if ("scales".equals(devicetype[0])) {
			tvtitle.setText(R.string.scan_electronics);
			tv_hint.setText(R.string.is_electronics_near);
		} else if ("dumbbell".equals(devicetype[0])) {
			tvtitle.setText(R.string.scan_dumbbell);
			tv_hint.setText(R.string.is_dumbbell_near);
		} else {
			tvtitle.setText(R.string.scan_ropeskipping);
			tv_hint.setText(R.string.is_ropeskipping_near);
		}

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// A device without Bluetooth yields no manager or adapter. The activity then shows a toast
		// and closes, and the return keeps the scan from starting.
		mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			showToast(R.string.main_menu_notbluetooth);
			finish();
			return;
		}
		scanLeDevice(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a scan still running when the activity goes, removing the pending stopScan along
		// with it.
		if (mScanning) {
			scanLeDevice(false);
		}
	}

	private void scanLeDevice(boolean enable) {
		if (enable) {
			// Results are cleared before the Bluetooth check, so a rescan with Bluetooth off shows
			// no stale devices.
			devices.clear();
			scanRecords.clear();
			adapter.notifyDataSetChanged();
			if (!mBluetoothAdapter.isEnabled()) {
				showToast(R.string.open_buletooth_message);
				showState();
				return;
			}
			mScanning = true;
			// Any earlier timer is removed first, so a rescan gets the full ten seconds and is not
			// cut short by the previous stop.
			mHandler.removeCallbacks(stopScan);
			mHandler.postDelayed(stopScan, SCAN_PERIOD);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			// After a manual stop the pending timer is dropped so it cannot call stopLeScan again.
			mHandler.removeCallbacks(stopScan);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		showState();
	}

	/** Scanning panel while scanning, the list once something is found, else "not found". */
	private void showState() {
		// While scanning with results, the list and the scanning panel show together. Not scanning
		// with an empty list shows only the not-found panel.
		boolean found = !devices.isEmpty();
		layout_list.setVisibility(found ? View.VISIBLE : View.GONE);
		layout_scaning.setVisibility(mScanning ? View.VISIBLE : View.GONE);
		layout_not_found.setVisibility(!found && !mScanning ? View.VISIBLE : View.GONE);
	}

	private boolean isWantedKind(byte[] scanRecord) {
		// At least 18 bytes are needed because bytes 10 to 17 are read here and in onItemClick;
		// the device id ends at 12 + 6 - 1 = 17.
		if (scanRecord == null || scanRecord.length < 18) {
			return false;
		}
		if (scanRecord[10] == devicecode) {
			return true;
		}
		String name = ScannerServiceParser.decodeDeviceName(scanRecord);
		// The name check ignores case, so "Jump Rope" matches too, and applies only to code 1.
		return devicecode == 1 && name != null && "jump rope".equals(name.toLowerCase());
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			// This filter may run off the UI thread; the lists are touched only inside
			// runOnUiThread.
			if (!isWantedKind(scanRecord)) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again on the UI thread. Results queued before a stop are dropped,
					// and an address seen before keeps its first record and row.
					if (!mScanning || scanRecords.containsKey(device.getAddress())) {
						return;
					}
					scanRecords.put(device.getAddress(), scanRecord);
					devices.add(new ExpandsBluetoothDevice(device,
							ScannerServiceParser.decodeDeviceName(scanRecord)));
					adapter.notifyDataSetChanged();
					showState();
				}
			});
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_return:
			finish();
			break;
		case R.id.butt_rescan:
			scanLeDevice(true);
			break;
		}
	}

	/** Binds the tapped device for the signed-in email. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ExpandsBluetoothDevice device = devices.get(position);
		byte[] scanRecord = scanRecords.get(device.getAddress());
		// Stopping first halts the timer and the callback before the activity finishes.
		if (mScanning) {
			scanLeDevice(false);
		}
		BindingDevice bd = new BindingDevice();
		bd.setDeviceName(devicetype[0]);
		bd.setDeviceCode(devicetype[1]);
		bd.setMacAddress(device.getAddress());
		bd.setDeviceId(ByteDataConvert.getStrBytes(scanRecord, 12, 6));
		// A byte such as 0xF0 formats as "F0" rather than a negative number, since %X on a Byte
		// adds 256 to negatives.
		bd.setCompanyCode(String.format("%02X", scanRecord[11]));
		// Bound to the stored email, or to an empty string when none is stored.
		bd.setUserid(share.getString("email", ""));
		new BindingDeviceDao(this).addBindingDevice(bd);
		showToast(R.string.binding_success);
		finish();
	}

	private void showToast(int resId) {
		Toast toast = Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}

	private class DeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated against the parent without attaching, so the ListView's layout params
				// apply.
				convertView = getLayoutInflater().inflate(R.layout.listitem_device, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.device_name);
			String devicename = devices.get(position).getName();
			// Devices that advertise no name show the unknown-device text.
			name.setText(devicename == null ? getResources().getString(R.string.unknown_device)
					: devicename);
			name.setTypeface(tfutil.getmFaceKunlun());
			return convertView;
		}
	}
}
