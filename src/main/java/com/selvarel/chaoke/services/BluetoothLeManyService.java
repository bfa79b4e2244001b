/*
 * Runs a bound Android service that finds a user's bound fitness devices over Bluetooth LE,
 * connects to them and stores what they send. A request broadcast sets derviceid and starts a
 * scan. The scan callback keeps only the advertiser whose MAC and type byte match a binding row
 * for the current email, stores a YoudyBLEDevice in the shared youdyBLEDevices map and posts
 * connect. Each connection gets its own MyBGCallback, which discovers services, enables
 * notifications and runs a verify, time sync and task request handshake, then parses dumbbell,
 * rope skip and scale records into their databases and rebroadcasts live ones. A timer drops
 * devices that have been silent for two minutes, and unbinding closes every GATT.
 */
package com.selvarel.chaoke.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.selvarel.chaoke.bean.BindingDevice;
import com.selvarel.chaoke.bean.DumbbellDateBean;
import com.selvarel.chaoke.bean.RopeskipDateBean;
import com.selvarel.chaoke.bean.YoudyBLEDevice;
import com.selvarel.chaoke.db.BindingDeviceDao;
import com.selvarel.chaoke.db.DumbbellDateDB;
import com.selvarel.chaoke.db.RopeskipDB;
import com.selvarel.chaoke.db.ScalesDataDB;
import com.selvarel.chaoke.utils.ByteDataConvert;
import com.selvarel.chaoke.utils.ConvertUTC;
import com.selvarel.chaoke.utils.FileUtil;
import com.selvarel.chaoke.utils.SampleGattAttributes;
import com.selvarel.chaoke.utils.ScannerServiceParser;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one GATT connection per device address in the static youdyBLEDevices map. The GATT
 * callbacks, the scan callback, the timers and the receiver all read and write that map from their
 * own threads.
 */
@SuppressLint("NewApi")
public class BluetoothLeManyService extends Service {

    private static final String TAG = BluetoothLeManyService.class
            .getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    FileUtil fileutil;
    /**
     * Message codes for mHandler. Each code selects the toast text that handleMessage shows, so
     * initBle and other callers only send the code.
     */
    public static final int FLAG_MSG_BLUETOOTH_OFF = 0;
    public static final int FLAG_MSG_BLUETOOTH_NOBLE = 1;
    public static final int FLAG_MSG_BLUETOOTH_NOBLUETOOTH = 2;
    public static final int FLAG_MSG_SCAN = 3;
    public static final UUID UUID_0A60 = UUID
            .fromString("00000A60-0000-1000-8000-00805f9b34fb");// 基础服务
    public static final UUID UUID_0A66 = UUID
            .fromString("00000A66-0000-1000-8000-00805f9b34fb");// 特征
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID
            .fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
    /**
     * Built with the no-argument constructor in a field initializer, so it binds to the looper of
     * the thread creating the service, which is the main thread. Posted work such as connect and
     * the 10-second scan stop runs there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Toast toast = null;
            switch (msg.what) {
                case FLAG_MSG_BLUETOOTH_OFF:
                    toast = Toast.makeText(BluetoothLeManyService.this, "您未开启蓝牙！",
                            Toast.LENGTH_SHORT);
                    break;
                case FLAG_MSG_BLUETOOTH_NOBLE:
                    toast = Toast.makeText(BluetoothLeManyService.this,
                            "您 的设备不支持低功耗蓝牙！", Toast.LENGTH_SHORT);
                    break;
                case FLAG_MSG_BLUETOOTH_NOBLUETOOTH:
                    toast = Toast.makeText(BluetoothLeManyService.this,
                            "您 的设备不支持蓝牙！", Toast.LENGTH_SHORT);
                    break;
                case FLAG_MSG_SCAN:
                    toast = Toast.makeText(BluetoothLeManyService.this,
                            "正在连接设备……", Toast.LENGTH_SHORT);
                    break;
            }
            // Halving the toast's default offsets moves it closer to the centred position set by
            // the gravity flags.
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER,
                    toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }

        ;
    };


    /**
     * Returned from onBind. Callers cast it to LocalBinder and call getService to reach this
     * instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * One callback per connection, tied to the YoudyBLEDevice it was built with. Every GATT event
     * on that connection reads or updates that one object.
     */
    class MyBGCallback extends BluetoothGattCallback {

