package com.vallelio.shadows;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JavaScriptExecutorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the start of React Native's JS engine: the real method creates the JS executor
 * (libjscexecutor) and loads the bundle on a new thread. Neither can load here, so no React context
 * is created in the background; the rest of ReactInstanceManager (root views, host lifecycle) runs
 * as is.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {

    @Implementation
    protected void recreateReactContextInBackground(JavaScriptExecutorFactory jsExecutorFactory,
                                                    JSBundleLoader jsBundleLoader) {
    }
}
