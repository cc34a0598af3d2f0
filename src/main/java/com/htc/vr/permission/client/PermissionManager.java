/*
 * Routes runtime-permission and USB-device-permission requests either to the platform's own 2D
 * dialogs or to a separate permission service reached over bound AIDL interfaces. Results go back
 * through PermissionCallback or UsbPermissionCallback. setActivity must run first: it stores the
 * activity, checks whether the installer package is present, binds a config service whose JSON
 * setting and that check decide isShow2D, and registers the USB broadcast receiver. In the service
 * path, isInitialized (or an earlier successful bind) must set isPermissionServiceExist before a
 * request is accepted. Each request then binds, calls the remote method from onServiceConnected,
 * and ends through the remote callback, onPauseAndReturnFail, a device detach, or at once when the
 * bind fails. The isInProcess and isOnPause flags, guarded by the class lock, allow one request at
 * a time across both kinds, and mIsRequestUsbPermission also blocks overlapping USB requests.
 */
package com.htc.vr.permission.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.htc.packageinstallerforvr.permission.IPermission;
import com.htc.packageinstallerforvr.permission.IPermissionCallback;
import com.htc.packageinstallerforvr.permission.IUsbPermission;
import com.htc.packageinstallerforvr.permission.IUsbPermissionCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;
import vive.wave.vr.oem.notification.server.IVRNServiceAgent;
import vive.wave.vr.oem.notification.server.IVRNServiceApi1;
import vive.wave.vr.oem.notification.server.NotificationItem;

/**
 * Meant to be used through getInstance, so the activity, the bindings and the in-flight request
 * state live in one object shared by the public API, the service callbacks, the handler and the
 * broadcast receiver.
 */
public class PermissionManager {

    private final static String TAG = "Java_PermissionManager";
    /**
     * Takes CONNECT_NOT_START, CONNECTING or CONNECTED; requestPermission and
     * requestUsbPermissionService only call the remote side in CONNECTED.
     */
    private int connectState = 0;

    private static PermissionManager mInstance = null;
    /**
     * Static, so it is shared by every instance; it is sent to the service as the package on whose
     * behalf permissions are requested.
     */
    private static String mPackageName = null;
    /**
     * Parallel to mResultArray: entry i of the result answers entry i of the request, and both are
     * handed together to GrantedResult.
     */
    private String[] mRequestString = null;
    private boolean[] mResultArray = null;
    private IPermission PermissionService = null;
    private IUsbPermission UsbPermissionService = null;
    private final int CONNECT_NOT_START = 0;
    private final int CONNECTING = 1;
    private final int CONNECTED = 2;
    /**
     * Holds the outcome of the latest bindService call, whether from the probe or a real request;
     * the completion methods read it to decide whether there is a binding to unbind.
     */
    private boolean isPermissionServiceExist = false;
    private PermissionCallback mCallback = null;
    private UsbPermissionCallback mUsbCallback = null;
    /**
     * True from the moment a request is accepted until its completion path runs; while set, new
     * requests of either kind are skipped.
     */
    private boolean isInProcess = false;
    /**
     * Set by onPauseAndReturnFail and cleared by onResume; while set, new requests are skipped.
     */
    private boolean isOnPause = false;
    private final String PermissionManagerPackageName = "com.htc.packageinstallerforvr";
    private final String NotificationServices = "com.htc.vr.singleton.notification.service";
    private final String ConfigServices = "com.htc.vr.intent.action.OEMVRConfigService";
    private final String SHOW_2D_NOTIFY = "show_2d_notify";
    private final String Behavior = "behavior";
    private final int REQUEST_CODE = 1;
    /**
     * Built by requestPermissions2D and started from the notification service's
     * onServiceConnected, so the notification is posted only once the API binder is available.
     */
    private Thread mWorkThread = null;
    /**
     * Polls the config service until its database reports ready; see connectConfigService.
     */
    private Thread mInitThread = null;

    //2D notification service
    private PackageManager mPackageManager = null;
    private Activity mActivity = null;
    private IVRNServiceAgent mNSAgent = null;
    private IVRNServiceApi1 mNSApi1 = null;
    private IVRConfigService mConfigs = null;
    private ServiceConnection mNotificationConnection = null;
    private ServiceConnection mConfigServiceConnection = null;

    /**
     * Result of binding the notification service; when false, requestPermissions2D shows the
     * dialog at once without a notification.
     */
    private boolean isNotificationServiceExist = false;
    /**
     * Whether the installer package holding the permission services is installed, computed once in
     * setActivity.
     */
    private boolean isInstallPackage = false;
    private boolean isShow2DNotify = false;
    /**
     * Milliseconds to wait after posting the notification before the 2D dialog is shown.
     */
    private final int WaitTime = 5000;
    /**
     * With MAX_INIT_COUNT, the config poll waits at most about 10 × 500 ms = 5 s for the database
     * before falling back to the default.
     */
    private final int INIT_DELAY_TIME = 500;
    private boolean isOEMSerivcesExist = false;
    private boolean mIsOEMServiceReay = false;
    private final int MAX_INIT_COUNT = 10;
    private final String DATABASE_READY = "database_ready";

