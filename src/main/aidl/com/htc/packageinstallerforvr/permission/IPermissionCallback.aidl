package com.htc.packageinstallerforvr.permission;

interface IPermissionCallback {
    void updatePermissionResult(in String[] requestPermission, in int[] result);
    void onRequestPermissionsResult(int requestCode, in String[] permissions, in int[] grantResults);
}
