package com.htc.packageinstallerforvr.permission;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the headset's permission installer app (package com.htc.packageinstallerforvr),
 * which can't be had here. It is installed into Robolectric as that package, and the intents of
 * its PermissionService and UsbPermissionService bind to it. It plays the VR dialog: it is told
 * which answers the user gives, grants exactly those to the app for real and reports each result
 * (PERMISSION_GRANTED or PERMISSION_DENIED) or the device and the answer.
 */
public class PermissionInstaller {

    private final static String TAG = "PermissionInstaller";
    public final static String PACKAGE_NAME = "com.htc.packageinstallerforvr";
    public final static String PERMISSION_SERVICE = "com.htc.packageinstallerforvr.permission.PermissionService";
    public final static String USB_PERMISSION_SERVICE = "com.htc.packageinstallerforvr.permission.UsbPermissionService";

    private Application mApplication = null;
    private List<String> mAllowedPermissions = null;
    private boolean mAllowUsb = false;

    public PermissionInstaller(Application application, String[] allowedPermissions, boolean allowUsb) {
        mApplication = application;
        mAllowedPermissions = Arrays.asList(allowedPermissions);
        mAllowUsb = allowUsb;
    }

    public void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE_NAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE_NAME;
        shadowOf(mApplication.getPackageManager()).installPackage(info);
        register(PERMISSION_SERVICE, mPermissionService);
        register(USB_PERMISSION_SERVICE, mUsbPermissionService);
    }

    private void register(String action, IBinder service) {
        Intent intent = new Intent(action).setPackage(PACKAGE_NAME);
        shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE_NAME, action), service);
    }

    private final IPermission.Stub mPermissionService = new IPermission.Stub() {
        @Override
        public void requestPermissionsWithPackage(String packageName, String[] permissions, IPermissionCallback callback) throws RemoteException {
            Log.d(TAG, "requestPermissionsWithPackage " + packageName);
            int[] result = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                if (mAllowedPermissions.contains(permissions[i]) && packageName.equals(mApplication.getPackageName())) {
                    shadowOf(mApplication).grantPermissions(permissions[i]);
                    result[i] = PackageManager.PERMISSION_GRANTED;
                } else {
                    result[i] = PackageManager.PERMISSION_DENIED;
                }
            }
            callback.updatePermissionResult(permissions, result);
        }
    };

    private final IUsbPermission.Stub mUsbPermissionService = new IUsbPermission.Stub() {
        @Override
        public void requestUsbPermission(UsbDevice device, IUsbPermissionCallback callback) throws RemoteException {
            Log.d(TAG, "requestUsbPermission " + device.getDeviceName());
            if (mAllowUsb) {
                ((UsbManager) mApplication.getSystemService(Context.USB_SERVICE)).grantPermission(device);
            }
            callback.updatePermissionResult(device, mAllowUsb);
        }
    };
}
