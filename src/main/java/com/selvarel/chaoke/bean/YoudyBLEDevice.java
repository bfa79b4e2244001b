/*
 * Drives one BLE device over a single GATT connection. It holds the connection and its write and
 * notify characteristics, builds 16-byte command frames from static templates, and sends each one
 * through writeCharacteristic. Three java.util.Timer loops resend the connection check, the
 * phone's current time and a data sync request at fixed rates. synchronizationDataAnswer and
 * liveDataAnswer send one-off replies carrying a received data id. The gatt, the write
 * characteristic and, for the connection check, the address must be set before any send or timer
 * starts; destroy stops all three timers and closes the connection.
 */
package com.selvarel.chaoke.bean;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.selvarel.chaoke.utils.ByteDataConvert;
import com.selvarel.chaoke.utils.ConvertUTC;
import com.selvarel.chaoke.utils.Crc16Util;
import com.selvarel.chaoke.utils.SampleGattAttributes;
import com.selvarel.chaoke.utils.UtcTime;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
public class YoudyBLEDevice {

	/**
	 * 友多蓝牙设备，一些通用码的定义
	 */
	public static final String YOUDY_SERVICE = "00000a60-0000-1000-8000-00805f9b34fb";
	/**
	 * UUID strings for the notify and write characteristics; this class only stores the
	 * characteristic objects handed to its setters and does not look these up itself.
	 */
	public static final String UUID_READ_NOTIFICATION = "00000a67-0000-1000-8000-00805f9b34fb";
	public static final String UUID_WRITE = "00000a66-0000-1000-8000-00805f9b34fb";

	// 连接通信控制码

	public static byte[] CONNECTION_VERIFY = new byte[16]; // 连接校验
	public static byte[] SYNCHRONIZATION_TIME = new byte[16]; // 时间同步
	public static byte[] SYNCHRONIZATION_REQUEST = new byte[16]; // 数据同步请求
	public static byte[] SYNCHRONIZATION_DATA_ANSWER = new byte[16]; // 同步数据应答
	public static byte[] LIVE_DATA_ANSWER = new byte[16]; // 实时运动数据应答

	static {
		// Every template is 16 bytes. Byte 0 is the same 0xA6 in all five, byte 2 picks the
		// command (0x02 to 0x06), and byte 1 stays zero. Bytes from index 3 on are filled per
		// send, on a clone.
		CONNECTION_VERIFY[0] = (byte) 0xA6;
		CONNECTION_VERIFY[2] = (byte) 0x02;
		SYNCHRONIZATION_TIME[0] = (byte) 0xA6;
		SYNCHRONIZATION_TIME[2] = (byte) 0x03;
		SYNCHRONIZATION_REQUEST[0] = (byte) 0xA6;
		SYNCHRONIZATION_REQUEST[2] = (byte) 0x04;
		SYNCHRONIZATION_DATA_ANSWER[0] = (byte) 0xA6;
		SYNCHRONIZATION_DATA_ANSWER[2] = (byte) 0x05;
		LIVE_DATA_ANSWER[0] = (byte) 0xA6;
		LIVE_DATA_ANSWER[2] = (byte) 0x06;

	}

	/**
	 * Each timer is paired with the task last scheduled on it; the timers are what get cancelled,
	 * and the task fields are only assigned.
	 */
	private TimerTask connverifytask;
	private TimerTask synchronizationTimeTimertask;
	private TimerTask synchronizationDataTimertask;
	private Timer connverifytimer;
	private Timer synchronizationTimeTimer;
	private Timer synchronizationDataTimer;

	private static final String TAG = YoudyBLEDevice.class.getSimpleName();

	private String address; // 设备MAC地址
	private String deviceType;
	private String partners;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeGattCharacteristic;
	private BluetoothGattCharacteristic read_notificationGattCharacteristic;
	public long lasedataTime = 0;
	private String device_name;
	private String device_id;
	private String company_id;

	public String getCompany_id() {
		return company_id;
	}

	public void setCompany_id(String company_id) {
		this.company_id = company_id;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getDevice_name() {
		return device_name;
	}

	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}

