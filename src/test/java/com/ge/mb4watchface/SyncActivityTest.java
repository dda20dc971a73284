/*
 * Tests the watch-face sync screen against a simulated band: the test builds the band's GATT
 * service on Robolectric's Bluetooth shadows, then drives the screen through scan, connect and
 * confirm. It records every write the activity makes to the two characteristics, and it answers
 * those writes by delivering notifications through the GATT callback the activity registered. The
 * before-method must finish connecting before any test runs, because each test reads the same
 * shared write logs and connection.
 */
package com.ge.mb4watchface;

import static com.ge.mb4watchface.TestSupport.click;
import static com.ge.mb4watchface.TestSupport.idle;
import static com.ge.mb4watchface.TestSupport.text;
import static com.ge.mb4watchface.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.ge.mb4watchface.activity.SyncActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/** The test plays the band: Robolectric's Bluetooth shadows are the radio, replies go through the GATT callback. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    /**
     * The shared tail of the service and characteristic UUIDs; each UUID below is an eight-digit
     * prefix joined to it.
     */
    private static final String BASE = "-0000-3512-2118-0009af100700";
    /**
     * Control holds the writes to the notifying characteristic and data holds the writes to the
     * no-response characteristic, in the order they happened, so an index such as control.get(1)
     * means the second control write.
     */
    private final List<byte[]> control = new ArrayList<>();
    private final List<byte[]> data = new ArrayList<>();
    private BluetoothGattCharacteristic controlChar;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private SyncActivity activity;
    private View screen;

    /** A characteristic that records every value written to it. */
    private static BluetoothGattCharacteristic recording(String uuid, int properties, List<byte[]> log) {
        // The anonymous subclass hooks setValue, which the BLE layer calls before each
        // characteristic write, so the log keeps what was sent even if the characteristic's value
        // is later overwritten.
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // The value is cloned because a caller may reuse its array, which would change
                // entries already logged.
                log.add(value.clone());
                return super.setValue(value);
            }
        };
    }

    /**
     * Runs before every test and leaves the activity connected to the simulated band with services
     * discovered. Any reordering of the steps below breaks the setup.
     */
    @Before
    public void band() {
        // Grants the permissions up front so the activity goes straight to scanning instead of
        // asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("C8:0F:10:00:00:01");
        // A raw advertising record with a single name field, so the scanned device reports the
        // band's name, which the first test checks in the device-name label.
        byte[] advert = {10, 0x09, 'M', 'i', ' ', 'B', 'a', 'n', 'd', ' ', '4'};
        // ScanRecord's byte parser is not public, so it is reached by reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advert));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0L));
        // The control characteristic needs both write and notify, because the activity writes
        // commands to it and the test's replies arrive on it as notifications.
        controlChar = recording("00001531" + BASE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, control);
        // Without the 0x2902 descriptor, setNotify has nothing to write and finishes at once, so
        // notifications would never be switched on the band side.
        controlChar.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00001530" + BASE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(controlChar);
        service.addCharacteristic(recording("00001532" + BASE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, data));
        // The filename extra "7" is the same name that faceFile puts into its mb4_7 folder and
        // file name, so the activity looks for that downloaded face.
        activity = Robolectric.buildActivity(SyncActivity.class, new Intent().putExtra("filename", "7")).setup().get();
        screen = activity.getWindow().getDecorView();

        // The search button opens a dialog, and its positive button starts the scan. The scan
        // finds the result added above and connects, and the GATT object exists only after that
        // connect.
        click(screen, R.id.searchButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service must be added to the shadow before connect(), so the discovery that follows
        // the connection finds it.
        shadowGatt.addDiscoverableService(service);
        // Without this, setCharacteristicNotification fails on the shadow and notifications stay
        // off.
        shadowGatt.allowCharacteristicNotification(controlChar);
        // connect() makes the shadow report the connection through the callback. The idle that
        // follows runs the posted connect, service discovery and notify set-up on the main looper.
        gatt.connect();
        idle();
    }

    /**
     * Asserts the sync button is enabled, which holds only once the link is ready. It then clicks
     * the button, confirms the dialog and lets the resulting writes run.
     */
    private void confirmSync() {
        assertTrue(screen.findViewById(R.id.syncButton).isEnabled());
        click(screen, R.id.syncButton);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Takes ints so the tests can write plain numbers, and narrows each to a byte. The value goes
     * to the callback the activity registered, as a band notification would, and idle runs the
     * handler work it posts.
     */
    private void reply(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, controlChar, value);
        idle();
    }

    /**
     * The expected first control write: the two leading bytes as the test fixes them, the file
     * length as two little-endian bytes, two zero bytes, then the CRC32 of the file as four
     * little-endian bytes. For example, a 53-byte file gives length bytes 53 and 0. Lengths of
     * 65536 or more would lose their high bytes.
     */
    private static byte[] initPacket(byte[] file) {
        CRC32 crc = new CRC32();
        crc.update(file);
        // The int cast keeps the low 32 bits of the CRC, and the shifts below split them low byte
        // first.
        int c = (int) crc.getValue();
        return new byte[]{1, 8, (byte) file.length, (byte) (file.length >> 8), 0, 0, (byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24)};
    }

    /**
     * Writes the face where the activity looks for the download of face "7", creating the folders
     * on the way.
     */
    private File faceFile(String content) throws Exception {
        return write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "WatchFace/mb4/mb4_7/mb4_7.bin"), content.getBytes());
    }

    private String status() {
        return text(screen, R.id.txtdevicestatus);
    }

    @Test
    public void sendsADownloadedFaceByTheFirmwareProtocol() throws Exception {
        // The content starts with HMDIAL; the second test shows that a file without that start is
        // refused.
        byte[] file = java.nio.file.Files.readAllBytes(faceFile("HMDIAL watch face for the band, fifty-odd bytes long.").toPath());
        assertTrue(text(screen, R.id.txtdevicename).contains("Mi Band 4"));
        confirmSync();
        assertArrayEquals(initPacket(file), control.get(0));

        // After the reply, the activity must write {3, 1}, then stream the whole file on the data
        // characteristic and then write {0}. Each packet is checked against 20 bytes, the payload
        // that fits the default MTU of 23.
        reply(16, 1, 1);
        assertArrayEquals(new byte[]{3, 1}, control.get(1));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] packet : data) {
            assertTrue(packet.length <= 20);
            sent.write(packet);
        }
        assertArrayEquals(file, sent.toByteArray());
        assertArrayEquals(new byte[]{0}, control.get(2));

        // Each reply below must be followed by the next control write, and the last one must turn
        // the button text to the success message and set the stored flag.
        reply(16, 3, 1);
        assertArrayEquals(new byte[]{4}, control.get(3));
        reply(16, 4, 1);
        assertEquals(activity.getString(R.string.txtsyncsucc), text(screen, R.id.syncButton));
        assertTrue(activity.getSharedPreferences("amazfit", 0).getBoolean("hidenote", false));
    }

    @Test
    public void refusesBadOrMissingFilesAndReportsADroppedLink() throws Exception {
        // No face file has been written yet, so the activity must report that the face was not
        // found.
        confirmSync();
        assertEquals(activity.getString(R.string.txtwfnotf), status());

        // Calling sendData directly skips the confirm dialog. A file without the expected start is
        // refused before any control write.
        faceFile("NOT A WATCH FACE FILE, BUT LONG ENOUGH");
        activity.sendData();
        assertEquals(activity.getString(R.string.txtivfile), status());
        assertEquals(0, control.size());

        // A valid file gets as far as its first control write.
        faceFile("HMDIAL a face whose sync the band breaks off");
        activity.sendData();
        idle();
        assertEquals(1, control.size());
        // The drop comes after a connected state, so the stub reports a disconnection rather than
        // a failed connection, and the activity must show its check-the-band message.
        shadowOf(device).simulateGattConnectionChange(0x13, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(activity.getString(R.string.txtcheckw), status());
    }

    @Test
    public void sendsAFilePickedFromStorage() throws Exception {
        // A downloaded face exists as well, so the test proves that the picked file takes its
        // place.
        faceFile("HMDIAL the downloaded face, not to be sent");
        byte[] picked = "HMDIAL the face picked from storage".getBytes();
        File file = write(new File(Environment.getExternalStorageDirectory(), "picked.bin"), picked);
        click(screen, R.id.btnpick);
        // The pick button must first ask for storage permission with request code 101; granting it
        // by hand then opens the picker.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Answers the picker with the file's URI, as the system would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        confirmSync();
        // The init packet's length and CRC come from the picked bytes, which shows those bytes are
        // what would be sent.
        assertArrayEquals(initPacket(picked), control.get(0));
    }
}
