/*
 * Runs the app's single screen and its Bluetooth start-up, keeping all shared state in Config's
 * static fields. onCreate stores the adapter, starts BleThread, binds BluetoothLeService, points
 * the five Config handler fields at one main-thread handler and queues a scan. The scan lasts five
 * seconds and collects chargers into Config.nc2600s. If it finds any, it sends BLE_SYNC with
 * Config.flagItem and starts a once-a-second redraw. Each message may replace the status line, and
 * then the text is rebuilt from Config.
 */
package com.dorbero.nc2600;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

/**
 * The app's start and its one screen: it finds the chargers, hands them to BleThread and shows
 * what BleThread reports.
 */
@SuppressLint("NewApi")
public class CoverActivity extends Activity {
	private static final String TAG = "CoverActivity";
	/**
	 * Indexed by each charger's connectionState in show(), so that state must be 0, 1 or 2 or
	 * show() throws.
	 */
	private static final String[] STATES = {"disconnected", "connecting", "connected"};
	public static int screenWidth = 0;
	private TextView screen;
	private String result = "";

	/**
	 * Bound to the main looper, so show() updates the TextView on the UI thread whichever thread
	 * sent the message.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Config.BLE_SCAN_START:
				Config.mBluetoothAdapter.startLeScan(mLeScanCallback);
				// The stop is queued 5000 ms after the start, so each scan lasts five seconds.
				sendEmptyMessageDelayed(Config.BLE_SCAN_STOP, 5000);
				break;
			case Config.BLE_SCAN_STOP:
				Config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
				// With no charger found, no further scan is queued and the redraw loop is not
				// started.
				if(Config.nc2600s.size()!=0){
					Config.sendMsg(this, Config.BLE_SYNC, Config.flagItem, null);
					post(redraw);
				}
				break;
			case Config.LISTENER_SUCCESS:
				result = "notifications on";
				break;
			case Config.GET_SYSTEM_SET_FINISH:
				// %.0f prints the voltage without decimals, so 500.0 shows as 500.
				result = String.format("system settings: v %d, voltage %.0f, cut-off %d, temp %d, trickle %d",
						Config.system_v, Config.system_voltage, Config.system_cutv, Config.system_temp, Config.system_trickle);
				break;
			case Config.SET_SYSTEM_SET_FINISH:
				result = "system settings written";
				break;
			case Config.RESET_SESTEM_FINISH:
				result = "system settings restored";
				break;
			case Config.SET_BATTERY_SET_FINISH:
				result = "program set";
				break;
			case Config.GET_VOLTAGE_CURVE_FINISH:
				// arg1 is the zero-based slot, shown from 1: arg1 2 reads slot 3.
				result = "voltage curve of slot " + (msg.arg1 + 1) + " read";
				break;
			case Config.START_UPDATE_2:
				result = "updating " + msg.arg1 + "%";
				break;
			case Config.UPDATE_FINISH:
				result = "update finished, result " + msg.arg1;
				break;
			case Config.START_UPDATE_FAILURE:
				result = "update failed";
				break;
			default:
				break;
			}
			show();
		}
	};

	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			show();
			// Reposts itself every second, so Config values changed by other threads appear
			// without a message; only onDestroy removes it.
			handler.postDelayed(this, 1000);
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String name = device.getName();
			// Only devices whose name equals one of the two Config names, case included, are kept.
			if(!Config.BLUETOOTHNAME1.equals(name) && !Config.BLUETOOTHNAME2.equals(name)){
				return;
			}
			// A scan reports the same device many times; matching on address keeps one entry per
			// charger, in the order first seen.
			for (Config.nc2600 item : Config.nc2600s) {
				if(item.address.equals(device.getAddress())){
					return;
				}
			}
			Config.nc2600 item = new Config.nc2600();
			item.name = name;
			item.address = device.getAddress();
			Config.nc2600s.add(item);
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Config.mBluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!Config.mBluetoothService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Config.mBluetoothService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screen = new TextView(this);
		setContentView(screen);
		// Stored before the scan message is queued, since that message calls startLeScan on it.
		Config.mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		Config.bleThread = new BleThread(this);
		Config.bleThread.start();
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		// All five handler fields share this handler, so every result message, whatever screen it
		// names, lands in handleMessage here.
		Config.coverHandler = handler;
		Config.mainHandler = handler;
		Config.systemSetHandler = handler;
		Config.batterySetHandler = handler;
		Config.detailHandler = handler;
		// Queued, not run inline: the scan starts once onCreate has returned and the main looper
		// takes the message.
		handler.sendEmptyMessage(Config.BLE_SCAN_START);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(redraw);
		Config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	private void show() {
		StringBuilder text = new StringBuilder();
		for (Config.nc2600 item : Config.nc2600s) {
			text.append(item.name).append(' ').append(item.address).append(' ').append(STATES[item.connectionState]);
			text.append(item.isNewVer ? ", new firmware\n" : "\n");
		}
		for (int i = 0; i < 4; i++) {
			// The temperature is shown in Celsius and then as CelsiusToFahrenheit's string, e.g.
			// 28 gives 28C 82F.
			text.append(String.format("slot %d: mode %d, %d mV, %d mA, %d mAh, time %d, %dC %s\n", i + 1,
					Config.batteryMode[i], Config.batteryVoltage[i], Config.batteryCurrent[i], Config.batterymAh[i],
					Config.batteryWorktime[i], Config.batteryTemp[i], Config.CelsiusToFahrenheit(Config.batteryTemp[i])));
		}
		screen.setText(text.append(result));
	}
}
