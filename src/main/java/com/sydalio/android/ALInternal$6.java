/*
 * Runnable that holds a tag, a tag list and a ScreenshotCallback until run, then forwards all
 * three, along with the value of e.l(), to ALInternal.access$2900.
 */
package com.sydalio.android;

import java.util.List;

final class ALInternal$6 implements Runnable {

	final String tag;
	final List tags;
	final ScreenshotCallback callback;
	final ALInternal this$0;
    
    ALInternal$6(ALInternal l_internal, String tag, List tags, ScreenshotCallback callback)
    {
        this$0 = l_internal;
        this.tag = tag;
        this.tags = tags;
        this.callback = callback;
    }

	public final void run()
    {
        ALInternal.access$2900(this$0, e.l(), tag, tags, callback);
    }
}
