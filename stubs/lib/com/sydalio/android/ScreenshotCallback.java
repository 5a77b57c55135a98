// Stand-in for the localization SDK's screenshot callback (com.sydalio.android.ScreenshotCallback).
package com.sydalio.android;

public interface ScreenshotCallback {
    void execute(Object obj);
}
