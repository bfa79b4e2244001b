/*
 * Before each test, stores a signed-in user's email, weight, age and gender in the "chaoke"
 * preferences. It also turns the shadow Bluetooth adapter on and declares Bluetooth LE support, so
 * screens that check these find them ready. Subclasses then bind devices, build advertising
 * records and drain the main looper with the helpers.
 */
package com.selvarel.chaoke.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.selvarel.chaoke.bean.BindingDevice;
import com.selvarel.chaoke.db.BindingDeviceDao;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A signed-in user with personal data and a phone whose Bluetooth LE is on. */
public abstract class DeviceTestBase {
	static final String EMAIL = "amy@mail.example";
	static final String SCALE_MAC = "C8:FD:19:00:00:07";

	Application app;
	BluetoothAdapter adapter;

	@Before
	public void signInWithBluetoothOn() {
		app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the values are in place before any activity reads
		// them.
		app.getSharedPreferences("chaoke", Context.MODE_PRIVATE).edit().putString("email", EMAIL)
				.putString("user_weight", "70").putInt("age", 30).putString("gender", "true").commit();
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/**
	 * Saves a binding row for the given user with a fixed device id and company code; rows bound
	 * to another email let tests check that only the signed-in user's devices count.
	 */
	void bind(String name, String code, String mac, String email) {
		BindingDevice bd = new BindingDevice();
		bd.setDeviceName(name);
		bd.setDeviceCode(code);
		bd.setMacAddress(mac);
		bd.setDeviceId("010203040506");
		bd.setCompanyCode("3C");
		bd.setUserid(email);
		new BindingDeviceDao(app).addBindingDevice(bd);
	}

	/** Advertising record: flags, maker data with the type at 10, company 0x3C at 11, id 01..06 at 12, then the name. */
	static byte[] record(int type, String name) {
		// The maker-data length 15 spans indices 4 to 18, so a name structure, when added, starts
		// at 19, right after head.
		byte[] head = { 2, 1, 6, 15, (byte) 0xFF, 0x5D, 0, 0, 0, 0, (byte) type, 0x3C, 1, 2, 3, 4, 5, 6, 0 };
		if (name == null) {
			return head;
		}
		// The name structure is a length byte, the 0x09 type and one byte per character; the
		// length counts the type byte, so a 9-character name gives 10.
		byte[] r = new byte[head.length + 2 + name.length()];
		System.arraycopy(head, 0, r, 0, head.length);
		r[head.length] = (byte) (name.length() + 1);
		r[head.length + 1] = 0x09;
		System.arraycopy(name.getBytes(), 0, r, head.length + 2, name.length());
		return r;
	}

	/** Device seconds (since 2000-01-01) of a wall-clock time. */
	static long devSecs(int y, int mo, int d, int h, int mi) {
		return LocalDateTime.of(y, mo, d, h, mi).toEpochSecond(ZoneOffset.UTC)
				- LocalDateTime.of(2000, 1, 1, 0, 0).toEpochSecond(ZoneOffset.UTC);
	}

	/**
	 * Runs every task queued on the main looper, so posted callbacks finish before a test asserts.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
