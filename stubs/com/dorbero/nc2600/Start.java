package com.dorbero.nc2600;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host's part under Robolectric (the phone and its Bluetooth radio, with the
 * charger and the firmware server of stubs/ in reach) and launches the app from its manifest.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Charger first = charger("HitecCharger", "00:1A:7D:DA:71:01");
		Charger second = charger("hitec", "00:1A:7D:DA:71:02");
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:03");
		shadowOf(other).setName("Thermometer");
		byte[] image = new byte[30720];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		FirmwareServer server = new FirmwareServer("1.50", image);
		Config.VER_URL = server.url();
		Activity activity = launch();
		scan(first.device, second.device, other);
		for (int i = 0; i < 5; i++) {
			run(5);
			System.out.println("---- screen ----\n" + screen(activity));
		}
		Config.bleThread.upgradeThread.join();
		run(1);
		System.out.println("---- screen ----\n" + screen(activity));
		System.out.println("update.bin: " + new File(activity.getFilesDir(), "update.bin").length() + " bytes");
		server.stop();
	}

	/** A charger in range whose four slots hold batteries at different values. */
	static Charger charger(String name, String address) {
		Charger charger = new Charger(name, address);
		for (int i = 0; i < 4; i++) {
			charger.exist[i] = 1;
			charger.mode[i] = i;
			charger.doing[i] = 1 + i % 2;
			charger.capacity[i] = 800 + 200 * i;
			charger.voltage[i] = 1250 + 25 * i;
			charger.current[i] = 500 + 100 * i;
			charger.worktime[i] = 10 + i;
			charger.temp[i] = 25 + i;
			charger.interval[i] = 1;
		}
		return charger;
	}

	/** Grants the Bluetooth permissions, builds BluetoothLeService for bindService and launches the manifest's launcher. */
	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		while (Config.bleThread.getHandler() == null) {
			Thread.sleep(1);
		}
		return activity;
	}

	/** Six seconds in which the radio shows the devices to each LE scan once a second. */
	static void scan(BluetoothDevice... inRange) {
		for (int i = 0; i < 6; i++) {
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(Config.mBluetoothAdapter).getLeScanCallbacks())) {
				for (BluetoothDevice device : inRange) {
					callback.onLeScan(device, -60, new byte[0]);
				}
			}
			run(1);
		}
	}

	/** Moves the app's clock in steps of 100 ms, letting BleThread and the screen catch up after each. */
	static void run(int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			shadowOf(Config.bleThread.getHandler().getLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String screen(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return ((TextView) content.getChildAt(0)).getText().toString();
	}
}
