/*
 * Shows an about screen with a single text line, built from a format string resource filled with
 * the app version name and the firmware version stored in preferences. onCreateView keeps the text
 * view and onViewCreated fills it, so the text is set only after the view exists.
 */
package com.wellalin.dynamometer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellalin.dynamometer.AndroidVersion;
import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.sydalio.android.Sydalio;

public class AboutFragment extends BaseFragment{
    private TextView tvVersion;

    public static AboutFragment newInstance(){
        AboutFragment frag = new AboutFragment();

        Bundle b = new Bundle();
        frag.setArguments(b);
        return frag;
    }

    public AboutFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout parameters declared on the layout's root
        // element are not applied against any container.
        View view = inflater.inflate(R.layout.fragment_about, null);
        tvVersion = (TextView) view.findViewById(R.id.fragment_about_version);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        PreferencesUtils util = new PreferencesUtils(getContext());
        String version = Sydalio.getStringNoDefaultValue(this, R.string.fragment_about_version);
        // The resource string is used as the format pattern: the app version name is its first
        // argument and the stored firmware version its second.
        String unfinaltext = String.format(version, AndroidVersion.getAppVersionName(), util.getFirmwareVersion());
        Sydalio.setText(tvVersion, unfinaltext);
    }

    @Override
    public int getLevel() {
        return 2;
    }
}
