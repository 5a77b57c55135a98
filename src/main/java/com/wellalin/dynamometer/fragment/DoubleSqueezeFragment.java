/*
 * A setup wizard step that explains the double squeeze, with a do-not-remind checkbox and a close
 * button. onViewCreated sets the step chain's current index from this class, fills the description
 * from HTML and wires the button. On close, a checked box stores the current user's email as an
 * opt-out; then the chain's next step is passed to the listener given to show. The listener lives
 * in a static field, so the last newInstance call decides which listener every instance reports
 * to.
 */
package com.wellalin.dynamometer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.util.HtmlTextUtils;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.wellalin.dynamometer.wizard.SetupWizardStep;
import com.wellalin.dynamometer.wizard.SetupWizardStepsChain;
import com.wellalin.dynamometer.wizard.callback.SetupWizardStepStatusListener;
import com.sydalio.android.Sydalio;

public class DoubleSqueezeFragment extends SetupWizardStep {
    /**
     * Static and set only by newInstance, so all instances share whichever listener was stored
     * last.
     */
    private static SetupWizardStepStatusListener setupWizardStepStatusListener;

    private ActivforceDataSource dataSource;
    private PreferencesUtils preferencesUtils;

    private TextView description;
    private CheckBox cbDoNotRemindMeAgain;
    private Button btnOk;

    public static DoubleSqueezeFragment newInstance(SetupWizardStepStatusListener setupWizardStepStatusListener){
        DoubleSqueezeFragment.setupWizardStepStatusListener = setupWizardStepStatusListener;
        Bundle b = new Bundle();
        DoubleSqueezeFragment frag = new DoubleSqueezeFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_double_squeeze, container, false);
        description = (TextView) view.findViewById(R.id.fragment_double_squeeze_description);
        cbDoNotRemindMeAgain = (CheckBox) view.findViewById(R.id.fragment_double_squeeze_dont_remind_me_again);
        btnOk = (Button) view.findViewById(R.id.fragment_double_squeeze_close);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Has to run before the button is usable, because next() follows the index set here.
        SetupWizardStepsChain.setCurrentIndex(getClass());
        dataSource = new ActivforceRepository(getContext());
        preferencesUtils = new PreferencesUtils(getContext());

        Sydalio.setText(description, HtmlTextUtils.createDoubleSqueezeDescriptionText(getContext()));

        btnOk.setOnClickListener(clickedView -> {
            // The opt-out is saved under the user's email, so it is per account; getUser must
            // return a user here, since its email is read directly.
            if(cbDoNotRemindMeAgain.isChecked()){
                User user = dataSource.getUser();
                preferencesUtils.saveDoubleSqueezeScreenUserPreference(user.getEmail());
            }
            // Reached whether or not the box is checked, so closing always advances the wizard.
            setupWizardStepStatusListener.onFinished(SetupWizardStepsChain.next());
        });
    }

    @Override
    public void show(MainActivity context, SetupWizardStepStatusListener setupWizardStepStatusListener) {
        // newInstance stores the listener statically before the activity shows the new fragment.
        context.replaceFragment(DoubleSqueezeFragment.newInstance(setupWizardStepStatusListener));
    }

    @Override
    public int getLevel() {
        return 50;
    }
}