    private final String ACTION_USB_PERMISSION = "com.htc.vr.intent.action.usb.permission";
    /**
     * Set while a USB permission request runs, so repeat calls from requestUsbPermission or from
     * attach broadcasts are dropped until a completion path or a skip clears it.
     */
    private final AtomicBoolean mIsRequestUsbPermission = new AtomicBoolean(false);

    /**
     * Selects which intent and ServiceConnection connectPermissionService binds.
     */
    private final int DEFAULT_PERMISSION_TYPE = 1;
    private final int USB_PERMISSION_TYPE = 2;

    //for usb permission
    private UsbDevice mDevice = null;
    /**
     * Grant outcome reported for mDevice when a USB request completes.
     */
    private boolean mResult = false;
    /**
     * requestUsbPermission stops iterating when its counter reaches this value, so only the first
     * device in the list is handled.
     */
    private final int MAX_SUPPORT_OTG_DEVICE = 2;
    /**
     * Set once the 2D/3D choice from the config service is final, on success, timeout or error;
     * the USB path waits on it so isShow2D sees the final value.
     */
    private AtomicBoolean mConfigsReady = new AtomicBoolean(false);
    /**
     * Counts 200 ms re-posts of delayseconds while waiting for mConfigsReady.
     */
    private int mRetryCount = 0;
    public PermissionManager(){
        Log.i(TAG,"constructor");
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static PermissionManager getInstance() {
        if(mInstance == null) {
            mInstance = new PermissionManager();
        }
        return mInstance;
    }

    /**
     * Binder callback through which the permission service returns the outcome of
     * requestPermissionsWithPackage.
     */
    private IPermissionCallback cb = new IPermissionCallback.Stub() {

        @Override
        public void updatePermissionResult(String[] requestPermission, int[] result){
            synchronized (PermissionManager.class) {
                Log.d(TAG,"callback permission count = " + requestPermission.length + " result count = " + result.length);

                // A result arriving after the request was already finished (for example failed by
                // onPauseAndReturnFail) is ignored, so the caller is not notified twice.
                if(isInProcess) {
                    mResultArray = new boolean[result.length];
                    for(int i = 0; i < result.length; i++) {
                        Log.i(TAG,"Permission[" + i +"] = " + requestPermission[i] + " result[" + i + "] = " + result[i]);
                        // The service reports each result as a PackageManager grant result;
                        // PERMISSION_GRANTED is read as granted and any other value as denied, one
                        // entry per requested permission.
                        mResultArray[i] = result[i] == PackageManager.PERMISSION_GRANTED;
                    }
                    requestPermissionCompleted();
                }
            }
        }

        // Not used for completion; only logs.
        @Override
        public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
            Log.d(TAG,"onRequestPermissionResult");
        }
    };

