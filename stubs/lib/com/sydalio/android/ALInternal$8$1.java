// Stand-in for part of the localization SDK's screen tags overlay (com.sydalio.android.ALInternal$8$1);
// there is no overlay to fill, so it only needs to compile.
package com.sydalio.android;

import java.util.List;

final class ALInternal$8$1 implements Runnable {

    final ALInternal$8 this$1;
    final List list;

    ALInternal$8$1(ALInternal$8 l_internal$8, List list)
    {
        this$1 = l_internal$8;
        this.list = list;
    }

    public final void run()
    {
    }
}
