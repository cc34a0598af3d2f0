/*
 * Checks PermissionManager against Robolectric's services: whether a permission is reported held,
 * which dialog it picks from the installer and config services, how 3D and 2D requests are
 * answered, and what pause, a failed bind and release leave behind. Each case builds a fresh
 * manager on a StrictActivity through start, which idles the main looper so work the setters post
 * has run. Answers arrive through mCallback and mUsbCallback, which only collect them in mResults
 * and mUsbResults for the asserts. Robolectric gives each test a fresh application, so registered
 * services and granted permissions don't carry over between cases.
 */
package com.htc.vr.permission.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.htc.packageinstallerforvr.permission.IUsbPermission;
import com.htc.packageinstallerforvr.permission.IUsbPermissionCallback;
import com.htc.packageinstallerforvr.permission.PermissionInstaller;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import vive.wave.vr.oem.lib.VRConfigService;
import vive.wave.vr.oem.notification.server.NotificationItem;
import vive.wave.vr.oem.notification.server.VRNotificationService;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * Order matters: the grant arrays in results follow it index for index, so {true, false} means
     * CAMERA granted and AUDIO denied.
     */
    private static final String[] BOTH = {CAMERA, AUDIO};

    /**
     * Used as the manager's activity so that unbinding a connection twice, or one never bound,
     * fails the test instead of passing silently.
     */
    public static class StrictActivity extends Activity {
        @Override
        public void unbindService(ServiceConnection connection) {
            // as on Android, a connection that is not bound can't be unbound
            if (!shadowOf(getApplication()).getBoundServiceConnections().contains(connection)) {
                throw new IllegalArgumentException("Service not registered: " + connection);
            }
            super.unbindService(connection);
        }
    }

    private Application mApplication;
    private Activity mActivity;
    private UsbManager mUsbManager;
    /**
     * Answers in arrival order; tests count them to prove a request was answered exactly once or
     * not at all.
     */
    private final List<GrantedResult> mResults = new ArrayList<GrantedResult>();
    private final List<UsbGrantedResult> mUsbResults = new ArrayList<UsbGrantedResult>();
    private final PermissionCallback mCallback = new PermissionCallback() {
        @Override
        public void onRequestCompletedwithObject(GrantedResult result) {
            mResults.add(result);
        }
    };
    private final UsbPermissionCallback mUsbCallback = new UsbPermissionCallback() {
        @Override
        public void onRequestCompletedwithObject(UsbGrantedResult result) {
            mUsbResults.add(result);
        }
    };

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        // as on Android, unbindService does not call onServiceDisconnected
        shadowOf(mApplication).setUnbindServiceCallsOnServiceDisconnected(false);
        // setup() takes the activity through create, start and resume, so the manager gets a
        // running activity.
        mActivity = Robolectric.buildActivity(StrictActivity.class).setup().get();
        mUsbManager = (UsbManager) mApplication.getSystemService(Context.USB_SERVICE);
    }

    /**
     * A new manager per case rather than the shared getInstance, so no state passes between tests;
     * the idle runs whatever the two setters posted.
     */
    private PermissionManager start() {
        PermissionManager manager = new PermissionManager();
        manager.setActivity(mActivity);
        manager.setPackageName(mActivity.getPackageName());
        idle();
        return manager;
    }

    /**
     * Runs everything due on the main looper within the next three seconds of its clock, delayed
     * tasks included.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * allowed sets whether the device already holds USB permission; name is used as both device
     * name and product name, with a fixed serial.
     */
    private UsbDevice attach(String name, boolean allowed) {
        UsbDevice device = new UsbDevice.Builder(name, 1, 2, 0, 0, 0, "maker", name, "1.0",
                new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device, allowed);
        return device;
    }

    /**
     * Installs the PermissionInstaller when asked, registers a config service holding property
     * under PermissionMgr_property, then starts a manager; an installer put in by an earlier call
     * in the same test stays installed.
     */
    private PermissionManager startWithConfig(String property, boolean installer) {
        if (installer) {
            new PermissionInstaller(mApplication, new String[0], false).install();
        }
        VRConfigService config = new VRConfigService();
        config.setConfigValue("PermissionMgr_property", property);
        config.register(mApplication);
        return start();
    }

    /**
     * Polls up to 200 times, each time sleeping 50 ms so other threads can run and idling the main
     * looper to deliver what they posted, about ten seconds in all; the final assert makes a
     * timeout fail rather than hang.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * shouldGrantPermission is expected to be the negation of isPermissionGranted, for both a held
     * and an unheld permission.
     */
    @Test
    public void permissionCheckFollowsWhatIsHeld() {
        shadowOf(mApplication).grantPermissions(CAMERA);
        PermissionManager manager = start();

        assertTrue(manager.isPermissionGranted(CAMERA));
        assertFalse(manager.shouldGrantPermission(CAMERA));
        assertFalse(manager.isPermissionGranted(AUDIO));
        assertTrue(manager.shouldGrantPermission(AUDIO));
    }

    /**
     * With neither installer nor config, the manager uses Android's own dialog and counts as
     * initialized at once.
     */
    @Test
    public void withNothingInstalledAndroidAsksFor2D() {
        PermissionManager manager = start();

        assertTrue(manager.isShow2D());
        assertFalse(manager.showDialogOnVRScene());
        assertTrue(manager.isInitialized());
        manager.requestPermissions(BOTH, mCallback);

        PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertArrayEquals(BOTH, request.requestedPermissions);
        // The request reaches the activity synchronously, with no idle in between, and with
        // request code 1.
        assertEquals(1, request.requestCode);
    }

    @Test
    public void usbRequestIn2D() {
        PermissionManager manager = start();
        // No attached device: the request is dropped and never answered.
        manager.requestUsbPermission(mUsbCallback);
        idle();
        assertTrue("no device, no answer", mUsbResults.isEmpty());

        // An already permitted device is answered true at once, with no dialog.
        UsbDevice allowed = attach("allowed", true);
        manager.requestUsbPermission(mUsbCallback);
        idle();
        assertEquals(1, mUsbResults.size());
        assertEquals(allowed, mUsbResults.get(0).getDevice());
        assertTrue(mUsbResults.get(0).getResult());

        shadowOf(mUsbManager).removeUsbDevice(allowed);
        UsbDevice device = attach("new", false);
        manager.requestUsbPermission(mUsbCallback);
        idle();
        assertEquals("waits for the dialog", 1, mUsbResults.size());

        // The broadcast carries no EXTRA_PERMISSION_GRANTED, yet the answer is expected true after
        // the grant just made.
        mUsbManager.grantPermission(device);
        mActivity.sendBroadcast(new Intent("com.htc.vr.intent.action.usb.permission")
                .putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(mActivity.getPackageName()));
        idle();
        assertEquals(2, mUsbResults.size());
        assertEquals(device, mUsbResults.get(1).getDevice());
        assertTrue(mUsbResults.get(1).getResult());
    }

    /**
     * A request made with no device stays open, and the attach broadcast, which carries no device,
     * restarts it, giving one answer for the late device.
     */
    @Test
    public void attachingADeviceRestartsTheUsbRequest() {
        PermissionManager manager = start();
        manager.requestUsbPermission(mUsbCallback);
        idle();
        UsbDevice device = attach("late", true);
        mActivity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();

        assertEquals(1, mUsbResults.size());
        assertEquals(device, mUsbResults.get(0).getDevice());
    }

    /**
     * The attach receiver exists as soon as the manager starts; release must remove it together
     * with the detach and permission receivers.
     */
    @Test
    public void releaseLeavesNoUsbReceiver() {
        PermissionManager manager = start();
        assertTrue(shadowOf(mApplication).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));

        manager.release();

        assertFalse(shadowOf(mApplication).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
        assertFalse(shadowOf(mApplication).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)));
        assertFalse(shadowOf(mApplication).hasReceiverForIntent(new Intent("com.htc.vr.intent.action.usb.permission")));
    }

    /**
     * The PermissionInstaller allows CAMERA only, so BOTH comes back as {true, false}, and in 3D
     * Android's dialog is never requested.
     */
    @Test
    public void requestIn3DReportsTheUsersAnswers() {
        new PermissionInstaller(mApplication, new String[] {CAMERA}, false).install();
        PermissionManager manager = start();

        assertTrue(manager.showDialogOnVRScene());
        assertTrue(manager.isInitialized());
        idle();
        manager.requestPermissions(BOTH, mCallback);
        idle();

        assertEquals(1, mResults.size());
        assertArrayEquals(BOTH, mResults.get(0).getRequestPermissions());
        assertArrayEquals(new boolean[] {true, false}, mResults.get(0).getGrantResults());
        // The PermissionInstaller grants allowed permissions for real, so the manager's check sees
        // CAMERA afterwards.
        assertTrue(manager.isPermissionGranted(CAMERA));
        assertFalse(manager.isPermissionGranted(AUDIO));
        assertNull(shadowOf(mActivity).getLastRequestedPermission());
    }

    @Test
    public void pauseAnswersAPendingRequestAllDenied() {
        new PermissionInstaller(mApplication, BOTH, false).install();
        PermissionManager manager = start();
        assertTrue(manager.isInitialized());
        idle();

        manager.requestPermissions(BOTH, mCallback);
        assertFalse(manager.isInitialized());
        // A second request made while the first is pending gets no answer of its own: after the
        // pause exactly one result arrives, all denied, although the installer would allow both.
        manager.requestPermissions(new String[] {CAMERA}, mCallback);
        manager.onPauseAndReturnFail();
        idle();

        assertEquals(1, mResults.size());
        assertArrayEquals(new boolean[] {false, false}, mResults.get(0).getGrantResults());
        manager.requestPermissions(BOTH, mCallback);
        idle();
        assertEquals("skipped while paused", 1, mResults.size());

        // After onResume the installer answers again and CAMERA comes back granted.
        manager.onResume();
        manager.requestPermissions(new String[] {CAMERA}, mCallback);
        idle();
        assertEquals(2, mResults.size());
        assertArrayEquals(new boolean[] {true}, mResults.get(1).getGrantResults());
    }

    @Test
    public void failedBindAnswersAllDenied() {
        new PermissionInstaller(mApplication, BOTH, false).install();
        PermissionManager manager = start();
        assertTrue(manager.isInitialized());
        idle();
        // With the installer's permission service unbindable, the request is answered all denied
        // at once, with no idle, and nothing is granted.
        shadowOf(mApplication).declareActionUnbindable(PermissionInstaller.PERMISSION_SERVICE);

        manager.requestPermissions(BOTH, mCallback);

        assertEquals(1, mResults.size());
        assertArrayEquals(new boolean[] {false, false}, mResults.get(0).getGrantResults());
        assertFalse(manager.isPermissionGranted(CAMERA));
    }

    @Test
    public void configChoosesTheDialog() {
        // Trace: show_2d_notify false picks 3D only when the installer is present; true forces 2D;
        // unreadable JSON or a missing key keeps the default, which with the installer is 3D.
        assertTrue("without the installer", startWithConfig("{\"behavior\":{\"show_2d_notify\":false}}", false).isShow2D());
        assertFalse(startWithConfig("{\"behavior\":{\"show_2d_notify\":false}}", true).isShow2D());
        assertTrue(startWithConfig("{\"behavior\":{\"show_2d_notify\":true}}", true).isShow2D());
        assertFalse("unreadable config falls back to the default", startWithConfig("not json", true).isShow2D());
        assertFalse("no show_2d_notify, default", startWithConfig("{\"behavior\":{}}", true).isShow2D());
    }

    /**
     * While database_ready is false the config is not applied: after 1.2 s of real time, during
     * which the looper is not run, show_2d_notify true has still not taken effect; once it turns
     * true, waitFor polls until the manager switches to 2D.
     */
    @Test
    public void configIsReadOnceTheDatabaseIsReady() throws Exception {
        new PermissionInstaller(mApplication, new String[0], false).install();
        VRConfigService config = new VRConfigService();
        config.setConfigValue("PermissionMgr_property", "{\"behavior\":{\"show_2d_notify\":true}}");
        config.setConfigValue("database_ready", "false");
        config.register(mApplication);
        final PermissionManager manager = start();
        Thread.sleep(1200);
        assertFalse("not read before ready", manager.isShow2D());

        config.setConfigValue("database_ready", "true");
        waitFor(() -> manager.isShow2D());
    }

    /**
     * With the notification service registered and no installer, the manager white-lists the app
     * and posts one notice built from its notify_* string resources before asking Android for the
     * permissions.
     */
    @Test
    public void notificationServiceShowsANoticeBeforeTheDialog() throws Exception {
        VRNotificationService notification = new VRNotificationService();
        notification.register(mApplication);
        PermissionManager manager = start();

        manager.requestPermissions(BOTH, mCallback);
        idle();
        // The dialog request can come after a delay, so it is polled for after the idle.
        waitFor(() -> shadowOf(mActivity).getLastRequestedPermission() != null);

        assertTrue(notification.getWhiteNames().contains(mActivity.getPackageName()));
        assertEquals(1, notification.getItems().size());
        NotificationItem item = notification.getItems().get(0);
        assertEquals(mActivity.getString(R.string.notify_key), item.getKey());
        assertEquals(mActivity.getString(R.string.notify_title), item.getTitle());
        assertEquals(mActivity.getString(R.string.notify_content), item.getContent());
        assertEquals(mActivity.getPackageName(), item.getPackageName());
        assertArrayEquals(BOTH, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);

        // Waits until every connection is unbound, so the second request must bind again.
        waitFor(() -> shadowOf(mApplication).getBoundServiceConnections().isEmpty());
        // called off the main thread, the connection can come before bindService returns
        shadowOf(mApplication).setBindServiceCallsOnServiceConnectedDirectly(true);
        manager.requestPermissions(new String[] {CAMERA}, mCallback);
        waitFor(() -> shadowOf(mActivity).getLastRequestedPermission().requestedPermissions.length == 1);
        // Each request posts its own notice, so the second one makes two items.
        assertEquals(2, notification.getItems().size());
    }

    @Test
    public void usbRequestIn3DGoesToTheInstaller() {
        new PermissionInstaller(mApplication, new String[0], false).install();
        PermissionManager manager = start();
        UsbDevice device = attach("camera", false);
        // Until isInitialized is called, USB requests go unanswered even with a device attached.
        manager.requestUsbPermission(mUsbCallback);
        idle();
        assertTrue("skipped before isInitialized", mUsbResults.isEmpty());

        assertTrue(manager.isInitialized());
        // The installer was set not to allow USB, so the device is answered false.
        manager.requestUsbPermission(mUsbCallback);
        idle();
        assertEquals(1, mUsbResults.size());
        assertEquals(device, mUsbResults.get(0).getDevice());
        assertFalse(mUsbResults.get(0).getResult());

        // Reinstalling with allowUsb true replaces the services for the same manager, which now
        // gets true, and the device really gains permission.
        new PermissionInstaller(mApplication, new String[0], true).install();
        manager.requestUsbPermission(mUsbCallback);
        idle();
        assertEquals(2, mUsbResults.size());
        assertEquals(device, mUsbResults.get(1).getDevice());
        assertTrue(mUsbResults.get(1).getResult());
        assertTrue(mUsbManager.hasPermission(device));

        shadowOf(mUsbManager).removeUsbDevice(device);
        attach("other", false);
        // With the USB service unbindable, the request is answered with a null device and false.
        shadowOf(mApplication).declareActionUnbindable(PermissionInstaller.USB_PERMISSION_SERVICE);
        manager.requestUsbPermission(mUsbCallback);
        idle();
        assertEquals("failed bind", 3, mUsbResults.size());
        assertNull(mUsbResults.get(2).getDevice());
        assertFalse(mUsbResults.get(2).getResult());
    }

    @Test
    public void pauseEndsAPendingUsbRequestOnce() throws Exception {
        new PermissionInstaller(mApplication, new String[0], false).install();
        final List<IUsbPermissionCallback> answers = new ArrayList<IUsbPermissionCallback>();
        // A USB service that keeps the callback without answering replaces the installer's, so the
        // request stays pending.
        shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PermissionInstaller.USB_PERMISSION_SERVICE).setPackage(PermissionInstaller.PACKAGE_NAME),
                new ComponentName(PermissionInstaller.PACKAGE_NAME, "UsbPermissionService"), new IUsbPermission.Stub() {
                    @Override
                    public void requestUsbPermission(UsbDevice device, IUsbPermissionCallback callback) {
                        answers.add(callback); // the user has not answered yet
                    }
                });
        PermissionManager manager = start();
        assertTrue(manager.isInitialized());
        attach("first", false);
        attach("second", false);
        manager.requestUsbPermission(mUsbCallback);
        idle();
        // Two unpermitted devices are attached, yet only one request reaches the service.
        assertEquals(1, answers.size());

        // Pause answers the pending request at once, denied, with no idle needed.
        manager.onPauseAndReturnFail();
        assertEquals(1, mUsbResults.size());
        assertFalse(mUsbResults.get(0).getResult());

        // The service's late reply through the kept callback must not add a second answer.
        answers.get(0).updatePermissionResult(mUsbResults.get(0).getDevice(), true);
        assertEquals("a late answer is dropped", 1, mUsbResults.size());
    }
}
