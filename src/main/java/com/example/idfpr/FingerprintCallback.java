package com.example.idfpr;

/**
 * Events of FingerprintUsbController. The controller reports onDeviceConnected and onPermissionDenied; a listener
 * implements onUsbPermissionGranted and onUsbPermissionDenied, to which those two hand on.
 */
public interface FingerprintCallback {
    void onUsbPermissionGranted();

    void onUsbPermissionDenied();

    /**
     * No default, so every listener has to handle a missing device itself.
     */
    void onDeviceNotFound();

    /** The device was opened once permission was there. */
    default void onDeviceConnected() {
        onUsbPermissionGranted();
    }

    default void onPermissionDenied() {
        onUsbPermissionDenied();
    }
}
