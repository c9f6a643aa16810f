package com.vallelio;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.shell.MainReactPackage;

import nordarex.com.pay_lib.NordaRexPayment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * React Native's host part for the tests and launcher.VallelioAppHost: the app's native modules,
 * by the names JS reaches them, taken from the packages of the app's own ReactNativeHost.
 */
public final class AppModules {

    /** The modules, in a React context whose current activity is the given one (null: none). */
    @SuppressWarnings("unchecked")
    public static Map<String, NativeModule> of(Application app, Activity current) throws Exception {
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        ReactApplicationContext context = new ReactApplicationContext(app);
        if (current != null) {
            context.onHostResume(current);
        }
        Map<String, NativeModule> modules = new HashMap<>();
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            if (reactPackage instanceof MainReactPackage) {
                continue; // React Native's own modules need its native part
            }
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        return modules;
    }

    /** LoginManager hands the session token to a background write; JS would ask later, this waits for it. */
    public static void awaitLogged() throws InterruptedException {
        for (int i = 0; i < 100 && !NordaRexPayment.isLogged(); i++) {
            Thread.sleep(50);
        }
    }

    /** What a module answered JS, through a Callback or a Promise. */
    public static class Answer implements Callback, Promise {
        public final List<Object> values = new ArrayList<>();

        public Object last() {
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }

        @Override public void invoke(Object... args) { values.add(args.length == 1 ? args[0] : args); }
        @Override public void resolve(Object value) { values.add(value); }
        @Override public void reject(String code) { values.add("rejected: " + code); }
        @Override public void reject(String code, String message) { reject(code + " " + message); }
        @Override public void reject(String code, Throwable e) { reject(code + " " + e); }
        @Override public void reject(String code, String message, Throwable e) { reject(code + " " + message); }
        @Override public void reject(Throwable e) { reject(String.valueOf(e)); }
        @Override public void reject(Throwable e, WritableMap userInfo) { reject(String.valueOf(e)); }
        @Override public void reject(String code, WritableMap userInfo) { reject(code); }
        @Override public void reject(String code, Throwable e, WritableMap userInfo) { reject(code + " " + e); }
        @Override public void reject(String code, String message, WritableMap userInfo) { reject(code + " " + message); }
        @Override public void reject(String code, String message, Throwable e, WritableMap userInfo) { reject(code + " " + message); }
    }
}
