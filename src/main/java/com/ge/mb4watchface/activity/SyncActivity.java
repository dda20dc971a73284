/*
 * Finds a nearby BLE watch by its advertised name, connects to it and uploads a watch-face file
 * over the firmware-update service. The search button starts a scan that connects to the first
 * match. Once services are discovered the sync button is enabled, and a sync reads the file,
 * checks its header and writes an init packet holding the length and CRC32. Callbacks drive the
 * rest: each write acknowledgement or notification on the control characteristic triggers the next
 * command, then the data packets, then finalizeFW. The file bytes, the peripheral, its
 * characteristics and the progress value are shared fields that these callbacks read and update.
 * The file comes from a download folder, a stored folder grant or a user-picked document, and a
 * banner ad is shown unless the "adfree" preference is set.
 */
package com.ge.mb4watchface.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ge.mb4watchface.ArrayUtils;
import com.ge.mb4watchface.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.GattStatus;
import com.welie.blessed.HciStatus;
import com.welie.blessed.ScanFailure;
import com.welie.blessed.WriteType;

import org.jetbrains.annotations.NotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Holds one upload at a time: the connected peripheral and the file bytes live in fields, so each
 * sync uses whatever connection the last scan made.
 */
public class SyncActivity extends AppCompatActivity {

    /**
     * Firmware service with its control (…1531) and data (…1532) characteristics; the control one
     * receives commands and sends the notifications parsed in onCharacteristicUpdate.
     */
    UUID fwserviec = UUID.fromString("00001530-0000-3512-2118-0009af100700");
    UUID fwcharracheristic = UUID.fromString("00001531-0000-3512-2118-0009af100700");
    UUID fwdatachar = UUID.fromString("00001532-0000-3512-2118-0009af100700");
    /**
     * Receives a config packet written just before the init packet, looked up under the service
     * built from FEE0 below.
     */
    public final static UUID UUID_CHARACTERISTIC_3_CONFIGURATION = UUID.fromString("00000003-0000-3512-2118-0009af100700");
    /**
     * Bluetooth base UUID template; %s takes four hex digits, so "2902" gives the client
     * characteristic configuration descriptor that finalizeFW writes to turn notifications off.
     */
    final String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";
    final UUID UUID_DESCRIPTOR_GATT_CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString(String.format(BASE_UUID, "2902"));
    final UUID UUID_SERVICE_MIBAND_SERVICE = UUID.fromString(String.format(BASE_UUID, "FEE0"));
    public final static byte[] UIHH_HEADER = new byte[]{0x55, 0x49, 0x48, 0x48};
    /**
     * A file is sent only if it begins with these six bytes; anything else gets the invalid-file
     * message.
     */
    protected static final byte[] WATCHFACE_HEADER = new byte[]{72, 77, 68, 73, 65, 76};
    /**
     * Prefixes the file name and folder, and gates the start-data and checksum writes, which are
     * sent only when it equals "mb4".
     */
    private String model = "mb4";
    TextView txtdevicestatus, txtmuston, txtdevicename;
    Button btnsearch, btnSync;
    LinearLayout laydevicefound;
    TextView txtnotehide;
    FrameLayout adContainerView;
    private ProgressBar progressBar;
    private RelativeLayout prolay;
    private String filename;
    /**
     * Set when the init write is acknowledged and again by finalizeFW; sendData clears it. A
     * successful init reply calls logWrite only when it is set, and a disconnect checks it
     * together with progPercent.
     */
    boolean FIRMWARE_INIT;
    /**
     * Set on connection; every write and characteristic lookup goes through it, so it must be
     * non-null before sync runs.
     */
    BluetoothPeripheral myperipheral;
    SharedPreferences sharedPreferences;
    BluetoothGattCharacteristic fwCControlChar, fwCDataChar;
    BluetoothGattDescriptor notifyDescriptor;
    BluetoothCentralManager central;
    /**
     * Bytes per chunk on the 0xd0 command path, read from a parameters reply; it stays -1 until
     * such a reply arrives.
     */
    int mChunkLength = -1;
    /**
     * Whole watch-face file in memory, loaded by sendData and sliced by both data senders.
     */
    byte[] fwwbytes;
    /**
     * Progress bar value; starts at 1 and grows by 5 per acknowledged sync write or progress
     * reply.
     */
    private int progPercent = 1;
    /**
     * Document picked under request 333; when set, readAll reads it instead of the downloaded
     * file.
     */
    private Uri uribin;
    /**
     * Allows one automatic sendData retry from a notification that arrives before the file is
     * ready.
     */
    private boolean tryonce = true;
    boolean adfree = false;
    /**
     * Folder of the downloaded file, built in onCreate from the model and the prefixed file name.
     */
    private String downpath;
    private AdView adView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        filename = getIntent().getStringExtra("filename");
        sharedPreferences = getSharedPreferences("amazfit", MODE_PRIVATE);
        adfree = sharedPreferences.getBoolean("adfree", false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.txtsyncw);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        txtdevicestatus = findViewById(R.id.txtdevicestatus);
        txtmuston = findViewById(R.id.txtmuston);
        txtdevicename = findViewById(R.id.txtdevicename);
        btnsearch = findViewById(R.id.searchButton);
        btnSync = findViewById(R.id.syncButton);
        txtnotehide = findViewById(R.id.txtnotee);
        laydevicefound = findViewById(R.id.laydevicefound);
        progressBar = findViewById(R.id.progressBar2);
        prolay = findViewById(R.id.prolay);

