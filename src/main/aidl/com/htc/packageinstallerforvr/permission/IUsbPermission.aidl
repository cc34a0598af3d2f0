package com.htc.packageinstallerforvr.permission;

import android.hardware.usb.UsbDevice;
import com.htc.packageinstallerforvr.permission.IUsbPermissionCallback;

interface IUsbPermission {
    void requestUsbPermission(in UsbDevice device, IUsbPermissionCallback callback);
}
