/*
 * JavaScript module for the RECEIVE_SMS permission. It reports the status as "authorized",
 * "denied" or "undetermined", asks the user through React Native's PermissionsModule, and opens
 * the app's system settings page. requestPermission ends by calling getPermissionStatus, so a
 * completed request resolves with the same strings as a plain status check.
 */
package com.vallelio.nativemodules;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.permissions.PermissionsModule;

public class PermissionSMS extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    private final String PERMISSION =  Manifest.permission.RECEIVE_SMS;
    /**
     * Separate PermissionsModule on the same context, used only by requestPermission to show the
     * system dialog.
     */
    private final PermissionsModule mPermissionsModule;

    public PermissionSMS(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        mPermissionsModule = new PermissionsModule(this.reactContext);
    }

    @ReactMethod
    public void getPermissionStatus(Promise promise) {
        int status = PermissionChecker.checkSelfPermission(this.reactContext, PERMISSION);
        switch (status) {
            case PermissionChecker.PERMISSION_GRANTED:
                promise.resolve("authorized");
                break;
            case PermissionChecker.PERMISSION_DENIED:
                // A denial with no rationale to show means either never asked or "don't ask
                // again", and it is reported as undetermined. With no current activity the
                // rationale can't be checked, so denied is returned.
                if(getCurrentActivity()!=null){
                    promise.resolve((ActivityCompat.shouldShowRequestPermissionRationale(getCurrentActivity(), PERMISSION) ? "denied" : "undetermined"));
                }else{
                    promise.resolve("denied");
                }
                break;
            // A denial through app ops counts as plain denied.
            case PermissionChecker.PERMISSION_DENIED_APP_OP:
                promise.resolve("denied");
                break;
            // Any other status code is treated as undetermined.
            default:
                promise.resolve("undetermined");
                break;
        }
    }

    @ReactMethod
    public void requestPermission(final Promise promise) {
        // On success the result object is ignored and the status is read again, so the promise
        // gets one of the three strings rather than PermissionsModule's own result.
        Callback success = new Callback() {
            @Override
            public void invoke(Object... objects) {
                getPermissionStatus(promise);
            }
        };
        Callback error = new Callback() {
            @Override
            public void invoke(Object... objects) {
                promise.reject("E_PERMISSION_REQUEST", "Permission request could not be completed");
            }
        };
        // PromiseImpl sends resolve to the success callback and reject to the error callback.
        mPermissionsModule.requestPermission(PERMISSION, new PromiseImpl(success, error));
    }

    @ReactMethod
    public void canOpenSettings(Promise promise) {
        // Always true; openSettings makes no availability check.
        promise.resolve(true);
    }

    @ReactMethod
    public void openSettings() {
        // Opens this app's details page in system settings. NEW_TASK is needed because the start
        // comes from a non-activity context. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen
        // out of the back stack and the recents list.
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + this.reactContext.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.reactContext.startActivity(intent);
    }

    @Override
    public String getName() {
        return "PermissionSMS";
    }

}
