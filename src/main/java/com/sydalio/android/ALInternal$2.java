/*
 * Runnable that calls ALInternal.access$5600 with the value of e.h() and its stored attempt count.
 */
package com.sydalio.android;

final class ALInternal$2 implements Runnable {
    
	final ALInternal this$0;
	final int attempt;

    ALInternal$2(ALInternal l_internal, int attempt)
    {
        this$0 = l_internal;
        this.attempt = attempt;
    }

	public final void run()
    {
        // Passes attempt + 1, so a run built with 1 makes the call with 2.
        ALInternal.access$5600(this$0, e.h(), attempt + 1);
    }
}