        private boolean connVerify = false;
        private Handler mHandler = null;
        private Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                String intentAction = "selvarel.chaoke.disconnect."
                        + youdyBLEDevice.getDevice_name();
                Log.i(TAG, "我是intentAction的值");
                if (intentAction != null) {
                    final Intent intent = new Intent(intentAction);
                    sendBroadcast(intent);
                }
                mHandler.postDelayed(this, 3000);
            }
        };
        /**
         * Grows with the hex text of every notification received on this connection, each followed
         * by "--".
         */
        public String receivedHex = "";
        YoudyBLEDevice youdyBLEDevice;

        /**
         * The device must not be null, because the constructor stamps lasedataTime. The idle timer
         * compares against that stamp, so a new connection is not dropped before it has had a
         * chance to send data.
         */
        public MyBGCallback(YoudyBLEDevice youdyBLEDevice) {
            super();
            this.youdyBLEDevice = youdyBLEDevice;
            System.out.println("null " + this.youdyBLEDevice);
            this.youdyBLEDevice.lasedataTime = new Date().getTime();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String intentAction = null;
            // Connection state is mirrored in the "chaoke" preferences under the device name: the
            // value is 1 while connected and the key is removed on disconnect, so any reader of
            // those preferences can check it.
            SharedPreferences.Editor edit = share.edit();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");

                Log.e(TAG, "Attempting to start service discovery:");
                // Discovery has to finish before onServicesDiscovered can look up the
                // characteristics. The connection broadcast below goes out before discovery
                // completes.
                gatt.discoverServices();
                intentAction = "selvarel.chaoke.connection."
                        + youdyBLEDevice.getDevice_name();
                edit.putInt(youdyBLEDevice.getDevice_name(), 1);
                edit.commit();
                Log.i(TAG,
                        "我是设备连接成功的代码....."
                                + "selvarel.chaoke.connection."
                                + youdyBLEDevice.getDevice_name());
            } else {
                // Only the fully disconnected state is handled here. Connecting and disconnecting
                // states leave intentAction null, so nothing is sent.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // On disconnect the device is torn down and removed from the map. A new scan
                    // only starts while the map is empty, so this removal lets a later request
                    // scan again.
                    edit.remove(youdyBLEDevice.getDevice_name());
                    edit.commit();
                    youdyBLEDevice.destroy();
                    youdyBLEDevices.remove(gatt.getDevice().getAddress());
                    intentAction = "selvarel.chaoke.disconnect."
                            + youdyBLEDevice.getDevice_name();
                    Log.i(TAG, "Disconnected from GATT server.连接断开--"
                            + intentAction);
                    Log.i(TAG, "我来发重连的广播。。。。");
                }
            }
            if (intentAction != null) {
                final Intent intent = new Intent(intentAction);
                sendBroadcast(intent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // onServicesDiscovered收到GATT服务器的通知,返回的状态,和返回的服务。
            Log.i(TAG,
                    gatt.getDevice().getAddress() + "---------" + status
                            + "--------" + gatt.getServices().size());

            // The address comes from the GATT, so the map key used below matches the one the
            // disconnect path removes.
            youdyBLEDevice.setAddress(gatt.getDevice().getAddress());
            BluetoothGattService bluetoothGattService = gatt
                    .getService(UUID.fromString(YoudyBLEDevice.YOUDY_SERVICE));
            // Only a device that exposes the expected service is kept. It gets both
            // characteristics and its GATT and is stored again under its address before the
            // handshake starts.
            if (bluetoothGattService != null) {
                BluetoothGattCharacteristic read_notification = bluetoothGattService
                        .getCharacteristic(UUID
                                .fromString(YoudyBLEDevice.UUID_READ_NOTIFICATION));
                youdyBLEDevice
                        .setRead_notificationGattCharacteristic(read_notification);
                BluetoothGattCharacteristic writeGattCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID
                                .fromString(YoudyBLEDevice.UUID_WRITE));
                youdyBLEDevice.setWriteGattCharacteristic(writeGattCharacteristic);
                youdyBLEDevice.setGatt(gatt);
                youdyBLEDevices.put(youdyBLEDevice.getAddress(), youdyBLEDevice);
                // Notifications are enabled before the verify command because its reply reaches
                // broadcastUpdate only through onCharacteristicChanged.
                youdyBLEDevice.setCharacteristicNotification(true);
                youdyBLEDevice.bleConnectionVerify(true);
            } else {
                // Without the service, the GATT is closed and the entry dropped without any
                // broadcast, so listeners still see only the earlier connection action.
                gatt.close();
                youdyBLEDevices.remove(gatt.getDevice().getAddress());
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            Log.i(TAG, "onCharacteristicRead" + status + "--");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Every notification passes through broadcastUpdate, which also refreshes lasedataTime
            // for the idle check.
            broadcastUpdate(characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i(TAG, "onReadRemoteRssi" + status + "--" + rssi);
        }

        /**
         * Parses one notification. Byte 1 is the device type (0x20 dumbbell, 0x01 rope skip, 0x07
         * scales, matching the derviceid values 32, 1 and 7) and byte 2 is the command. The
         * activity time is stamped before the length check, so even packets under three bytes keep
         * the device alive.
         */
        private void broadcastUpdate(
                BluetoothGattCharacteristic characteristic) {
            youdyBLEDevice.lasedataTime = new Date().getTime();
            // 硬件回复数据包数据解析
            final byte[] data = characteristic.getValue();
            if (data == null || data.length < 3) {
                return;
            }
            int key1 = characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.i(TAG, "我是接受的指令。。。" + key1 + "  " + data);
            // %02X prints every byte, negative ones included, as two hex digits. The text is used
            // only for logging and receivedHex.
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X", byteChar));
            }
            receivedHex = receivedHex + stringBuilder.toString() + "--";
            String logstr = stringBuilder.toString();

            // Commands 0x02, 0x03 and 0x04 are handshake replies and are checked before the type
            // switch. Each reply calls its own step with false and the next step with true, so
            // verify leads to time sync, which leads to the task request, which ends the chain.
            if (data[2] == 0x02) {
                // 验证设备连接
                youdyBLEDevice.bleConnectionVerify(false);
                youdyBLEDevice.synchronizationTime(true);
                connVerify = true;
            } else if (data[2] == 0x03) {
                // 同步硬件时间回应
                youdyBLEDevice.synchronizationTime(false);
                youdyBLEDevice.synchronizationRequestTask(true);
                Log.i(TAG, "时间同步已经成功。。");
            } else if (data[2] == 0x04) {
                youdyBLEDevice.synchronizationRequestTask(false);
            } else {
                // The remaining packets are records. In each case below, command 0x05 marks a
                // synced stored record and 0x06 a live one, and the record is saved in both cases
                // before the command is checked.
                Log.i(TAG, "我来判断data[1]" + data[1]);
                switch (data[1]) {
                    case 0x20:
                        // Dumbbell layout: bytes 3-6 are the data id, which is also converted as a
                        // UTC time to give the start time. Bytes 7-8 are the count, 9-10 aerobic,
                        // 11-12 anaerobic and 13-14 the duration. Packets shorter than 15 bytes
                        // are skipped.
                        if (data.length < 15) {
                            break;
                        }
                        long dataid = ByteDataConvert.BinToLong(data, 3, 4);
                        long sportcount = ByteDataConvert.BinToLong(data, 7, 2);
                        long aerobic = ByteDataConvert.BinToLong(data, 9, 2);
                        long anaerobic = ByteDataConvert.BinToLong(data, 11, 2);
                        long timelen = ByteDataConvert.BinToLong(data, 13, 2);
                        Log.i(TAG, "我是timelen1的值" + timelen + "  哑铃的次数"
                                + sportcount);
                        // This aerobic plus anaerobic sum only appears in the log. The stored and
                        // broadcast calorie comes from the formula below.
                        long calorie = anaerobic + aerobic;
                        // A record with a zero count is not saved, acknowledged or broadcast.
                        if (sportcount != 0) {

                            int dumbbellcalorie = 0;
                            DumbbellDateDB dddb = new DumbbellDateDB(
                                    BluetoothLeManyService.this);
                            DumbbellDateBean ddbean = new DumbbellDateBean();
                            ddbean.setData_id(dataid);
                            ddbean.setStart_time(ConvertUTC.ConvertUTCTime(
                                    dataid).getStrDateyyyyMMddHms());
                            ddbean.setSportcount(sportcount);
                            ddbean.setSport_timelen(timelen);
                            ddbean.setMac_address(youdyBLEDevice.getAddress());
                            ddbean.setDevice_id(youdyBLEDevice.getDevice_id());
                            ddbean.setCompany_code(youdyBLEDevice
                                    .getCompany_id());
                            ddbean.setAerobic(aerobic);
                            ddbean.setAnaerobic(anaerobic);
                            ddbean.setUserid(share.getString("email", ""));
                            // gender is compared as the string "true". With weight 60, age 25 and
                            // a duration of 600, the first branch gives (11.928 + 5.0425 - 7.7794)
                            // * 600 / 251.04 ≈ 21.97, cast to 21. The other branch gives (7.578 +
                            // 1.85 + 8.6658) * 600 / 251.04 ≈ 43.25, cast to 43.
                            if ("true".equals(gender)) {
                                dumbbellcalorie = (int) ((weight * 0.1988
                                        + age * 0.2017 - 7.7794)
                                        * timelen / 251.04);
                            } else {
                                dumbbellcalorie = (int) ((weight * 0.1263
                                        + age * 0.074 + 8.6658)
                                        * timelen / 251.04);
                            }
                            ddbean.setCalorie(dumbbellcalorie);
                            dddb.save(ddbean);
                            // Synced records are acknowledged by data id. Live dumbbell records
                            // get no answer here and only go out to listeners through the
                            // broadcast.
                            if (data[2] == 0x05) {
                                youdyBLEDevice.synchronizationDataAnswer(dataid);
                            } else if (data[2] == 0x06) {
                                final Intent intent = new Intent(
                                        "selvarel.chaoke.data.dumbbell");
                                intent.putExtra("dataid", dataid);
                                intent.putExtra("realtime", timelen);
                                intent.putExtra("realcount", sportcount);
                                intent.putExtra("realcalorie", dumbbellcalorie);
                                sendBroadcast(intent);
                                Log.i(TAG, "我是已经处理过的数据" + dumbbellcalorie + "　"
                                        + calorie + "  " + gender + "  "
                                        + timelen);
                            }
                        }
                        break;
                    case 0x1:
                        // Rope skip layout: bytes 3-6 are the data id, 7-8 the count and 9-10 the
                        // duration. Unlike the dumbbell case, a zero count is still saved.
                        if (data.length < 11) {
                            break;
                        }
                        long liveropeskipdataid = ByteDataConvert.BinToLong(
                                data, 3, 4);
                        long ropeskipcount = ByteDataConvert.BinToLong(data, 7,
                                2);
                        long ropeskiptimelen = ByteDataConvert.BinToLong(data,
                                9, 2);
                        RopeskipDB rkdb = new RopeskipDB(
                                BluetoothLeManyService.this);
                        RopeskipDateBean rdbean = new RopeskipDateBean();
                        rdbean.setData_id(liveropeskipdataid);
                        rdbean.setStart_time(ConvertUTC.ConvertUTCTime(
                                liveropeskipdataid).getStrDateyyyyMMddHms());
                        rdbean.setSportcount(ropeskipcount);
                        rdbean.setSport_timelen(ropeskiptimelen);
                        rdbean.setMac_address(youdyBLEDevice.getAddress());
                        rdbean.setDevice_id(youdyBLEDevice.getDevice_id());
                        rdbean.setCompany_code(youdyBLEDevice.getCompany_id());
                        rdbean.setUserid(share.getString("email", ""));
                        // The calorie depends only on the count and the stored weight; see
                        // ropeskipCalorie.
                        long lqropeskipcalorie = ropeskipCalorie(ropeskipcount);
                        rdbean.setCalorie(lqropeskipcalorie);
                        rkdb.save(rdbean);
                        if (data[2] == 0x05) {
                            youdyBLEDevice
                                    .synchronizationDataAnswer(liveropeskipdataid);
                        } else if (data[2] == 0x06) {
                            final Intent intent = new Intent(
                                    "selvarel.chaoke.data.ropeskip");
                            intent.putExtra("dataid", liveropeskipdataid);
                            intent.putExtra("realtime", ropeskiptimelen);
                            Log.i(TAG, "我是timelen的值" + ropeskiptimelen);
                            intent.putExtra("realcount", ropeskipcount);
                            intent.putExtra("realcalorie", lqropeskipcalorie);
                            sendBroadcast(intent);
                            Log.i(TAG, "我是跳绳的数据   时间" + ropeskiptimelen + "运动次数"
                                    + ropeskipcount + "卡路里" + lqropeskipcalorie);
                        }
                        break;

                    case 0x07:
                        // Scale layout: bytes 3-4 hold the weight digits, byte 5 a unit flag and
                        // bytes 8-11 the data id. Bytes 6 and 7 are not read.
                        if (data.length < 12) {
                            break;
                        }
                        long scalesdataid = ByteDataConvert.BinToLong(data, 8,
                                4);
                        // Each weight byte is printed as two hex digits and the four-character
                        // string is then parsed as decimal, so each byte carries two decimal
                        // digits. For example, 0x06 and 0x25 give "0625", which is read as 625.
                        String StrBYHigh = String.format("%02X", data[3]);
                        String StrBYLow = String.format("%02X", data[4]);
                        String tmpPointNum = String.format("%02X", data[5]);
                        float weight = 0;
                        String weightstr = StrBYHigh + StrBYLow;
                        // A 0 as the low hex digit of byte 5 means tenths of a kilogram, so 625
                        // becomes 62.5. Otherwise the value is scaled by 0.45359236 and truncated
                        // before dividing: 625 * 0.45359236 = 283.5, cast to 283, stored as 28.3.
                        if ('0' == tmpPointNum.toCharArray()[1]) {
                            weight = Integer.parseInt(weightstr) / 10.0f;
                        } else {
                            weight = (int) (Integer.parseInt(weightstr) * 0.45359236f) / 10.0f;
                        }
                        ScalesDataDB sddb = new ScalesDataDB(
                                BluetoothLeManyService.this);
                        sddb.insert(scalesdataid, ConvertUTC.ConvertUTCTime(
                                scalesdataid).getStrDateyyyyMMddHms(), weight,
                                youdyBLEDevice.getDevice_id(),
                                youdyBLEDevice.getCompany_id(),
                                youdyBLEDevice.getAddress(),
                                share.getString("email", ""));
                        // Unlike the other types, a live scale reading is also answered, through
                        // liveDataAnswer. Its broadcast carries only the data id, not the weight.
                        if (data[2] == 0x05) {
                            youdyBLEDevice.synchronizationDataAnswer(scalesdataid);
                            sddb.close();
                        } else if (data[2] == 0x06) {
                            youdyBLEDevice.liveDataAnswer(scalesdataid);
                            final Intent intent = new Intent(
                                    "selvarel.chaoke.data.scales");
                            intent.putExtra("dataid", scalesdataid);
                            sendBroadcast(intent);
                        }
                        break;

                }
            }
        }

    }

    public class LocalBinder extends Binder {
        public BluetoothLeManyService getService() {
            return BluetoothLeManyService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // Preferences are opened first because the receiver, the GATT callbacks and the profile
        // values below all read share.
        share = super.getSharedPreferences("chaoke", Context.MODE_PRIVATE);
        registerBoradcastReceiver();
        // Only the idle check is started here. Scanning starts from startConnect or the request
        // broadcast.
        disconnBleTimerTask(true);
        // These profile values feed the dumbbell formula. They are read once, so later preference
        // changes apply only after the service is recreated; ropeskipCalorie, by contrast, rereads
        // the weight on each call.
        weight = Float.parseFloat(share.getString("user_weight", "60"));
        age = share.getInt("age", 25);
        gender = share.getString("gender", "true");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled Timer cannot be scheduled again, and both timers are final, so neither task
        // can be re-enabled on this instance afterwards.
        disconnBleTimerTask(false);
        scanBleTimerTask(false);
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "onStart");
    }

    public void startConnect() {
        // Scans only while no device is held; see scanLeDevice.
        scanLeDevice(true);
    }

    /**
     * Reloads mapBindingDevice from BindingDeviceDao on every call and returns it.
     */
    public Map<String, BindingDevice> getBingdingDervice() {
        BindingDeviceDao bddao = new BindingDeviceDao(this);
        mapBindingDevice = bddao.findBindingDeviceAddress();
        return mapBindingDevice;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding tears down every connection, not only the caller's, because all of them are
        // held in one map.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns true only when the manager and adapter exist, Bluetooth is on and LE is supported.
     * The first two failures are only logged, while the last two also queue a toast through
     * mHandler. The manager is cached, but the adapter is fetched on every call.
     */
    public boolean initBle() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (mBluetoothAdapter.isEnabled() == false) {
            mHandler.sendEmptyMessage(FLAG_MSG_BLUETOOTH_OFF);
            return false;
        }

        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            mHandler.sendEmptyMessage(FLAG_MSG_BLUETOOTH_NOBLE);
            return false;
        }

        return true;
    }

    // 关闭BLE服务时需要执行的
    public void close() {
        // Destroys each device, closes its GATT if onServicesDiscovered attached one, and removes
        // the entry. The ConcurrentHashMap iterator allows removal while callbacks on other
        // threads also touch the map.
        for (Iterator iterator = youdyBLEDevices.values().iterator(); iterator
                .hasNext(); ) {
            YoudyBLEDevice yd = (YoudyBLEDevice) iterator.next();
            yd.destroy();
            BluetoothGatt gatt = yd.getGatt();
            if (gatt != null) {
                gatt.close();
            }
            iterator.remove();
        }
    }

    // 扫描BLE设备定时操作
    public void scanBleTimerTask(boolean enable) {
        // Cancelling ends the timer for good, so this must not be called with true after it has
        // been called with false.
        if (!enable) {
            scantimer.cancel();
        } else {
            scantask = new TimerTask() {

                @Override
                public void run() {
                    // 蓝牙打开？
                    if ((initBle() || mBluetoothAdapter.isDiscovering())) {
                        if (youdyBLEDevices.size() <= 0) {
                            // 获取绑定的设备
                            getBingdingDervice();
                            // 扫描15秒后停止
                            mBluetoothAdapter.startLeScan(mLeScanCallback);
                            try {
                                Thread.currentThread();
                                Thread.sleep(15 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                    }
                }
            };
            scantimer.schedule(scantask, 0, 30000);
        }
    }

    private TimerTask scantask;
    private final Timer scantimer = new Timer();
    private final Timer disconnBleTimer = new Timer();

    // 断开连接BLE定时器操作
    public void disconnBleTimerTask(boolean enable) {
        if (!enable) {
            disconnBleTimer.cancel();
        } else {
            // The first check runs five minutes after enabling, then every five minutes after
            // that.
            disconnBleTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // 当前时间 毫秒
                    long datelong = new Date().getTime();
                    for (Iterator<Map.Entry<String, YoudyBLEDevice>> iterator = youdyBLEDevices
                            .entrySet().iterator(); iterator.hasNext(); ) {
                        YoudyBLEDevice youdyBLEDevice = iterator.next().getValue();
                        // A device silent for more than 120 seconds is destroyed, removed and
                        // announced with the same disconnect action the GATT callback uses. For
                        // example, last data at t and a check at t + 150 s give 150000 > 120000,
                        // so it is dropped. Because of the period, a silent device can stay listed
                        // for up to about seven minutes.
                        if ((datelong - youdyBLEDevice.lasedataTime) > 120 * 1000) {
                            youdyBLEDevice.destroy();
                            iterator.remove();
                            final Intent intent = new Intent(
                                    "selvarel.chaoke.disconnect."
                                            + youdyBLEDevice.getDevice_name());
                            sendBroadcast(intent);
                            Log.i(TAG,
                                    " 断开" + youdyBLEDevice.getDevice_name());
                        }
                        Log.i(TAG,
                                "检查是否断开：" + new Date(youdyBLEDevice.lasedataTime)
                                        + "--" + datelong);
                    }
                }

            }, 5 * 60 * 1000, 5 * 60 * 1000);
        }
    }

    private static final int REQUEST_ENABLE_BT = 1;

    /*******************************************************************
     * 扫描代码
     ******************************************************************/
    // 是否已扫描到目标设备
    private boolean joinresults = false;
    Map<String, BindingDevice> mapBindingDevice;
    /**
     * Device type asked for by the last request broadcast, reset to 0 on a user disconnect.
     * onLeScan uses it both as the binding code and as the value expected in advertising byte 10.
     */
    private int derviceid = 0;
    /**
     * Static and concurrent: keyed by MAC address, shared by every instance, and written from the
     * GATT callback, scan, timer and receiver threads.
     */
    public static Map<String, YoudyBLEDevice> youdyBLEDevices = new ConcurrentHashMap<String, YoudyBLEDevice>();

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // A scan starts only while no device is held, so connections are set up one at a time
            // from here. The stop is posted for 10 seconds later, and onLeScan stops the scan
            // sooner once it finds a match.
            if (initBle() || mBluetoothAdapter.isDiscovering()) {
                if (youdyBLEDevices.size() <= 0) {
                    joinresults = false;
                    // 10秒后停止扫描
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                    }, 10000);
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }

        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            Log.i(TAG, "打描到的蓝牙名地址：" + device.getName() + "--"
                    + device.getAddress() + device.getAddress() + rssi);
            // Records under 18 bytes are dropped because bytes 10 to 17 are read below.
            if (scanRecord == null || scanRecord.length < 18) {
                return;
            }
            final StringBuilder stringBuilder = new StringBuilder(
                    scanRecord.length);
            for (byte byteChar : scanRecord) {
                stringBuilder.append(String.format("%02X", byteChar));
            }

            Log.i(TAG, "广播信息： " + stringBuilder.toString());

            BindingDeviceDao bddao = new BindingDeviceDao(BluetoothLeManyService.this);
            // The binding row is looked up by the requested type and the stored email. An
            // advertiser passes only if its MAC equals that row's address.
            final BindingDevice bd = bddao.getBindingDeviceByCode(derviceid
                    + "", share.getString("email", ""));
            if (bd == null) {
                return;
            }

            if (!bd.getMacAddress().equals(device.getAddress())) {
                return;
            }

            // The type byte at offset 10 must equal derviceid. The one exception is a rope skip
            // request (1), which also accepts a device whose decoded name is "jump rope" in any
            // letter case.
            if (derviceid != scanRecord[10]) {
                if ((derviceid != 1 || !ScannerServiceParser
                        .decodeDeviceName(scanRecord).toLowerCase()
                        .equals("jump rope"))) {
                    return;
                }
            }

            joinresults = true;
            // 设备找到了停止扫描
            scanLeDevice(false);

            YoudyBLEDevice youdyBLEDevice = youdyBLEDevices.get(device
                    .getAddress());
            // A new entry takes its type, company id and six-byte device id from advertising bytes
            // 10, 11 and 12 to 17. An existing entry keeps these values and only has its name
            // reset.
            if (youdyBLEDevice == null) {
                youdyBLEDevice = new YoudyBLEDevice();
                youdyBLEDevice.setDeviceType(String.format("%02X",
                        scanRecord[10]));
                youdyBLEDevice.setAddress(device.getAddress());
                youdyBLEDevice.setCompany_id(String.format("%02X",
                        scanRecord[11]));
                youdyBLEDevice.setDevice_id(ByteDataConvert.getStrBytes(
                        scanRecord, 12, 6));

            }
            // The name set here builds the connection and disconnect actions and the preference
            // key. 32 is 0x20, the dumbbell type byte, and unknown types fall back to "scales".
            switch (derviceid) {
                case 7:
                    youdyBLEDevice.setDevice_name("scales");
                    break;
                case 32:
                    youdyBLEDevice.setDevice_name("dumbbell");
                    break;
                case 1:
                    youdyBLEDevice.setDevice_name("ropeskip");
                break;
                default:
                    youdyBLEDevice.setDevice_name("scales");
                break;
            }

            // The entry is stored before connect runs, because connect passes the map's entry to
            // MyBGCallback, whose constructor dereferences it.
            youdyBLEDevices.put(device.getAddress(), youdyBLEDevice);
            // connect is posted to mHandler instead of being called directly from the scan
            // callback.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    connect(device);
                    Log.i(TAG, "我在连接......");
                }
            });
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The "derivceid" extra, defaulting to 0, selects the device type to scan for.
            if ("selvarel.chaoke.connection.USERREQUEST".equals(action)) {
                derviceid = intent.getIntExtra("derivceid", 0);
                scanLeDevice(true);
                Log.i(TAG, "用户请求连接扫描蓝牙");
                // 用户设备断开连接
            } else if ("selvarel.chaoke.dervicedisconect".equals(action)) {
                String device = intent.getStringExtra("device");
                BindingDeviceDao bddao = new BindingDeviceDao(
                        BluetoothLeManyService.this);
                final BindingDevice bddevice = bddao.getBindingDeviceByName(
                        device, share.getString("email", ""));
                YoudyBLEDevice youdyBLEDevice = null;
                if (bddevice != null) {
                    youdyBLEDevice = youdyBLEDevices.get(bddevice
                            .getMacAddress());
                }
                if (youdyBLEDevice != null) {
                    youdyBLEDevice.destroy();
                    youdyBLEDevices.remove(bddevice.getMacAddress());
                }
                derviceid = 0;

            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("selvarel.chaoke.connection.USERREQUEST");
        myIntentFilter.addAction("selvarel.chaoke.dervicedisconect");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    // 连接到GATT服务器，已有gatt时直接重连
    public void connect(final BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return;
        }
        Log.i(TAG, "--------" + youdyBLEDevices.size());
        YoudyBLEDevice youdyBLEDevice = youdyBLEDevices.get(device.getAddress());
        // A device that already has a GATT reconnects through it and keeps its existing callback.
        // Otherwise a new GATT is opened without autoConnect, with a new MyBGCallback bound to the
        // map entry.
        if (youdyBLEDevice != null && youdyBLEDevice.getGatt() != null) {
            youdyBLEDevice.getGatt().connect();
        } else {
            device.connectGatt(this, false, new MyBGCallback(youdyBLEDevice));
        }
    }

    /**
     * Defaults used until onCreate loads the profile. The "gender" preference default "true"
     * replaces this field's "false" there.
     */
    private float weight = 60;
    private int age = 25;
    private String gender = "false";
    private SharedPreferences share = null;

    // 计算卡路里
    public int ropeskipCalorie(long sportcount) {
        // Rereads the weight on every call. The factors reduce to weight * count * 0.002343, so a
        // weight of 60 and 100 jumps give 14.058, cast to 14.
        float weight = Float.parseFloat(share.getString("user_weight", "60"));
        return (int) (weight * 0.1 * sportcount * 0.002343 * 10);
    }
}
