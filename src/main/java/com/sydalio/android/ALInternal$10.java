/*
 * Runnable that calls ALInternal.access$5600 with its captured Context and a fixed third argument
 * of 1.
 */
package com.sydalio.android;

import android.content.Context;

final class ALInternal$10 implements Runnable {

	final Context context;
	final ALInternal this$0;
    
    ALInternal$10(ALInternal l_internal, Context context)
    {
        this$0 = l_internal;
        this.context = context;
    }

	public final void run()
    {
        ALInternal.access$5600(this$0, context, 1);
    }
}
