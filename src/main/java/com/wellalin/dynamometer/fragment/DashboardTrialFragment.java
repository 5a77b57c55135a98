/*
 * A setup wizard step that shows a trial subtitle with tappable links and a close button.
 * onViewCreated sets the step chain's current index from this class, styles the subtitle and wires
 * the button. Pressing close asks the chain for its next step and hands it to the listener given
 * to show. The listener is kept in a static field, so the latest newInstance call decides which
 * listener every instance uses.
 */
package com.wellalin.dynamometer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.util.HtmlTextUtils;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.wellalin.dynamometer.wizard.SetupWizardStep;
import com.wellalin.dynamometer.wizard.SetupWizardStepsChain;
import com.wellalin.dynamometer.wizard.callback.SetupWizardStepStatusListener;
import com.sydalio.android.Sydalio;

public class DashboardTrialFragment extends SetupWizardStep {
    /**
     * Static and set only in newInstance; all instances share the last value, even one recreated
     * by the framework.
     */
    private static SetupWizardStepStatusListener setupWizardStepStatusListener;

    private ActivforceDataSource dataSource;
    private PreferencesUtils preferencesUtils;

    private TextView subtitle;
    private Button btnOk;

    public static DashboardTrialFragment newInstance(SetupWizardStepStatusListener setupWizardStepStatusListener){
        DashboardTrialFragment.setupWizardStepStatusListener = setupWizardStepStatusListener;
        Bundle b = new Bundle();
        DashboardTrialFragment fragment = new DashboardTrialFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_trial, container, false);
        subtitle = (TextView) view.findViewById(R.id.fragment_dashboard_trial_subtitle);
        btnOk = (Button) view.findViewById(R.id.fragment_dashboard_trial_close);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Must come before the click handler can run, since next() is taken relative to the index
        // set here.
        SetupWizardStepsChain.setCurrentIndex(getClass());
        dataSource = new ActivforceRepository(getContext());
        preferencesUtils = new PreferencesUtils(getContext());

        // The movement method lets tapped links in the HTML text act; the link color is set before
        // the text is applied.
        subtitle.setMovementMethod(LinkMovementMethod.getInstance());
        subtitle.setLinkTextColor(getResources().getColor(R.color.app_main_color));
        Sydalio.setText(subtitle, HtmlTextUtils.createDashboardTrialScreenSubtitleText(getContext()));

        // There is no opt-out here, so each press simply reports the chain's next step to the
        // listener.
        btnOk.setOnClickListener(clickedView -> setupWizardStepStatusListener.onFinished(SetupWizardStepsChain.next()));
    }

    @Override
    public void show(MainActivity context, SetupWizardStepStatusListener setupWizardStepStatusListener) {
        // Creating the fragment through newInstance records the listener that the close button
        // will report to.
        context.replaceFragment(DashboardTrialFragment.newInstance(setupWizardStepStatusListener));
    }

    @Override
    public int getLevel() {
        return 50;
    }
}
