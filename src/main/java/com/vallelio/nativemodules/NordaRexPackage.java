/*
 * Gives React Native three native modules, LoginManager, UserManager and PermissionSMS, each built
 * on the same React application context, and no view managers. JavaScript reaches each module by
 * the name the module itself reports, not by anything in this list, so those names must be
 * distinct.
 */
package com.vallelio.nativemodules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NordaRexPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new LoginManager(reactContext));
        modules.add(new UserManager(reactContext));
        modules.add(new PermissionSMS(reactContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native views, since this package only provides the modules.
        return Collections.emptyList();
    }
}
