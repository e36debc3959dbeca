/*
 * Runs the whole app under Robolectric against simulated chargers and a local firmware server. It
 * then checks the frames each charger received, the Config fields and the screen text. setUp
 * resets the Config statics the tests read, serves a 30720-byte image as version 1.50, creates one
 * charger and launches the activity; tearDown ends BleThread's looper and the server. Time moves
 * only through Start.run. Frames are 20 bytes: 0x0f, a command code, arguments, and at 19 the low
 * byte of the sum of the first 19.
 */
package com.dorbero.nc2600;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's jobs, run from CoverActivity with the stand-in charger and firmware server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private Charger charger;
	private FirmwareServer server;
	private Activity activity;
	/**
	 * 30720 bytes is 1920 update packets of 16 bytes, the size of the charger's image buffer.
	 */
	private final byte[] image = new byte[30720];

	@Before
	public void setUp() throws Exception {
		// Config fields are static and outlive a test in one JVM, so each one the tests check is
		// reset here.
		Config.nc2600s.clear();
		Config.flagItem = 0;
		Config.batteryVoltage = new int[4];
		Config.voltageArray = new float[4][120];
		Config.needgetVoltage = new boolean[4];
		Config.getTime = new int[] {1, 1, 1, 1};
		for (int i = 0; i < image.length; i++) {
			// Byte i is the low 8 bits of 13 times i, e.g. i 20 gives 260, stored as 4, so the
			// image's bytes vary.
			image[i] = (byte) (i * 13);
		}
		server = new FirmwareServer("1.50", image);
		// Set before launch so the update check that follows connecting asks this server.
		Config.VER_URL = server.url();
		// Firmware 143 by default, older than the server's 1.50, so connecting finds an update.
		charger = Start.charger("HitecCharger", "00:1A:7D:DA:71:01");
		activity = Start.launch();
		// Removes a download left by an earlier test, so file checks see only this test's file.
		new File(activity.getFilesDir(), "update.bin").delete();
	}

	@After
	public void tearDown() {
		// Ends BleThread; the next launch waits for a handler from a fresh thread.
		Config.bleThread.getHandler().getLooper().quit();
		server.stop();
	}

	/** Scans, connects to the charger and waits for its update check. */
	private void connect() throws Exception {
		// Six seconds covers the five-second scan, so it has stopped and BLE_SYNC has gone out.
		Start.scan(charger.device);
		awaitUpdateCheck();
	}

	/** Lets synState connect to the chosen charger and read its machine code, then waits for the update check. */
	private void awaitUpdateCheck() throws Exception {
		Start.run(10);
		// The update check and download run on upgradeThread, a real thread outside the simulated
		// clock, so it is joined.
		Config.bleThread.upgradeThread.join();
	}

	private void send(int what, int arg1) {
		// sendMsg gets no handler here; one simulated second lets BleThread write, the charger
		// answer and the main handler redraw.
		Config.sendMsg(null, what, arg1, null);
		Start.run(1);
	}

	private byte[] last(int code) {
		synchronized (charger.received) {
			// Walks backwards under the list's lock, so the newest frame with that code wins; null
			// when the charger got none.
			for (int i = charger.received.size() - 1; i >= 0; i--) {
				if (charger.received.get(i)[1] == (byte) code) {
					return charger.received.get(i);
				}
			}
		}
		return null;
	}

	private static byte[] frame(int... bytes) {
		byte[] frame = new byte[20];
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = (byte) bytes[i];
		}
		// Unset bytes stay 0 and byte 19 is the wrapping sum of bytes 0 to 18: frame(0x0f, 0x58)
		// ends in 0x67.
		for (int i = 0; i < 19; i++) {
			frame[19] += frame[i];
		}
		return frame;
	}

	@Test
	public void startsFromTheManifestsLauncher() {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.dorbero.nc2600");
		assertEquals(CoverActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(CoverActivity.screenWidth > 0);
		assertTrue(Config.bleThread.isAlive());
		assertTrue(Config.mBluetoothAdapter != null && Config.mBluetoothService != null);
		assertSame(Config.coverHandler, Config.mainHandler);
		assertSame(Config.mainHandler, Config.systemSetHandler);
		assertSame(Config.mainHandler, Config.batterySetHandler);
		assertSame(Config.mainHandler, Config.detailHandler);
	}

	@Test
	public void scanListsEachChargerOnceAndIgnoresOtherNames() {
		// Lower-case hitec is accepted next to HitecCharger and Thermometer is dropped; each
		// device is offered in all six scan rounds yet listed once.
		Charger second = Start.charger("hitec", "00:1A:7D:DA:71:02");
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:03");
		shadowOf(other).setName("Thermometer");
		Start.scan(charger.device, other, second.device);
		assertEquals(2, Config.nc2600s.size());
		assertEquals("HitecCharger", Config.nc2600s.get(0).name);
		assertEquals("00:1A:7D:DA:71:02", Config.nc2600s.get(1).address);
		assertTrue(shadowOf(Config.mBluetoothAdapter).getLeScanCallbacks().isEmpty());
		// flagItem 0 picks the first listed charger, the one that gets connected.
		assertEquals(Config.CONNECTED, Config.nc2600s.get(0).connectionState);
	}

	@Test
	public void connectsListensAndReconnectsAfterALinkLoss() throws Exception {
		connect();
		assertTrue(Config.nc2600s.get(0).mGattWrite != null);
		assertTrue(Start.screen(activity).endsWith("notifications on"));
		charger.dropLink();
		int before = charger.received.size();
		Start.run(15);
		assertEquals(Config.CONNECTED, Config.nc2600s.get(0).connectionState);
		assertTrue(charger.received.size() > before + 3);
	}

	@Test
	public void machineCodeFindsNewFirmwareAndDownloadsIt() throws Exception {
		connect();
		assertTrue(Config.nc2600s.get(0).isNewVer);
		assertArrayEquals(image, Files.readAllBytes(new File(activity.getFilesDir(), "update.bin").toPath()));
	}

	@Test
	public void downloadsFirmwareSentWithoutALength() throws Exception {
		// The image comes without Content-Length, so the download has to read until the stream
		// ends.
		server.chunked = true;
		connect();
		assertArrayEquals(image, Files.readAllBytes(new File(activity.getFilesDir(), "update.bin").toPath()));
	}

	@Test
	public void updateCheckDownloadsNothingWhenTheChargerIsNotOlder() throws Exception {
		// Firmware 151 is not older than 1.50, so no update is flagged and nothing is saved.
		charger.firmware = 151;
		connect();
		assertFalse(Config.nc2600s.get(0).isNewVer);
		assertFalse(new File(activity.getFilesDir(), "update.bin").exists());
	}

	@Test
	public void aSecondChargerOnceChosenGetsItsOwnFramesAndKeepsItsOwnLink() throws Exception {
		Charger second = Start.charger("hitec", "00:1A:7D:DA:71:02");
		Start.scan(charger.device, second.device);
		awaitUpdateCheck();
		// Picks the second charger; the second wait lets it connect and answer the machine-code
		// query, code 0x57.
		Config.flagItem = 1;
		awaitUpdateCheck();
		assertTrue(Config.nc2600s.get(1).isGetMachineCode && Config.nc2600s.get(1).isNewVer);
		assertTrue(second.received.stream().anyMatch(f -> f[1] == 0x57));
		send(Config.START_UPDATE_1, 0);
		assertArrayEquals(image, second.image);
		send(Config.RESET, 0);
		assertTrue(second.received.stream().anyMatch(f -> f[1] == (byte) 0xa3));
		// Four seconds after the first charger's link drops it reads DISCONNECTED, while the
		// chosen second one stays connected.
		charger.dropLink();
		Start.run(4);
		assertEquals(Config.DISCONNECTED, Config.nc2600s.get(0).connectionState);
		assertEquals(Config.CONNECTED, Config.nc2600s.get(1).connectionState);
	}

	@Test
	public void showsTheFourSlotsLiveStatus() throws Exception {
		connect();
		for (int i = 0; i < 4; i++) {
			assertEquals(charger.voltage[i], Config.batteryVoltage[i]);
			assertEquals(charger.current[i], Config.batteryCurrent[i]);
			assertEquals(charger.capacity[i], Config.batterymAh[i]);
			assertEquals(charger.worktime[i], Config.batteryWorktime[i]);
			assertEquals(charger.mode[i], Config.batteryMode[i]);
			assertEquals(charger.temp[i], Config.batteryTemp[i]);
		}
		// Slot 4 from Start.charger: mode 3, 1250 + 3 x 25 = 1325 mV, 500 + 300 = 800 mA, 800 +
		// 600 = 1400 mAh, time 13, 28 C as 82F.
		assertTrue(Start.screen(activity).contains("slot 4: mode 3, 1325 mV, 800 mA, 1400 mAh, time 13, 28C 82F"));
	}

	@Test
	public void statusForAChannelOutsideTheFourChangesNothing() throws Exception {
		connect();
		// Status for channel 4, outside 0 to 3: no slot changes and BleThread keeps running.
		charger.send(frame(0x0f, 0x55, 4, 1, 1, 0, 9, 0x22, 0x22, 1, 1));
		Start.run(1);
		for (int i = 0; i < 4; i++) {
			assertEquals(charger.voltage[i], Config.batteryVoltage[i]);
		}
		assertTrue(Config.bleThread.isAlive());
	}

	@Test
	public void readsSystemSettingsInConfigsUnits() throws Exception {
		connect();
		send(Config.GET_SYSTEM_SET, 0);
		// The charger's default wire bytes {4, 5, 145, 60, 30} arrive scaled: voltage 5 x 100 =
		// 500, cut-off 145 x 10 = 1450.
		assertEquals(4, Config.system_v);
		assertEquals(500, Config.system_voltage, 0);
		assertEquals(1450, Config.system_cutv);
		assertEquals(60, Config.system_temp);
		assertEquals(30, Config.system_trickle);
		assertTrue(Start.screen(activity).endsWith("system settings: v 4, voltage 500, cut-off 1450, temp 60, trickle 30"));
	}

	@Test
	public void writesBackTheSystemSettingsItRead() throws Exception {
		connect();
		charger.settings = new byte[] {7, 9, (byte) 150, 65, 40};
		send(Config.GET_SYSTEM_SET, 0);
		// The charger goes back to defaults, so the write below can restore 7, 9, 150, 65, 40 only
		// from the values the app read.
		charger.settings = Charger.DEFAULTS.clone();
		send(Config.SET_SYSTEM_SET, 0);
		assertArrayEquals(frame(0x0f, 0x0a, 7, 9, 150, 65, 40), last(0x0a));
		assertArrayEquals(new byte[] {7, 9, (byte) 150, 65, 40}, charger.settings);
		assertTrue(Start.screen(activity).endsWith("system settings written"));
	}

	@Test
	public void restoresTheSystemSettings() throws Exception {
		connect();
		charger.settings = new byte[] {7, 9, (byte) 150, 65, 40};
		send(Config.RESET_SESTEM, 0);
		// A restore is a bare 0x58 frame; the charger answers by going back to DEFAULTS.
		assertArrayEquals(frame(0x0f, 0x58), last(0x58));
		assertArrayEquals(Charger.DEFAULTS, charger.settings);
		assertTrue(Start.screen(activity).endsWith("system settings restored"));
	}

	@Test
	public void setsEachModesProgramForOneSlotOrAll() throws Exception {
		connect();
		Config.charge_current = 1800;
		Config.refresh_charge = 1200;
		Config.refresh_discharge = 500;
		Config.breakin_capacity = 2500;
		Config.discharge_current = 700;
		Config.cycle_charge = 1600;
		Config.cycle_discharge = 900;
		Config.cycletimes = 5;
		// Byte 2 is the slot (4 for all), byte 3 the mode, then values high byte first at places
		// that differ per mode: 1800 goes out as 7, 8 since 7 x 256 + 8 = 1800.
		int[][] expected = {
			{0x0f, 0x11, 0, 0, 0, 0, 1800 >> 8, 1800 & 0xff},
			{0x0f, 0x11, 1, 1, 0, 0, 1200 >> 8, 1200 & 0xff, 500 >> 8, 500 & 0xff},
			{0x0f, 0x11, 2, 2, 2500 >> 8, 2500 & 0xff},
			{0x0f, 0x11, 3, 3, 0, 0, 0, 0, 700 >> 8, 700 & 0xff},
			{0x0f, 0x11, 4, 4, 0, 0, 1600 >> 8, 1600 & 0xff, 900 >> 8, 900 & 0xff, 5},
		};
		for (int mode = 0; mode < 5; mode++) {
			Config.modeid = mode;
			// Mode 4 would name slot 0, but setToAll puts 4 in the slot byte.
			Config.nowBattery = mode % 4;
			Config.setToAll = mode == 4;
			send(Config.SET_BATTERY_SET, 0);
			assertArrayEquals(frame(expected[mode]), last(0x11));
		}
		Config.setToAll = false;
		// Slot 4 wrote the program to every slot, so slot 1 holds that last frame.
		assertArrayEquals(last(0x11), charger.program[0]);
		assertTrue(Start.screen(activity).endsWith("program set"));
	}

	@Test
	public void readsAVoltageCurveFromThirteenNotifications() throws Exception {
		charger.doing[2] = 0;
		connect();
		charger.interval[2] = 30;
		float[] samples = new float[120];
		// The 120 samples come as a 260-byte answer in 13 notifications of 20 bytes: two code
		// bytes, the slot, a two-byte interval and 240 sample bytes.
		for (int i = 0; i < 120; i++) {
			charger.curve[2][i] = 1100 + 3 * i;
			samples[i] = 1100 + 3 * i;
		}
		send(Config.GET_VOLTAGE_CURVE, 2);
		assertArrayEquals(samples, Config.voltageArray[2], 0);
		// The interval of 30 is kept as 30 x 1000 = 30000.
		assertEquals(30000, Config.getTime[2]);
		assertTrue(Start.screen(activity).endsWith("voltage curve of slot 3 read"));
	}

	@Test
	public void samplesAfterACurveAreThatSlotsOwnVoltage() throws Exception {
		connect();
		charger.interval[2] = 2;
		for (int i = 0; i < 120; i++) {
			charger.curve[2][i] = 1100 + i;
		}
		send(Config.GET_VOLTAGE_CURVE, 2);
		Start.run(16);
		// Only every second sample is kept, so index 59 holds curve sample 118, that is 1218.
		assertEquals(1100 + 118, Config.voltageArray[2][59], 0);
		// From index 60 on, later samples are slot 3's live voltage, 1250 + 2 x 25 = 1300, or
		// still 0.
		assertEquals(charger.voltage[2], Config.voltageArray[2][60], 0);
		for (int i = 60; i < 120; i++) {
			assertTrue(Config.voltageArray[2][i] == 0 || Config.voltageArray[2][i] == charger.voltage[2]);
		}
	}

	@Test
	public void updatesTheFirmware() throws Exception {
		connect();
		send(Config.START_UPDATE_1, 0);
		// Each 16-byte packet the app sent landed in the charger's image at 16 times its number.
		assertArrayEquals(image, charger.image);
		assertTrue(Start.screen(activity).endsWith("update finished, result 1"));
	}

	@Test
	public void updateDoesNotStartWhenTheChecksumDiffers() throws Exception {
		// A stated checksum one above the image's byte sum stops the update before its 0xa1 start
		// frame.
		server.checksum++;
		connect();
		send(Config.START_UPDATE_1, 0);
		assertNull(last(0xa1));
	}

	@Test
	public void updateFailsWhenRefusedOrAWrongPacketIsAcked() throws Exception {
		connect();
		// The charger answers 0xa1 with 0 in byte 2, so no packet follows.
		charger.refuseUpdate = true;
		send(Config.START_UPDATE_1, 0);
		assertTrue(Start.screen(activity).endsWith("update failed"));
		assertNull(last(0xa2));
		charger.refuseUpdate = false;
		// The ack for packet 5 names packet 6, so packets 0 to 5 go out, six 0xa2 frames, and the
		// update stops.
		charger.wrongAckAt = 5;
		send(Config.START_UPDATE_1, 0);
		assertTrue(Start.screen(activity).endsWith("update failed"));
		assertEquals(6, charger.received.stream().filter(f -> f[1] == (byte) 0xa2).count());
	}

	@Test
	public void resetsTheCharger() throws Exception {
		connect();
		send(Config.RESET, 1);
		// Byte 2 carries arg1; the check byte is 0x0f + 0xa3 + 1 = 0xb3.
		assertArrayEquals(new byte[] {0x0f, (byte) 0xa3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xb3}, last(0xa3));
	}

	@Test
	public void serviceReadsWritesDisconnectsAndClosesOnUnbind() throws Exception {
		connect();
		BluetoothLeService service = Config.mBluetoothService;
		assertEquals(Charger.SERVICE, service.getSupportedGattServices(0).get(0).getUuid());
		BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		service.getSupportedGattServices(0).get(0).addCharacteristic(read);
		read.setValue(new byte[] {42});
		service.readCharacteristic(0, read);
		assertArrayEquals(new byte[] {42}, shadowOf(charger.gatt).getLatestReadBytes());
		Config.nc2600s.get(0).mGattWrite.setValue(frame(0x0f, 0x58));
		service.writeCharacteristic(0, Config.nc2600s.get(0).mGattWrite);
		assertArrayEquals(frame(0x0f, 0x58), last(0x58));
		service.disconnect(0);
		assertFalse(shadowOf(charger.gatt).isConnected());
		// Unbinding closes the GATT and clears the charger's reference to it.
		service.onUnbind(new Intent());
		assertTrue(shadowOf(charger.gatt).isClosed());
		assertNull(Config.nc2600s.get(0).mBluetoothGatt);
	}
}