    /**
     * Used only to probe whether the permission service can be bound; it unbinds as soon as the
     * connection arrives.
     */
    private ServiceConnection checkConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG,"PermissionService is exist");
            mActivity.unbindService(checkConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG,"checkConnection onServiceDisconnected");
        }
    };


    /**
     * Binding for the default permission service; the request itself is sent from
     * onServiceConnected, so the order is bind, connect, request, callback.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PermissionService = IPermission.Stub.asInterface(service);
            connectState = CONNECTED;
            Log.d(TAG,"PermissionService connected, connectState = " + connectState);

            if(PermissionService == null) {
                Log.d(TAG,"PermissionService is null");
            }
            // mRequestString was filled by requestPermissions3D before the bind started, so it is
            // ready here.
            requestPermission();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the proxy makes later requestPermission calls return without sending until
            // a new bind connects.
            PermissionService = null;
            connectState = CONNECT_NOT_START;
            Log.d(TAG,"onServiceDisconnected, connectState = " + connectState);
        }
    };

    /**
     * Sets isPermissionServiceExist by trying to bind; a SecurityException counts as not present,
     * and a failed bind is unbound straight away.
     */
    private void checkServerConnection() {
        if(mActivity != null) {
            Intent intent = new Intent("com.htc.packageinstallerforvr.permission.PermissionService");
            intent.setPackage(PermissionManagerPackageName);

            try{
                isPermissionServiceExist = mActivity.bindService(intent, checkConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                isPermissionServiceExist = false;
            }

            if(!isPermissionServiceExist) {
                Log.e(TAG,"checkServerConnection fail, PermissionService might haven't been installed");
                mActivity.unbindService(checkConnection);
            }
        }
    }

    public void setPackageName(String pn) {
        mPackageName = pn;
        Log.d(TAG,"Package name = " + mPackageName);
    }

    /**
     * In 3D mode this fails any pending request so the caller gets an answer before the activity
     * pauses: a default request gets all-false results and a USB request gets the current mDevice
     * and mResult. In 2D mode it only marks the pause, since the platform dialog owns the request.
     */
    public void onPauseAndReturnFail() {
        Log.i(TAG,"onPause");
        if(!isShow2D()) {
            synchronized (PermissionManager.class) {
                isOnPause = true;
                if(isInProcess && !mIsRequestUsbPermission.get()) {
                    Log.i(TAG,"onPause and request still in process");
                    // Example: a pending request for two permissions completes with results
                    // {false, false}.
                    mResultArray = new boolean[mRequestString.length];
                    for(int i = 0; i < mRequestString.length; i++) {
                        Log.i(TAG,"Permission[" + i +"] = " + mRequestString[i] + " result[" + i + "] = " + mResultArray[i]);
                        mResultArray[i] = false;
                    }
                    requestPermissionCompleted();
                }else if(isInProcess && mIsRequestUsbPermission.get()){
                    Log.i(TAG,"onPause and requestUsb still in process");
                    requestUsbPermissionCompleted();
                }
            }
        } else {
            isOnPause = true;
        }
    }

    /**
     * Also clears the USB request flag, so a USB request cut off by the pause does not block the
     * next one.
     */
    public void onResume() {
        Log.i(TAG,"onResume");
        synchronized (PermissionManager.class) {
            isOnPause = false;
            mIsRequestUsbPermission.set(false);
        }
    }

    /**
     * Binds the default or USB permission service for one request; on success, the matching
     * ServiceConnection's onServiceConnected sends the request.
     */
    private void connectPermissionService(int type){

        Log.i(TAG,"start to bind PermissionService ");

        // Reset first so a missing activity leaves the state not started rather than connecting.
        connectState = CONNECT_NOT_START;

        if(mActivity == null) {
            Log.i(TAG,"mActivity is null ");
            return;
        }

        try{
            connectState = CONNECTING;
            switch(type){
                case DEFAULT_PERMISSION_TYPE:
                    Intent intent = new Intent("com.htc.packageinstallerforvr.permission.PermissionService");
                    intent.setPackage(PermissionManagerPackageName);
                    isPermissionServiceExist = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                    break;
                case USB_PERMISSION_TYPE:
                    Intent usbIntent = new Intent("com.htc.packageinstallerforvr.permission.UsbPermissionService");
                    usbIntent.setPackage(PermissionManagerPackageName);
                    isPermissionServiceExist = mActivity.bindService(usbIntent, mUsbConnection, Context.BIND_AUTO_CREATE);
                    break;
                default:
                    break;
            }

        } catch (SecurityException e) {
            isPermissionServiceExist = false;
            connectState = CONNECT_NOT_START;
            Log.e(TAG,"bind PermissionService fail due to SecurityException, connectState = " + connectState);
        }

        if(!isPermissionServiceExist) {
            connectState = CONNECT_NOT_START;
            Log.e(TAG,"bind PermissionService fail, connectState = " + connectState);
            // A failed bind is unbound here, on the connection of its own type; the completion
            // that follows then skips its unbind.
            mActivity.unbindService(type == USB_PERMISSION_TYPE ? mUsbConnection : mConnection);
        }
    }

    /**
     * Silently returns when not connected; the request is then only sent by a later
     * onServiceConnected.
     */
    private void requestPermission() {
        //sanity-check
        if(connectState != CONNECTED || PermissionService == null) {
            return;
        }

        try {
            PermissionService.requestPermissionsWithPackage(mPackageName, mRequestString, cb);
        } catch(RemoteException e) {
            Log.e(TAG, "remote exception when call requestPermission");
        }
    }

    /**
     * Sends mDevice to the USB permission service, whose answer comes back through mIUsbCallback.
     */
    private void requestUsbPermissionService(){
        Log.d(TAG,"call requestUsbPermissionService ");
        //sanity -check
        if(connectState != CONNECTED || UsbPermissionService == null) {
            return;
        }

        try {
            UsbPermissionService.requestUsbPermission(mDevice, mIUsbCallback);
        }catch (RemoteException e){
            Log.e(TAG, "remote exception when call requestPermission");
        }
    }

    /**
     * Claims the manager under the class lock, copies the requested names, then binds the service;
     * the result arrives later through cb. Requires isPermissionServiceExist to have been set true
     * earlier, normally by isInitialized.
     */
    private void requestPermissions3D(String[] requestPermissions, final PermissionCallback unitycb) {

        Log.d(TAG,"call requsetPermission3D");
        if(unitycb == null){
            Log.w(TAG,"[WARNING] unity callback is null.");
        }

        synchronized (PermissionManager.class) {
            if(!isPermissionServiceExist) {
                Log.e(TAG,"[SKIP] Permission Service is not initialized.");
                return;
            }

            if(isOnPause) {
                Log.e(TAG,"[SKIP] Activity is going to onPause.");
                return;
            }

            if(isInProcess) {
                Log.e(TAG,"[SKIP] Permission Manager is requesting.");
                return;
            }

            // Claimed inside the lock, so two overlapping calls cannot both pass the isInProcess
            // check.
            isInProcess = true;
            int requestCount = requestPermissions.length;
            mRequestString = new String[requestCount];
            mCallback = unitycb;

            for(int i = 0; i < requestCount; i++) {
                mRequestString[i] = requestPermissions[i];
            }

            Log.i(TAG,"requestPermissions, length = " + mRequestString.length);
            Log.d(TAG,"PermissionManager is occupied by " + mPackageName);
        }

        connectPermissionService(DEFAULT_PERMISSION_TYPE);

        // When the bind fails, each requested permission is reported as denied and the manager is
        // released straight away.
        if(!isPermissionServiceExist) {
            Log.i(TAG,"bind service fail, return fail result.");
            mResultArray = new boolean[mRequestString.length];
            for(int i = 0; i < mRequestString.length; i++) {
                mResultArray[i] = false;
                Log.i(TAG,"Permission[" + i +"] = " + mRequestString[i] + " result[" + i + "] = " + mResultArray[i]);
            }
            requestPermissionCompleted();
        }
    }

    /**
     * Reads the activity's current grant state only; it sends no request.
     */
    public boolean isPermissionGranted(String permission) {
        Log.d(TAG,"call isPermissionGranted");
        return PackageManager.PERMISSION_GRANTED == mActivity.checkSelfPermission(permission);
    }

    /**
     * Always the opposite of isPermissionGranted for the same permission.
     */
    public boolean shouldGrantPermission(String permission) {
        Log.d(TAG,"call shouldGrantPermission");
        return PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(permission);
    }

    /**
     * True exactly when the service path, not the 2D platform dialog, will be used.
     */
    public boolean showDialogOnVRScene() {
        Log.d(TAG,"call showDialogOnVRScene return value = " + !isShow2D());
        return !isShow2D();
    }

    /**
     * False while a request runs or the activity is paused. In 3D mode it probes the permission
     * service if not yet known to exist and returns the probe result; in 2D mode it is true once
     * an activity is set.
     */
    public boolean isInitialized() {
        if(mActivity == null) {
            Log.i(TAG,"mActivity is null, isInitialized return false");
            return false;
        }

        if(isInProcess) {
            return false;
        }

        if(isOnPause) {
            return false;
        }

        if(!isShow2D()) {
            if(!isPermissionServiceExist) {
                checkServerConnection();
            }
            return isPermissionServiceExist;
        } else {
            return true;
        }
    }

    /**
     * Reports the stored request and result arrays to the callback, then drops the binding and
     * frees the manager; the next request binds again.
     */
    private void requestPermissionCompleted() {
        Log.d(TAG,"requestPermissionCompleted");
        if(mCallback != null) {
            Log.d(TAG,"requestPermissionCompleted with object");
            mCallback.onRequestCompletedwithObject(new GrantedResult(mRequestString, mResultArray));
        }

        // The connection is dropped after each request, so each request binds the service anew;
        // a failed bind was already unbound in connectPermissionService.
        connectState = CONNECT_NOT_START;
        if(isPermissionServiceExist) {
            mActivity.unbindService(mConnection);
        }
        isInProcess = false;
    }

    /**
     * Binds the notification service through an explicit intent; when none resolves,
     * isNotificationServiceExist stays false and the 2D path skips the notification.
     */
    private void connectNotificationService() {
        Intent intent = new Intent();

        intent.setAction(NotificationServices);
        Intent eintent = createExplicitFromImplicitIntent(mActivity,intent);
        mNotificationConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mNSApi1 = null;
                mNSAgent  = null;
            }

            @Override
            public void onServiceConnected(ComponentName cname,
                                           IBinder service) {

                Log.d(TAG,"onServiceConnected: ComponentName = "+cname);
                mNSAgent = IVRNServiceAgent.Stub.asInterface(service);
                try {

                    // The API is requested as version 1 under the key "package/activity class
                    // name".
                    IBinder apiService = mNSAgent.getApi(mActivity.getPackageName()+"/"+mActivity.getClass().getName(), 1);
                    mNSApi1 = IVRNServiceApi1.Stub.asInterface(apiService);
                    // The work thread is created before this bind is started.
                    if(mWorkThread != null) {
                        mWorkThread.start();
                    }

                } catch(RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        if(eintent != null) {
            isNotificationServiceExist = mActivity.bindService(eintent, mNotificationConnection, Context.BIND_AUTO_CREATE);
        } else {
            isNotificationServiceExist = false;
        }
    }

    /**
     * Default: use the 2D dialogs only when the installer package is absent.
     */
    private void setIsShow2DNotifyByDefault(){
        Log.d(TAG,"call setIsShow2DNotifyByDefault");
        isShow2DNotify = !isInstallPackage;
    }
    /**
     * Reads PermissionMgr_property as JSON of the form {"behavior":{"show_2d_notify":true}} and
     * takes show_2d_notify as isShow2DNotify. A missing value, missing keys, no config service or
     * any exception fall back to the default.
     */
    private void initIsShow2DNotify(){
        Log.d(TAG,"call initIShow2DNotify");
        if (mConfigs == null){
            Log.d(TAG,"call initIShow2DNotify and mConfigs is null");
            setIsShow2DNotifyByDefault();
            return;
        }
        try{
            String jsonStr =  mConfigs.getConfigValue("PermissionMgr_property");
            Log.d(TAG,"onConfigsConnected: json data = "+jsonStr);
            if (jsonStr == null) {
                setIsShow2DNotifyByDefault();
            } else {
                JSONObject obj = new JSONObject(jsonStr);
                if(obj.has(Behavior)) {
                    JSONObject obj2 = obj.getJSONObject(Behavior);
                    if(obj2.has(SHOW_2D_NOTIFY))  {
                        isShow2DNotify = obj2.getBoolean(SHOW_2D_NOTIFY);
                    } else {
                        isShow2DNotify = !isInstallPackage;
                    }
                } else {
                    setIsShow2DNotifyByDefault();
                }
            }
        }catch(Exception exc){
            // Any remote or JSON error, such as malformed text, ends in the default choice.
            setIsShow2DNotifyByDefault();
            exc.printStackTrace();
        }
    }
    /**
     * Binds the OEM config service that decides isShow2DNotify; mConfigsReady is set on each path
     * that finishes the decision, so USB requests waiting on it can go on.
     */
    private void connectConfigService(){
        Intent intent = new Intent();

        intent.setAction (ConfigServices);
        Intent eintent = createExplicitFromImplicitIntent(mActivity,intent);

        mConfigServiceConnection = new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName name,IBinder service){
                try{
                    String dataStr = "PermissionMgr_property";
                    if (dataStr != null){
                        mConfigs = IVRConfigService.Stub.asInterface(service);
                        // A null database_ready value is treated as having no readiness gate, so
                        // the config is read at once.
                        if(mConfigs.getConfigValue(DATABASE_READY) == null) {
                            initIsShow2DNotify();
                            mConfigsReady.set(true);
                        }else{
                            // Otherwise polling runs off the binder thread, because it sleeps
                            // between tries.
                            mInitThread = new Thread(new Runnable(){
                                public void run(){
                                    try{
                                        int count = 0;// for count the try count
                                        // Each pass reads database_ready as a boolean; any text
                                        // other than "true" (ignoring case) counts as not ready.
                                        while(!mIsOEMServiceReay){
                                            mIsOEMServiceReay = Boolean.parseBoolean(mConfigs.getConfigValue(DATABASE_READY));
                                            if(mIsOEMServiceReay){
                                                Log.d(TAG,"OEM Service is ready :" + mConfigs.getConfigValue(DATABASE_READY));
                                                initIsShow2DNotify();
                                                continue;
                                            }
                                            // After 10 unready reads (about 5 s at 500 ms each)
                                            // the default is applied, and setting the ready flag
                                            // ends the loop.
                                            if(count >= MAX_INIT_COUNT){
                                                Log.d(TAG,"OEM service is not ready, try max times");
                                                isShow2DNotify = !isInstallPackage;
                                                mIsOEMServiceReay = true;
                                                continue;
                                            }
                                            Log.d(TAG,"OEM Service is not ready :" + mConfigs.getConfigValue(DATABASE_READY));
                                            count++;
                                            Thread.sleep(INIT_DELAY_TIME);
                                        }
                                        // The config service is needed only for this one read, so
                                        // it is unbound once the decision is made.
                                        if (mConfigServiceConnection != null){
                                            mActivity.unbindService(mConfigServiceConnection);
                                        }
                                    }catch(Exception e){
                                        if (mConfigServiceConnection != null){
                                            mActivity.unbindService(mConfigServiceConnection);
                                        }
                                        e.printStackTrace();
                                        mInitThread.interrupt();
                                    }
                                    mConfigsReady.set(true);
                                }
                            });
                            mInitThread.start();
                        }
                    }else{
                        setIsShow2DNotifyByDefault();
                        mConfigsReady.set(true);
                        if (mConfigServiceConnection != null){
                            mActivity.unbindService(mConfigServiceConnection);
                        }
                    }
                }catch (Exception e){
                    // Errors while connecting give the default choice, clear the config proxy and
                    // release the binding, so mConfigsReady is never left unset.
                    setIsShow2DNotifyByDefault();
                    mConfigsReady.set(true);
                    mConfigs = null;
                    if (mConfigServiceConnection != null){
                        mActivity.unbindService(mConfigServiceConnection);
                    }
                    e.printStackTrace();
                }
                return;
            }

            // Clears the proxy so initIsShow2DNotify falls back to the default.
            @Override
            public void onServiceDisconnected(ComponentName name){
                Log.d(TAG,"onbind configs service");
                mConfigs = null;
                if (mConfigServiceConnection != null){
                    mActivity.unbindService(mConfigServiceConnection);
                }
            }
        };
        if(eintent != null){
            isOEMSerivcesExist = mActivity.bindService(eintent,mConfigServiceConnection,Context.BIND_AUTO_CREATE);
        }else{
            isOEMSerivcesExist = false;
        }
    }
    /**
     * Resolves an implicit service intent to an explicit one; returns null unless exactly one
     * service matches, so both zero and several matches lead to no bind.
     */
    private static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent){
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if(resolveInfo == null || resolveInfo.size() != 1){
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName,className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }
    /**
     * Scans the installed applications for the installer's package name.
     */
    private boolean isInstallPermissionsManagerPackage(){
        if(mPackageManager == null){
            Log.e(TAG,"Can not find main activity");
        }
        List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo packageInfo : packages){
            if(packageInfo.packageName.equals(PermissionManagerPackageName)){
                return true;
            }
        }
        return false;
    }
    /**
     * Chooses the 2D dialogs except in one case: with the config service bound, it returns false
     * only when the installer is present and show_2d_notify is false. Without the config service
     * it returns false only when the installer is present. Example: installer present, config
     * bound, show_2d_notify true gives true.
     */
    public  boolean isShow2D(){
        if(isOEMSerivcesExist){
            if(isInstallPackage && isShow2DNotify){
                return  true;
            }else if(isInstallPackage && !isShow2DNotify){
                return false;
            }else if(!isInstallPackage && isShow2DNotify){
                return  true;
            }else if(!isInstallPackage && !isShow2DNotify){
                return  true;
            }else{
                return false;
            }
        }else{
            Log.d(TAG,"OEMServices is not exist");
            if(isInstallPackage) {
                return false;
            }else{
                return true;
            }
        }
    }
    /**
     * Final 2D step: shows the platform dialog, frees the manager and drops the notification
     * binding.
     */
    private void requestPermissions2D(String [] requestPermissions){
        // Results go to the activity's onRequestPermissionsResult with request code 1, not to a
        // PermissionCallback.
        mActivity.requestPermissions(requestPermissions,REQUEST_CODE);
        isInProcess = false;
        if(mNotificationConnection != null && isNotificationServiceExist) {
            mActivity.unbindService(mNotificationConnection);
            mNotificationConnection = null;
        }
    }

    /**
     * Claims the manager, then either waits for the notification service to connect (which starts
     * mWorkThread) or, if the bind fails, shows the dialog at once.
     */
    private void requestPermissions2D(final String [] requestPermissions, final PermissionCallback unitycb) {
        Log.d(TAG,"call requestPermission2D");
        synchronized (PermissionManager.class) {
            if(isOnPause) {
                Log.e(TAG,"[SKIP] Activity is going to onPause.");
                return;
            }

            if(isInProcess) {
                Log.e(TAG,"[SKIP] Permission Manager is requesting.");
                return;
            }

            isInProcess = true;
        }

        // Started once the notification service is connected; created before the bind starts,
        // since off the main thread the connection can arrive before bindService returns.
        mWorkThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try{
                    // Allows this package to post, posts the notification built from the R.string
                    // resources, then waits WaitTime so it can be read before the dialog appears.
                    mNSApi1.setWhiteName(mActivity.getPackageName(), true); // set to white name
                    NotificationItem item = new NotificationItem(
                            mActivity.getResources().getString(R.string.notify_key),
                            mActivity.getResources().getString(R.string.notify_title),
                            mActivity.getResources().getString(R.string.notify_content),
                            1,
                            mActivity.getPackageName(),
                            0);
                    mNSApi1.postNotification(item);
                    Thread.sleep(WaitTime);
                } catch(Exception e){
                    // On any failure the manager is freed and no dialog is shown.
                    e.printStackTrace();
                    isInProcess = false;
                    mWorkThread.interrupt();
                    return;
                }
                requestPermissions2D(requestPermissions);
            }
        });

        connectNotificationService();

        // With no notification service, mWorkThread is never started, so the dialog is requested
        // directly.
        if(isNotificationServiceExist == false){
            requestPermissions2D(requestPermissions);
        }
    }
    /**
     * Picks the path from isShow2D at call time; both paths return at once and report later.
     */
    public void requestPermissions(String[] requestPermissions,PermissionCallback unitycb){
        if(isShow2D()) {
            requestPermissions2D(requestPermissions,unitycb);
        }else{
            requestPermissions3D(requestPermissions,unitycb);
        }
    }
    /**
     * Must be called before any request: every other method reads mActivity, and the install check
     * and config binding made here decide isShow2D.
     */
    public void setActivity(Activity at) {
        Log.d(TAG, "call setActivity");
        mPackageManager = at.getPackageManager();
        mActivity = at;
        // Computed before the config service binds, because every default for isShow2DNotify
        // depends on it.
        isInstallPackage = isInstallPermissionsManagerPackage();
        connectConfigService();
        //2D usb permission
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // Receives attach, detach and permission-result broadcasts for USB; release unregisters
        // it.
        mActivity.registerReceiver(mUsbReceiver, filter);
    }
    //USB permission
    private void requestUsbPermissionCompleted() {
        // Reports mDevice and mResult to the USB callback, then frees the manager and the USB
        // flag, so it serves as the end of every 3D USB request whether it succeeded, failed to
        // bind, was paused or was detached.
        Log.d(TAG,"requestUsbPermissionCompleted");
        if(mUsbCallback != null) {
            Log.d(TAG,"requestPermissionCompleted with object");
            mUsbCallback.onRequestCompletedwithObject(new UsbGrantedResult(mDevice, mResult));
        }

        connectState = CONNECT_NOT_START;
        if(isPermissionServiceExist) {
            mActivity.unbindService(mUsbConnection);
        }
        isInProcess = false;
        mIsRequestUsbPermission.set(false);
    }

    /**
     * Binding for the USB permission service; the request is sent from onServiceConnected, as with
     * mConnection.
     */
    private ServiceConnection mUsbConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            UsbPermissionService = IUsbPermission.Stub.asInterface(service);
            connectState = CONNECTED;
            Log.d(TAG,"UsbPermissionService connected, connectState = " + connectState);

            if(UsbPermissionService == null) {
                Log.d(TAG,"PermissionService is null");
            }
            requestUsbPermissionService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            UsbPermissionService = null;
            connectState = CONNECT_NOT_START;
            Log.d(TAG,"onServiceDisconnected, connectState = " + connectState);
        }
    };

    /**
     * Binder callback carrying the USB permission service's answer for the device.
     */
    private IUsbPermissionCallback mIUsbCallback = new IUsbPermissionCallback.Stub() {

        @Override
        public void updatePermissionResult(UsbDevice device, boolean result){
            Log.d(TAG,"updatePermissionResult");
            Log.d(TAG,"usb updatePermissionResult device = " + device);
            Log.d(TAG,"usb updatePermissionResult resut = " + result);

            synchronized (PermissionManager.class) {
                // As for the default callback, a result that arrives after onPause or a detach
                // already finished the request is dropped.
                if(isInProcess && mIsRequestUsbPermission.get()) {
                    mDevice = device;
                    mResult = result;
                    requestUsbPermissionCompleted();
                }
            }
        }
    };

    /**
     * Reads the current grant from UsbManager for this device.
     */
    private boolean isUsbPermissionGranted(UsbDevice device){
        Log.d(TAG,"call isUsbPermissionGranted");
        UsbManager manager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        return manager.hasPermission(device);
    }
    /**
     * Runs delayseconds on the main thread, both from requestUsbPermission(cb) and from attach
     * broadcasts.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Waits for mConfigsReady before starting a USB request, so isShow2D uses the final
     * configuration.
     */
    private Runnable delayseconds = new Runnable(){
      public void run(){
          // Example: if the config never becomes ready, it re-posts 10 times at 200 ms, about 2 s,
          // and then requests anyway with whatever isShow2D gives.
          if(!mConfigsReady.get() && mRetryCount < MAX_INIT_COUNT){
              Log.d(TAG,"Retry to wait configs ready. counnt="+mRetryCount);
              mRetryCount++;
              mHandler.postDelayed(delayseconds,200L);
          }else{
              requestUsbPermission();
              mRetryCount = 0;
          }


      }
    };

    /**
     * Stores the callback and starts the wait-then-request sequence on the main thread; the result
     * arrives later through cb.
     */
    public void requestUsbPermission(UsbPermissionCallback cb) {
        Log.d(TAG, "call requestUsbPermission(cb)");

        if (mActivity == null) {
            Log.w(TAG, "Activity is null");
            return;
        }

        mUsbCallback = cb;
        mRetryCount = 0;
        mHandler.post(delayseconds);
    }

    /**
     * Runs on the main looper via mHandler; mIsRequestUsbPermission stays set until a completion
     * path or a skipped request clears it, which blocks repeat requests.
     */
    private synchronized void requestUsbPermission(){

        Log.d(TAG, "requestUsbPermission empty parameter");

        if (mUsbCallback == null) {
            Log.w(TAG, "Callback can not be null");
            return ;
        }

        if (mIsRequestUsbPermission.get()) {
            Log.d(TAG, "In process to request usb permission." + mIsRequestUsbPermission);
            return ;
        }
        mIsRequestUsbPermission.set(true);
        UsbManager manager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        // Goes through the attached devices; on the first one it either starts a request or
        // reports the existing grant.
        HashMap<String, UsbDevice> list = manager.getDeviceList();
        Iterator<UsbDevice> i = list.values().iterator();

        int count = 0;
        while (i.hasNext()) {
            // count is 1 for the first device and 2 for the second, which trips the
            // MAX_SUPPORT_OTG_DEVICE check.
            count++;

            UsbDevice device = i.next();

            Log.d(TAG, "Production Name" + device.getProductName()
                    + ", Has permission =" + manager.hasPermission(device));

            // Only the first attached device is handled; a request started for it still pending
            // releases the flag when it completes.
            if(count>=MAX_SUPPORT_OTG_DEVICE) {
                Log.w(TAG, "Only support one device in same time. count=" + count);
                if(!isInProcess) {
                    mIsRequestUsbPermission.set(false);
                }
                break;
            }

            // A device without a grant goes to the 2D system prompt or the permission service, as
            // isShow2D decides.
            if (!manager.hasPermission(device)) {
                if (isShow2D()) {
                    requestUsbPermissions2D(device, mUsbCallback);
                } else {
                    requestUsbPermissions3D(device, mUsbCallback);
                }
            } else {
                Log.d(TAG,"When request usb permission, the permission is grant");
                if(mUsbCallback != null){
                    mUsbCallback.onRequestCompletedwithObject(new UsbGrantedResult(device, true));
                }
                mIsRequestUsbPermission.set(false);
                break;
            }
        }

        if(list.size() == 0){ // no device attached, release the request flag
            mIsRequestUsbPermission.set(false);
        }

        Log.d(TAG, "Leave requestUSBPermissions device list size ="+list.size());
    }

    /**
     * Asks UsbManager for permission with a broadcast PendingIntent; the grant arrives later as
     * ACTION_USB_PERMISSION in mUsbReceiver. Skips and clears the USB flag while paused or busy.
     */
    private void requestUsbPermissions2D(final UsbDevice device, UsbPermissionCallback cb) {
        Log.d(TAG, "call requestUsbPermission2D");
        if (mActivity == null) {
            Log.w(TAG, "Activity is null");
            return;
        }

        synchronized (PermissionManager.class) {
            if (isOnPause) {
                Log.e(TAG, "[SKIP] Activity is going to onPause.");
                mIsRequestUsbPermission.set(false);
                return;
            }

            if (isInProcess) {
                Log.e(TAG, "[SKIP] Permission Manager is requesting.");
                mIsRequestUsbPermission.set(false);
                return;
            }

            isInProcess = true;
        }

        UsbManager usbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        mUsbCallback = cb;
        // The intent is limited to this package so the registered receiver gets the result.
        usbManager.requestPermission(device,
                PendingIntent.getBroadcast(mActivity, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(mActivity.getPackageName()), 0));
        // Both flags are cleared as soon as the prompt is sent; the receiver reports the result
        // later.
        isInProcess = false;
        mIsRequestUsbPermission.set(false);
    }

    /**
     * Claims the manager, stores the device and callback, then binds the USB permission service;
     * the request is sent once it connects. Like the default 3D path, it requires
     * isPermissionServiceExist to be set already.
     */
    private void requestUsbPermissions3D(UsbDevice device, UsbPermissionCallback cb) {
        Log.d(TAG,"call requsetUsbPermission3D");
        if(cb == null){
            Log.w(TAG,"[WARNING] unity callback is null.");
        }

        synchronized (PermissionManager.class) {
            if(!isPermissionServiceExist) {
                Log.e(TAG,"[SKIP] Permission Service is not initialized.");
                mIsRequestUsbPermission.set(false);
                return;
            }

            if(isOnPause) {
                Log.e(TAG,"[SKIP] Activity is going to onPause.");
                mIsRequestUsbPermission.set(false);
                return;
            }

            if(isInProcess) {
                Log.e(TAG,"[SKIP] Permission Manager is requesting.");
                mIsRequestUsbPermission.set(false);
                return;
            }

            isInProcess = true;
            mDevice = device;
            mUsbCallback = cb;

            Log.d(TAG,"PermissionManager is occupied by " + mPackageName);
        }

        connectPermissionService(USB_PERMISSION_TYPE);
        // On a failed bind the callback gets a denied result with no device.
        if(!isPermissionServiceExist) {
            Log.i(TAG,"bind service fail, return fail result.");
            mResult = false;
            mDevice = null;
            requestUsbPermissionCompleted();
        }
    }

    /**
     * Unregisters the USB receiver; any exception, for example from a receiver that is not
     * registered, is printed and swallowed.
     */
    public void release() {
        Log.d(TAG, "call release");
        if (mUsbReceiver != null && mActivity != null) {
            try{
                mActivity.unregisterReceiver(mUsbReceiver);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the three actions registered in setActivity.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "Usb receiver get action" + intent.getAction());
            String action = intent.getAction();

            switch (action) {
                case ACTION_USB_PERMISSION:
                    Log.d(TAG, "in ACTION_USB_PERMISSION" + mActivity.getPackageName());

                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The grant is read back from UsbManager for the device instead of taken from
                    // the broadcast extras; a missing device counts as denied.
                    boolean isGranted = usbDevice != null && isUsbPermissionGranted(usbDevice);

                    synchronized (this) {
                        if (mUsbCallback != null) {
                            mUsbCallback.onRequestCompletedwithObject(new UsbGrantedResult(
                                    usbDevice, isGranted));
                        } else {
                            Log.d(TAG, "Usb Callback is null");
                        }
                        mIsRequestUsbPermission.set(false);
                    }
                    break;

                // A newly attached device re-runs the wait-then-request sequence, but only if a
                // USB callback was registered earlier.
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    Log.d(TAG, "in ACTION_USB_DEVICE_ATTACHED..."
                            + mActivity.getPackageName());
                    Log.d(TAG, "get permission "
                            + intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                    if (mUsbCallback != null) {
                        mRetryCount = 0;
                        mHandler.post(delayseconds);
                    }
                    break;

                // Detaching during a 3D USB request finishes it with the current mDevice and
                // mResult, so the caller is not left waiting.
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    Log.d(TAG, "in ACTION_USB_DEVICE_DETACHED");
                    if (isInProcess && mIsRequestUsbPermission.get()) {
                        requestUsbPermissionCompleted();
                    }
                    break;
            }
        }
    };


}
