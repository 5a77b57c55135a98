// Stand-in for part of the localization SDK's screenshot upload (com.sydalio.android.ALInternal$7);
// it only needs to compile.
package com.sydalio.android;

final class ALInternal$7 {

    final ALInternal this$0;

    ALInternal$7(ALInternal l_internal)
    {
        this$0 = l_internal;
    }
}
