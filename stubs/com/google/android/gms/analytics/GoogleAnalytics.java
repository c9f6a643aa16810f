// Stands in for GoogleAnalytics of Google Analytics for Android (play-services-analytics, not served): makes Trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * The tracker of an XML configuration resource, whose &lt;string name="ga_trackingId"&gt; gives
     * the tracking id.
     */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            int event = parser.getEventType();
            // This stub reads only ga_trackingId; other keys of the library's tracker
            // configuration, such as ga_sampleFrequency or ga_anonymizeIp, are ignored here.
            while (event != XmlPullParser.END_DOCUMENT && trackingId == null) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
                event = parser.next();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Tracker configuration unreadable: " + configResId, e);
        } finally {
            parser.close();
        }
        return new Tracker(trackingId);
    }
}
