/*
 * Acts as a charger for the app under Robolectric. It names one simulated device, and on each GATT
 * connection it adds service FFE0 with characteristic FFE1, places itself between the GATT and the
 * app's callback and reports the link up. Each frame the app writes while connected is logged in
 * received and answered from the public fields. The curve answer comes as 13 parts. Other answers
 * are one 20-byte notification ending in a byte sum, and an unknown code gets none.
 */
package com.dorbero.nc2600;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the charger, a four-slot Bluetooth LE device that can't be had here. It shows up
 * in Robolectric's radio under a name and an address, offers service FFE0 with characteristic
 * FFE1 on each new GATT connection and answers each frame that the app writes with notifications
 * through the app's own BluetoothGattCallback, computed from its own state.
 */
public class Charger extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
	static final UUID CHARACTERISTIC = UUID.fromString("0000FFE1-0000-1000-8000-00805f9b34fb");
	/** System settings as sent on the wire: v, voltage / 100, cut-off / 10, temperature, trickle. */
	static final byte[] DEFAULTS = {4, 5, (byte) 145, 60, 30};

	public final BluetoothDevice device;
	public final int[] mode = new int[4], exist = new int[4], doing = new int[4], capacity = new int[4], voltage = new int[4],
			current = new int[4], worktime = new int[4], temp = new int[4], cycles = new int[4], singlecell = new int[4];
	/** The program written last for each slot: the 0x11 frame. */
	public final byte[][] program = new byte[4][];
	public final int[] interval = new int[4];
	public final int[][] curve = new int[4][120];
	public byte[] settings = DEFAULTS.clone();
	public int firmware = 143;
	public boolean refuseUpdate;
	public int wrongAckAt = -1;
	public final byte[] image = new byte[1920 * 16];
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	public BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean connected;
	private int updateChecksum;
	private long updateSum;

	public Charger(String name, String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this);
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		this.gatt = gatt;
		app = shadow.getGattCallback();
		shadow.setGattCallback(this);
		shadow.notifyConnection(device.getAddress());
	}

	/** The link is lost from the charger's side. */
	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		connected = newState == BluetoothProfile.STATE_CONNECTED;
		app.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		app.onServicesDiscovered(gatt, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		app.onCharacteristicWrite(gatt, characteristic, status);
		if (connected) {
			answer(characteristic.getValue().clone());
		}
	}

	private void answer(byte[] in) {
		received.add(in);
		byte[] out = new byte[20];
		out[0] = 0x0f;
		out[1] = in[1];
		int slot = in[2];
		switch (in[1]) {
		case 0x55:
			out[2] = in[2];
			out[3] = (byte) (mode[slot] | exist[slot] << 6);
			out[4] = (byte) doing[slot];
			put(out, 5, capacity[slot]);
			put(out, 7, voltage[slot]);
			put(out, 9, current[slot]);
			put(out, 11, worktime[slot]);
			out[13] = (byte) temp[slot];
			out[14] = (byte) cycles[slot];
			put(out, 15, singlecell[slot]);
			break;
		case 0x57:
			String[] octets = device.getAddress().split(":");
			for (int i = 0; i < octets.length; i++) {
				out[3 + i] = (byte) Integer.parseInt(octets[i], 16);
			}
			String version = String.format("%04d", firmware);
			out[3 + 11] = (byte) Integer.parseInt(version.substring(0, 2), 16);
			out[3 + 12] = (byte) Integer.parseInt(version.substring(2, 4), 16);
			break;
		case 0x0b:
			System.arraycopy(settings, 0, out, 2, settings.length);
			break;
		case 0x0a:
			settings = new byte[settings.length];
			System.arraycopy(in, 2, settings, 0, settings.length);
			break;
		case 0x58:
			settings = DEFAULTS.clone();
			break;
		case 0x11:
			for (int i = 0; i < 4; i++) {
				if (slot == 4 || slot == i) {
					mode[i] = in[3];
					program[i] = in;
				}
			}
			break;
		case 0x56:
			byte[] frame = new byte[260];
			frame[0] = 0x0f;
			frame[1] = 0x56;
			frame[2] = in[2];
			put(frame, 3, interval[slot]);
			for (int i = 0; i < 120; i++) {
				put(frame, 5 + 2 * i, curve[slot][i]);
			}
			for (int i = 0; i < 260; i += 20) {
				byte[] part = new byte[20];
				System.arraycopy(frame, i, part, 0, 20);
				send(part);
			}
			return;
		case (byte) 0xa1:
			updateChecksum = (in[2] & 0xff) * 256 + (in[3] & 0xff);
			updateSum = 0;
			out[2] = (byte) (refuseUpdate ? 0 : 1);
			break;
		case (byte) 0xa2:
			int packet = (in[2] & 0xff) * 256 + (in[3] & 0xff);
			for (int i = 0; i < 16; i++) {
				image[packet * 16 + i] = in[4 + i];
				updateSum += in[4 + i] & 0xff;
			}
			put(out, 2, packet == wrongAckAt ? packet + 1 : packet);
			if (packet == 1919) {
				out[4] = (byte) (updateSum % 0x10000 == updateChecksum ? 1 : 0);
			}
			break;
		default:
			return;
		}
		int sum = 0;
		for (int i = 0; i < 19; i++) {
			sum += out[i];
		}
		out[19] = (byte) sum;
		send(out);
	}

	private static void put(byte[] frame, int at, int value) {
		frame[at] = (byte) (value >> 8);
		frame[at + 1] = (byte) value;
	}

	/** A notification of FFE1 to the app, a new array each. */
	void send(byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		characteristic.setValue(value);
		app.onCharacteristicChanged(gatt, characteristic);
	}
}
