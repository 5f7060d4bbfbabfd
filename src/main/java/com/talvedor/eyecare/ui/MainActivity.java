/*
 * Main screen of an eye-care app that drives a Bluetooth LE device. onCreate checks BLE support,
 * sets up the sliding menu and content views, and turns the adapter on; scanning then starts on
 * resume and again when the adapter reports STATE_ON. The scan callback connects to the first
 * device named DEVICE_NAME, and service discovery reads the data characteristic and switches on
 * its notifications. Write callbacks turn the device's first byte into a progress total through
 * the main-thread handler, while clicks switch between the home, treat and test pages and send
 * one-byte commands through writeDataToBle. mScanning, dialog, the flags and the location arrays
 * are shared between these callbacks.
 */
package com.talvedor.eyecare.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.talvedor.eyecare.R;
import com.talvedor.eyecare.ble.BluetoothLeClass;
import com.talvedor.eyecare.ui.viewComponent.CircleProgressBar;
import com.talvedor.eyecare.ui.viewComponent.SlideLayout;
import com.talvedor.eyecare.utils.StringUtils;

import java.util.UUID;

@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements View.OnClickListener {

	// 启动界面滑动
	private View mMenu;
	/**
	 * Menu width in pixels: 70% of the screen width, set in onCreate, so 1080 px gives 756.
	 */
	private int mMenuWidth;
	private SlideLayout mSlideLayout;
	private LinearLayout mainLayout, detectionLayout, treatLayout, meLayout;
	private ImageView userIcon;
	private TextView mainMenuButton, treatMenuButton, testMenuButton;
	private TextView one, two, three, four, five;//治疗档位
	private LinearLayout bottomTreatLinelayout, bottomTestLinelayout;
	private ProgressBar treatProgress;
	private RelativeLayout bottomIconMoveRelayout, mainRelayout, treatRelayout,
			testRelayout, treatProgressRelayout;
	public RelativeLayout circleProgressRelayout;
	public CircleProgressBar treatCircleProgress, testCircleProgress;
	/**
	 * maxProgress starts at 36 and is replaced when handler message 1001 arrives with a device
	 * value.
	 */
	public int reqCode = 101, maxProgress = 36;
	private int pageIndex = 0;// 主页面是0，治疗档是1，检测档是2.
	/**
	 * Filled by getCoordPosition about one second after creation: [0] is a view's left edge and
	 * [1] its right edge, in parent pixels; all stay 0 until then.
	 */
	public int[] treatLocation = new int[2], testLocation = new int[2],
			moveLocation = new int[2];
	/**
	 * X offset where the last bottom-icon animation ended; the next animation starts from it
	 * because fillAfter keeps the icon there.
	 */
	public int moveCurrentLocation = 0;

	/**
	 * Used both to stop a scan and to time out the progress dialog.
	 */
	private static final long SCAN_PERIOD = 10 * 1000;
	// 智能眼保仪连接设备有关
	public BluetoothLeClass mBLE;
	public String DEVICE_NAME = "Show Young";
	Context mContext;

	/**
	 * Set true just before startLeScan; scan results are ignored on the UI thread while it is
	 * false.
	 */
	private boolean mScanning;
	/**
	 * Replaced by every showDialog call, so hideDialog and the timeout checks act only on the
	 * latest dialog.
	 */
	private ProgressDialog dialog;
	private final String UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb",
			SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
	private BluetoothGattCharacteristic mNotifyRxCharacteristic;
	/**
	 * Client Characteristic Configuration descriptor from the Bluetooth GATT standard; writing it
	 * switches notifications on or off at the device.
	 */
	private final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		mContext = MainActivity.this;
		// 初始化蓝牙配置
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Devices without BLE close the screen at once, before any Bluetooth or view setup.
			Toast.makeText(this, "手机系统版本过低，BLE设备只支持系统4.4以上", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		UmengUpdateAgent.update(mContext);
		mBLE = new BluetoothLeClass(this);
		// 初始化菜单滑动控件
		mMenu = findViewById(R.id.menu);
		mSlideLayout = (SlideLayout) findViewById(R.id.slide_layout);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 0.7 × screen width, e.g. 1080 → 756 px, which is also the furthest the slide layout may
		// scroll.
		mMenuWidth = (int) (dm.widthPixels * 0.7f);
		mSlideLayout.setMaxScrollX(mMenuWidth);
		
		initMenuViews();
		initContentViews();
		showDialog("正在开启蓝牙，扫描设备");
		// If the current dialog is still showing after SCAN_PERIOD, it is closed and a failure
		// toast shown; a hideDialog call before then, as on service discovery, stops the toast.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (dialog.isShowing()) {
					hideDialog();
					Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, SCAN_PERIOD);
		// enable() returns before the adapter is actually on; mStateReceiver scans once it is.
		mBLE.getBluetoothAdapter().enable();
		// Listeners are set here, before any scan can lead to a connection and its callbacks.
		mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
		mBLE.setOnDataAvailableListener(mOnDataAvailable);
	}


	
	/**
	 * With true, starts a scan and posts a stop after SCAN_PERIOD; with false, stops at once. Both
	 * paths rebuild the options menu.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					mBLE.getBluetoothAdapter().stopLeScan(mLeScanCallback);
					invalidateOptionsMenu();
				}
			}, SCAN_PERIOD);
			mScanning = true;
			mBLE.getBluetoothAdapter().startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBLE.getBluetoothAdapter().stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
	}

	/**
	 * Turns notifications on or off for a characteristic: sets the local flag now, sets the CCC
	 * descriptor's value, and writes that descriptor to the device 3000 ms later on the main
	 * thread. Returns early if the adapter or gatt is null.
	 */
	private void setCharacteristicNotification(
			final BluetoothGatt bluetoothGatt,
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBLE.getBluetoothAdapter() == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		final BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		descriptor
				.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		// The descriptor object already holds its value, so the delayed write sends what was set
		// here.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				bluetoothGatt.writeDescriptor(descriptor);// 开始的时候，写入数据到Rx,让它处于Read
															// 的状态.

			}
		}, 3000);

	}

	// 定义Handler

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The handler was created on the main thread, so each case runs there even when posted
			// from Bluetooth callbacks.
			switch (msg.what) {
			// The value is the first written byte read as unsigned, e.g. 0xc5 = 197 > 180 gives
			// 37, 0xa5 = 165 > 160 gives 15; values up to 110 leave maxProgress as it was.
			case 1001:
				int test = (Integer) msg.obj;
				if (test > 180) {
					maxProgress = test - 160;

				} else if (test > 160) {
					maxProgress = test - 150;

				} else if (test > 150) {
					maxProgress = test - 130;

				} else if (test > 130) {
					maxProgress = test - 110;

				} else if (test > 110) {
					maxProgress = test - 90;
				}
				// Both circles share one total, so the treat page uses the same scale the test
				// animation fills.
				treatCircleProgress.setTotalProgress(maxProgress);
				testCircleProgress.setTotalProgress(maxProgress);
				// Resetting current restarts the fill from empty each time a new value arrives.
				current = 0;
				testCircleProgress.requestLayout();

				// Background thread steps current from 0 until it passes maxProgress, sleeping 50
				// ms per step; 37 takes 38 steps, about 1.9 s.
				new Thread() {
					@Override
					public void run() {
						super.run();
						while (current <= maxProgress) {
							current++;
							testCircleProgress.setProgress(current);
							delay();
						}
					}
				}.start();
				break;
			// 2001 and 2002 both show msg.obj as a short toast.
			case 2001:
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 2002:
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	/**
	 * Pauses the calling thread 50 ms; an interrupt is logged and the step continues.
	 */
	void delay() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Current fill of testCircleProgress, written by the animation thread started for message
	 * 1001.
	 */
	public int current;

	// 连接设备
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Logged for every advertisement heard, before the name check.
			Log.e("rssi", rssi + "");
			// 切换到主线程执行连接操作

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// onLeScan fires for every advertisement, and its runnables can still arrive
					// after the scan stopped: only the first report of DEVICE_NAME connects.
					if (!mScanning || !DEVICE_NAME.equals(device.getName())) {
						return;
					}
					hideDialog();
					showDialog("正在努力连接设备");
					// The scan stops before connecting, so later advertisements from the same
					// device no longer reach connect.
					mBLE.getBluetoothAdapter().stopLeScan(mLeScanCallback);
					mScanning = false;
					Log.d("conn", device.getAddress());
					mBLE.connect(device.getAddress());
				}

			});
		}

	};
	/**
	 * Runs once services are discovered; closes the connect dialog and reports the result through
	 * the handler.
	 */
	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
		@SuppressLint("NewApi")
		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			hideDialog();
			// Without the expected service the connection is reported as failed, and nothing is
			// read or subscribed.
			if (gatt.getService(UUID.fromString(SERVICE_UUID)) == null) {
				handler.sendMessage(handler.obtainMessage(2001, "连接失败"));
			} else {
				handler.sendMessage(handler.obtainMessage(2001, "连接成功"));
				BluetoothGattCharacteristic characteristic = gatt
						.getService(UUID.fromString(SERVICE_UUID))
						.getCharacteristic(UUID.fromString(UUID_KEY_DATA));
				int charaProp = characteristic.getProperties();
				Log.e(TAG, charaProp + "");
				// If the characteristic is readable, notifications on any previously stored
				// characteristic are switched off first, then one read is requested.
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
					if (mNotifyRxCharacteristic != null) {
						setCharacteristicNotification(mBLE.getmBluetoothGatt(),
								mNotifyRxCharacteristic, false);
						mNotifyRxCharacteristic = null;
					}
					mBLE.getmBluetoothGatt().readCharacteristic(characteristic);
				}
				// If it can notify, it is stored so a later discovery can switch it off, and its
				// notifications are switched on with the 3 s delayed descriptor write.
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					mNotifyRxCharacteristic = characteristic;
					setCharacteristicNotification(mBLE.getmBluetoothGatt(),
							characteristic, true); // 开始的时候，写入数据到Rx,让它处于Read
													// 的状态.
				}
			}

		}
	};

	/**
	 * flagA, flagB, flagC and flagE let each first-hex-digit class be handled once in a row:
	 * handling one clears its own flag and sets the other three.
	 */
	public boolean testFlag = true, flagA = true, flagB = true, flagC = true,
			flagE = true;
	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {

		// Called after a characteristic write; the first byte's high hex digit (a, b, c or e)
		// selects a branch, and that byte goes to handler message 1001 unless the same digit was
		// handled last.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			hideDialog();
			Log.e(TAG,
					"onCharWrite " + gatt.getDevice().getName() + " write "
							+ characteristic.getUuid().toString() + " -> "
							+ String.format("%02x", characteristic.getValue()[0]));
			// Two lowercase hex digits of the first byte; a negative byte still formats as two
			// digits, e.g. -59 → "c5".
			String tempData = String.format("%02x", characteristic.getValue()[0]);
			if(tempData.substring(0, 1).equals("c")){
			  if(flagC){
				  // Same byte as an unsigned number, e.g. "c5" → 197.
				  int size = Integer.parseInt(String.format("%02x", characteristic.getValue()[0]),16);
				  handler.sendMessage(handler.obtainMessage(1001, size));
				  testFlag =false;
				  flagC=false;
				  flagB=true;
				  flagA=true;
				  flagE=true;
			  }
			 }else if(tempData.substring(0, 1).equals("b")){
	    		if(flagB){
	    			int size = Integer.parseInt(String.format("%02x", characteristic.getValue()[0]),16);
					handler.sendMessage(handler.obtainMessage(1001, size));
					testFlag =false;
					flagB=false;
					flagA=true;
					flagE=true;
					flagC=true;
	    		}
			 }else if(tempData.substring(0, 1).equals("a")){
	    		if (flagA) {
	    			int size = Integer.parseInt(String.format("%02x", characteristic.getValue()[0]),16);
					handler.sendMessage(handler.obtainMessage(1001, size));
					testFlag =false;
					flagA=false;
					flagB=true;
					flagE=true;
					flagC=true;
	    		}
			 }else if(tempData.substring(0, 1).equals("e")){
	    		if (flagE) {
	    			int size = Integer.parseInt(String.format("%02x", characteristic.getValue()[0]),16);
					handler.sendMessage(handler.obtainMessage(1001, size));
					testFlag =false;
					flagE=false;
					flagA=true;
					flagB=true;
					flagC=true;
	    		}
			 }

		}

		
		// Only closes the dialog and logs the first byte; no state changes here.
		@Override
		public void onCharacteristicWritetoBLE(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			hideDialog();
			Log.e(TAG,
					"onCharWrite " + gatt.getDevice().getName()
							+ " write to ble "
							+ characteristic.getUuid().toString() + " -> "
							+ String.format("%02x", characteristic.getValue()[0]));

		
		}
		

		// Only logs the value in hex, and only for a successful read of UUID_KEY_DATA.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (UUID_KEY_DATA.equals(characteristic.getUuid().toString())) {
					Log.e(TAG, "onCharRead " + gatt.getDevice().getName()
							+ " read "
							+ characteristic.getUuid().toString() + " --**-> "
							+ StringUtils.bytesToHexString(characteristic.getValue()));
				}
			}
		}
	};

	/**
	 * Writes the bytes to the data characteristic when connected and the service exists. Otherwise
	 * it shows a dialog with a SCAN_PERIOD timeout and starts a scan; the given bytes are not
	 * written in that branch.
	 */
	public void writeDataToBle(byte[] data) {
		if (mBLE.getmBluetoothGatt() != null
				&& mBLE.getmBluetoothGatt().getService(
						UUID.fromString(SERVICE_UUID)) != null) {
			BluetoothGattCharacteristic gattCharacteristic = mBLE
					.getmBluetoothGatt()
					.getService(UUID.fromString(SERVICE_UUID))
					.getCharacteristic(UUID.fromString(UUID_KEY_DATA));
			gattCharacteristic
					.setValue(data);
			mBLE.getmBluetoothGatt().writeCharacteristic(gattCharacteristic);
		} else {
			Toast.makeText(mContext, "设备未连接，现在连接", Toast.LENGTH_SHORT).show();
			hideDialog();
			showDialog("正在连接。。。");
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (dialog.isShowing()) {
							hideDialog();
							Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, SCAN_PERIOD);
				scanLeDevice(true);

		}
	}

	@SuppressLint("NewApi")
	private void initMenuViews() {
		userIcon = (ImageView) findViewById(R.id.user_icon);
		// Places the icon at half the menu width minus 50 dp, e.g. 378 − 150 = 228 px at density
		// 3.
		int iconWidth = StringUtils.dip2px(mContext, 50);
		userIcon.setX((int) (mMenuWidth * 0.5) - iconWidth);
		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		detectionLayout = (LinearLayout) findViewById(R.id.detection_layout);
		treatLayout = (LinearLayout) findViewById(R.id.treat_layout);
		meLayout = (LinearLayout) findViewById(R.id.me_layout);
	}

	private void initContentViews() {
		mainMenuButton = (TextView) findViewById(R.id.main_menu_button);
		treatMenuButton = (TextView) findViewById(R.id.treat_menu_button);
		testMenuButton = (TextView) findViewById(R.id.test_menu_button);
		bottomTreatLinelayout = (LinearLayout) findViewById(R.id.bottom_treat_linelayout);
		bottomTestLinelayout = (LinearLayout) findViewById(R.id.bottom_test_linelayout);
		bottomIconMoveRelayout = (RelativeLayout) findViewById(R.id.bottom_icon_move_relayout);
		treatProgressRelayout = (RelativeLayout) findViewById(R.id.treat_progress_relayout);
		// The treat level row stays hidden until the treat page is opened.
		treatProgressRelayout.setVisibility(View.GONE);
		treatProgress = (ProgressBar) findViewById(R.id.treat_progress);
		one = (TextView) findViewById(R.id.one);
		two = (TextView) findViewById(R.id.two);
		three = (TextView) findViewById(R.id.three);
		four = (TextView) findViewById(R.id.four);
		five = (TextView) findViewById(R.id.five);
		mainRelayout = (RelativeLayout) findViewById(R.id.main_relayout);
		treatRelayout = (RelativeLayout) findViewById(R.id.treat_relayout);
		testRelayout = (RelativeLayout) findViewById(R.id.test_relayout);
		treatCircleProgress = (CircleProgressBar) findViewById(R.id.treat_circle_progress);
		testCircleProgress = (CircleProgressBar) findViewById(R.id.test_circle_progress);
		circleProgressRelayout = (RelativeLayout) findViewById(R.id.treat_circle_progress_relayout);
		circleProgressRelayout.setOnClickListener(this);
		// Both circles start with the default total of 36 until the device sends a value.
		treatCircleProgress.setTotalProgress(maxProgress);
		testCircleProgress.setTotalProgress(maxProgress);
		setOnClick();
		// Runs after the views are found, because it reads their bounds a second later.
		getCoordPosition();
	}

	private void setOnClick() {
		mainMenuButton.setOnClickListener(this);
		treatMenuButton.setOnClickListener(this);
		testMenuButton.setOnClickListener(this);
		bottomTreatLinelayout.setOnClickListener(this);
		bottomTestLinelayout.setOnClickListener(this);
		mainLayout.setOnClickListener(this);
		detectionLayout.setOnClickListener(this);
		treatLayout.setOnClickListener(this);
		meLayout.setOnClickListener(this);
		one.setOnClickListener(this);
		two.setOnClickListener(this);
		three.setOnClickListener(this);
		four.setOnClickListener(this);
		five.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The five level buttons only move the local bar to 5, 28, 52, 75 or 100; nothing is sent
		// to the device.
		case R.id.one:
			
			treatProgress.setProgress(5);
			
			break;
		case R.id.two:
			
			treatProgress.setProgress(28);
			
			break;
		case R.id.three:
			
			treatProgress.setProgress(52);
			
			break;
		case R.id.four:
			
			treatProgress.setProgress(75);
			
			break;
		case R.id.five:
			
			treatProgress.setProgress(100);
			
			break;
		// Opens the treat page: the treat button becomes unclickable so a second tap is ignored,
		// and the test button becomes clickable and visible.
		case R.id.bottom_treat_linelayout:
			showDialog("正在切换到治疗档...");
			bottomTestLinelayout.setClickable(true);
			bottomTreatLinelayout.setClickable(false);
			bottomTestLinelayout.setVisibility(View.VISIBLE);
			treatProgressRelayout.setVisibility(View.VISIBLE);
			pageIndex = 1;
			setPageChange(pageIndex);
			// Icon offset = treat left − icon left − 20 dp, e.g. 100 − 400 − 60 = −360 px; before
			// getCoordPosition has run the bounds are 0.
			int tempOne = treatLocation[0] - moveLocation[0] - StringUtils
					.dip2px(mContext, 20);
			bottomButtonMoveAnim(moveCurrentLocation,tempOne, 0, 0);
			
			moveCurrentLocation = tempOne;
			// Two commands one second apart; if not connected, each call starts its own reconnect
			// attempt instead.
			writeDataToBle(new byte[] { 119 });
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					writeDataToBle(new byte[]{102});
				}
			}, 1000);
			testFlag = true;
			break;
		// Opens the test page and hides both the test button and the treat level row.
		case R.id.bottom_test_linelayout:
			showDialog("正在切换到检测档...");
			bottomTestLinelayout.setClickable(false);
			bottomTreatLinelayout.setClickable(true);
			bottomTestLinelayout.setVisibility(View.GONE);
			treatProgressRelayout.setVisibility(View.GONE);
			pageIndex = 2;
			setPageChange(pageIndex);
			int tempTwo = testLocation[0] - moveLocation[0] - StringUtils
					.dip2px(mContext, 108);
			bottomButtonMoveAnim(moveCurrentLocation, tempTwo, 0, 0);
			moveCurrentLocation = tempTwo;

			writeDataToBle(new byte[] { 118 });
			break;
		// The three menu buttons all toggle the slide menu.
		case R.id.main_menu_button:
		case R.id.treat_menu_button:
		case R.id.test_menu_button:
			if (mSlideLayout.isMenuOpen()) {
				mSlideLayout.closeMenu();
				break;
			}
			mSlideLayout.openMenu();
			break;
			
		// Menu entry for the test page; it only switches if the test button is clickable, i.e. the
		// test page is not already open.
		case R.id.detection_layout:
			mSlideLayout.closeMenu();
			if(bottomTestLinelayout.isClickable()){
				showDialog("正在切换到检测档...");
				bottomTestLinelayout.setClickable(false);
				bottomTreatLinelayout.setClickable(true);
				bottomTestLinelayout.setVisibility(View.GONE);
				treatProgressRelayout.setVisibility(View.GONE);
				pageIndex = 2;
				setPageChange(pageIndex);
				int tempFour = testLocation[0] - moveLocation[0] - StringUtils
						.dip2px(mContext, 108);
				bottomButtonMoveAnim(moveCurrentLocation, tempFour, 0, 0);
				moveCurrentLocation = tempFour;
				writeDataToBle(new byte[] { 118 });
			}
			break;
		// Menu entry for the treat page, with the same steps as the treat button when that button
		// is clickable.
		case R.id.treat_layout:
			mSlideLayout.closeMenu();
			if(bottomTreatLinelayout.isClickable()){
				showDialog("正在切换到治疗档...");
				bottomTestLinelayout.setClickable(true);
				bottomTreatLinelayout.setClickable(false);
				bottomTestLinelayout.setVisibility(View.VISIBLE);
				treatProgressRelayout.setVisibility(View.VISIBLE);
				pageIndex = 1;
				setPageChange(pageIndex);
				int tempThree = treatLocation[0] - moveLocation[0] - StringUtils
						.dip2px(mContext, 20);
				bottomButtonMoveAnim(moveCurrentLocation, tempThree, 0, 0);
				moveCurrentLocation = tempThree;
				writeDataToBle(new byte[] { 119 });
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						writeDataToBle(new byte[] { 102 });
					}
				}, 1000);
			}
			break;
		// Home page: both bottom buttons become clickable and the icon animates back to offset 0.
		case R.id.main_layout:
			bottomTestLinelayout.setClickable(true);
			bottomTreatLinelayout.setClickable(true);
			bottomTestLinelayout.setVisibility(View.VISIBLE);
			treatProgressRelayout.setVisibility(View.GONE);
			pageIndex = 0;
			setPageChange(pageIndex);
			mSlideLayout.closeMenu();
			bottomButtonMoveAnim(moveCurrentLocation, 0, 0, 0);
			moveCurrentLocation = 0;
			writeDataToBle(new byte[] { 119 });
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the bottom views' bounds on a background thread after a one-second sleep and stores
	 * them in the location arrays used by onClick.
	 */
	@SuppressLint("NewApi")
	private void getCoordPosition() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				treatLocation[0] = bottomTreatLinelayout.getLeft();
				treatLocation[1] = bottomTreatLinelayout.getRight();
				testLocation[0] = bottomTestLinelayout.getLeft();
				testLocation[1] = bottomTestLinelayout.getRight();
				moveLocation[0] = bottomIconMoveRelayout.getLeft();
				moveLocation[1] = bottomIconMoveRelayout.getRight();
				Log.e("treatLocation[0]", treatLocation[0] + "");
				Log.e("treatLocation[1]", treatLocation[1] + "");
				Log.e("testLocation[0]", testLocation[0] + "");
				Log.e("testLocation[1]", testLocation[1] + "");
				Log.e("moveLocation[0]", moveLocation[0] + "");
				Log.e("moveLocation[1]", moveLocation[1] + "");
			}
		}.start();

	}

	/**
	 * Offsets are relative to the view's laid-out position; fillAfter keeps it at the end offset,
	 * which is why callers pass moveCurrentLocation as the start.
	 */
	private void bottomButtonMoveAnim(float fromx, float tox, float fromy,
			float toy) {
		// 使用第一种方法实现动画的效果
		TranslateAnimation bottomImgAnim = new TranslateAnimation(fromx, tox,
				fromy, toy);
		bottomImgAnim.setDuration(500);
		bottomImgAnim.setFillAfter(true);
		bottomIconMoveRelayout.startAnimation(bottomImgAnim);
	}

	/**
	 * 0, 1 and 2 show the home, treat or test container and hide the other two; other values
	 * change nothing.
	 */
	private void setPageChange(int type) {
		switch (type) {
		case 0:
			mainRelayout.setVisibility(View.VISIBLE);
			treatRelayout.setVisibility(View.GONE);
			testRelayout.setVisibility(View.GONE);
			break;
		case 1:
			mainRelayout.setVisibility(View.GONE);
			treatRelayout.setVisibility(View.VISIBLE);
			testRelayout.setVisibility(View.GONE);
			break;
		case 2:
			mainRelayout.setVisibility(View.GONE);
			treatRelayout.setVisibility(View.GONE);
			testRelayout.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	// 蓝牙开启后再扫描：扫描在蓝牙开启前启动会失败
	private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, which is not STATE_ON, so no scan starts.
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
				scanLeDevice(true);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Scanning follows the visible lifetime. It starts on resume, or once the adapter is on;
		// on pause the scan stops and the connection is dropped.
		registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		// Also covers an adapter that is already on, since then no state change is broadcast.
		scanLeDevice(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistered here to match the register call in onResume.
		unregisterReceiver(mStateReceiver);
		scanLeDevice(false);
		// Dropping the connection here pairs with the new scan on the next resume.
		mBLE.disconnect();
		// Its notifications end with the connection; the next discovery switches them on again.
		mNotifyRxCharacteristic = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases the BluetoothLeClass resources once the screen is no longer visible.
		mBLE.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideDialog();
		// Drops pending timeouts, delayed writes and scan stops so none runs after destruction.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true shows the inflated menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Creates a new dialog each call and keeps only the latest in the field, so an earlier one
	 * left open is no longer reachable.
	 */
	public void showDialog(String ss) {
		dialog = new ProgressDialog(mContext);
		dialog.setMessage(ss);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Safe to call before any dialog exists; it cancels only the dialog created last.
	 */
	public void hideDialog(){
		if(dialog!=null)
			dialog.cancel();
	}

	/**
	 * Log tag shared by the logging calls in this class.
	 */
	private static String TAG = "MainActivity.this";
}
