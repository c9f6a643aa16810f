// Stands in for the generated resource class of the Zopim Chat SDK (not served): its ids are the app's merged resource ids, as a build merging the SDK would give.
package com.zopim.android.sdk;

public final class R {

    public static final class id {
        /** Container of the chat fragments, declared by the app's chat layout. */
        public static int chat_fragment_container = nordarex.com.pay_lib.R.id.chat_fragment_container;
    }
}
