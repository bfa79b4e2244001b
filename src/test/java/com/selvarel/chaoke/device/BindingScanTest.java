/*
 * Drives BindingScanActivity, which scans for LE devices of the kind named in its "devicetype"
 * extra, lists the matches and binds the tapped one to the signed-in email through
 * BindingDeviceDao. found feeds a device into the scan's single registered callback and idles the
 * main looper so the list updates. app, adapter, record and bind come from DeviceTestBase. Other
 * tests check the DAO lookups, the not-found layout after the scan stops, and the Bluetooth-off
 * path.
 */
package com.selvarel.chaoke.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarel.chaoke.bean.BindingDevice;
import com.selvarel.chaoke.db.BindingDeviceDao;
import com.selvarel.chaoke.ui.BindingScanActivity;
import com.selvarel.trainingbox.ui.R;

import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BindingScanTest extends DeviceTestBase {

	private BindingScanActivity open(String name, String code) {
		// The extra is a two-element array holding a device kind name and its two-digit code,
		// which the DAO later stores.
		Intent intent = new Intent(app, BindingScanActivity.class).putExtra("devicetype", new String[] { name, code });
		return Robolectric.buildActivity(BindingScanActivity.class, intent).setup().get();
	}

	private void found(String mac, byte[] record) {
		// getSingleLeScanCallback fails unless exactly one scan callback is registered, so each
		// report also checks that a single scan is running. The signal strength is fixed at -60.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(mac), -60, record);
		idle();
	}

	private static String rowText(ListView list, int i) {
		// Builds the row at a position fresh from the adapter, with a null convertView.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.device_name)).getText().toString();
	}

	@Test
	public void listsOnlyScalesFoundAndBindsTheChosenOneForTheSignedInEmail() {
		BindingScanActivity scan = open("scales", "07");
		// The dumbbell's record carries type 0x20 instead of 0x07, so only the scale is listed.
		// Its second report adds no duplicate row, leaving one row in all.
		found("C8:FD:19:00:00:20", record(0x20, "Dumbbell"));
		found(SCALE_MAC, record(0x07, "Scale"));
		found(SCALE_MAC, record(0x07, "Scale"));
		ListView list = scan.findViewById(R.id.layout_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Scale", rowText(list, 0));

		// Tapping the row saves a "scales" binding for the signed-in email, holding the scale's
		// MAC, the code 07 and the device and company codes checked below. The screen then toasts
		// success, finishes and stops the scan.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		BindingDevice bd = new BindingDeviceDao(app).getBindingDeviceByName("scales", EMAIL);
		assertEquals(SCALE_MAC, bd.getMacAddress());
		assertEquals("07", bd.getDeviceCode());
		assertEquals("010203040506", bd.getDeviceId());
		assertEquals("3C", bd.getCompanyCode());
		assertEquals(scan.getString(R.string.binding_success), ShadowToast.getTextOfLatestToast());
		assertTrue(scan.isFinishing());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void findBindingDeviceByKeepsToTheAskedDeviceCode() {
		bind("scales", "07", SCALE_MAC, EMAIL);
		bind("dumbbell", "32", "C8:FD:19:00:00:20", EMAIL);
		// Two devices are bound for the same email, under codes 07 and 32. Asking for 7 returns a
		// map keyed only by the scale's MAC, so the stored code "07" is found by the number 7.
		assertEquals(Collections.singleton(SCALE_MAC), new BindingDeviceDao(app).findBindingDeviceBy(7).keySet());
	}

	@Test
	public void aBindingSavedInTokyoReadsBack() {
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is global to the JVM, so it is switched for this test only and
		// restored in finally to keep later tests unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			bind("scales", "07", SCALE_MAC, EMAIL);
			assertEquals(SCALE_MAC, new BindingDeviceDao(app).getBindingDeviceByName("scales", EMAIL).getMacAddress());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void saysWhenNoneIsFoundAndRescanFindsRopesByNameOrType() {
		BindingScanActivity scan = open("ropeskip", "01");
		// Ten seconds of main-looper time runs past the scan's timed stop. After that no scan
		// callback remains and the not-found layout replaces the scanning one.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_not_found).getVisibility());
		assertEquals(View.GONE, scan.findViewById(R.id.layout_scaning).getVisibility());

		scan.findViewById(R.id.butt_rescan).performClick();
		assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_scaning).getVisibility());
		assertEquals(View.GONE, scan.findViewById(R.id.layout_not_found).getVisibility());
		// The three reports cover the rope rule. "Jump Rope" with type 0x00 is listed, type 0x01
		// with no name is listed as the unknown device, and "Rope X" with type 0x00 is left out,
		// so two rows remain.
		found("C8:FD:19:00:00:0A", record(0x00, "Jump Rope"));
		found("C8:FD:19:00:00:0B", record(0x01, null));
		found("C8:FD:19:00:00:0C", record(0x00, "Rope X"));
		ListView list = scan.findViewById(R.id.layout_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Jump Rope", rowText(list, 0));
		assertEquals(scan.getString(R.string.unknown_device), rowText(list, 1));
	}

	@Test
	public void bluetoothOffIsToldInsteadOfScanning() {
		// With the adapter disabled, the screen shows the open-Bluetooth message, never registers
		// a scan callback and goes straight to the not-found layout.
		shadowOf(adapter).setEnabled(false);
		BindingScanActivity scan = open("dumbbell", "32");
		assertEquals(scan.getString(R.string.open_buletooth_message), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_not_found).getVisibility());
	}
}
