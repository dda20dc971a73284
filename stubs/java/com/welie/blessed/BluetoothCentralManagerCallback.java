// Replacement for the BLE library com.welie.blessed (not served on the registries here): only what
// SyncActivity calls, doing the work over android.bluetooth.
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

/** What the central manager reports, on the Handler it was given. Each method does nothing by default. */
public abstract class BluetoothCentralManagerCallback {

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {
    }

    public void onScanFailed(ScanFailure scanFailure) {
    }
}