        // Sync stays disabled until onServicesDiscovered enables it.
        setDisableButton(btnSync);

        txtmuston.setVisibility(View.GONE);
        // finalizeFW sets this after a successful upload, so later visits swap the note for the
        // other text.
        if (sharedPreferences.getBoolean("hidenote", false)) {
            txtnotehide.setVisibility(View.GONE);
            txtmuston.setVisibility(View.VISIBLE);
        }


        // Adds the model prefix, so an extra of "abc" becomes "mb4_abc", used as both the folder
        // name and the file base name.
        filename = model + "_" + filename;
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Only API 33 exactly uses the app's own external files folder; every other level uses the
        // public Downloads folder. Either path ends in /WatchFace/mb4/mb4_abc/.
        if (sdk == Build.VERSION_CODES.TIRAMISU) {
            downpath = this.getExternalFilesDir(null) + "/WatchFace/" + model + "/" + filename + "/";
        } else {
            downpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/WatchFace/" + model + "/" + filename + "/";
        }

        // Scanning waits for every needed permission; if any is missing, the answer to request 106
        // reopens checkConnect.
        btnsearch.setOnClickListener(view -> {
            if (checkAndRequestPermissions()) {
                checkConnect();
            }
        });

        btnSync.setOnClickListener(view -> {
            checkWatch();

        });

