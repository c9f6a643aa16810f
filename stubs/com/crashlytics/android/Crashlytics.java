// Stands in for Crashlytics (com.crashlytics.android, crash reporting; not served): a plain kit that Fabric starts.
package com.crashlytics.android;

public class Crashlytics {
}
