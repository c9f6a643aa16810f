package com.nordarex.rnradiostream

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String {
        // Must match exactly the component name the JavaScript bundle registers.
        return "RadioStreamManager"
    }

}