        // A file picked from storage is sent instead of the downloaded one: 101 opens the picker.
        findViewById(R.id.btnpick).setOnClickListener(view -> ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101));

        adContainerView = findViewById(R.id.adView_container);
        if (!adfree) {
            // Posted so the banner is built after the current message, when the container may
            // already have a width; getAdSize falls back to the screen width if it is still 0.
            adContainerView.post(this::loadBanner);
        }

    }

    /**
     * Asks for confirmation before scanning; "no" does nothing.
     */
    private void checkConnect() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.synczepp)
                .setPositiveButton(getString(R.string.txtyes), (dialog, whichButton) -> {
                    searchWatch();
                })
                .setNegativeButton(getString(R.string.txtno), (dialog, whichButton) -> {
                })
                .setIcon(R.drawable.ic_info)
                .show();
    }

    /**
     * "Yes" starts the upload to the connected watch; "no" hides the found device and scans again.
     */
    private void checkWatch() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.syncfound)
                .setPositiveButton(getString(R.string.txtyes), (dialog, whichButton) -> {
                    setDisableButton(btnSync);
                    sendData();

                })
                .setNegativeButton(getString(R.string.txtno), (dialog, whichButton) -> {
                    setDisableButton(btnSync);
                    laydevicefound.setVisibility(View.GONE);
                    txtdevicestatus.setText(R.string.txtsearchfw);
                    searchWatch();
                })
                .setIcon(R.drawable.ic_info)
                .show();
    }

    private void searchWatch() {
        // A new manager is created on each search, with callbacks on the main looper because they
        // update views directly.
        central = new BluetoothCentralManager(getApplicationContext(), bluetoothCentralManagerCallback, new Handler(Looper.getMainLooper()));
        if (central.isBluetoothEnabled()) {
            txtdevicestatus.setText(R.string.txtsearchfw);
            setDisableButton(btnsearch);
            // Filters by the advertised name; onDiscoveredPeripheral handles the first match.
            central.scanForPeripheralsWithNames(new String[]{"Mi Band 4"});
        } else {
            txtdevicestatus.setText(R.string.txtnotcon);
        }


    }

    /**
     * Returns true only when nothing is missing. Otherwise it requests the missing permissions
     * under code 106 and returns false, so the caller waits for onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // The Bluetooth scan and connect permissions are checked only on Android 12 and above.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        // Location permissions are checked on every API level.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    106);
            return false;
        }
        return true;
    }


    /**
     * Tint changes need API 21; below it only the enabled state changes.
     */
    private void setEnableButton(Button btn) {
        btn.setEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        }
    }

    private void setDisableButton(Button btn) {
        btn.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.divider)));
        }
    }


    /**
     * Starts an upload; it is reached from the sync dialog, from a retried notification or after
     * the folder grant. It clears FIRMWARE_INIT so that only the coming init acknowledgement sets
     * it.
     */
    public void sendData() {
        FIRMWARE_INIT = false;
        try {
            // The read is capped at 8 * 1024 * 1024 = 8,388,608 bytes. A larger file makes
            // readBinFile throw, and that exception shows the read-failure message.
            fwwbytes = readAll(8 * 1024 * 1024);

            // null means the file is missing, unreadable or waiting on a folder grant; each case
            // shows the not-found message.
            if (fwwbytes != null) {
                if (ArrayUtils.startsWith(fwwbytes, WATCHFACE_HEADER)) {
                    initialSync();
                    // The init packet goes out only if the watch exposes the firmware control
                    // characteristic.
                    if (fwCControlChar != null) {
                        sendFwInfoNew();
                    }
                } else {
                    txtdevicestatus.setText(R.string.txtivfile);
                    Toast.makeText(this, R.string.txtivfile, Toast.LENGTH_LONG).show();
                }
            } else {
                txtdevicestatus.setText(R.string.txtwfnotf);
                Toast.makeText(this, R.string.txtwfnotf, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            txtdevicestatus.setText(R.string.txtreadfail);
            Toast.makeText(this, R.string.txtreadfail, Toast.LENGTH_LONG).show();
            setEnableButton(btnSync);
        }
    }

    /**
     * Resets progress, swaps the sync button for the progress bar and looks up the two firmware
     * characteristics on the connected peripheral. Notifications on the control characteristic are
     * turned on here because every later step waits for a reply on it; the descriptor is kept for
     * finalizeFW.
     */
    private void initialSync() {
        progPercent = 1;
        btnSync.setVisibility(View.GONE);
        prolay.setVisibility(View.VISIBLE);
        progressBar.setProgress(progPercent);
        fwCControlChar = myperipheral.getCharacteristic(fwserviec, fwcharracheristic);
        fwCDataChar = myperipheral.getCharacteristic(fwserviec, fwdatachar);
        if (fwCControlChar != null) {
            myperipheral.setNotify(fwCControlChar, true);
            notifyDescriptor = fwCControlChar.getDescriptor(UUID_DESCRIPTOR_GATT_CLIENT_CHARACTERISTIC_CONFIGURATION);
        }
    }

    /**
     * Builds the 10-byte init packet: command 1, a fixed 8, then the file length and the CRC32,
     * each little-endian. For a 100,000-byte file the length bytes are A0 86 01 00. The write
     * acknowledgement sets FIRMWARE_INIT in onCharacteristicWrite, and the watch's reply continues
     * in onCharacteristicUpdate.
     */
    public void sendFwInfoNew() {
        byte[] firmwarelen = SyncActivity.fromUint32(fwwbytes.length);
        byte[] packet = new byte[10];
        packet[0] = COMMAND_FIRMWARE_INIT;
        packet[1] = 8;
        packet[2] = firmwarelen[0];
        packet[3] = firmwarelen[1];
        packet[4] = firmwarelen[2];
        packet[5] = firmwarelen[3];
        // getCRC32 may return a negative int for values above 2^31-1, but fromUint32 writes the
        // same four low bytes, so the unsigned checksum is sent.
        byte[] crc32 = SyncActivity.fromUint32(getCRC32(fwwbytes));
        packet[6] = crc32[0];
        packet[7] = crc32[1];
        packet[8] = crc32[2];
        packet[9] = crc32[3];


        BluetoothGattCharacteristic configchar = myperipheral.getCharacteristic(UUID_SERVICE_MIBAND_SERVICE, UUID_CHARACTERISTIC_3_CONFIGURATION);
        if (configchar == null) {
            Log.e("configchar", "NULL");
        } else {
            // Copies bytes 18 to 21 of the file into the packet, so the file must be at least 22
            // bytes long or this line throws.
            byte[] packet126 = {0x39, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    fwwbytes[18], fwwbytes[19], fwwbytes[20], fwwbytes[21]};
            // Issued before the init write below.
            myperipheral.writeCharacteristic(configchar, packet126, WriteType.WITHOUT_RESPONSE);
        }

        myperipheral.writeCharacteristic(fwCControlChar, packet, WriteType.WITH_RESPONSE);
    }

    /**
     * Second step after a successful init reply: asks the watch to start data. Its write
     * acknowledgement, not a reply, starts sendFirmwareData.
     */
    private void logWrite() {
        if (model.equals("mb4")) {
            myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FIRMWARE_START_DATA, 1}, WriteType.WITH_RESPONSE);
        }
    }

    /**
     * Ends the upload: turns off control notifications, writes the disable value to the
     * configuration descriptor, shows success and stores "hidenote" so onCreate changes the note
     * next time.
     */
    private void finalizeFW() {
        FIRMWARE_INIT = true;
        myperipheral.setNotify(fwCControlChar, false);
        myperipheral.writeDescriptor(notifyDescriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        if (FIRMWARE_INIT) {
            Toast.makeText(this, R.string.txtsyncsucc, Toast.LENGTH_LONG).show();
            btnSync.setVisibility(View.VISIBLE);
            btnSync.setText(R.string.txtsyncsucc);
            prolay.setVisibility(View.GONE);
            sharedPreferences.edit().putBoolean("hidenote", true).apply();
        }
    }


    /**
     * Scan and connection events, delivered on the main looper passed in searchWatch.
     */
    private final BluetoothCentralManagerCallback bluetoothCentralManagerCallback = new BluetoothCentralManagerCallback() {


        // Stops scanning at the first match, shows its name and address, then connects with the
        // peripheral callback that runs the upload.
        @Override
        public void onDiscoveredPeripheral(@NotNull BluetoothPeripheral peripheral, @NotNull ScanResult scanResult) {
            central.stopScan();
            laydevicefound.setVisibility(View.VISIBLE);
            txtdevicename.setText("Name - " + peripheral.getName() + " ( " + peripheral.getAddress() + " )");
            txtdevicestatus.setText(R.string.txtwfound);
            central.connectPeripheral(peripheral, bluetoothPeripheralCallback);
        }

        // Stores the peripheral for all later writes and clears its cached services so discovery
        // reads them fresh; sync is enabled only when onServicesDiscovered fires.
        @Override
        public void onConnectedPeripheral(@NotNull BluetoothPeripheral peripheral) {
            super.onConnectedPeripheral(peripheral);
            myperipheral = peripheral;
            myperipheral.clearServicesCache();
            txtdevicestatus.setText(R.string.txtwcon);
        }

        // A failed connection resets the device row and starts a new scan at once.
        @Override
        public void onConnectionFailed(@NotNull BluetoothPeripheral peripheral, @NotNull HciStatus status) {
            super.onConnectionFailed(peripheral, status);
            txtdevicestatus.setText(R.string.txtconf);
            setDisableButton(btnSync);
            laydevicefound.setVisibility(View.GONE);
            txtdevicestatus.setText(R.string.txtsearchfw);
            searchWatch();
        }

        // Re-enables search so the user can retry.
        @Override
        public void onScanFailed(@NotNull ScanFailure scanFailure) {
            super.onScanFailed(scanFailure);
            txtdevicestatus.setText(R.string.txtconfr);
            setEnableButton(btnsearch);
        }

        // Restores the idle layout: search is enabled and sync disabled because the peripheral is
        // gone. If FIRMWARE_INIT is set but progress is below 10 (at most one step, from 1 to 6),
        // a further message replaces the disconnected text.
        @Override
        public void onDisconnectedPeripheral(@NotNull BluetoothPeripheral peripheral, @NotNull HciStatus status) {
            super.onDisconnectedPeripheral(peripheral, status);
            txtdevicestatus.setText(R.string.txtwdiscon);
            prolay.setVisibility(View.GONE);
            btnSync.setVisibility(View.VISIBLE);
            setDisableButton(btnSync);
            setEnableButton(btnsearch);
            if (FIRMWARE_INIT) {
                if (progPercent < 10) {
                    txtdevicestatus.setText(R.string.txtcheckw);
                }
            }

        }
    };

    /**
     * Sends the whole file in MTU-sized writes without response once the start-data write is
     * acknowledged. Packet size is the MTU minus the 3-byte ATT header. At MTU 185, a 1,000-byte
     * file makes five 182-byte packets (910 bytes) plus a 90-byte tail from offset 910. A sync
     * command is written with response after every 100th packet (i = 100, 200, …) and once at the
     * end, and each acknowledged sync moves the progress bar.
     */
    private void sendFirmwareData() {
        int firmwareLength = fwwbytes.length;
        int packetLength = myperipheral.getCurrentMtu() - 3;
        int packetAmount = firmwareLength / packetLength;

        int bytesWritten = 0;
        for (int i = 0; i < packetAmount; i++) {
            byte[] chunk = Arrays.copyOfRange(fwwbytes, i * packetLength, i * packetLength + packetLength);
            myperipheral.writeCharacteristic(fwCDataChar, chunk, WriteType.WITHOUT_RESPONSE);
            bytesWritten += packetLength;
            if (i > 0 && (i % 100) == 0) {
                myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FIRMWARE_UPDATE_SYNC}, WriteType.WITH_RESPONSE);
            }
        }
        // Covers the bytes that integer division left out; nothing extra is sent when the length
        // divides evenly.
        if (bytesWritten < firmwareLength) {
            byte[] chunk = Arrays.copyOfRange(fwwbytes, packetAmount * packetLength, firmwareLength);
            myperipheral.writeCharacteristic(fwCDataChar, chunk, WriteType.WITHOUT_RESPONSE);
        }
        myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FIRMWARE_UPDATE_SYNC}, WriteType.WITH_RESPONSE);


    }


    /**
     * Third step, after the start-data reply reports success: writes the checksum command on mb4,
     * and a successful checksum reply then calls finalizeFW.
     */
    protected void sendChecksum() {
        int crc16 = getCRC16(fwwbytes);
        byte[] crc16packet = fromUint16(crc16);
        if (model.equals("mb4")) {
            myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FIRMWARE_CHECKSUM}, WriteType.WITH_RESPONSE);
        }
    }

    /**
     * Answers the 0xd2 reply; the watch's 0xd3 reply then starts sending at offset 0.
     */
    protected void sendTransferStart() throws IOException {
        myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_START_TRANSFER, 1}, WriteType.WITH_RESPONSE);
    }

    /**
     * Answers the 0xd5 reply; the 0xd6 reply calls finalizeFW.
     */
    protected void sendFinalize() throws IOException {
        myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FINALIZE_UPDATE}, WriteType.WITH_RESPONSE);
    }

    /**
     * Chunked path: sends up to mChunkLength bytes from startOffset in MTU-sized packets plus a
     * tail, then waits for a progress reply naming the next offset. Example: a 10,000-byte file at
     * offset 8,192 with MTU 247 and chunk 4,096 gives remaining 1,808, seven 244-byte packets
     * ending at 9,900 and a 100-byte tail to 10,000. When remaining is 0 or less, it sends the
     * complete-transfer command instead. Returns false only on IOException; callers ignore the
     * result.
     */
    private boolean sendFirmwareDataChunk(int startOffset) {
        int fwSize = fwwbytes.length;
        int remaining = fwSize - startOffset;
        int packetLength = myperipheral.getCurrentMtu() - 3;
        // mChunkLength must already be set by a 0xd0 reply when this runs.
        int wantToSend = remaining < mChunkLength ? remaining : mChunkLength;
        int assumedTotalPackets = wantToSend / packetLength;
        int bytesWritten = 0;

        try {

            if (remaining > 0) {
                for (int i = 0; i < assumedTotalPackets; i++) {
                    int nextOffset = startOffset + (i * packetLength);
                    byte[] chunk = Arrays.copyOfRange(fwwbytes, nextOffset, nextOffset + packetLength);
                    myperipheral.writeCharacteristic(fwCDataChar, chunk, WriteType.WITHOUT_RESPONSE);
                    bytesWritten += packetLength;
                }


                if (bytesWritten < wantToSend) {
                    int nextOffset = startOffset + assumedTotalPackets * packetLength;
                    int endindex = nextOffset + wantToSend - bytesWritten;
                    byte[] chunk = Arrays.copyOfRange(fwwbytes, nextOffset, endindex);
                    myperipheral.writeCharacteristic(fwCDataChar, chunk, WriteType.WITHOUT_RESPONSE);
                }

            } else {
                sendTransferComplete();
                return true;
            }
            return true;
        } catch (IOException e) {
            Log.e("Unable to send fw", Arrays.toString(e.getStackTrace()));
            return false;

        }

    }

    protected void sendTransferComplete() throws IOException {
        myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_COMPLETE_TRANSFER}, WriteType.WITH_RESPONSE);
    }

    /**
     * Drives the upload: each reply or acknowledgement on the control characteristic selects the
     * next command.
     */
    private final BluetoothPeripheralCallback bluetoothPeripheralCallback = new BluetoothPeripheralCallback() {

        // Sync becomes available only once services are known, since initialSync looks up
        // characteristics.
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            super.onServicesDiscovered(peripheral);
            setEnableButton(btnSync);
        }

        @Override
        public void onNotificationStateUpdate(@NotNull BluetoothPeripheral peripheral, @NotNull BluetoothGattCharacteristic characteristic, @NotNull GattStatus status) {
            super.onNotificationStateUpdate(peripheral, characteristic, status);
        }

        // Handles notifications on the control characteristic whose first byte is
        // FLASH_OPERATION_REPLY. Byte 1 echoes the command and, where checked, byte 2 equal to 1
        // is treated as success. Other characteristics and other first bytes are ignored.
        @Override
        public void onCharacteristicUpdate(@NotNull BluetoothPeripheral peripheral, @NotNull byte[] value, @NotNull BluetoothGattCharacteristic characteristic, @NotNull GattStatus status) {
            super.onCharacteristicUpdate(peripheral, value, characteristic, status);

            UUID characteristicUUID = characteristic.getUuid();
            if (characteristicUUID.equals(fwcharracheristic) && value[0] == FLASH_OPERATION_REPLY) {
                switch (value[1]) {
                    case COMMAND_FIRMWARE_INIT:
                        // If the init write was acknowledged, the start-data step follows;
                        // otherwise sendData runs once more, guarded by tryonce.
                        if (value[2] == 1) {
                            if (FIRMWARE_INIT) {
                                logWrite();
                            } else if (tryonce) {
                                sendData();
                                tryonce = false;
                            }
                        }
                        break;
                    case COMMAND_FIRMWARE_START_DATA:
                        if (value[2] == 1) {
                            sendChecksum();
                        }
                        break;
                    case COMMAND_FIRMWARE_CHECKSUM:
                        if (value[2] == 1) {
                            finalizeFW();
                        }
                        break;
                    case COMMAND_REQUEST_PARAMETERS:
                        if (fwwbytes != null) {
                            // Chunk length is little-endian from bytes 4 and 5, so 00 10 gives
                            // 4,096. With no file loaded yet, sendData is tried once instead.
                            mChunkLength = (value[4] & 0xFF) | ((value[5] & 0xFF) << 8);
                        } else if (tryonce) {
                            sendData();
                            tryonce = false;
                        }
                        break;
                    case COMMAND_SEND_FIRMWARE_INFO:
                        try {
                            sendTransferStart();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case COMMAND_START_TRANSFER:
                        sendFirmwareDataChunk(0);
                        break;
                    case REPLY_UPDATE_PROGRESS:
                        // Offset the watch has received, little-endian from bytes 2 to 5: 00 20 00
                        // 00 gives 8,192, which becomes the next chunk's start.
                        int bytesTransferred = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8) | ((value[4] & 0xFF) << 16) | ((value[5] & 0xFF) << 24);
                        progPercent = progPercent + 5;
                        progressBar.setProgress(progPercent);
                        sendFirmwareDataChunk(bytesTransferred);
                        break;
                    case COMMAND_COMPLETE_TRANSFER:
                        try {
                            sendFinalize();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case COMMAND_FINALIZE_UPDATE:
                        finalizeFW();
                        break;
                }
            }
        }


        // Write acknowledgements on the control characteristic: the init write sets FIRMWARE_INIT,
        // the start-data write starts the bulk send, and each sync write advances progress by 5.
        @Override
        public void onCharacteristicWrite(@NonNull BluetoothPeripheral peripheral, @NonNull byte[] value, @NonNull BluetoothGattCharacteristic characteristic, @NonNull GattStatus status) {
            super.onCharacteristicWrite(peripheral, value, characteristic, status);
            if (characteristic.getUuid().equals(fwcharracheristic)) {
                if (value[0] == COMMAND_FIRMWARE_INIT) {
                    FIRMWARE_INIT = true;
                }
                if (value[0] == COMMAND_FIRMWARE_START_DATA) {
                    sendFirmwareData();
                }
                if (value[0] == COMMAND_FIRMWARE_UPDATE_SYNC) {
                    progPercent = progPercent + 5;
                    progressBar.setProgress(progPercent);
                }
            }
        }

        @Override
        public void onDescriptorRead(@NotNull BluetoothPeripheral peripheral, @NotNull byte[] value, @NotNull BluetoothGattDescriptor descriptor, @NotNull GattStatus status) {
            super.onDescriptorRead(peripheral, value, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(@NotNull BluetoothPeripheral peripheral, @NotNull byte[] value, @NotNull BluetoothGattDescriptor descriptor, @NotNull GattStatus status) {
            super.onDescriptorWrite(peripheral, value, descriptor, status);
        }

        @Override
        public void onConnectionUpdated(@NotNull BluetoothPeripheral peripheral, int interval, int latency, int timeout, @NotNull GattStatus status) {
            super.onConnectionUpdated(peripheral, interval, latency, timeout, status);
        }
    };

    /**
     * Command codes on the control characteristic; replies carry FLASH_OPERATION_REPLY first and
     * the command code second. Codes 1, 3, 4 and 0 drive the mb4 path, and the 0xd0 to 0xd6 group
     * drives the chunked path.
     */
    final static byte FLASH_OPERATION_REPLY = 16;
    public final static byte COMMAND_FIRMWARE_UPDATE_SYNC = 0;
    public final static byte COMMAND_FIRMWARE_INIT = 1;
    public final static byte COMMAND_FIRMWARE_START_DATA = 3;
    public final static byte COMMAND_FIRMWARE_CHECKSUM = 4;
    public final static byte COMMAND_REQUEST_PARAMETERS = (byte) 0xd0;
    public final static byte COMMAND_SEND_FIRMWARE_INFO = (byte) 0xd2;
    public final static byte COMMAND_START_TRANSFER = (byte) 0xd3;
    public final static byte REPLY_UPDATE_PROGRESS = (byte) 0xd4;
    public final static byte COMMAND_COMPLETE_TRANSFER = (byte) 0xd5;
    public final static byte COMMAND_FINALIZE_UPDATE = (byte) 0xd6;

    /**
     * Little-endian encoders keeping the low 16, 24 or 32 bits: fromUint16(0x1234) gives 34 12,
     * and fromUint32(0x12345678) gives 78 56 34 12.
     */
    public static byte[] fromUint16(int val) {
        return new byte[]{
                (byte) (val & 0xff),
                (byte) ((val >> 8) & 0xff)};
    }

    public static byte[] fromUint24(int val) {
        return new byte[]{
                (byte) (val & 0xff),
                (byte) ((val >> 8) & 0xff),
                (byte) ((val >> 16) & 0xff)};
    }

    public static byte[] fromUint32(int val) {
        return new byte[]{
                (byte) (val & 0xff),
                (byte) ((val >> 8) & 0xff),
                (byte) ((val >> 16) & 0xff),
                (byte) ((val >> 24) & 0xff)};
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Closes the screen first, then clears the cached services and drops the connection if one was
     * made.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (myperipheral != null) {
            myperipheral.clearServicesCache();
            myperipheral.cancelConnection();
        }
    }

    /**
     * Seeds the CRC with 65535 (0xFFFF).
     */
    public static int getCRC16(byte[] bytes) {
        return getCRC16(bytes, 65535);
    }

    /**
     * For each byte, swaps the two bytes of the running value and XORs in the data byte. It then
     * mixes by XOR with shifted copies (>> 4, << 12, << 5), each masked to 16 bits. The seed can
     * carry over from an earlier call, and an empty array returns the seed masked to 16 bits.
     */
    public static int getCRC16(byte[] bytes, int crc) {
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            crc = (crc << 8 | crc >>> 8) & 65535;
            crc ^= bytes[i] & 255;
            crc ^= (crc & 255) >> 4;
            crc ^= (crc << 12) & 65535;
            crc ^= ((crc & 255) << 5) & 65535;
        }
        return crc & 65535;
    }



    /**
     * Uses the picked document if uribin is set, else the downloaded .bin, and a readable file
     * opens directly. An unreadable file on API 30+ is opened through the stored folder grant if
     * that grant points at Download/WatchFace; otherwise the grant dialog opens and null is
     * returned. Below API 30 an unreadable file returns null. For "mb4_abc" the tree path is <tree
     * id>/mb4/mb4_abc/mb4_abc.bin.
     */
    public byte[] readAll(long maxFileSize) throws IOException {
        InputStream ins;
        FileInputStream is = null;

        if (uribin == null) {
            String path = downpath + filename + ".bin";
            File f = new File(path);
            if (!f.exists()) {
                return null;
            }
            if (!f.canRead()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Uri uridw = Uri.parse(sharedPreferences.getString("dwuri", ""));

                    if (uridw.toString().endsWith("primary%3ADownload%2FWatchFace")) {
                        try {
                            // Any failure here, including a stream that is not a FileInputStream,
                            // is logged and leaves is null, so null is returned.
                            Uri uri = android.provider.DocumentsContract.buildDocumentUriUsingTree(uridw, DocumentsContract.getTreeDocumentId(uridw) + "/" + model + "/" + filename + "/" + filename + ".bin");
                            ins = getContentResolver().openInputStream(uri);
                            is = (FileInputStream) ins;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        DWdialogNotice();
                        return null;
                    }
                } else {
                    return null;
                }

            } else {
                is = new FileInputStream(f);
            }
        } else {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uribin, "r");
            if (pfd != null) {
                is = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
            } else {
                return null;
            }
        }

        if (is == null) {
            return null;
        }
        // The stream is closed whether the read succeeds or throws.
        try {
            return readBinFile(is, maxFileSize);
        } finally {
            is.close();
        }
    }

    /**
     * Reads in 8,192-byte blocks into a buffer sized to the larger of 8,192 and the available()
     * estimate. The limit is checked after each block, so up to one block past maxFileSize is
     * buffered before the exception.
     */
    private byte[] readBinFile(FileInputStream is, long maxFileSize) throws IOException {
        int size = is.available();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, size));
        byte[] data = new byte[8192];
        int nRead;
        long nReadTotal = 0;
        while ((nRead = is.read(data)) > 0) {
            buffer.write(data, 0, nRead);
            nReadTotal += nRead;
            if (nReadTotal > maxFileSize) {
                throw new IOException("Too much data to read into memory. Got already " + nReadTotal);
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Explains the need for folder access. On continue, it opens the system folder picker at
     * Download/WatchFace under request 6666, and onActivityResult accepts only that folder.
     */
    private void DWdialogNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater, use this to inflate the layout
        LayoutInflater inflater = getLayoutInflater();


        builder.setTitle(R.string.speaccess);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialogdw, null))
                // Add action buttons
                .setPositiveButton(R.string.contine, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // Specify the directory that should be opened in the system file picker.
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract
                                .buildDocumentUri("com.android.externalstorage.documents", "primary:Download/WatchFace"));
                        try {
                            startActivityForResult(intent, 6666);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(SyncActivity.this, "no_file_picker_available", Toast.LENGTH_LONG).show();
                        }

                    }
                })
                .setNegativeButton(R.string.cancl, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.create();
        builder.show();


    }

    /**
     * Request 333 stores the picked document for the next sendData without starting it. Request
     * 6666 keeps a folder only if its URI ends with the encoded Download/WatchFace path; it then
     * takes a lasting grant, saves it as "dwuri" for readAll and retries the upload.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 333 && resultCode == Activity.RESULT_OK && resultData != null) {
            uribin = resultData.getData();
        }

        if (requestCode == 6666 && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            if (resultData != null) {
                Uri uri = null;
                if ((uri = resultData.getData()) != null) {
                    if (uri.toString().endsWith("primary%3ADownload%2FWatchFace")) {
                        int takeFlags = resultData.getFlags();
                        // Keeps only the read and write grant bits of the result flags, the only
                        // ones takePersistableUriPermission accepts.
                        takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        sharedPreferences.edit().putString("dwuri", String.valueOf(uri)).apply();
                        txtdevicestatus.setText(R.string.txtwcon);
                        sendData();
                    } else {
                        Toast.makeText(this, "Please select 'Download > WatchFace' folder.", Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
    }

    /**
     * Only the first grant result is checked for either request. Code 101 opens a picker for any
     * openable file under 333, and 106 reopens the scan confirmation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 101) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Intent intent = new Intent();
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 333);
            } else {
                Toast.makeText(this, R.string.txtalwpr, Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 106) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkConnect();
            } else {
                Toast.makeText(this, R.string.txtalwps, Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * CRC32 of the whole array; the cast keeps the low 32 bits as a signed int.
     */
    public static int getCRC32(byte[] bytes) {
        final CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return (int) crc32.getValue();
    }

    @Override
    protected void onDestroy() {
        // adView stays null when ads are off or before loadBanner runs, so each lifecycle hook
        // checks it.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Builds the banner in code so its size can follow the container width, replacing anything
     * already in the container.
     */
    private void loadBanner() {
        // Create an AdView and put it into your activity
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.ad_unit_id));
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * Converts the width in pixels to dp: a 1,080-pixel width at density 2.75 gives 392 dp. The
     * container width is used once laid out, and 0 falls back to the screen width. Height is
     * capped at 300 dp for the inline adaptive banner.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidth = adContainerView.getWidth();

        if (adWidth == 0f) {
            adWidth = outMetrics.widthPixels;
        }

        int adWidthInt = (int) (adWidth / density);
        final int maxHeight = 300;

        return AdSize.getInlineAdaptiveBannerAdSize(adWidthInt, maxHeight);
    }


}
