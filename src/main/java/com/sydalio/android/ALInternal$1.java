/*
 * Runs ALInternal.access$5000 with the captured ALInternal and Context while holding this
 * Runnable's own monitor, then wakes every thread waiting on that same monitor.
 */
package com.sydalio.android;

import android.content.Context;

final class ALInternal$1 implements Runnable {

	final Context context;
	final ALInternal internal;
	final ALInternal this$0;
    
    ALInternal$1(ALInternal al_internal, ALInternal internal, Context context)
    {
        this$0 = al_internal;
        this.internal = internal;
        this.context = context;
    }

	public final void run()
    {
        // notifyAll must be called while holding this object's lock, or it throws
        // IllegalMonitorStateException.
        synchronized (ALInternal$1.this)
        {
            ALInternal.access$5000(internal, context);
            notifyAll();
            return;
        }
    }
}
