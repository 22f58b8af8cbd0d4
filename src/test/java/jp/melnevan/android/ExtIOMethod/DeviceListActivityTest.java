/*
 * Drives DeviceListActivity, the picker of a remote device: its paired list, discovery through
 * ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts, its placeholder rows, and the result it
 * hands back. The first test goes from BluetoothChat's menu to the picker and back through
 * receiveResult. It then watches the app's title move from connecting to connected. Each test sets
 * the bonded devices and discovery state on the default adapter's shadow.
 */
package jp.melnevan.android.ExtIOMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Picking the device to connect to, from BluetoothChat's menu "scan" and back.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest extends AppTestBase {

	/**
	 * The default adapter; the picker reads its shadow's bonded devices and discovery state.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	private static void pickRow(ListView list, int position) {
		// Builds the row's view through the adapter and clicks it, passing the position as the row
		// id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static Intent found(BluetoothDevice device) {
		// A broadcast like the one discovery sends for each device it finds.
		return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	}

	@Test
	public void pickedPairedDeviceIsConnected() throws Exception {
		BluetoothDevice desk = adapter.getRemoteDevice(PEER_ADDRESS);
		shadowOf(desk).setName("Desk");
		shadowOf(adapter).setBondedDevices(Collections.singleton(desk));
		// The host hands every client the same socket: held, it stays connecting
		BluetoothSocket socket = peerClientSocket();
		// Held this way, the app's connect stays pending, so the connecting title can be seen
		// before unblockConnect lets it finish.
		shadowOf(socket).blockConnect();
		BluetoothChat app = launch();

		menu(app, R.id.scan);
		ShadowActivity.IntentForResult scan = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), scan.intent.getComponent().getClassName());
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, scan.intent).setup().get();
		ListView paired = (ListView) picker.findViewById(R.id.paired_devices);
		// Each row reads the name, a newline, then the address.
		assertEquals("Desk\n" + PEER_ADDRESS, paired.getAdapter().getItem(0));
		pickRow(paired, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		// The picker's result goes back to the app as if Android delivered it for the scan
		// request.
		shadowOf(app).receiveResult(scan.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(() -> text(app, R.id.title_right_text).equals(app.getString(R.string.title_connecting)));
		shadowOf(socket).unblockConnect();
		waitFor(() -> text(app, R.id.title_right_text).equals(app.getString(R.string.title_connected_to) + "Desk"));
	}

	@Test
	public void scanListsTheDevicesItFinds() {
		BluetoothDevice desk = adapter.getRemoteDevice(PEER_ADDRESS);
		// The desk is bonded and the phone is not, so of the two found broadcasts only the phone
		// should be listed as new.
		shadowOf(desk).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(desk));
		BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:AA:CC");
		shadowOf(phone).setName("Phone");
		ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
		DeviceListActivity picker = controller.get();
		View scanButton = picker.findViewById(R.id.button_scan);

		scanButton.performClick();
		assertEquals(picker.getString(R.string.scanning), picker.getTitle().toString());
		assertEquals(View.GONE, scanButton.getVisibility());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.title_new_devices).getVisibility());
		assertTrue(adapter.isDiscovering());

		picker.sendBroadcast(found(phone));
		picker.sendBroadcast(found(desk));
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		ListView others = (ListView) picker.findViewById(R.id.new_devices);
		// One row only: the bonded device that discovery found is not listed again.
		assertEquals(1, others.getCount());
		assertEquals("Phone\n00:11:22:33:AA:CC", others.getAdapter().getItem(0));
		assertEquals(picker.getString(R.string.select_device), picker.getTitle().toString());
		assertEquals(View.VISIBLE, scanButton.getVisibility());

		// Leaving without a pick cancels, and stops discovery
		scanButton.performClick();
		// The second scan turns discovery on again, so the assertion below shows that destroying
		// the picker turns it off.
		controller.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void emptyListsSayNoneAndPickNothing() {
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView paired = (ListView) picker.findViewById(R.id.paired_devices);
		// With no bonded devices, the list's one row is the none_paired placeholder, and clicking
		// it does not finish the picker.
		assertEquals(picker.getString(R.string.none_paired), paired.getAdapter().getItem(0));
		pickRow(paired, 0);
		assertFalse(picker.isFinishing());

		picker.findViewById(R.id.button_scan).performClick();
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		ListView others = (ListView) picker.findViewById(R.id.new_devices);
		// A scan that finds nothing leaves the none_found placeholder as the only row.
		assertEquals(picker.getString(R.string.none_found), others.getAdapter().getItem(0));
	}
}
