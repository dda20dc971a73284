// Replacement for the BLE library com.welie.blessed (not served on the registries here): only what
// SyncActivity calls, doing the work over android.bluetooth.
package com.welie.blessed;

/** The error codes of android.bluetooth.le.ScanCallback.onScanFailed. */
public enum ScanFailure {
    ALREADY_STARTED(1),
    APPLICATION_REGISTRATION_FAILED(2),
    INTERNAL_ERROR(3),
    FEATURE_UNSUPPORTED(4),
    OUT_OF_HARDWARE_RESOURCES(5),
    SCANNING_TOO_FREQUENTLY(6),
    UNKNOWN(-1);

    public final int value;

    ScanFailure(int value) {
        this.value = value;
    }

    public static ScanFailure fromValue(int value) {
        for (ScanFailure failure : values()) {
            if (failure.value == value) return failure;
        }
        return UNKNOWN;
    }
}
