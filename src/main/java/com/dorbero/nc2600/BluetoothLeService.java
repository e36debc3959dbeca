/*
 * A bound Android service that opens and drives GATT links to several chargers. Each charger is an
 * entry in the shared Config.nc2600s list, and the service picks it by its index, called tag. A
 * client gets the instance through LocalBinder, calls initialize() to fetch the adapter, then
 * calls connect(tag, address). One shared callback maps each link event back to an index and posts
 * it as a Message to Config.bleThread's handler, with any characteristic bytes in a Bundle. Reads,
 * writes and notification setup act on the gatt stored in the chosen entry, and unbinding closes
 * every stored gatt.
 */
package com.dorbero.nc2600;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.List;

@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Fetched once by initialize() and kept, so later calls reuse it.
     */
    private BluetoothManager mBluetoothManager;
    /**
     * Stays null until initialize() succeeds. While it is null, connect, disconnect and the
     * characteristic methods log and return early; read, write and notification setup also return
     * when the entry has no gatt or the characteristic is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private final IBinder mBinder = new LocalBinder();

    /**
     * One callback serves every device. Link changes and notifications go to the entry that holds
     * the gatt; the rest, and events that arrive before connectGatt has returned the gatt, go to
     * Config.flagItem, so flagItem must point at the device being connected.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Resolved from the gatt on each event, so the one callback updates whichever entry
            // owns that link.
            int tag = tagOf(gatt);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
            	// The entry is marked connected as soon as the link is up, before its services are
            	// known.
            	Config.nc2600s.get(tag).connectionState = Config.CONNECTED;
                Intent intent = new Intent("state_connected");
                sendBroadcast(intent);
                // Discovery starts only once the link is up, and its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
                System.out.println("...........STATE_CONNECTED");
                
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                System.out.printf("Disconnected from GATT server.tag = %d\n", tag);
                // Sent through the delayed broadcastUpdate, so the handler sees this about 3
                // seconds after the link drops.
                broadcastUpdate(Config.STATE_DISCONNECTED, tag);
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                System.out.println("...........STATE_CONNECTING");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                System.out.println("...........STATE_DISCONNECTING");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            System.out.printf("mGattCallBack..........discovered=%d\n", status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Tagged with flagItem rather than tagOf(gatt), and also delayed by 3 seconds.
                broadcastUpdate(Config.GATT_SUCCESS, Config.flagItem);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notification bytes are posted at once, tagged with the entry that owns the gatt.
            broadcastUpdate(Config.ACTION_DATA_AVAILABLE, characteristic, tagOf(gatt));
        }


    };

    /**
     * The index of the entry that holds this gatt, or Config.flagItem when none holds it yet.
     */
    private int tagOf(BluetoothGatt gatt) {
        // Matches by reference, so the same gatt object must be the one stored in the entry; the
        // first match wins.
        for (int i = 0; i < Config.nc2600s.size(); i++) {
            if (Config.nc2600s.get(i).mBluetoothGatt == gatt) {
                return i;
            }
        }
        return Config.flagItem;
    }

    private void broadcastUpdate(int action, int tag)
    {
        // Carries no payload: what is the action code and arg1 is the entry index. For example,
        // STATE_DISCONNECTED (1001) for entry 1 becomes what=1001, arg1=1 and is handled 3000 ms
        // later. Config.bleThread must be set before any callback fires.
        Message msg = new Message();
        msg.obj = null;
        msg.what = action;
        msg.arg1 = tag;
        Config.bleThread.getHandler().sendMessageDelayed(msg, 3000);
    }

    private void broadcastUpdate(int action, BluetoothGattCharacteristic characteristic, int tag) {

        // The value is read while still inside the callback, so the bytes belong to this
        // notification.
        final byte[] data = characteristic.getValue();

        Message msg = new Message();
        Bundle bundle = new Bundle();
        msg.obj = null;
        msg.what = action;
        msg.arg1 = tag;

        // The key "EXTRA_DATA" differs from the "data" key that Config.sendMsg uses, so readers of
        // this message need this one.
        bundle.putByteArray("EXTRA_DATA", data);

        msg.setData(bundle);

        Config.bleThread.getHandler().sendMessage(msg);

    }

    public int getTag() {
      return 0;

    }

    public class LocalBinder extends Binder {
        /**
         * Lets a bound client in the same process call the service's methods directly.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Every gatt is closed when clients unbind, so a later bind starts with fresh connections.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false if either the manager or the adapter is unavailable; the adapter is fetched
     * again on each call.
     */
    public boolean initialize() {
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

        return true;
    }

    public boolean connect(int tag, String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // The entry is marked connecting before the device lookup, and the link-up callback later
        // moves it to CONNECTED.
        Config.nc2600s.get(tag).connectionState = Config.CONNECTING;
        // A stored gatt is reused through connect(). A new one is opened only when the field is
        // null, as it is at start and after close().
        if ((Config.nc2600s.get(tag).mBluetoothGatt == null)) {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

            if (device == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // autoConnect false asks for a direct connection attempt. Callbacks can fire before
            // this assignment completes.
            Config.nc2600s.get(tag).mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }else{
            Config.nc2600s.get(tag).mBluetoothGatt.connect();
        }

        return true;
    }

    /**
     * Only asks the link to drop; the gatt stays stored, so a later connect() reuses it.
     */
    public void disconnect(int tag) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if(tag == 255){
            if (Config.nc2600s.get(tag).mBluetoothGatt != null) 
                Config.nc2600s.get(tag).mBluetoothGatt.disconnect();
        }else
            Config.nc2600s.get(tag).mBluetoothGatt.disconnect();
    }

    /**
     * Every entry's gatt is closed. Clearing the field makes the next connect() open a fresh gatt.
     * Nothing happens while the list is empty.
     */
    public void close() {
    	for (int i = 0; i < Config.nc2600s.size(); i++)
            if (Config.nc2600s.get(i).mBluetoothGatt != null) {
        		Config.nc2600s.get(i).mBluetoothGatt.close();
                Config.nc2600s.get(i).mBluetoothGatt = null;
            }
    }

    public void readCharacteristic(int tag, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || Config.nc2600s.get(tag).mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (Config.nc2600s.get(tag).mBluetoothGatt == null || characteristic == null) {
            return;
        }
        Config.nc2600s.get(tag).mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Sends whatever value the caller has already set on the characteristic; the outcome arrives
     * in onCharacteristicWrite.
     */
    public void writeCharacteristic(int tag, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || Config.nc2600s.get(tag).mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (Config.nc2600s.get(tag).mBluetoothGatt == null || characteristic == null) {
            return;
        }
        Config.nc2600s.get(tag).mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Only switches local delivery of changes to onCharacteristicChanged; no descriptor is written
     * here.
     */
    public void setCharacteristicNotification(int tag, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || Config.nc2600s.get(tag).mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (Config.nc2600s.get(tag).mBluetoothGatt == null || characteristic == null) {
            return;
        }
        Config.nc2600s.get(tag).mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Null until connect() has stored a gatt for the entry, and the list is filled only once
     * service discovery has succeeded.
     */
    public List<BluetoothGattService> getSupportedGattServices(int tag) {
        if (Config.nc2600s.get(tag).mBluetoothGatt == null) return null;

        return Config.nc2600s.get(tag).mBluetoothGatt.getServices();
    }



}