	/**
	 * 启动或停止连接验证，1秒后开始，每3秒发送一次
	 * 
	 * @param enabled
	 */
	public void bleConnectionVerify(boolean enabled) {

		// Disabling only cancels the timer; the field keeps the cancelled Timer, and enabling
		// again builds a new one.
		if (!enabled) {
			if (connverifytimer != null)
				connverifytimer.cancel();
			return;
		}

		connverifytask = new TimerTask() {
			@Override
			public void run() {
				/**
				 * 发送连接验证包
				 */
				byte[] datab = CONNECTION_VERIFY.clone();
				// The address is read when the task runs, not when it is scheduled, so setAddress
				// takes effect on the next tick. The MAC bytes are copied from index 3, so more
				// than 13 bytes would make arraycopy throw.
				byte[] macbyte = ByteDataConvert.getMacBytes(address);
				System.arraycopy(macbyte, 0, datab, 3, macbyte.length);
				System.out.println("---------BleConnectionVerify----启动一次连接验证------"
						+ datab.length);
				writeCharacteristic(datab);
			}
		};

		// A cancelled Timer cannot schedule again, so a new one is made. Cancelling the previous
		// one first keeps repeated enable calls from leaving two loops sending.
		if (connverifytimer != null)
			connverifytimer.cancel();
		connverifytimer = new Timer();
		// The first frame goes out at 1 s, then every 3 s after that (1 s, 4 s, 7 s and so on), on
		// the timer's own thread.
		connverifytimer.schedule(connverifytask, 1000, 3000); // 1s之后执行，每3s执行一次

	}

	public void destroy() {
		// Timers are cancelled before the gatt is closed; a task already running may still finish,
		// but none is scheduled afterwards.
		if (connverifytimer != null)
			connverifytimer.cancel();
		if (synchronizationTimeTimer != null)
			synchronizationTimeTimer.cancel();
		if (synchronizationDataTimer != null)
			synchronizationDataTimer.cancel();
		if (gatt != null)
			gatt.close();
	}

	/**
	 * 启动或停止手机到设备的时间校准同步，2秒后开始，每5秒一次
	 * 
	 * @param enabled
	 */
	public void synchronizationTime(boolean enabled) {

		if (!enabled) {
			if (synchronizationTimeTimer != null)
				synchronizationTimeTimer.cancel();
			return;
		}
		if (synchronizationTimeTimer != null)
			synchronizationTimeTimer.cancel();
		synchronizationTimeTimer = new Timer();

		synchronizationTimeTimertask = new TimerTask() {
			@Override
			public void run() {
				/**
				 * 发送设备时间校准包
				 */
				byte[] datatime = SYNCHRONIZATION_TIME.clone();
				// The current time from ConvertUTC.ConvertUTCSecs is passed to LongToBin with
				// offset 3 and length 4. It is taken fresh on each tick, so every frame carries
				// its own sending time.
				ByteDataConvert.LongToBin(
						ConvertUTC.ConvertUTCSecs(new UtcTime()), datatime, 3,
						4);
				System.out
						.println("---------synchronizationTime-----任务启动一次时间同步----"
								+ datatime.length);
				writeCharacteristic(datatime);
			}

		};

		// The first time frame goes out at 2 s, then every 5 s after that: 2 s, 7 s, 12 s and so
		// on.
		synchronizationTimeTimer.schedule(synchronizationTimeTimertask, 2000,
				5000); // 2s之后执行，每5s执行一次。
	}

	/**
	 * 启动或停止手机到设备的记录同步问询，立即开始，每5分钟一次
	 * 
	 * @param enabled
	 */
	public void synchronizationRequestTask(boolean enabled) {
		if (!enabled) {
			if (synchronizationDataTimer != null)
				synchronizationDataTimer.cancel();
			return;
		}
		synchronizationDataTimertask = new TimerTask() {
			@Override
			public void run() {
				/**
				 * 发送数据同步问询包
				 */
				byte[] datab = SYNCHRONIZATION_REQUEST.clone();
				// Carries the same current-time field as the time sync frame, but with command
				// byte 0x04 from SYNCHRONIZATION_REQUEST.
				ByteDataConvert.LongToBin(
						ConvertUTC.ConvertUTCSecs(new UtcTime()), datab, 3,
						4);
				System.out
						.println("---------synchronizationData-----任务启动一次数据同步请求----"
								+ datab.length);
				writeCharacteristic(datab);
			}
		};
		if (synchronizationDataTimer != null)
			synchronizationDataTimer.cancel();
		synchronizationDataTimer = new Timer();
		// A delay of 0 sends the first request at once on the timer thread, then every 5 * 60 *
		// 1000 = 300000 ms.
		synchronizationDataTimer.schedule(synchronizationDataTimertask, 0,
				5 * 60 * 1000); // 立即执行，5分钟执行一次

	}

