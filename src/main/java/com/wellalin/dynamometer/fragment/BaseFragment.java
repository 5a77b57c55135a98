/*
 * Base for screens that each report an integer level through getLevel.
 */
package com.wellalin.dynamometer.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public abstract int getLevel();
}
