/*
 * Callback that builds a success or failure message from a Boolean result, passes it to h.b, and
 * hands it to ALInternal.access$2800 inside an ALInternal$7$1$1.
 */
package com.sydalio.android;

final class ALInternal$7$1 implements ScreenshotCallback { 

	final String tag;
	final ALInternal$7 this$1;

    ALInternal$7$1(ALInternal$7 l_internal$7, String tag)
    {
        this$1 = l_internal$7;
        this.tag = tag;
    }

	public final void execute(Object obj)
    {
        String msg = null;
        boolean flag;
        // The result must be a Boolean; a null result throws NullPointerException on unboxing, and
        // any other type throws ClassCastException.
        flag = ((Boolean)obj).booleanValue();

        if(flag)
            msg = (new StringBuilder()).append("Successfully uploaded screenshot for tag: ").append(tag).append("!").toString();
        else
            msg = "Failed to upload screenshot!";

		h.b(msg);

		ALInternal.access$2800(this$1.this$0, new ALInternal$7$1$1(this, msg));
    }
}
