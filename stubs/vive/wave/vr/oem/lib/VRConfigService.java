package vive.wave.vr.oem.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the headset's OEM config service (action com.htc.vr.intent.action.OEMVRConfigService),
 * which can't be had here. It is registered with Robolectric as the one service that resolves that
 * action, and answers getConfigValue from the values it is given; a value may change while it runs.
 */
public class VRConfigService extends IVRConfigService.Stub {

    private final static String ACTION = "com.htc.vr.intent.action.OEMVRConfigService";
    private final Map<String, String> mValues = new ConcurrentHashMap<String, String>();

    public void setConfigValue(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public String getConfigValue(String key) {
        return mValues.get(key);
    }

    public void register(Application application) {
        ComponentName component = new ComponentName(application.getPackageName(), VRConfigService.class.getName());
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(component), component, this);
    }
}
