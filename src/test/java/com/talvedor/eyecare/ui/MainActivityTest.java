/*
 * Checks MainActivity end to end under Robolectric with BLE declared present. Each test builds the
 * activity, then plays the device's side through shadows of the adapter and GATT, feeding scan
 * results, a connection, discovered services and notifications. It reads back toasts, the latest
 * progress dialog, view visibility, bytes read and written, and the progress bars' private fields.
 * connect is the shared path for the device tests. Timed steps run by advancing the main looper's
 * clock instead of waiting.
 */
package com.talvedor.eyecare.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.talvedor.eyecare.R;
import com.talvedor.eyecare.ui.viewComponent.CircleProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Service and characteristic UUIDs in the Bluetooth base-UUID form; CCC is the Client
	 * Characteristic Configuration descriptor written to switch notifications on.
	 */
	private static final UUID FFE0 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
			FFE1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
			CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Idling this long has to reach the activity's scan timeout, as the timeout tests expect.
	 */
	private static final Duration SCAN_PERIOD = Duration.ofSeconds(10);

	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Set by connect and used by notify; they stay null in tests that only call start.
	 */
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic ffe1;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Declared before each test because MainActivity finishes at once without it; one test
		// turns it off again.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	private void start() {
		// setup runs through resume, so the scan dialog is showing and one LE scan is registered
		// when start returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Reports the devices' advertisements on a binder thread, as the system does, then runs the main thread. */
	private void scan(BluetoothDevice... devices) throws InterruptedException {
		// Takes the activity's single registered scan callback, so this runs while that scan is
		// active.
		BluetoothAdapter.LeScanCallback callback = shadowOf(activity.mBLE.getBluetoothAdapter()).getSingleLeScanCallback();
		Thread binder = new Thread(() -> {
			for (BluetoothDevice device : devices) {
				// The same RSSI and an empty advertisement record for every device.
				callback.onLeScan(device, -50, new byte[0]);
			}
		});
		binder.start();
		// Joined before idling, so every result the callback posted is queued before the main
		// looper runs.
		binder.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen and lets the device, among another nearby one, answer its scan, with or without the FFE0 service. */
	private void connect(boolean withFfe0) throws InterruptedException {
		start();
		BluetoothAdapter adapter = activity.mBLE.getBluetoothAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		// Only this device gets the name the activity looks for; the other address stays unnamed.
		shadowOf(device).setName(activity.DEVICE_NAME);
		// The named device twice, then another: the tests expect one connection, to the first.
		scan(device, device, adapter.getRemoteDevice("66:77:88:99:AA:BB"));
		gatt = activity.mBLE.getmBluetoothGatt();
		// With withFfe0 false the service gets a random UUID, so no FFE0 service is found.
		BluetoothGattService service = new BluetoothGattService(withFfe0 ? FFE0 : UUID.randomUUID(),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		ffe1 = new BluetoothGattCharacteristic(FFE1, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The value the activity's read returns, checked as {1} in the connect test.
		ffe1.setValue(new byte[] { 1 });
		ffe1.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(ffe1);
		// Set up before notifyConnection, because connecting makes BluetoothLeClass call
		// discoverServices right away.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(ffe1);
		shadowOf(gatt).notifyConnection(device.getAddress());
		// Runs the main-thread work the callbacks posted, such as the toast and the read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers a device notification on the test thread through the GATT callback, which
	 * BluetoothLeClass passes to the listener's onCharacteristicWrite.
	 */
	private void notify(int value) {
		ffe1.setValue(new byte[] { (byte) value });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ffe1, ffe1.getValue());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Reads the latest dialog's message whether or not it still shows; the cast fails if that
	 * dialog is not a ProgressDialog.
	 */
	private String dialogMessage() {
		return shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/**
	 * CircleProgressBar has no getters, so its private ints are read by reflection; name has to
	 * match a declared field.
	 */
	private static int field(CircleProgressBar bar, String name) throws Exception {
		java.lang.reflect.Field f = CircleProgressBar.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(bar);
	}

	@Test
	public void startShowsScanDialogOpensAdapterAndTimesOut() {
		start();
		assertEquals("正在开启蓝牙，扫描设备", dialogMessage());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(activity.mBLE.getBluetoothAdapter().isEnabled());
		int width = app.getResources().getDisplayMetrics().widthPixels;
		// 70% of the screen width, truncated: a 1000 px wide screen gives 700.
		assertEquals((int) (width * 0.7f), activity.findViewById(R.id.menu).getWidth());
		assertEquals(1, shadowOf(activity.mBLE.getBluetoothAdapter()).getLeScanCallbacks().size());

		// Reaching the scan period fires the activity's timeout: the scan callback is removed, the
		// dialog hidden and the failure toast shown.
		shadowOf(Looper.getMainLooper()).idleFor(SCAN_PERIOD);
		assertTrue(shadowOf(activity.mBLE.getBluetoothAdapter()).getLeScanCallbacks().isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("连接失败", ShadowToast.getTextOfLatestToast());

		// The adapter comes on only after that scan had started: the screen scans again.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// STATE_ON registers exactly one new scan callback.
		assertEquals(1, shadowOf(activity.mBLE.getBluetoothAdapter()).getLeScanCallbacks().size());
	}

	@Test
	public void startWithoutBleToastsAndFinishes() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// Android skips start and resume for an activity that finishes in onCreate, and destroys it.
		activity = Robolectric.buildActivity(MainActivity.class).create().destroy().get();
		assertEquals("手机系统版本过低，BLE设备只支持系统4.4以上", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Scanning stops once a device is chosen and the first named address is connected. ffe1 is
	 * read back as {1}. The CCC write that enables notifications comes only after 3 seconds, so
	 * nothing is written right after connecting.
	 */
	@Test
	public void scanConnectsFirstDeviceReadsAndSwitchesOnNotifications() throws Exception {
		connect(true);
		assertTrue(shadowOf(activity.mBLE.getBluetoothAdapter()).getLeScanCallbacks().isEmpty());
		assertEquals("00:11:22:33:44:55", gatt.getDevice().getAddress());
		assertTrue(shadowOf(gatt).isConnected());
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new byte[] { 1 }, shadowOf(gatt).getLatestReadBytes());
		assertNull(shadowOf(gatt).getLatestWrittenBytes());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
	}

	/**
	 * Without FFE0 the failure toast follows discovery and ffe1 is never read.
	 */
	@Test
	public void deviceWithoutFfe0FailsToConnect() throws Exception {
		connect(false);
		assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(gatt).getLatestReadBytes());
	}

	/**
	 * Each notified byte is a reading; the test checks the maxProgress each gives and that both
	 * bars' totals follow it. 0xc0 and 0x6e leave maxProgress where the previous reading set it.
	 */
	@Test
	public void readingsSetTheBandAndRepeatsAreIgnored() throws Exception {
		connect(true);
		CircleProgressBar treat = activity.treatCircleProgress, test = activity.testCircleProgress;
		notify(0xc5);
		assertEquals(37, activity.maxProgress);
		assertEquals(37, field(treat, "totalProgress"));
		assertEquals(37, field(test, "totalProgress"));
		// The main looper is not run here, so test's progress is set from another thread; this
		// polls up to 300 times at 10 ms, about 3 seconds, for 38.
		for (int i = 0; i < 300 && field(test, "progress") != 38; i++) {
			Thread.sleep(10);
		}
		assertEquals(38, field(test, "progress"));
		notify(0xc0);
		assertEquals(37, activity.maxProgress);
		notify(0xb2);
		assertEquals(28, activity.maxProgress);
		notify(0xa3);
		assertEquals(13, activity.maxProgress);
		assertEquals(13, field(treat, "totalProgress"));
		assertEquals(13, field(test, "totalProgress"));
		notify(0xe0);
		assertEquals(64, activity.maxProgress);
		notify(0x6e);
		assertEquals(64, activity.maxProgress);
	}

	/**
	 * The bottom treatment entry writes 119 at once and 102 one second later. Its dialog is made
	 * with the switching message, but the write's acknowledgement has already hidden it when the
	 * click returns.
	 */
	@Test
	public void treatmentModeWritesTwiceAndTheAcknowledgementHidesTheDialog() throws Exception {
		connect(true);
		click(R.id.bottom_treat_linelayout);
		assertEquals("正在切换到治疗档...", dialogMessage());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.treat_relayout).getVisibility());
		assertNotNull(activity.findViewById(R.id.bottom_icon_move_relayout).getAnimation());
		assertArrayEquals(new byte[] { 119 }, shadowOf(gatt).getLatestWrittenBytes());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertArrayEquals(new byte[] { 102 }, shadowOf(gatt).getLatestWrittenBytes());

		// The menu entry of the page already shown sends nothing; from another page it switches too.
		ffe1.setValue(new byte[] { 0 });
		shadowOf(gatt).writeIncomingCharacteristic(ffe1);
		click(R.id.treat_layout);
		assertArrayEquals(new byte[] { 0 }, shadowOf(gatt).getLatestWrittenBytes());
		// Leaving for the main page first makes the treatment menu entry switch again and write
		// 119.
		click(R.id.main_layout);
		click(R.id.treat_layout);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.treat_progress_relayout).getVisibility());
		assertArrayEquals(new byte[] { 119 }, shadowOf(gatt).getLatestWrittenBytes());
	}

	/**
	 * The detection entry shows the test page and writes 118; the main page writes 119; the bottom
	 * test entry writes 118 again.
	 */
	@Test
	public void testModeAndMainPageWriteTheirCommands() throws Exception {
		connect(true);
		click(R.id.detection_layout);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.test_relayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.treat_progress_relayout).getVisibility());
		assertArrayEquals(new byte[] { 118 }, shadowOf(gatt).getLatestWrittenBytes());
		click(R.id.main_layout);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_relayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.test_relayout).getVisibility());
		assertArrayEquals(new byte[] { 119 }, shadowOf(gatt).getLatestWrittenBytes());
		click(R.id.bottom_test_linelayout);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.test_relayout).getVisibility());
		assertArrayEquals(new byte[] { 118 }, shadowOf(gatt).getLatestWrittenBytes());
	}

	/**
	 * After the first scan times out with no connection, a command click toasts, shows the
	 * connecting dialog and registers one new scan, which times out to the failure toast again.
	 */
	@Test
	public void writeWithoutConnectionScansAgain() {
		start();
		shadowOf(Looper.getMainLooper()).idleFor(SCAN_PERIOD);
		click(R.id.bottom_test_linelayout);
		assertEquals("设备未连接，现在连接", ShadowToast.getTextOfLatestToast());
		assertEquals("正在连接。。。", dialogMessage());
		assertEquals(1, shadowOf(activity.mBLE.getBluetoothAdapter()).getLeScanCallbacks().size());
		shadowOf(Looper.getMainLooper()).idleFor(SCAN_PERIOD);
		assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The content, child 1 of the slide layout, shifts right by the menu's width and back; delta 0
	 * demands exact float equality.
	 */
	@Test
	public void menuButtonOpensAndClosesTheSlideMenu() {
		start();
		View content = ((android.view.ViewGroup) activity.findViewById(R.id.slide_layout)).getChildAt(1);
		click(R.id.main_menu_button);
		assertEquals(activity.findViewById(R.id.menu).getWidth(), content.getTranslationX(), 0);
		click(R.id.main_menu_button);
		assertEquals(0, content.getTranslationX(), 0);
	}

	/**
	 * The five level buttons set the bar to 5, 28, 52, 75 and 100 in turn; each click overwrites
	 * the last, so each assertion sees only its own.
	 */
	@Test
	public void treatmentLevelsSetTheBar() {
		start();
		ProgressBar bar = activity.findViewById(R.id.treat_progress);
		int[] ids = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five };
		int[] levels = { 5, 28, 52, 75, 100 };
		for (int i = 0; i < ids.length; i++) {
			click(ids[i]);
			assertEquals(levels[i], bar.getProgress());
		}
	}

	/**
	 * The settings item is found in the inflated menu and its selection is reported as handled.
	 */
	@Test
	public void optionsMenuHoldsSettings() {
		start();
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem settings = menu.findItem(R.id.action_settings);
		assertTrue(activity.onOptionsItemSelected(settings));
	}

	/**
	 * Pause and stop end the first scan. After restart and resume a new scan connects, then pause
	 * disconnects, while stop closes the GATT and clears BluetoothLeClass's field.
	 */
	@Test
	public void pauseStopsScanAndDisconnectsStopCloses() throws Exception {
		start();
		BluetoothAdapter adapter = activity.mBLE.getBluetoothAdapter();
		controller.pause().stop();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		controller.restart().resume();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(activity.DEVICE_NAME);
		scan(device);
		BluetoothGatt gatt = activity.mBLE.getmBluetoothGatt();
		shadowOf(gatt).notifyConnection("00:11:22:33:44:55");
		controller.pause();
		assertFalse(shadowOf(gatt).isConnected());
		controller.stop();
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(activity.mBLE.getmBluetoothGatt());
	}
}
