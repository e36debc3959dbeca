/*
 * Global state shared by the app's screens and the BLE service, held in static fields. It holds
 * the handler references, the list of charger entries with their gatt links, and the message codes
 * handled by the BLE thread. It also keeps four-element arrays of per-slot battery readings,
 * voltage-chart state, and setting ranges made of a minimum, maximum, step and current value.
 * sendMsg packs a request for bleThread, and the layout helpers pick pixel offsets by
 * CoverActivity.screenWidth.
 */
package com.dorbero.nc2600;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class Config {
	public static final String version  = "1.43";
	public static String VER_URL  = "http://upgrade.vendor.example/?SN=";
	public static int[] getTime = {1,1,1,1,};
	public static final float newVer = 0.0f;
	public static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Null until assigned elsewhere; sendMsg skips sending while it is null, but
	 * BluetoothLeService calls its handler unchecked.
	 */
	public static BleThread bleThread = null;
	public static BluetoothLeService mBluetoothService = null;
	/**
	 * Null until the matching screen stores its handler; a caller passes one of these to sendMsg,
	 * which sends it along as the message's obj.
	 */
	public static Handler coverHandler = null;
	public static Handler mainHandler = null;
	public static Handler systemSetHandler = null;
	public static Handler batterySetHandler = null;
	public static Handler detailHandler = null;
	
	/**
	 * Stored in each entry's connectionState. BluetoothLeService sets CONNECTING in connect() and
	 * CONNECTED when the link comes up.
	 */
	public static final int DISCONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	public static final String BLUETOOTHNAME1 = "hitec";
	public static final String BLUETOOTHNAME2 = "HitecCharger";
	/**
	 * An entry's position here is the tag passed to BluetoothLeService, and tagOf maps a gatt back
	 * to that position.
	 */
	public static ArrayList<nc2600> nc2600s = new ArrayList<nc2600>();
	public static String bluetoothname = "dorbero";
	/**
	 * This is evaluated once at class load, giving 5 for "dorbero". Assigning bluetoothname later
	 * leaves it unchanged.
	 */
	public static int namlength = Config.bluetoothname.length();
	public static int showGuide = 0;
	
	/**
	 * Message what codes for the bleThread handler. This 1002 marks successful service discovery
	 * and is unrelated to BluetoothGatt.GATT_SUCCESS, which is 0.
	 */
	public static final int GATT_SUCCESS = 1002;
	
	public static final int ACTION_DATA_AVAILABLE = 1003;
	public static final int BLE_SCAN_START = 1004;
	public static final int BLE_SYNC = 1005;
	public static final int BLE_SYNC_REMOVE = 1006;
	public static final int BLE_SCAN_STOP = 1007;
	public static final int WRITE_BLE_DATA = 1008;
	
	/***********************************GET_SYSTEM_SET*******************************************/
	public static final int GET_SYSTEM_SET = 1009;
	public static final int GET_SYSTEM_SET_FINISH = 1010;
	/***********************************SET_SYSTEM_SET*******************************************/
	public static final int SET_SYSTEM_SET = 1011;
	public static final int SET_SYSTEM_SET_FINISH = 1012;
	/***********************************SET_BATTERY_SET*******************************************/
	public static final int SET_BATTERY_SET = 1013;
	public static final int SET_BATTERY_SET_FINISH = 1014;
	/***********************************RESET_SESTEM*******************************************/
	public static final int RESET_SESTEM = 1015;
	public static final int RESET_SESTEM_FINISH = 1016;
	/**
	 * BluetoothLeService falls back to this index for events it cannot tie to a stored gatt, and
	 * tags every discovery result with it.
	 */
	public static int flagItem = 0;//nc2600s列表里第几个设备
	public static final int	LISTENER_SUCCESS= 1017;
	/***********************************GET_VOLTAGE_CURVE*******************************************/
	public static final int GET_VOLTAGE_CURVE = 1018;
	public static final int GET_VOLTAGE_CURVE_FINISH = 1019;
	/***********************************START_UPDATE*******************************************/
	public static final int START_UPDATE_1 = 1020;
	public static final int START_UPDATE_FAILURE = 1021;
	public static final int START_UPDATE_2 = 1022;
	public static final int UPDATE_FINISH = 1023;
	/***********************************RESET*******************************************/
	public static final int RESET = 1024;
	/***********************************MACHINE_CODE*******************************************/
	public static final int MACHINE_CODE = 1025;
	
	/**
	 * These are message codes posted by BluetoothLeService, distinct from the stored states
	 * DISCONNECTED, CONNECTING and CONNECTED.
	 */
	public static final int STATE_CONNECTED	= 1000;
	public static final int STATE_DISCONNECTED = 1001;
	
	/**
	 * Each per-slot array has four entries, indexed 0 to 3.
	 */
	public static int[] batteryMode = new int[4];//模式
	public static int[] batteryExist = new int[4];//plug for battery
	public static int[] batterymAh = new int[4];//mAh as unit.
	public static int[] batteryWorktime = new int[4];//Working Time
	public static int[] batteryVoltage = new int[4];//实时电压
	public static int[] batteryCurrent = new int[4];//实时电流
	public static int[] batteryNowDoing = new int[4];//当前充放电模式
	public static int[] batteryTemp = new int[4];//实时温度
	public static int[] batteryCycleCount = new int[4];//循环模式下当前循环次数
	public static int[] batterySinglecell = new int[4];
	public static int[] batteryReserved = new int[4];
	/**
	 * Each of the four entries starts at 500.
	 */
	public static int[] dischargeVolt = {500,500,500,500};//mV为单位
	public static int[] doneVibrate = new int[4];//充放完成震动
	
	//画图坐标
	public static int XPoint = 72;
	public static int YPoint = 328;
	public static int XLength = 420;
	
	public static int[] chgMin = new int[4];// 曲線圖的最低電壓
	public static int[] dischgMax = new int[4]; // 曲線圖的最高電壓
	public static int[] arrIndex = new int[4]; // 数组的下标
	public static int[] arrStep = {1,1,1,1}; // X轴坐标的步长
	public static int[] arrAdd = new int[4];  //arrStep累加器
	public static int[] arrMax = {1000,1000,1000,1000};
	public static int[] arrMin = {1000,1000,1000,1000};
	public static float[] yMax = {1000.0f,1000.0f,1000.0f,1000.0f};
	public static float[] yMin = {1000.0f,1000.0f,1000.0f,1000.0f};
	public static boolean[] isFirstgetVoltage = new boolean[4];
	public static boolean[] needgetVoltage = new boolean[4];
	/**
	 * Four rows of 120 float points each, so a row index runs 0 to 3 and a point index runs 0 to
	 * 119.
	 */
	public static float[][] voltageArray = new float[4][120];
	public static int[] flag = new int[4];//数组index	
	
	
	public static int nowBattery = 0;
	public static int modeid = 0;
	
	/**
	 * Each setting below is a range with a step and a current value that starts at the minimum.
	 * Here 200 to 2600 in steps of 100 gives (2600 - 200) / 100 + 1 = 25 values.
	 */
	public static float charge_current_min = 200;
	public static float charge_current_max = 2600;
	public static float charge_current_scale = 100;
	/**
	 * Static fields initialise in source order, so this copies the minimum set just above and
	 * starts at 200.
	 */
	public static float charge_current = charge_current_min;
	
	public static float refresh_charge_min = 200;
	public static float refresh_charge_max = 2600;
	public static float refresh_charge_scale = 100;
	public static float refresh_charge = refresh_charge_min;
	
	public static float refresh_discharge_min = 100;
	public static float refresh_discharge_max = 1000;
	public static float refresh_discharge_scale = 100;
	public static float refresh_discharge = refresh_discharge_min;
	
	public static float breakin_cap_min = 500;
	public static float breakin_cap_max = 3500;
	public static float breakin_cap_scale = 100;
	public static float breakin_capacity = breakin_cap_min;
	
	public static float discharge_current_min = 100;
	public static float discharge_current_max = 1000;
	public static float discharge_current_scale = 100;
	public static float discharge_current = discharge_current_min;
	
	public static float cycle_charge_min = 200;
	public static float cycle_charge_max = 2600;
	public static float cycle_charge_scale = 100;
	public static float cycle_charge = cycle_charge_min;
	
	public static float cycle_discharge_min = 100;
	public static float cycle_discharge_max = 1000;
	public static float cycle_discharge_scale = 100;
	public static float cycle_discharge = cycle_discharge_min;
	
	/**
	 * Runs from 1 to 12 in steps of 1, giving 12 values.
	 */
	public static int cycletimes_min = 1;
	public static int cycletimes_max = 12;
	public static int cycletimes_scale = 1;
	public static int cycletimes = cycletimes_min;
	
	public static boolean setToAll = false;
	public static boolean backTo = false;
	public static int detailBid = 0;
	
	public static int system_temp_min = 55;
	public static int system_temp_max = 70;
	public static int system_temp_scale = 1;
	public static int system_temp = system_temp_min;
	
	public static float system_voltage_min = 500;
	public static float system_voltage_max = 1000;
	public static float system_voltage_scale = 100;
	public static float system_voltage = system_voltage_min;
	
	public static int system_v_min = 3;
	public static int system_v_max = 15;
	public static int system_v_scale = 1;
	public static int system_v = system_v_min;
	
	/**
	 * No step field is declared for this range, unlike the ranges around it.
	 */
	public static int system_cutv_min = 1400;
	public static int system_cutv_max = 1550;
	public static int system_cutv = system_cutv_min;
	
	public static int system_trickle_min = 0;
	public static int system_trickle_max = 50;
	public static int system_trickle_scale = 10;
	/**
	 * Starts at 30 rather than at its minimum of 0; 0 to 50 in steps of 10 gives 6 values.
	 */
	public static int system_trickle = 30;
	
	/**
	 * Copied once at class load, giving 200 and 100; later changes to charge_current or
	 * discharge_current leave these unchanged.
	 */
	public static float last_charge_current = charge_current;
	public static float last_discharge_current = discharge_current;
	
	/**
	 * The target handler travels in obj, the code in what and the argument in arg1, with the bytes
	 * under the key "data". Nothing is sent while bleThread is null.
	 */
	public static void sendMsg(Handler handler,int what,int arg1,byte[] data){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj = handler;
		msg.arg1 = arg1;
		msg.what = what;
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		if(Config.bleThread != null)
			Config.bleThread.getHandler().sendMessage(msg);
	}
	/**
	 * One entry per charger. The gatt and both characteristics start null, and connectionState
	 * starts as DISCONNECTED.
	 */
	public static class nc2600 {
		public String name = "";
		public boolean isNewVer;
		public boolean isGetMachineCode;
		public float ver;
		public String address = "";
		public BluetoothGatt mBluetoothGatt = null;
		public int connectionState = DISCONNECTED;
		public BluetoothGattCharacteristic mGattWrite = null;
		public BluetoothGattCharacteristic mGattNotify = null;
	}
	/**
	 * The (int) cast truncates toward zero. 25 gives 32 + 45.0 = 77, shown as "77F"; 37 gives
	 * 98.6, shown as "98F"; -21 gives -5.8, shown as "-5F".
	 */
	public static String CelsiusToFahrenheit(int temp){
		int value = (int)(32+temp*1.8);
		return (String.valueOf(value)+"F");
	}
	/**
	 * Widths at or above 1000 and at or above 720 get their own offsets, and anything narrower
	 * gets the same pair as the 480 branch. Index 0 stays 0. For example, a width of 800 returns
	 * {0, 392, 355}.
	 */
	public static int[] batteryRedMTop(){
		int[] value;
		if(CoverActivity.screenWidth >= 1000){
			value = new int[3];
			value[1] = 585;
			value[2] = 524;
		}else if(CoverActivity.screenWidth >= 720){
			value = new int[3];
			value[1] = 392;
			value[2] = 355;
		}else if(CoverActivity.screenWidth >= 480){
			value = new int[3];
			value[1] = 256;
			value[2] = 233;
		}else{
			value = new int[3];
			value[1] = 256;
			value[2] = 233;
		}
		return value;
	}
	/**
	 * Uses the same width thresholds as batteryRedMTop, with index 0 left at 0. A width of 1080
	 * returns {0, 635, 573}.
	 */
	public static int[] batteryDownMTop(){
		int[] value;
		if(CoverActivity.screenWidth >= 1000){
			value = new int[3];
			value[1] = 635;
			value[2] = 573;
		}else if(CoverActivity.screenWidth >= 720){
			value = new int[3];
			value[1] = 427;
			value[2] = 382;
		}else if(CoverActivity.screenWidth >= 480){
			value = new int[3];
			value[1] = 282;
			value[2] = 255;
		}else{
			value = new int[3];
			value[1] = 282;
			value[2] = 255;
		}
		return value;
	}
	/**
	 * Returns four left offsets, one per slot. Unlike the other helpers, widths below 480 get a
	 * different set from the 480 branch.
	 */
	public static int[] batteryMLeft(){
		int[] value;
		if(CoverActivity.screenWidth >= 1000){
			value = new int[]{101,324, 552, 777};
		}else if(CoverActivity.screenWidth >= 720){
			value = new int[]{67,219, 372, 520};
		}else if(CoverActivity.screenWidth >= 480){
			value = new int[]{48,147, 246, 352};
		}else{
			value = new int[]{48,150, 244, 344};
		}
		return value;
	}
	/**
	 * Has only two width thresholds, so a width of 1080 takes the 720 branch and returns {0, 140,
	 * 120}.
	 */
	public static int[] batteryMidMTop(){
		int[] value;
		if(CoverActivity.screenWidth >= 720){
			value = new int[3];
			value[1] = 140;
			value[2] = 120;
		}else if(CoverActivity.screenWidth >= 480){
			value = new int[3];
			value[1] = 122;
			value[2] = 109;
		}else{
			value = new int[3];
			value[1] = 122;
			value[2] = 109;
		}
		return value;
	}
	/**
	 * Uses the same two thresholds as batteryMidMTop. A width of 600 returns {0, 119, 106}, the
	 * same as any width below 480.
	 */
	public static int[] batteryUpMTop(){
		int[] value;
		if(CoverActivity.screenWidth >= 720){
			value = new int[3];
			value[1] = 130;
			value[2] = 115;
		}else if(CoverActivity.screenWidth >= 480){
			value = new int[3];
			value[1] = 119;
			value[2] = 106;
		}else{
			value = new int[3];
			value[1] = 119;
			value[2] = 106;
		}
		return value;
	}
}
