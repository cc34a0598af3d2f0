/*
 * Pairs a USB device with whether permission for it was granted; the device is null when a request
 * fails before reaching one.
 */
package com.htc.vr.permission.client;

import android.hardware.usb.UsbDevice;

public class UsbGrantedResult {

    private UsbDevice mDevice = null;
    private boolean mResult = false;

    public UsbGrantedResult(UsbDevice device, boolean result) {
        mDevice = device;
        mResult = result;
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public boolean getResult() {
        return mResult;
    }
}
