/*
 * Runs a background thread with its own Looper that handles all Bluetooth LE traffic for the
 * devices listed in Config. Commands are built as fixed 20-byte frames, queued back to this
 * thread's handler as WRITE_BLE_DATA messages, and written to the selected device's
 * characteristic. Incoming notifications arrive as ACTION_DATA_AVAILABLE and are dispatched on
 * byte 1 of the frame; the parsed values go into Config arrays and other handlers are notified.
 * The synState task keeps reconnecting, fetches the machine code and then polls status. The
 * machine-code reply starts a worker that checks a server for a newer version and downloads it
 * into updateData, which START_UPDATE_1 then sends 16 bytes per packet.
 */
package com.dorbero.nc2600;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BleThread extends Thread {
	private static final String TAG = "BleThread";
	private Looper looper;
	private Handler handler;
	/**
	 * Counts the bytes of a 0x56 reply gathered so far in procmd; 0 means the next notification
	 * starts a new frame.
	 */
	private int lastpos = 0;
	/**
	 * Reassembly buffer for the latest reply; 260 bytes holds a full voltage-curve frame, and a
	 * single notification longer than that is dropped.
	 */
	private byte procmd[]=new byte[260];
	/**
	 * Index of the next 16-byte firmware packet; it advances only when the device echoes the
	 * current index.
	 */
	private int currentPckage = 0;
	private byte[] updateData;
	long sentSum = 0;
	/**
	 * Expected byte sum of the firmware file, taken from the server reply and compared in
	 * checkSum(byte[]).
	 */
	private long checkSum;
	/**
	 * Lowercase hex of bytes 3..18 of a 0x57 reply, which gives 32 characters; it is appended to
	 * the version URL, and characters 22..25 are parsed as a number.
	 */
	private String sn;
	/** The app's private folder, where the firmware file is downloaded and read back. */
	private File filesDir;
	/**
	 * 用于定时检测状态
	 */
	private int channel = 0;
	/**
	 * Reschedules itself. While the selected device is not CONNECTED, it calls connect every 5 s.
	 * Once connected, it requests the machine code each second until the flag is set, then posts
	 * message 1 each second. It stops rescheduling when the list is empty or the service is null,
	 * and BLE_SYNC_REMOVE cancels it.
	 */
	Runnable synState = new Runnable() {

		@Override
		public void run() {
				if(Config.nc2600s.size()==0){
					Log.d(TAG, "没有设备停止发送");
					return;
				}else if(Config.mBluetoothService==null){
					Log.d(TAG, "Config.bluetoothService==null");
					return;
				}
			if(Config.nc2600s.get(Config.flagItem).connectionState!= Config.CONNECTED){
				Config.mBluetoothService.connect(Config.flagItem, Config.nc2600s.get(Config.flagItem).address);
				handler.postDelayed(this, 5000);
			}else{
					if(!Config.nc2600s.get(Config.flagItem).isGetMachineCode){
						getMachineCode(Config.flagItem);
					}else{
						handler.sendEmptyMessage(1);
						// Message 1 is handled after this runnable returns, so it reads the
						// already advanced value; polls run 1, 2, 3, 0 and repeat.
						channel++;
						if(channel==4){
							channel = 0;
						}
					}
					handler.postDelayed(this, 1000);
			}
		}
	};

	public BleThread(Context ctx) {
		// Only the folder is captured here; the looper and handler are created in run().
		filesDir = ctx.getFilesDir();
	}

	public Handler getHandler() {
		// Null until run() has prepared the looper, so callers must wait for the thread to start.
		return handler;
	}

	public void setHandler(Handler handler) {
		// run() assigns its own handler, replacing any handler set before it starts.
		this.handler = handler;
	}

	public void run() {
		// The Looper must be prepared before the Handler is built; messages then run one at a time
		// on this thread, so parsing and frame building do not interleave.
		Looper.prepare();
		looper = Looper.myLooper();
		handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Config.GATT_SUCCESS:
					BluetoothGattService service = Config.nc2600s.get(Config.flagItem).mBluetoothGatt.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb"));
					// The same characteristic is used for writes and, once notifications are
					// enabled below, for incoming data.
					Config.nc2600s.get(Config.flagItem).mGattWrite = service.getCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805f9b34fb"));	
					if (Config.nc2600s.get(Config.flagItem).mGattWrite != null) {
						Config.nc2600s.get(Config.flagItem).mBluetoothGatt.setCharacteristicNotification(Config.nc2600s.get(Config.flagItem).mGattWrite, true);
						Config.mainHandler.sendEmptyMessage(Config.LISTENER_SUCCESS);
					}
					break;
				case Config.ACTION_DATA_AVAILABLE:// 接收到蓝牙发过来的数据
					int tag = msg.arg1;
					byte[] data = msg.getData().getByteArray("EXTRA_DATA"); //这里取的name的值应该和setData()中一致
					analyAvailable(tag, data);
					break;
				case Config.BLE_SYNC:
					handler.post(synState);
					break;
				case Config.BLE_SYNC_REMOVE:
					handler.removeCallbacks(synState);
					break;
				case Config.WRITE_BLE_DATA:
					// The frame travels in the Bundle under "data"; arg1 selects the device index.
					byte[] sendValue = msg.getData().getByteArray("data");
					sendBle(msg.arg1, sendValue);
					break;
				case Config.GET_SYSTEM_SET:
					getSystemSet(Config.flagItem);
					break;
				case Config.SET_SYSTEM_SET:
					setSystemSet(Config.flagItem);
					break;
				case Config.SET_BATTERY_SET:
					setBatterySet(Config.flagItem);
					break;
				case Config.RESET_SESTEM:
					restoreSystemSetting(Config.flagItem);
					break;
				case Config.STATE_DISCONNECTED:
					// The bound check stops a stale index from throwing.
					if(msg.arg1<Config.nc2600s.size()){
						Config.nc2600s.get(msg.arg1).connectionState = Config.DISCONNECTED;
					}
					break;
				case Config.GET_VOLTAGE_CURVE:
					getVoltageCurve(Config.flagItem, msg.arg1);
					break;
				case Config.START_UPDATE_1:
					// The stop request is only queued. It runs after this case returns, ahead of
					// the start frame queued below, so polling stops before the update starts.
					handler.sendEmptyMessage(Config.BLE_SYNC_REMOVE);
					try {
						// This sleep blocks this looper for 3 s; no other message is handled
						// meanwhile.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.e("33333", "3333");
					// checkSum returns 0 for a null file or a sum that differs from the server
					// value, so an update starts only with a matching file; null never reaches the
					// length check.
					if(checkSum(updateData)!=0&&updateData.length!=0){
						startUpdate(checkSum(updateData));
					}
					break;
				case Config.RESET:
					reset(msg.arg1);
					break;
				case 1:
					// Message 1 comes from synState and polls the current channel.
					getStatus(Config.flagItem, channel);
					break;
				case 2:
					// Message 2 is scheduled by parseStatus. When the state is 1 or 2 and a curve
					// has already been loaded, it stores the latest voltage in the first zero
					// slot.
					int channel = msg.arg1;
					int nowDoing = Config.batteryNowDoing[channel];
					boolean needVoltage = Config.needgetVoltage[channel];
					if(needVoltage&&(nowDoing ==1||nowDoing==2)&&!Config.isFirstgetVoltage[channel]){
						boolean isSpaceEnough = false;
						for (int i = 0; i < Config.voltageArray[channel].length; i++) {
							if(Config.voltageArray[channel][i] == 0){
								Config.voltageArray[channel][i] = Config.batteryVoltage[channel];
								isSpaceEnough = true;
								break;
							}
						}
						// When full, the array is halved. With 120 slots, the values at 0, 2, ...,
						// 118 move to slots 0..59 and slots 60..119 become 0, which frees half the
						// space at half the resolution.
						if(!isSpaceEnough){
							float temp[] = new float[60];
							int j = 0;
							for (int i = 0; i < Config.voltageArray[channel].length; i++) {
								if(i%2==0){
									temp[j++] = Config.voltageArray[channel][i];
								}
							}
							for (int i = 0; i < Config.voltageArray[channel].length; i++) {
								Config.voltageArray[channel][i] = 0;
							}
							System.arraycopy(temp,0,Config.voltageArray[channel],0,temp.length);
						}
					}
					break;
				default:
					break;
				}
			}
		};
		Looper.loop();
	}

	private void analyAvailable(int tag, byte[] cmd) {
		if(cmd == null || cmd.length > procmd.length){
			return;
		}
		// With lastpos at 0 a notification starts a new frame; otherwise it continues a 0x56
		// reply.
		if(lastpos == 0){
			System.arraycopy(cmd, 0, procmd, 0, cmd.length);
			for (int i = 0; i < cmd.length; i++) {
				System.out.printf("%x ",procmd[i]);
			}
			System.out.printf("\n");
			switch (procmd[1]) {
			case 0x55:
				// The channel byte comes from the device, so it is range-checked before indexing.
				if(isChannel(procmd[2])){
					parseStatus(procmd[2]);
				}
				break;
			case 0x56:
				lastpos = cmd.length;
				break;
			case 0x57:
				// tag is the device index passed in msg.arg1.
				Config.nc2600s.get(tag).isGetMachineCode = true;
				byte[] sn_arry=new byte[16];
				System.arraycopy(procmd, 3, sn_arry, 0, 16);
				sn = toHex(sn_arry);
				// A fresh thread is made for each reply, because a Thread can be started only
				// once.
				upgradeThread = new Thread(upgrade);
				upgradeThread.start();
				break;
			case 0x0b:
				parseSystemSet();
				Config.mainHandler.sendEmptyMessage(Config.GET_SYSTEM_SET_FINISH);
				break;
			case 0x0a:
				if(Config.systemSetHandler!=null){
					Config.systemSetHandler.sendEmptyMessage(Config.SET_SYSTEM_SET_FINISH);
				}
				break;
			case 0x58:
				if(Config.systemSetHandler!=null){
					Config.systemSetHandler.sendEmptyMessage(Config.RESET_SESTEM_FINISH);
				}
				break;
			case 0x11:
				Config.batterySetHandler.sendEmptyMessage(Config.SET_BATTERY_SET_FINISH);
				break;
			case (byte)0xa1:
				// Byte 2 of 0 rejects the update; 1 accepts it, and the first packet is sent at
				// once.
				if(procmd[2]==0){
					Config.mainHandler.sendEmptyMessage(Config.START_UPDATE_FAILURE);
				}else if(procmd[2]==1){
					Config.mainHandler.sendEmptyMessage(Config.START_UPDATE_2);
					sendUpdateData(updateData);
				}
				break;
			case (byte)0xa2:
				// The device echoes the packet index big-endian in bytes 2-3. On a match the next
				// packet goes out with progress: once packet 959 is acknowledged, currentPckage is
				// 960 and 960*100/1920 = 50.
				if(currentPckage<1919&&(procmd[2]&0xff)*256+(procmd[3]&0xff)==currentPckage){
					currentPckage++;
					sendUpdateData(updateData);
					Message message = new Message();
					message.what = Config.START_UPDATE_2;
					message.arg1 = currentPckage*100/1920;
					Config.mainHandler.sendMessage(message);
				}else if(currentPckage == 1919){
					Message message = new Message();
					message.what = Config.UPDATE_FINISH;
					message.arg1 = procmd[4];
					Config.mainHandler.sendMessage(message);
				}else if((procmd[2]&0xff)*256+(procmd[3]&0xff) != currentPckage){
					Config.mainHandler.sendEmptyMessage(Config.START_UPDATE_FAILURE);
				}
				break;
			default:
				break;
			}
		}else{
			if(procmd[1] == 0x56){
				// Once the appended data reaches 260 bytes, only bytes up to 260 are kept and the
				// rest of the notification is dropped.
				if(lastpos+cmd.length>=260){
					System.arraycopy(cmd,0,procmd,lastpos,260-lastpos);
					if(!isChannel(procmd[2])){
						lastpos = 0;
						return;
					}
					// Pairs (5,6), (7,8) ... (243,244) are big-endian with a signed high byte,
					// which gives up to 120 samples; for example 0x01,0x2C is 300.
					for (int i = 6; i < 245 && (i-6)/2 < Config.voltageArray[procmd[2]].length; i+=2) {
						Config.voltageArray[procmd[2]][(i-6)/2] =  (procmd[i-1])*256+(procmd[i]&0xff);
					}
					// Bytes 3-4 hold seconds, converted to milliseconds; this is the delay
					// parseStatus uses for message 2.
					Config.getTime[procmd[2]] = ((procmd[3])*256+(procmd[4]&0xff))*1000;
					for (int i = 0; i < Config.voltageArray[procmd[2]].length; i++) {
						System.out.printf("%f ", Config.voltageArray[procmd[2]][i]);
					}
					System.out.printf("\n");
					lastpos = 0;
					// Clearing the first-load flag and setting the need flag lets message 2 start
					// appending live samples.
					Config.isFirstgetVoltage[procmd[2]] = false;
					Config.needgetVoltage[procmd[2]] = true;
					Message message = new Message();
					message.arg1 = procmd[2];
					message.what = Config.GET_VOLTAGE_CURVE_FINISH;	//画曲线
					Config.detailHandler.sendMessage(message);
				}else{
					System.arraycopy(cmd,0,procmd,lastpos,cmd.length);
					lastpos+=cmd.length;
				}
			}
		}
	}

	/**
	 * Checks every Config array that is indexed by channel in the curve and status paths, so a
	 * device byte cannot index past any of them.
	 */
	private boolean isChannel(int ch) {
		return ch >= 0 && ch < Config.batteryMode.length && ch < Config.getTime.length
				&& ch < Config.voltageArray.length && ch < Config.batteryNowDoing.length
				&& ch < Config.needgetVoltage.length && ch < Config.isFirstgetVoltage.length;
	}

	private void parseStatus(int i) {
		// The low 6 bits of byte 3 are the mode and the top 2 bits are the exist field: 0xC5 gives
		// mode 5 and exist 3, since the sign-extended shift is masked.
		Config.batteryMode[i] = procmd[3]&0x3f;
		Config.batteryExist[i] = procmd[3]>>6&0x03;
		Config.batterymAh[i] = procmd[5]*256+(procmd[6]&0xff);
		Config.batteryWorktime[i] = procmd[11]*256+(procmd[12]&0xff);
		Config.batteryNowDoing[i] = (procmd[4]&0xff);
		Message message = Message.obtain();
		message.arg1 = i;
		message.what = 2;
		// Each status reading schedules one message 2 after Config.getTime[i] ms, so a voltage
		// sample follows every poll.
		handler.sendMessageDelayed(message, Config.getTime[i]);
		Config.batteryVoltage[i] = (procmd[7]*256+(procmd[8]&0xff));
		Config.batteryCurrent[i] = procmd[9]*256+(procmd[10]&0xff);
		Config.batteryTemp[i] = (procmd[13]&0xff);
		Config.batteryCycleCount[i] = procmd[14];
		Config.batterySinglecell[i] = procmd[15]*256+(procmd[16]&0xff);
	}

	private void parseSystemSet() {
		Config.system_v = procmd[2]&0xff;
		// The stored values are scaled up here and scaled back down in setSystemSet: byte 3 is
		// multiplied by 100 and byte 4 by 10.
		Config.system_voltage = (procmd[3]&0xff)*100;
		Config.system_cutv = (procmd[4]&0xff)*10;
		Config.system_temp = procmd[5]&0xff;
		Config.system_trickle = procmd[6]&0xff;
	}

	private void sendBle(int which, byte[] data) {
		// Writes are skipped unless the characteristic is known and the device is CONNECTED.
		if (Config.nc2600s.get(which).mGattWrite != null && Config.nc2600s.get(which).connectionState == Config.CONNECTED) {
			Config.nc2600s.get(which).mGattWrite.setValue(data);
			Config.mBluetoothService.writeCharacteristic(which, Config.nc2600s.get(which).mGattWrite);
		}
	}

	public static void getStatus(int choice, int channel) {
		byte[] status = new byte[20];
		status[0] = 0x0f;
		status[1] = 0x55;
		status[2] = (byte) channel;
		int sum = 0;
		// The trailer is the low 8 bits of the signed byte sum: for channel 2, 0x0f+0x55+2 = 102,
		// so it is 0x66.
		for (int i = 0; i < status.length; i++) {
			sum += status[i];
		}
		status[status.length - 1] = (byte) (sum & 0xff);
		Config.sendMsg(null, Config.WRITE_BLE_DATA, choice, status);// 查询状态
	}

	private void getSystemSet(int choice) {
		byte[] status = new byte[20];
		status[0] = 0x0f;
		status[1] = 0x0b;
		// Fixed trailer: 0x0f+0x0b = 0x1a.
		status[status.length - 1] = 0x1a;
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, choice, status);// 查询
	}

	private void setSystemSet(int choice) {
		byte[] sendSys = new byte[20];
		sendSys[0] = 0x0f;
		sendSys[1] = 0x0a;
		sendSys[2] = (byte) Config.system_v;
		sendSys[3] = (byte) (Config.system_voltage/100f);
		sendSys[4] = (byte) (Config.system_cutv/10);
		sendSys[5] = (byte) Config.system_temp;
		sendSys[6] = (byte) Config.system_trickle;
		int sum = 0;
		for (int i = 0; i < sendSys.length; i++) {
			sum += sendSys[i];
		}
		sendSys[sendSys.length-1] = (byte) (sum & 0xff);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, choice, sendSys);
	}
	/**
	 * Channel 4 targets all channels. Each 16-bit value is split high/low: 1500 becomes 5 and 220
	 * (0xDC). Bytes 4-10 are filled according to the mode.
	 */
	public void setBatterySet(int choice){
		byte[] batteryInfo = new byte[20];
		batteryInfo[0] = 0x0f;
		batteryInfo[1] = 0x11;
		if(Config.setToAll){
			batteryInfo[2] = 4;
		}else{
			batteryInfo[2] = (byte) Config.nowBattery;
		}
		batteryInfo[3] = (byte) Config.modeid;
		if(Config.modeid == 0){
			batteryInfo[6] = (byte) (Config.charge_current/256);
			batteryInfo[7] = (byte) (Config.charge_current%256);
		}else if(Config.modeid == 1){
			batteryInfo[6] = (byte) (Config.refresh_charge/256);
			batteryInfo[7] = (byte) (Config.refresh_charge%256);
			batteryInfo[8] = (byte) (Config.refresh_discharge/256);
			batteryInfo[9] = (byte) (Config.refresh_discharge%256);
		}else if(Config.modeid == 2){
			batteryInfo[4] = (byte) (Config.breakin_capacity/256);
			batteryInfo[5] = (byte) (Config.breakin_capacity%256);
		}else if(Config.modeid == 3){
			batteryInfo[8] = (byte) (Config.discharge_current/256);
			batteryInfo[9] = (byte) (Config.discharge_current%256);
		}else if(Config.modeid == 4){
			batteryInfo[6] = (byte) (Config.cycle_charge/256);
			batteryInfo[7] = (byte) (Config.cycle_charge%256);
			batteryInfo[8] = (byte) (Config.cycle_discharge/256);
			batteryInfo[9] = (byte) (Config.cycle_discharge%256);
			batteryInfo[10] = (byte) (Config.cycletimes);
		}
		int sum = 0;
		for (int i = 0; i < batteryInfo.length; i++) {
			sum += batteryInfo[i];
		}
		batteryInfo[batteryInfo.length-1] = (byte) (sum & 0xff);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, choice, batteryInfo);
	}
	
	private void restoreSystemSetting(int choice){
		byte[] status = new byte[20];
		status[0] = 0x0f;
		status[1] = 0x58;
		// Fixed trailer: 0x0f+0x58 = 0x67.
		status[status.length-1] = 0x67;
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, choice, status);
	}
	
	private void getVoltageCurve(int choice,int channel){
		byte[] status = new byte[20];
		status[0] = 0x0f;
		status[1] = 0x56;
		status[2] = (byte) channel;
		// 101 is 0x0f+0x56, so the trailer is the byte sum for channel 0..3.
		status[status.length-1] = (byte) (101+channel);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, choice, status);
	}
	
	private void startUpdate(long checkSum){
		byte[] status = new byte[20];
		status[0] = 0x0f;
		status[1] = (byte) 0xa1;
		// checkSum is already below 0x10000, so two bytes carry it big-endian.
		status[2] = (byte) (checkSum/256);
		status[3] = (byte) (checkSum%256);
		int checksum = 0;
		for (int i = 0; i < status.length; i++) {
			checksum += status[i];
		}
		status[status.length-1] = (byte) (checksum%256);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, status);
	}
	private void getMachineCode(int choice){
		byte[] status = new byte[20];
		status[0] = 0x0f;
		status[1] = 0x57;
		status[status.length-1] = 0x66;
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, choice, status);
	}
	
	private void sendUpdateData(byte[] updateData){
		// Each packet holds the index big-endian in bytes 2-3 and 16 file bytes in bytes 4-19,
		// with zero padding past the end of the file. Packet 2 carries file bytes 32..47, and 1920
		// packets cover 30720 bytes.
		if(currentPckage<1920){
			byte[] data = new byte[20];
			data[0] = 0x0f;
			data[1] = (byte) 0xa2;
			data[2] = (byte) (currentPckage/256);
			data[3] = (byte) (currentPckage%256);
			for (int i = 0; i < 16; i++) {
				if(currentPckage*16+i<updateData.length){
					data[4+i] = (byte) (updateData[currentPckage*16+i]&0xff);
					sentSum += (data[4+i]&0xff);
				}else{
					data[4+i] = 0;
				}
			}
			Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
		}
	}
	
	private void reset(int canrestore){
		byte[] status = new byte[20];
		status[0] = 0x0f;
		status[1] = (byte) 0xa3;
		status[2] =  (byte) (canrestore);
		// The trailer equals the byte sum only for 0 or 1: 0x0f+0xa3 = 0xb2, plus 1 gives 0xb3.
		status[status.length-1] = (byte) (canrestore == 1?0xb3:0xb2);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, status);
		for (int i = 0; i < status.length; i++) {
			System.out.printf("%x ", status[i]);
		}
		System.out.printf("\n");
	}
	
	public long checkSum(byte[] data){
		// no firmware loaded counts as an invalid checksum
		if(data == null){
			return 0;
		}
		long sum=0;
		for (int i = 0; i < data.length; i++) {
			sum += (data[i]&0xff);
		}
		// The full sum must match the server value, which is then reduced to 16 bits: 70000 gives
		// 4464. A mismatch gives 0, and 0 is treated as invalid by START_UPDATE_1.
		if(checkSum != sum){
			sum = 0;
		}else{
			sum %= 0x10000;
		}
		return sum;
	}
	
	Runnable upgrade = new Runnable() {
		@Override
		public void run() {
			localUpgrade();
		}
	};
	Thread upgradeThread = new Thread(upgrade);

	/**
	 * Runs on the worker thread. It posts to the version URL, reads a JSON array, and compares
	 * characters 22..25 of sn with the first object's version times 100 ("1.05" gives 105). Only a
	 * newer version sets isNewVer, stores the checksum and starts the download.
	 */
	private void localUpgrade() {
		String strResult = "";

		// 模拟POST请求
		HttpPost httpRequest = new HttpPost(Config.VER_URL+sn);
		Log.e("请求升级", Config.VER_URL+sn);
		try {

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			// 取得HTTP response的实体
			strResult = EntityUtils.toString(httpResponse.getEntity());

		} catch (Exception e) {
			System.out.println("time out");
			e.printStackTrace();
		}

		try {
			JSONArray mJsonArray = new JSONArray(strResult);
			JSONObject mJsonObject = mJsonArray.getJSONObject(0);
			if (mJsonObject.has("version")) {
				String verString = sn.substring(22, 26);
				if(Integer.parseInt(verString)<(int)(Float.parseFloat(mJsonObject
						.getString("version"))*100)){
					Config.nc2600s.get(Config.flagItem).isNewVer = true;
					//下载升级文件
					if (mJsonObject.has("checksum")) {
						checkSum = mJsonObject.getInt("checksum");
					}
					if(mJsonObject.has("download_url")){
						String down_url = mJsonObject.getString("download_url");
						download(down_url);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Streams the download into update.bin, replacing any old file, then reads the file back into
	 * updateData even if the download threw.
	 */
	private void download(String down_url) {
		try {
			URL url = new URL(down_url);
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			int contentLength = conn.getContentLength();
			File updateFile = new File(filesDir, "update.bin");
			if (updateFile.exists()) {
				updateFile.delete();
			}

			// The buffer is at least 1024 bytes, so an unknown length of -1 still works.
			byte[] bs = new byte[Math.max(contentLength, 1024)];
			OutputStream os = new FileOutputStream(updateFile);
			int len;
			while ((len = is.read(bs)) != -1) {
				os.write(bs, 0, len);
			}
			is.close();
			os.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		updateData = getUpdatePackage();
		checkSum(updateData);
	}
	private byte[] getUpdatePackage() {
    	File updateFile = new File(filesDir,"update.bin");
    	InputStream fis = null;
    	byte[] buffers = null;
		try {
			fis = new FileInputStream(updateFile);
			// available() sizes the buffer for the whole local file; if opening fails, null is
			// returned.
			buffers = new byte[fis.available()];
			fis.read(buffers);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffers;
	}
	/**
	 * 将字节数组转换为16进制字符串
	 */
	private String toHex(byte b[]) {
		// Each byte gives two lowercase hex digits, so 0x0A becomes "0a" and the output is twice
		// the input length.
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// look up high nibble char
			sb.append(Character.forDigit((b[i] & 0xf0) >> 4, 16));
			// look up low nibble char
			sb.append(Character.forDigit(b[i] & 0x0f, 16));
		}
		return sb.toString();
	}
}
