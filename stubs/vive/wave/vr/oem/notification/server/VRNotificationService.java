package vive.wave.vr.oem.notification.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcel;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the headset's notification service (action com.htc.vr.singleton.notification.service),
 * which can't be had here. It is registered with Robolectric as the one service that resolves that
 * action; getApi hands out an IVRNServiceApi1 for version 1, which keeps the white-listed names and
 * the posted items, each as it arrives after crossing a binder.
 */
public class VRNotificationService extends IVRNServiceAgent.Stub {

    private final static String ACTION = "com.htc.vr.singleton.notification.service";
    private final Set<String> mWhiteNames = new CopyOnWriteArraySet<String>();
    private final List<NotificationItem> mItems = new CopyOnWriteArrayList<NotificationItem>();

    public Set<String> getWhiteNames() {
        return mWhiteNames;
    }

    public List<NotificationItem> getItems() {
        return mItems;
    }

    @Override
    public IBinder getApi(String name, int version) {
        return version == 1 ? mApi1 : null;
    }

    private final IVRNServiceApi1.Stub mApi1 = new IVRNServiceApi1.Stub() {
        @Override
        public void setWhiteName(String packageName, boolean isWhite) {
            if (isWhite) {
                mWhiteNames.add(packageName);
            } else {
                mWhiteNames.remove(packageName);
            }
        }

        @Override
        public void postNotification(NotificationItem item) {
            Parcel parcel = Parcel.obtain();
            item.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            mItems.add(NotificationItem.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
    };

    public void register(Application application) {
        ComponentName component = new ComponentName(application.getPackageName(), VRNotificationService.class.getName());
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(component), component, this);
    }
}
