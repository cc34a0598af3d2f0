/*
 * Receives the GrantedResult of a requestPermissions call when answered.
 */
package com.htc.vr.permission.client;

public interface PermissionCallback {
    void onRequestCompletedwithObject(GrantedResult result);
}
