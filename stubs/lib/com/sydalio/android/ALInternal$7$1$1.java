// Stand-in for part of the localization SDK's screenshot upload (com.sydalio.android.ALInternal$7$1$1):
// the upload result message, already logged, is shown nowhere else.
package com.sydalio.android;

final class ALInternal$7$1$1 implements Runnable {

    final ALInternal$7$1 this$2;
    final String msg;

    ALInternal$7$1$1(ALInternal$7$1 l_internal$7$1, String msg)
    {
        this$2 = l_internal$7$1;
        this.msg = msg;
    }

    public final void run()
    {
    }
}