	/**
	 * 收到设备的数据包后，确认应答同步
	 * 
	 * @param dataid
	 *            数据ID
	 */
	public void synchronizationDataAnswer(long dataid) {

		// Cloning leaves the shared static template untouched, so concurrent replies and timer
		// ticks each fill their own array.
		byte[] datab = SYNCHRONIZATION_DATA_ANSWER.clone();
		// The id received from the device is echoed back at offset 3, length 4, as the
		// acknowledgement.
		ByteDataConvert.LongToBin(dataid, datab, 3, 4);
		writeCharacteristic(datab);

	}

	/**
	 * 收到实时运动数据包后应答
	 * 
	 * @param dataid
	 *            数据ID
	 */
	public void liveDataAnswer(long dataid) {

		byte[] datab = LIVE_DATA_ANSWER.clone();
		// Same layout as synchronizationDataAnswer; only byte 2 differs, 0x06 instead of 0x05.
		ByteDataConvert.LongToBin(dataid, datab, 3, 4);
		writeCharacteristic(datab);

	}

	/**
	 * Synchronized on this object, so the three timer threads and other callers cannot interleave
	 * setValue and the GATT write on the one shared characteristic.
	 */
	public synchronized void writeCharacteristic(byte[] value) {
		// The 16-byte frame is passed to Crc16Util.addCrc with argument 2, and the returned array,
		// not the input, is what gets logged and sent.
		byte[] data = Crc16Util.addCrc(value, 2);
		StringBuilder sb = new StringBuilder(data.length);
		for (byte byteChar : data) {
			// %02X prints each byte as two hex digits, so the template byte (byte) 0xA6 logs as
			// A6.
			sb.append(String.format("%02X", byteChar));
		}
		Log.i(TAG, "下发数据  sb.toString: " + sb.toString());
		// setGatt and setWriteGattCharacteristic must have been called; with either one null, this
		// line or the next throws.
		writeGattCharacteristic.setValue(data);
		gatt.writeCharacteristic(writeGattCharacteristic);
	}

	public void setCharacteristicNotification(boolean enable) {

		// Only gatt is checked here; read_notificationGattCharacteristic must already be set.
		if (gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		// The local call only routes notifications to this app's callback; the device starts or
		// stops sending them once its client configuration descriptor is written below.
		gatt.setCharacteristicNotification(read_notificationGattCharacteristic,
				enable);

		// Looks up the client characteristic configuration descriptor by the UUID string held in
		// SampleGattAttributes.
		BluetoothGattDescriptor descriptor = read_notificationGattCharacteristic
				.getDescriptor(UUID
						.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		// Without the descriptor, only the local routing above takes effect.
		if (descriptor != null) {
			System.out.println("write descriptor");
			descriptor
					.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
							: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getPartners() {
		return partners;
	}

	public void setPartners(String partners) {
		this.partners = partners;
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	/**
	 * The gatt set here is the one that frames are written to, that notifications are enabled on,
	 * and that destroy closes.
	 */
	public void setGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	public BluetoothGattCharacteristic getWriteGattCharacteristic() {
		return writeGattCharacteristic;
	}

	public void setWriteGattCharacteristic(
			BluetoothGattCharacteristic writeGattCharacteristic) {
		this.writeGattCharacteristic = writeGattCharacteristic;
	}

	public BluetoothGattCharacteristic getRead_notificationGattCharacteristic() {
		return read_notificationGattCharacteristic;
	}

	public void setRead_notificationGattCharacteristic(
			BluetoothGattCharacteristic read_notificationGattCharacteristic) {
		this.read_notificationGattCharacteristic = read_notificationGattCharacteristic;
	}

}
