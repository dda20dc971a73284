// Replacement for the BLE library com.welie.blessed (not served on the registries here): only what
// SyncActivity calls, doing the work over android.bluetooth.
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * A device found by a scan. GATT operations wait in a queue and go one at a time: the next starts
 * once the one before has had its callback.
 */
public class BluetoothPeripheral {

    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final BluetoothDevice device;
    private final String scanName;
    private final BluetoothCentralManagerCallback central;
    private final Handler handler;
    private final Queue<Runnable> queue = new ArrayDeque<>();
    private BluetoothPeripheralCallback callback;
    private BluetoothGatt gatt;
    private boolean connected, busy;
    private byte[] currentValue;
    private int mtu = 23;

    BluetoothPeripheral(Context context, BluetoothDevice device, String scanName, BluetoothCentralManagerCallback central, Handler handler) {
        this.context = context;
        this.device = device;
        this.scanName = scanName;
        this.central = central;
        this.handler = handler;
    }

    void connect(BluetoothPeripheralCallback callback) {
        this.callback = callback;
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public String getName() {
        return scanName != null ? scanName : device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getCurrentMtu() {
        return mtu;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    /** Turns notifications (or indications) on or off, locally and in the 0x2902 descriptor. */
    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        return enqueue(() -> {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
            if (!gatt.setCharacteristicNotification(characteristic, enable) || descriptor == null) {
                completed();
                return;
            }
            byte[] value = !enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    : (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            startDescriptorWrite(descriptor, value);
        });
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        return descriptor != null && enqueue(() -> startDescriptorWrite(descriptor, value));
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, WriteType writeType) {
        final byte[] copy = value.clone();
        return characteristic != null && enqueue(() -> {
            currentValue = copy;
            characteristic.setWriteType(writeType.writeType);
            characteristic.setValue(copy);
            if (!gatt.writeCharacteristic(characteristic)) completed();
        });
    }

    /** Asks the stack to forget the services it has cached for this device (a hidden call). */
    public boolean clearServicesCache() {
        try {
            return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }

    public void cancelConnection() {
        if (gatt != null) gatt.disconnect();
    }

    private void startDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value) {
        currentValue = value;
        descriptor.setValue(value);
        if (!gatt.writeDescriptor(descriptor)) completed();
    }

    private boolean enqueue(Runnable operation) {
        if (gatt == null || !connected) return false;
        queue.add(operation);
        next();
        return true;
    }

    private void next() {
        if (busy || queue.isEmpty()) return;
        busy = true;
        queue.poll().run();
    }

    private void completed() {
        busy = false;
        next();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    central.onConnectedPeripheral(BluetoothPeripheral.this);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean wasConnected = connected;
                    connected = false;
                    busy = false;
                    queue.clear();
                    g.close();
                    if (wasConnected) central.onDisconnectedPeripheral(BluetoothPeripheral.this, HciStatus.fromValue(status));
                    else central.onConnectionFailed(BluetoothPeripheral.this, HciStatus.fromValue(status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> callback.onServicesDiscovered(BluetoothPeripheral.this));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                callback.onCharacteristicWrite(BluetoothPeripheral.this, currentValue, characteristic, GattStatus.fromValue(status));
                completed();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                GattStatus gattStatus = GattStatus.fromValue(status);
                if (descriptor.getUuid().equals(CCC_DESCRIPTOR))
                    callback.onNotificationStateUpdate(BluetoothPeripheral.this, descriptor.getCharacteristic(), gattStatus);
                else
                    callback.onDescriptorWrite(BluetoothPeripheral.this, currentValue, descriptor, gattStatus);
                completed();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            final byte[] copy = value.clone();
            handler.post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, copy, characteristic, GattStatus.SUCCESS));
        }

        // Before API 33 the value comes only in the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            // This stub only stores the new MTU and calls no callback method, whereas BLESSED also
            // reports the change to the peripheral callback.
            if (status == BluetoothGatt.GATT_SUCCESS) handler.post(() -> mtu = newMtu);
        }
    };
}
