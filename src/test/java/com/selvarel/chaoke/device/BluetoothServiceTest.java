/*
 * Tests BluetoothLeManyService as a created service. A broadcast asks it for a device kind, the
 * test answers its LE scan with a bound device, and a simulated GATT link then carries framed
 * packets both ways. Device packets are pushed through the GATT callback as notifications on the
 * notify characteristic, and the service's commands are read back as the shadow GATT's latest
 * written bytes. Records are checked in the scale, dumbbell and rope databases and in the data
 * broadcasts. Disconnects, unbinding and recreation must close links and clear the static
 * youdyBLEDevices.
 */
package com.selvarel.chaoke.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.selvarel.chaoke.bean.DumbbellDateBean;
import com.selvarel.chaoke.bean.WeightBean;
import com.selvarel.chaoke.bean.YoudyBLEDevice;
import com.selvarel.chaoke.db.DumbbellDateDB;
import com.selvarel.chaoke.db.RopeskipDB;
import com.selvarel.chaoke.db.ScalesDataDB;
import com.selvarel.chaoke.services.BluetoothLeManyService;
import com.selvarel.chaoke.utils.ConvertUTC;
import com.selvarel.chaoke.utils.Crc16Util;
import com.selvarel.chaoke.utils.SampleGattAttributes;
import com.selvarel.chaoke.utils.UtcTime;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** BluetoothLeManyService against Robolectric's Bluetooth: scan results, a GATT link, notified packets. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest extends DeviceTestBase {
	static final String DUMBBELL_MAC = "C8:FD:19:00:00:20";
	static final String ROPE_MAC = "C8:FD:19:00:00:01";
	/**
	 * The service and notify UUIDs come from YoudyBLEDevice's constants, so the GATT service built
	 * below carries the ones the service looks for.
	 */
	static final UUID SERVICE = UUID.fromString(YoudyBLEDevice.YOUDY_SERVICE);
	static final UUID NOTIFY = UUID.fromString(YoudyBLEDevice.UUID_READ_NOTIFICATION);

	private BluetoothLeManyService service;

	@Before
	public void startService() {
		// youdyBLEDevices is static and outlives each service instance. It is cleared first so
		// devices left by an earlier test do not count here.
		BluetoothLeManyService.youdyBLEDevices.clear();
		service = Robolectric.buildService(BluetoothLeManyService.class).create().get();
	}

	@After
	public void closeLinks() {
		// close runs after every test so that a link left open by one test does not reach into the
		// next.
		service.close();
	}

	private static BluetoothGattService youdyService() {
		// Builds a primary service with two characteristics: a notify characteristic with the
		// client configuration descriptor used to enable notifications, and a write characteristic
		// for the service's commands.
		BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(notify);
		s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(YoudyBLEDevice.UUID_WRITE),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		return s;
	}

	private void request(int code) {
		// The extra key "derivceid" carries the requested kind's code: 7 for the scale, 32 for the
		// dumbbell, 1 for the rope, matching the codes bound in the tests.
		app.sendBroadcast(new Intent("selvarel.chaoke.connection.USERREQUEST").putExtra("derivceid", code));
		idle();
	}

	/** A screen asks for the kind; the device answers the scan; returns its GATT, or null if none was opened. */
	private BluetoothGatt connect(int code, String mac, byte[] record) {
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		// The interceptor runs when the service opens a GATT to this device. It adds the service
		// built above, so discovery on that link finds it.
		shadowOf(device).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(youdyService()));
		request(code);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, record);
		idle();
		// No GATT means the service turned this scan result down, and null tells the caller so.
		if (shadowOf(device).getBluetoothGatts().isEmpty()) {
			return null;
		}
		// Reports the link as connected. From there the service starts writing its commands, the
		// first being 0x02.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		return shadowOf(device).getBluetoothGatts().get(0);
	}

	private static void deviceSends(BluetoothGatt gatt, byte[] packet) {
		BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
		c.setValue(packet);
		// The callback receives the characteristic, not the bytes, so the value is set on it first
		// for the service to read the packet.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		idle();
	}

	private static byte[] packet(int type, int cmd, int... rest) {
		// Incoming frames are the lead byte 0xA6, the device type, the command, then the payload,
		// with each int cut to its low 8 bits. This helper adds no CRC.
		byte[] p = new byte[3 + rest.length];
		p[0] = (byte) 0xA6;
		p[1] = (byte) type;
		p[2] = (byte) cmd;
		for (int i = 0; i < rest.length; i++) {
			p[3 + i] = (byte) rest[i];
		}
		return p;
	}

	private static int[] be4(long v) {
		// Splits v into four bytes, most significant first; for example, 600 gives {0, 0, 2,
		// 0x58}.
		return new int[] { (int) (v >> 24) & 0xFF, (int) (v >> 16) & 0xFF, (int) (v >> 8) & 0xFF, (int) v & 0xFF };
	}

	/**
	 * Joins int arrays end to end, putting a record's fields and its 4-byte time together in the
	 * order the packet takes them.
	 */
	private static int[] cat(int[]... parts) {
		int n = 0;
		for (int[] p : parts) {
			n += p.length;
		}
		int[] out = new int[n];
		n = 0;
		for (int[] p : parts) {
			System.arraycopy(p, 0, out, n, p.length);
			n += p.length;
		}
		return out;
	}

	/** The 16-byte command with its payload from index 3, as framed with its CRC. */
	private static byte[] sent(int cmd, int... payload) {
		// Commands from the service are 16 bytes before the CRC, with byte 1 left zero, unlike
		// incoming packets, which carry the type there. Unused payload bytes stay zero.
		byte[] p = new byte[16];
		p[0] = (byte) 0xA6;
		p[2] = (byte) cmd;
		for (int i = 0; i < payload.length; i++) {
			p[3 + i] = (byte) payload[i];
		}
		// awaitWrite accepts only 18-byte writes, and the tests compare them with this result, so
		// the framed command is two bytes longer than the 16 built here.
		return Crc16Util.addCrc(p, 2);
	}

	private static byte[] awaitWrite(BluetoothGatt gatt, int cmd) throws InterruptedException {
		// The service writes on its own timing, so the test polls for up to 120 rounds of 50 ms,
		// about six seconds. Only an 18-byte write with the asked command in byte 2 counts.
		for (int i = 0; i < 120; i++) {
			byte[] w = shadowOf(gatt).getLatestWrittenBytes();
			if (w != null && w.length == 18 && w[2] == cmd) {
				return w;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no command " + cmd + " written");
	}

	/** Answers verification, time and request, which stops the service's timed commands. */
	private static void handshake(BluetoothGatt gatt, int type) throws InterruptedException {
		deviceSends(gatt, packet(type, 0x02));
		deviceSends(gatt, packet(type, 0x03));
		awaitWrite(gatt, 0x04);
		deviceSends(gatt, packet(type, 0x04));
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Walks the recorded broadcasts from the newest, so the latest one with the action is
		// returned, or null when there is none.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	@Test
	public void scaleRequestConnectsVerifiesSyncsTimeAndSavesEachWeight() throws Exception {
		bind("scales", "07", SCALE_MAC, EMAIL);
		BluetoothGatt gatt = connect(7, SCALE_MAC, record(0x07, "Scale"));
		// Connecting broadcasts the scale's connection and stores 1 under "scales" in the
		// preferences. The dropped-link test checks that this key is removed again.
		assertNotNull(lastBroadcast("selvarel.chaoke.connection.scales"));
		assertEquals(1, app.getSharedPreferences("chaoke", Context.MODE_PRIVATE).getInt("scales", 0));

		// The first command is verification, 0x02, with its fixed payload. The device's 0x02 reply
		// leads the service to send the time command.
		assertArrayEquals(sent(0x02, 0xC8, 0xFD, 0x19, 0, 0, 0x07), awaitWrite(gatt, 0x02));
		deviceSends(gatt, packet(0x07, 0x02));
		byte[] time = awaitWrite(gatt, 0x03);
		long phone = ConvertUTC.ConvertUTCSecs(new UtcTime());
		// Bytes 3 to 6 of the time command hold seconds, most significant first. The first byte is
		// widened to long so a value with its top bit set does not turn negative when shifted 24
		// places.
		long told = ((time[3] & 0xFFL) << 24) | ((time[4] & 0xFF) << 16) | ((time[5] & 0xFF) << 8) | (time[6] & 0xFF);
		// Five seconds of slack covers the gap between the service's write and this reading of the
		// phone clock.
		assertTrue(told + " vs " + phone, Math.abs(phone - told) <= 5);
		deviceSends(gatt, packet(0x07, 0x03));
		awaitWrite(gatt, 0x04);
		deviceSends(gatt, packet(0x07, 0x04));

		// stored record: 065.3 kg (BCD, unit byte 00)
		long stored = devSecs(2024, 3, 1, 7, 30);
		deviceSends(gatt, packet(0x07, 0x05, cat(new int[] { 0x06, 0x53, 0x00, 0, 0 }, be4(stored))));
		// Each stored record is acknowledged with the same command and its 4-byte time. That time
		// becomes the saved record's data id.
		assertArrayEquals(sent(0x05, be4(stored)), shadowOf(gatt).getLatestWrittenBytes());
		WeightBean w = new ScalesDataDB(app).getWeightDay("2024-03-01", EMAIL);
		assertEquals(65.3f, w.getWeight(), 0.001f);
		assertEquals("2024-03-01 07:30:00", w.getRecord_time());
		assertEquals(stored, w.getData_id());

		// live weight: 150.0 lb (unit byte 01) is kept as 68.0 kg and shown by the scale screen
		long live = devSecs(2024, 3, 2, 8, 0);
		deviceSends(gatt, packet(0x07, 0x06, cat(new int[] { 0x15, 0x00, 0x01, 0, 0 }, be4(live))));
		assertArrayEquals(sent(0x06, be4(live)), shadowOf(gatt).getLatestWrittenBytes());
		// Live readings are acknowledged with 0x06 and, besides being saved, are announced in a
		// data broadcast carrying the record time as "dataid".
		assertEquals(live, lastBroadcast("selvarel.chaoke.data.scales").getLongExtra("dataid", 0));
		assertEquals(68.0f, new ScalesDataDB(app).getWeightDay("2024-03-02", EMAIL).getWeight(), 0.001f);
	}

	@Test
	public void dumbbellAndRopeRecordsCarryCaloriesAndAScreensDisconnectDropsTheDevice() throws Exception {
		bind("dumbbell", "32", DUMBBELL_MAC, EMAIL);
		bind("ropeskip", "01", ROPE_MAC, EMAIL);
		BluetoothGatt dumbbell = connect(32, DUMBBELL_MAC, record(0x20, "Dumbbell"));
		handshake(dumbbell, 0x20);
		long id = devSecs(2024, 3, 1, 18, 0);
		// 40 lifts in 600 s; male, 70 kg, 30 years: (70*0.1988 + 30*0.2017 - 7.7794) * 600 / 251.04 = 29.1
		int[] fields = { 0, 40, 0, 7, 0, 5, 0x02, 0x58 };
		// The dumbbell packet puts the record time before the fields, the reverse of the scale
		// record. The saved day keeps the formula's 29.1 as 29.
		deviceSends(dumbbell, packet(0x20, 0x05, cat(be4(id), fields)));
		assertArrayEquals(sent(0x05, be4(id)), shadowOf(dumbbell).getLatestWrittenBytes());
		DumbbellDateBean day = new DumbbellDateDB(app).getDateAllByDay("2024-03-01", EMAIL);
		assertEquals(40, day.getSportcount());
		assertEquals(600, day.getSport_timelen());
		assertEquals(29, day.getCalorie());
		// A live packet 700 s later carries the same fields. Its broadcast reports the same 29
		// calories, 40 lifts and 600 s as extras.
		deviceSends(dumbbell, packet(0x20, 0x06, cat(be4(id + 700), fields)));
		Intent liveLift = lastBroadcast("selvarel.chaoke.data.dumbbell");
		assertEquals(29, liveLift.getIntExtra("realcalorie", 0));
		assertEquals(40, liveLift.getLongExtra("realcount", 0));
		assertEquals(600, liveLift.getLongExtra("realtime", 0));

		// A screen's disconnect broadcast names the device kind. The service closes that GATT and
		// drops the device from youdyBLEDevices.
		app.sendBroadcast(new Intent("selvarel.chaoke.dervicedisconect").putExtra("device", "dumbbell"));
		idle();
		assertTrue(shadowOf(dumbbell).isClosed());
		assertTrue(BluetoothLeManyService.youdyBLEDevices.isEmpty());

		// a rope that advertises "Jump Rope" is taken though its type byte is not 01
		BluetoothGatt rope = connect(1, ROPE_MAC, record(0x00, "Jump Rope"));
		handshake(rope, 0x01);
		long jump = devSecs(2024, 3, 1, 19, 0);
		// 300 jumps, 70 kg: 70 * 0.1 * 300 * 0.002343 * 10 = 49.2
		deviceSends(rope, packet(0x01, 0x06, cat(be4(jump), new int[] { 0x01, 0x2C, 0, 120 })));
		Intent liveRope = lastBroadcast("selvarel.chaoke.data.ropeskip");
		assertEquals(49, liveRope.getLongExtra("realcalorie", 0));
		assertEquals(300, liveRope.getLongExtra("realcount", 0));
		assertEquals(49, new RopeskipDB(app).getDateAllByDay("2024-03-01", EMAIL).getCalorie());
	}

	@Test
	public void bluetoothOffIsToldAndScanResultsOfOtherDevicesAreIgnored() {
		bind("scales", "07", SCALE_MAC, EMAIL);
		shadowOf(adapter).setEnabled(false);
		request(7);
		// The Bluetooth-off toast is checked as literal text here, and no scan is started.
		assertEquals("您未开启蓝牙！", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		shadowOf(adapter).setEnabled(true);

		bind("dumbbell", "32", DUMBBELL_MAC, "bob@mail.example");
		// None of these scan results opens a GATT: an unbound MAC, the bound scale advertising the
		// dumbbell type, a record too short, and a dumbbell bound for another email.
		assertNull("another MAC", connect(7, "C8:FD:19:00:00:99", record(0x07, "Scale")));
		assertNull("the bound MAC with another kind", connect(7, SCALE_MAC, record(0x20, "Dumbbell")));
		assertNull("a record too short", connect(7, SCALE_MAC, new byte[] { 2, 1, 6, 3, (byte) 0xFF, 7, 0 }));
		assertNull("another user's device", connect(32, DUMBBELL_MAC, record(0x20, "Dumbbell")));
		assertTrue(BluetoothLeManyService.youdyBLEDevices.isEmpty());

	}

	@Test
	public void droppedLinkIsBroadcastAndShortPacketsAreNotSaved() throws Exception {
		bind("scales", "07", SCALE_MAC, EMAIL);
		BluetoothGatt gatt = connect(7, SCALE_MAC, record(0x07, "Scale"));
		handshake(gatt, 0x07);
		byte[] before = shadowOf(gatt).getLatestWrittenBytes();
		// This record has eight payload bytes, one fewer than a full scale record's nine. The
		// service neither acknowledges it, so the latest write stays the earlier one, nor saves a
		// weight.
		deviceSends(gatt, packet(0x07, 0x05, 0x06, 0x53, 0x00, 0, 0, 0, 0, 1));
		assertArrayEquals(before, shadowOf(gatt).getLatestWrittenBytes());
		assertTrue(new ScalesDataDB(app).findDaylastData(7, EMAIL).isEmpty());

		// A dropped link broadcasts the scale's disconnect, removes the "scales" preference,
		// empties youdyBLEDevices and closes the GATT.
		shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertNotNull(lastBroadcast("selvarel.chaoke.disconnect.scales"));
		assertFalse(app.getSharedPreferences("chaoke", Context.MODE_PRIVATE).contains("scales"));
		assertTrue(BluetoothLeManyService.youdyBLEDevices.isEmpty());
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void aServiceDestroyedAndCreatedAgainStarts() {
		// Passes when two create-and-destroy cycles in a row throw nothing, so whatever one
		// instance leaves behind does not stop the next from starting.
		Robolectric.buildService(BluetoothLeManyService.class).create().destroy();
		Robolectric.buildService(BluetoothLeManyService.class).create().destroy();
	}

	@Test
	public void afterTheClientUnbindsARequestScansAndConnectsAnew() throws Exception {
		bind("scales", "07", SCALE_MAC, EMAIL);
		BluetoothGatt first = connect(7, SCALE_MAC, record(0x07, "Scale"));
		// Unbinding closes the open GATT. After binding again, a new request must scan and open a
		// second GATT to the same device instead of reusing the closed one.
		service.onUnbind(new Intent());
		assertTrue(shadowOf(first).isClosed());
		service.onBind(new Intent());
		request(7);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(first.getDevice(), -60, record(0x07, "Scale"));
		idle();
		List<BluetoothGatt> gatts = shadowOf(first.getDevice()).getBluetoothGatts();
		assertEquals(2, gatts.size());
		BluetoothGatt again = gatts.get(1);
		// The connection is reported through the second GATT's own callback, and the service then
		// starts verification again on that link.
		shadowOf(again).getGattCallback().onConnectionStateChange(again, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertArrayEquals(sent(0x02, 0xC8, 0xFD, 0x19, 0, 0, 0x07), awaitWrite(again, 0x02));
	}
}
