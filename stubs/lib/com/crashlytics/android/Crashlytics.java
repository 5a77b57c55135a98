// Stand-in for the crash reporting kit com.crashlytics.android.Crashlytics: reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
