/*
 * Callback that takes a list result and checks it against two conditions. Only when the list and
 * the outer field k_2 are both non-null does it pass the list on through ALInternal.access$2800.
 */
package com.sydalio.android;

import java.util.List;

final class ALInternal$8 implements ScreenshotCallback {

	final ALInternal this$0;
    
    ALInternal$8(ALInternal l_internal)
    {
        this$0 = l_internal;
    }

	public final void execute(Object obj)
    {
        List list = (List)obj;
        // The size is computed only for a non-null list, so logging a null result cannot throw.
        h.b("loadScreentags result %s, size %s", new Object[] {
            list, list != null ? Integer.valueOf(list.size()) : null
        });
        if(list == null)
        {
            h.b("Screen Tag List returned null!");
            return;
        }
        // A non-null list still goes unused while k_2 is unset.
        if(this$0.k_2 == null)
        {
            h.b("Overlay not found!");
            return;
        } else
        {
            ALInternal.access$2800(this$0, new ALInternal$8$1(this, list));
            return;
        }
    }
}
