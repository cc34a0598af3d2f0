/*
 * Receives the UsbGrantedResult of a requestUsbPermission call when it is answered.
 */
package com.htc.vr.permission.client;

public interface UsbPermissionCallback {
    void onRequestCompletedwithObject(UsbGrantedResult result);
}
