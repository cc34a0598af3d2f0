/*
 * Reads its scenario from system properties, registers the services they name, then drives the
 * shared PermissionManager through the init checks, a permission request, a USB request and pause,
 * resume and release, printing each answer. Where the manager shows Android's 2D dialogs, the test
 * answers them itself from the allow and allowUsb properties. Between steps, idle runs the main
 * looper so queued binds and callbacks are delivered.
 */
package com.htc.vr.permission.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.htc.packageinstallerforvr.permission.PermissionInstaller;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import vive.wave.vr.oem.lib.VRConfigService;
import vive.wave.vr.oem.notification.server.VRNotificationService;

/**
 * Plays the Unity app's part, which can't run here, under Robolectric with the headset's
 * stand-ins from stubs/, and answers Android's own dialogs as the user would. Started by
 *
 *   mvn -q test -Dtest=Example -Dpermissions=android.permission.CAMERA -Dallow=android.permission.CAMERA -Dinstaller=true
 *
 * with the properties that README.md lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Only prints one line per permission, granted or denied; grantResults must be at least as
     * long as permissions.
     */
    public static class UnityActivity extends Activity {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                System.out.println("onRequestPermissionsResult(" + requestCode + "): " + permissions[i] + " "
                        + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            }
        }
    }

    /**
     * Splits a comma-separated property into a list; an unset or empty property gives an empty
     * list, not a one-element list holding the empty string.
     */
    private static List<String> list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? Arrays.<String>asList() : Arrays.asList(value.split(","));
    }

    /**
     * Advances the main looper's clock by three seconds, running every task due within that span,
     * delayed ones included.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void run() throws Exception {
        List<String> permissions = list("permissions");
        final List<String> allow = list("allow");
        List<String> usb = list("usb");
        // Boolean.getBoolean is true only when the property equals true, ignoring case; unset
        // means false.
        boolean allowUsb = Boolean.getBoolean("allowUsb");
        // Null when unset, in which case no config service is registered.
        String config = System.getProperty("config");

        Application application = RuntimeEnvironment.getApplication();
        // as on Android, unbindService does not call onServiceDisconnected
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        // Without the PermissionInstaller the manager falls back to Android's 2D dialogs, as
        // withNothingInstalledAndroidAsksFor2D checks.
        if (Boolean.getBoolean("installer")) {
            new PermissionInstaller(application, allow.toArray(new String[0]), allowUsb).install();
        }
        if (config != null) {
            VRConfigService configService = new VRConfigService();
            configService.setConfigValue("PermissionMgr_property", config);
            configService.register(application);
        }
        if (Boolean.getBoolean("notification")) {
            new VRNotificationService().register(application);
        }
        UsbManager usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        // Each name serves as device name, product name and serial; the false leaves the device
        // without USB permission, so a request needs a dialog.
        for (String name : usb) {
            shadowOf(usbManager).addOrUpdateUsbDevice(new UsbDevice.Builder(name, 1, 2, 0, 0, 0, "maker", name, "1.0",
                    new UsbConfiguration[0], name, false, false, false, false, false)
                    .build(new IUsbSerialReader.Default()), false);
        }

        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        // The shared instance is used here, whereas the unit test builds a fresh manager for each
        // case.
        PermissionManager manager = PermissionManager.getInstance();
        manager.setActivity(activity);
        manager.setPackageName(activity.getPackageName());
        idle();

        System.out.println("isInitialized: " + manager.isInitialized());
        idle();
        System.out.println("showDialogOnVRScene: " + manager.showDialogOnVRScene());
        for (String permission : permissions) {
            System.out.println("isPermissionGranted(" + permission + "): " + manager.isPermissionGranted(permission)
                    + ", shouldGrantPermission: " + manager.shouldGrantPermission(permission));
        }

        if (!permissions.isEmpty()) {
            manager.requestPermissions(permissions.toArray(new String[0]), new PermissionCallback() {
                @Override
                public void onRequestCompletedwithObject(GrantedResult result) {
                    System.out.println("GrantedResult: " + Arrays.toString(result.getRequestPermissions())
                            + " " + Arrays.toString(result.getGrantResults()));
                }
            });
            idle();
            // In 3D the PermissionInstaller answers through its callback, so only the 2D path
            // needs the test to answer as the user.
            if (manager.isShow2D()) {
                // Android's 2D dialog comes up, after the notice when the notification service is there
                for (int i = 0; i < 100 && shadowOf(activity).getLastRequestedPermission() == null; i++) {
                    // Waits up to 100 times 100 ms, about ten seconds, for the request to appear;
                    // if it never does, request below is null.
                    Thread.sleep(100);
                }
                PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // answers starts all zero, which is PERMISSION_GRANTED, so only denials need
                // setting; allowed ones are also granted to the application so later checks agree.
                int[] answers = new int[request.requestedPermissions.length];
                for (int i = 0; i < answers.length; i++) {
                    if (allow.contains(request.requestedPermissions[i])) {
                        shadowOf(application).grantPermissions(request.requestedPermissions[i]);
                    } else {
                        answers[i] = PackageManager.PERMISSION_DENIED;
                    }
                }
                // Delivers the answers through the activity's callback, as Android does after its
                // dialog closes.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
            }
        }

        manager.requestUsbPermission(new UsbPermissionCallback() {
            @Override
            public void onRequestCompletedwithObject(UsbGrantedResult result) {
                UsbDevice device = result.getDevice();
                System.out.println("UsbGrantedResult: " + (device == null ? null : device.getDeviceName())
                        + " " + result.getResult());
            }
        });
        idle();
        // With no attached device the manager gives no answer at all, as usbRequestIn2D checks, so
        // there is no dialog to answer.
        if (manager.isShow2D() && !usb.isEmpty()) {
            // Android's USB dialog comes up for the first attached device
            UsbDevice device = usbManager.getDeviceList().values().iterator().next();
            // A device that already holds permission is answered without a dialog, so only an
            // unpermitted one needs the broadcast.
            if (!usbManager.hasPermission(device)) {
                if (allowUsb) {
                    usbManager.grantPermission(device);
                }
                // Sent as the USB dialog's reply, scoped to this package; the grant above comes
                // first so the device's permission state agrees with the extra.
                activity.sendBroadcast(new Intent("com.htc.vr.intent.action.usb.permission")
                        .setPackage(activity.getPackageName())
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allowUsb));
                idle();
            }
        }

        // onPauseAndReturnFail ends any pending request with a denial; release then removes the
        // USB receivers, as releaseLeavesNoUsbReceiver checks.
        manager.onPauseAndReturnFail();
        manager.onResume();
        manager.release();
        System.out.println("released");
    }
}
